/*
 * Shows the UPnP media servers and printers that a bound UPnPService reports, as preferences in a
 * settings-style screen. onCreate starts and binds the service and builds a disabled layout;
 * onServiceConnected then runs a worker thread that looks for a site-local IPv4 address,
 * initialises the service, enables UPnP and registers this activity as its callback. Worker
 * threads never touch the UI themselves; they post message IDs through prepareMessage to mHandler,
 * which enables the screen and starts the Refresher that rescans every 10 seconds while mFinish is
 * false. The service's callbacks add and remove device preferences, keeping mDeviceList and
 * mUPnPDevicePreferenceMap in step, and the back key or Exit disables UPnP on a thread before the
 * activity finishes and stops the service.
 */
package com.mediatek.upnp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.WeakHashMap;

/**
 * MediaController
 * 
 * 动态获得Preference，实现了UPnPService.Callback接口，
 * 实例化service：startService();
 * 在onServiceConnected()方法中把取得的service实例转化成IUPnPService类型，
 * 当取得的service实例为null或者没有bind到service时，提示用户绑定失败。
 * 成功后开启进度条等待UPnP设备初始化完成，之后是否有网络连接。
 * 有网络：使用service初始化UPnP服务，调用registerCallback方法注册回调方法，成功获得设备后，显示设备。
 * 没有网络：弹出提示信息，提示用户重连网络.
 *
 */
public class MediaController extends PreferenceActivity implements 
										UPnPService.Callback {
	
	/******************************************************** 
	 * Constant define
	 ********************************************************/
	private static final String TAG = "UPnP";
	/**
	 * Compile-time constant; because it is true, every DEBUG-guarded log line runs.
	 */
	private static final boolean DEBUG = true;
	
	// Menu ID define
	private static final int MENU_ID_EXIT = 0;
	
	// Message ID
	private static final int MSG_ID_INIT_UPNP_SUCCESSED = 100;
	/**
	 * These IDs are posted by worker threads through prepareMessage and handled on the UI thread
	 * by mHandler; MSG_ID_SCAN_TIMEOUT is the one sent with a delay, from scanDevices.
	 */
	private static final int MSG_ID_INIT_UPNP_FAILED = 101;
	private static final int MSG_ID_SHOW_NO_NET_DIALOG = 102;
	private static final int MSG_ID_UNINIT_UPNP_FINISHED = 103;
	private static final int MSG_ID_SCAN_TIMEOUT = 104;
	private static final int MSG_ID_REINIT_UPNP_FINISHED = 105;
	
	// Scan timeout
	private static final int SCAN_TIMEOUT = 15000;
	
	// Dialog ID
	private static final int DLG_ID_NO_NET_CONNECTION = 0;
	/**
	 * Both dialog IDs go to showDialog or dismissDialog and are built in onCreateDialog, which
	 * returns null for any other ID.
	 */
	private static final int DLG_ID_INIT_UPNP_FAILED = 1;
	
	// UI KEY
	private static final String KEY_UPNP_SCAN = "upnp_scan";
	/**
	 * These keys must match preferences declared in R.xml.upnp_settings; setLayout fails when the
	 * device list key is not found.
	 */
	private static final String KEY_UPNP_DEVICE_LIST = "upnp_device_list";
	
	/********************************************************
	 * Data members
	 ********************************************************/
	private Refresher mRefresher = null;
	
	// UI members
	private ProgressCategory mDeviceList = null;
	/**
	 * Holds at most one progress dialog: showProgressDialog dismisses any earlier one before
	 * replacing it, and dismissProgressDialog sets the field to null so repeated calls do nothing.
	 */
	private ProgressDialog mPDialog = null;
	
	// Map
	private WeakHashMap<UPnPCachedDevice, UPnPDevicePreference> mUPnPDevicePreferenceMap
						= new WeakHashMap<UPnPCachedDevice, UPnPDevicePreference>();
	
	// Service
	private IUPnPService mService = null;
	
	// IP Address
	private String mIpAddr = null;
	
	// Notify screen
	private boolean mFinish = false;
	
	
	/**
	 * A Handler built with no Looper argument uses the Looper of the thread creating the activity,
	 * so every case below runs on the UI thread even when posted from a worker.
	 */
	private final Handler mHandler = new Handler() {		
		public void handleMessage(Message msg) {
			log("--> handleMessage()");
			
			if (msg != null) {
				int what = msg.what;
				
				if (DEBUG) {
					Log.v(TAG, "MediaController--Message ID: " + what);
				}
				
				switch (what) {
				// The preference screen, disabled by setLayout, becomes usable here; resume only
				// queues a tick, so the first periodic scan comes DELAY ms later.
				case MSG_ID_INIT_UPNP_SUCCESSED:
					dismissProgressDialog();
					
					getPreferenceScreen().setEnabled(true);
					
					// Start refresher
					mRefresher = new Refresher();
					mRefresher.resume();
					
					break;
					
				// The failure dialog is not cancelable and its OK button finishes the activity.
				case MSG_ID_INIT_UPNP_FAILED:
					dismissProgressDialog();
					
					showDialog(DLG_ID_INIT_UPNP_FAILED);
					break;
					
				// The OK button of this dialog calls uninitUPnP, which ends with
				// MSG_ID_UNINIT_UPNP_FINISHED and then finish.
				case MSG_ID_SHOW_NO_NET_DIALOG:
					dismissProgressDialog();
					showDialog(DLG_ID_NO_NET_CONNECTION);
					break;
					
				// Posted by the uninit thread once UPnP is disabled; finishing leads to onDestroy,
				// which unbinds and stops the service.
				case MSG_ID_UNINIT_UPNP_FINISHED:
					dismissProgressDialog();
					finish();
					break;
					
				// Arrives SCAN_TIMEOUT ms after a manual scan returned false, e.g. a manual scan
				// at 0 ms lands here at 15000 ms; a non-manual scan is issued and the progress
				// spinner and scan button are reset.
				case MSG_ID_SCAN_TIMEOUT:
					scanDevices(false);
					onScanStateChanged(false);
					break;
				case MSG_ID_REINIT_UPNP_FINISHED:
					dismissProgressDialog();
					// The chain ended while disconnected, so periodic scans start again here.
					if (mRefresher != null) {
						mRefresher.resume();
					}
					break;
				// Any ID not listed above is only logged.
				default:
					Log.w(TAG, "Invalid message ID...");
					break;
				}
			} else {
				Log.w(TAG, "Message is null...");
			}
			
			log("<-- handleMessage()");
		}
	};
	
	
	/********************************************************
	 * Override methods
	 ********************************************************/
	protected void onCreate(Bundle savedInstanceState) {
		log("--> onCreate()");
		
		super.onCreate(savedInstanceState);
		
		mFinish = false;
		
		// Starting and binding only queues the connection; onServiceConnected runs later on the
		// main thread, after onCreate returns, so setLayout always runs before the UPnP init
		// thread starts.
		boolean res = initService();
		
		if (res) {
			res = setLayout();
			
			if (!res) {
				Toast.makeText(this, R.string.init_upnp_failed, Toast.LENGTH_LONG).show();
				Log.e(TAG, "Init device list failed...");
				// finish does not return early; onDestroy still runs uninitService afterwards.
				finish();
			}
		} else {
			Toast.makeText(this, R.string.init_upnp_failed, Toast.LENGTH_LONG).show();
			Log.e(TAG, "Init UPnP service failed...");
			finish();
		}
		
		log("<-- onCreate()");
	}
	
	protected void onStart() {
		log("--> onStart()");
		
		super.onStart();
		
		// mRefresher exists only after init succeeded; resume adds no second tick when one is
		// already queued.
		if (mRefresher != null) {
			mRefresher.resume();
		}
		
		log("<-- onStart()");
	}
	
	protected void onResume() {
		log("--> onResume()");
		
		super.onResume();
		
		// Re-shows the no-network dialog when onDisconnected left mFinish set.
		updateLayout();
		
		log("<-- onResume()");
	}
	
	protected void onPause() {
		log("--> onPause()");
		
		super.onPause();
		
		log("<-- onPause()");
	}
	
	protected void onStop() {
		log("--> onStop()");
		
		// Stops periodic scanning while the activity is not visible; onStart resumes it.
		if (mRefresher != null) {
			mRefresher.pause();
		}
		
		super.onStop();
		
		log("<-- onStop()");
	}
	
	protected void onDestroy() {
		log("--> onDestroy()");
		
		// Dismiss dialog if it's showing
		dismissProgressDialog();
		
		// uninit UPnP service
		boolean res = uninitService();
		
		if (!res) {
			Log.e(TAG, "Uninit UPnP service failed...");
		}
		
		super.onDestroy();
		
		log("<-- onDestroy()");
	}
	
	public void onBackPressed() {
		log("--> onBackPressed()");
		
		// super is not called, so the activity closes only when the uninit thread posts its finish
		// message.
		uninitUPnP();
		
		log("<-- onBackPressed()");
	}
	
	/**
	 * Set UPnP device layout
	 * 
	 * @return Set layout result
	 */
	private boolean setLayout() {
		log("--> setLayout()");
		
		boolean res = false;
		
		// Add preferences from resource
		addPreferencesFromResource(R.xml.upnp_settings);
		
		// Get UPnP device list
		mDeviceList = (ProgressCategory)findPreference(KEY_UPNP_DEVICE_LIST);
		
		if (mDeviceList == null) {
			Log.e(TAG, "mDeviceList == null...");
		} else {
			res = true;
		}
		
		// Dis-able UI
		getPreferenceScreen().setEnabled(false);
		
		log("<-- setLayout(): " + res);
		return res;
	}
	
	/**
	 * Update layout
	 */
	private void updateLayout() {
		log("--> updateLayout(): mFinish = " + mFinish);
		
		// mFinish is true only between onDisconnected and onConnected; dismissing and then showing
		// again makes the dialog appear once the activity is back in front.
		if (mFinish) {
			dismissDialog(DLG_ID_NO_NET_CONNECTION);
			showDialog(DLG_ID_NO_NET_CONNECTION);
		}
		
		log("<-- updateLayout()");
	}
	
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		log("--> onPreferenceTreeClick()");
		
		// The scan preference starts a manual scan and consumes the click.
		if ( KEY_UPNP_SCAN.equals(preference.getKey())) {
			scanDevices(true);
			return true;
		}
		
		if (preference instanceof UPnPDevicePreference) {
			UPnPDevicePreference p = (UPnPDevicePreference)preference;
			
			if (p != null) {
				UPnPCachedDevice device = p.getCachedDevice();
				
				if (device != null) {
					String curDeviceName = device.getDeviceName();
					
					if (curDeviceName != null) {
						// The service is told the selected device name before UPnPFrame starts,
						// and the device class travels as an Intent extra under UPNP_DEVICE_CLASS;
						// with no service the click falls through to super.
						if (mService != null) {
							mService.setCurrentDeviceName(curDeviceName);
							
							Intent i = new Intent(this, UPnPFrame.class);
							i.putExtra(UPnPCachedDevice.UPNP_DEVICE_CLASS, device.getDeviceClass());
							startActivity(i);
							
							return true;
						} else {
							Log.w(TAG, "mService == null...");
						}
					} else {
						Log.w(TAG, "Current device name is null...");
					}
				} else {
					Log.e(TAG, "device == null...");
				}
			} else {
				Log.w(TAG, "Preference is null...");
			}
			
		}
		
		log("<-- onPreferenceTreeClick()");
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}
	
	
	public boolean onCreateOptionsMenu(Menu menu) {
		log("--> onCreateOptionsMenu()");
		
		// A single Exit item; onOptionsItemSelected sends it down the same teardown path as the
		// back key.
		menu.add(0, MENU_ID_EXIT, 0, R.string.exit);
		
		log("<-- onCreateOptionsMenu()");
		return true;
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		log("--> onOptionsItemSelected()");
		
		if (item.getItemId() == MENU_ID_EXIT) {
			uninitUPnP();
		
			return true;
		} else {
			log("<-- onOptionsItemSelected()");
			return super.onOptionsItemSelected(item);
		}
	}
	
	protected Dialog onCreateDialog(int dialogID) {
		log("--> onCreateDialog(): " + dialogID);
		
		AlertDialog ad = null;
		
		// Neither dialog can be cancelled, so the OK button is the only way out: here it runs the
		// full UPnP teardown before finishing.
		if (DLG_ID_NO_NET_CONNECTION == dialogID) {
			ad = new AlertDialog.Builder(this)
					 .setTitle(R.string.attention)
					 .setMessage(R.string.dlg_msg_no_net_connection)
					 .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						 public void onClick(DialogInterface dialog, int which) {
							 log("--> onClick(): " + which);
								
							 // Uninit UPnP
							 uninitUPnP();
								
							 log("<-- onClick()");
						 }
					 }).create();
					 
			if (ad != null) {
				ad.setCancelable(false);
			}
		} else if (DLG_ID_INIT_UPNP_FAILED == dialogID) {
			ad = new AlertDialog.Builder(this)
					 .setTitle(R.string.operating)
					 .setMessage(R.string.init_upnp_failed)
					 .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						 public void onClick(DialogInterface dialog, int which) {
							 log("--> onClick(): " + which);
								
							 // Finishes without uninitUPnP; onDestroy still unbinds and stops the
							 // service.
							 finish();
								
							 log("<-- onClick()");
						 }
					 }).create();
			if (ad != null) { 
				ad.setCancelable(false);
			}
		} else {
			// Returning null makes showDialog show nothing for an unknown ID.
			Log.w(TAG, "Invalid dialog ID...");
			log("<-- onCreateDialog()");
			return null;
		}
		
		return ad;
	}
	
	
	/********************************************************
	 * Dialog control method
	 ********************************************************/
	
	private void showProgressDialog() {
		log("--> showProgressDialog()");
		// Dismissing first keeps a showing dialog from being left on screen when mPDialog is
		// overwritten.
		dismissProgressDialog();
		mPDialog = ProgressDialog.show(this, 
									getString(R.string.operating), 
									getString(R.string.dlg_msg_init_upnp));
		log("<-- showProgressDialog()");
	}
	
	private void dismissProgressDialog() {
		log("--> dismissProgressDialog()");
		
		if (mPDialog != null) {
			mPDialog.dismiss();
			mPDialog = null;
		}
		
		log("<-- dismissProgressDialog()");
	}
	
	/********************************************************
	 * Method used to check net connection
	 ********************************************************/
	public boolean isNetConnected() {
		log("--> isNetConnected()");
		
		boolean bFindIP = false;
		
		InetAddress tmpInetAddr = null;
		Enumeration<NetworkInterface> netInterfaceEnum = null;
		Enumeration<InetAddress> inetAddrEnum = null;
		
		try {
			netInterfaceEnum = NetworkInterface.getNetworkInterfaces();
		} catch (SocketException ex) {
			Log.w(TAG, "Failed to get network interfaces: \n", ex);
			return false;
		}
		
		// The !bFindIP test and the breaks both stop scanning at the first match.
		while (netInterfaceEnum != null && netInterfaceEnum.hasMoreElements() && !bFindIP) {
			// Get current NetworkInterface
			NetworkInterface curNetInterface = netInterfaceEnum.nextElement();
			
			// Get current NetworkInterface's InetAddresses
			if (curNetInterface != null) {
				inetAddrEnum = curNetInterface.getInetAddresses();
			}
			
			// Search available IP address
			while (inetAddrEnum != null && inetAddrEnum.hasMoreElements()) {
				tmpInetAddr = inetAddrEnum.nextElement();
				
				if (tmpInetAddr != null && tmpInetAddr.isSiteLocalAddress() 
									&& !tmpInetAddr.isLoopbackAddress()) {
					// We found a available IP, skip IPv6 addresses (they contain ':')
					if (tmpInetAddr.getHostAddress().indexOf(":") == -1) {
						// Got the address we need!!!
						bFindIP = true;
						break; // Break the inner while loop
					} 				
				}
			}
			// If we found a IP, break the outer while loop
			if (bFindIP) {
				break;
			}
		}
		
		if (!bFindIP) {
			Log.w(TAG, "Bad net connection...");
			return false;
		}
		
		// Store the adapter IP Address
		mIpAddr = tmpInetAddr.getHostAddress();
		
		if (DEBUG) {
			Log.v(TAG, "IP address: " + mIpAddr);
		}
		
		log("<-- isNetConnected(): true");
		return true;
	}
	
	
	/********************************************************
	 * Method used to start UPnP service
	 ********************************************************/
	
	/**
	 * Init UPnP
	 */
	public void initUPnP() {
		// Called from the init thread after mService.initService succeeded; UPnP is enabled with
		// the IP found by isNetConnected, then this activity is registered so the service's device
		// and network callbacks reach it.
		log("--> initUPnP()");
		
		if (mService != null) {
			mService.setUPnPEnabled(true, mIpAddr);
			mService.registerCallback(this);
		} else {
			Log.w(TAG, "mService == null...");
		}
		
		log("<-- init()");
	}
	
	/**
	 * Uninit UPnP
	 */
	private void uninitUPnP() {
		log("--> uninitUPnP()");
		
		// Stop refresher
		if (mRefresher != null) {
			// Pausing first keeps periodic scans from running while the service is being disabled.
			mRefresher.pause();
		}
		
		// Show progress dialog
		showProgressDialog();
		
		// Start thread to uninit UPnP
		new Thread() {
			// Service calls run off the UI thread; the finish message is sent after both complete,
			// or at once when there is no service.
			public void run() {
				log("--> run(): uninit UPnP");
				
				if (mService != null) {
					mService.unregisterCallback(MediaController.this);
					mService.setUPnPEnabled(false, null);
				} else {
					Log.w(TAG, "mService == null...");
				}
				
				prepareMessage(MSG_ID_UNINIT_UPNP_FINISHED);
				
				log("<-- run()");
			}
		}.start();
		
		log("<-- uninitUPnP()");
	}
	
	/**
	 * Scan devices
	 * 
	 * @param manually if the request is triggered by user manually
	 */
	private void scanDevices(boolean manually) {
		// The scan button is disabled here and re-enabled only by onScanStateChanged(false), from
		// the service or from the timeout path.
		if (DEBUG) {
			log("--> scanDevices(): " + manually);
		}
		
		if (mService != null) {
			// Disable refresh button
			findPreference(KEY_UPNP_SCAN).setEnabled(false);
			
			// Start scanning
			boolean res = mService.startScanning(manually);
            // false means no device was found in the local list; only a manual request then
            // schedules the timeout, so a non-manual scan returning false schedules nothing here.
            if (res == false) {
            	if (manually) {
            		Log.w(TAG, "There is no device in local list, refresh now @_@");
            		mHandler.sendEmptyMessageDelayed(MSG_ID_SCAN_TIMEOUT, SCAN_TIMEOUT);
            	}
            } else {
                if (DEBUG) {
                    Log.d(TAG, "Find device in local list ^_^");
                }
            }
		} else {
			Log.w(TAG, "mService == null...");
		}
		
		log("<-- scanDevices()");
	}
	
	/**
	 * Scan state change callback
	 */
	public void onScanStateChanged(boolean started) {
		// Drives the progress indicator of the device category; only the stopped state re-enables
		// the scan button.
		log("--> onScanStateChanged(): " + started);
		
		// Set Progress category
		mDeviceList.setProgress(started);
		
		if (!started) {
			// Enable refresh button
			findPreference(KEY_UPNP_SCAN).setEnabled(true);
		}
		
		log("<-- onScanStateChanged()");
	}
	
	/**
	 * Device add call back
	 */
	public void onDeviceAdded(UPnPCachedDevice cachedDevice) {
		log("--> onDeviceAdded()");
		
		if (mUPnPDevicePreferenceMap != null) {
			// The cached device is the key, so a device already shown is ignored; being a
			// WeakHashMap, an entry also disappears once its key is no longer strongly referenced
			// elsewhere.
			UPnPDevicePreference preference = mUPnPDevicePreferenceMap.get(cachedDevice);
			if (preference != null) {
				Log.d(TAG, "Device has been already in device list...");
			} else {
				// Only media servers and printers pass; createUPnPDevicePreference handles
				// the same two.
				boolean res = isValidUPnPDevice(cachedDevice);
				
				if (res) {
					createUPnPDevicePreference(cachedDevice);
				} else {
					Log.e(TAG, "Invalid UPnP device found...");
				}
			}
		} else {
			Log.w(TAG, "mUPnPDevicePreferenceMap == null...");
		}
		
		log("<-- onDeviceAdded()");
	}
	
	/**
	 * Device delete call back
	 */
	public void onDeviceDeleted(UPnPCachedDevice cachedDevice) {
		log("--> onDeviceDeleted()");
		
		if (mUPnPDevicePreferenceMap != null) {
			// remove returns the stored preference, so the map entry and the list item are dropped
			// together.
			UPnPDevicePreference preference = mUPnPDevicePreferenceMap.remove(cachedDevice);
			
			if (preference != null) {
				mDeviceList.removePreference(preference);
			}
		} else {
			Log.w(TAG, "mUPnPDevicePreferenceMap == null...");
		}
		
		log("<-- onDeviceDeleted()");
	}
	
	/**
	 * On connected callback
	 */
	public void onConnected() {
		log("--> onConnected()");
		
		// Clearing mFinish lets Refresher ticks reschedule again; the worker disables UPnP,
		// rechecks the network for a fresh IP and re-enables only when both the check and
		// initService succeed, and it posts MSG_ID_REINIT_UPNP_FINISHED whatever the outcome.
		mFinish = false;
		dismissDialog(DLG_ID_NO_NET_CONNECTION);
		
		if (mService != null) {
			// Show progress dialog
			showProgressDialog();
			
			// Reinit UPnP
			new Thread() {
				public void run() {
					mService.setUPnPEnabled(false, null);
							
					if (isNetConnected() && mService.initService()) {
						mService.setUPnPEnabled(true, mIpAddr);
					}
					
					prepareMessage(MSG_ID_REINIT_UPNP_FINISHED);
				}
			}.start();
		} else {
			Log.w(TAG, "mService == null...");
		}
		
		log("<-- onConnected()");
	}
	
	/**
	 * On disconnected callback
	 */
	public void onDisconnected() {
		log("--> onDisconnected()");
		
		// Setting mFinish ends the Refresher chain at its next tick and makes onResume show the
		// dialog again; clearing the list and map lets devices be added afresh after reconnecting.
		mFinish = true;
		showDialog(DLG_ID_NO_NET_CONNECTION);
		
		if (mDeviceList != null) {
			mDeviceList.removeAll();
		}
		mUPnPDevicePreferenceMap.clear();
		
		log("<-- onDisconnected()");
	}
	
	/**
	 * Check if the device is a vaild/useable device 
	 * 
	 * @param cachedDevice 
	 * @return if the device is vaild/useable
	 */
	private boolean isValidUPnPDevice(UPnPCachedDevice cachedDevice) {
		log("--> isValidUPnPDevice()");
		
		boolean res = false;
		// Only media servers and printers are accepted; any other class is rejected.
		int deviceClass = cachedDevice.getDeviceClass();
		
		if (deviceClass == UPnPCachedDevice.UPNP_MEDIA_SERVER 
			|| deviceClass == UPnPCachedDevice.UPNP_PRINTER) {
			res = true;
		}
		
		log("<-- isValidUPnPDevice(): " + res);
		return res;
	}
	
	/**
	 * Create a device preference
	 * @param cachedDevice the device need to be created
	 */
	private void createUPnPDevicePreference(UPnPCachedDevice cachedDevice) {
		log("--> createUPnPDevicePreference()");
		
		// Check the device name
		String name = cachedDevice.getDeviceName();
		// A device without a name is not put in the map, so a later onDeviceAdded for it is tried
		// again.
		if (name == null) {
			Log.e(TAG, "Device name is null...");
			return; 
		}
		
		UPnPDevicePreference preference = null;
		
		int deviceClass = cachedDevice.getDeviceClass();
		
		if (DEBUG) {
			Log.v(TAG, "Device class: " + deviceClass);
		}
		
		if (deviceClass == UPnPCachedDevice.UPNP_MEDIA_SERVER) {
			preference = new UPnPDevicePreference(this, cachedDevice, 
					                        UPnPCachedDevice.UPNP_MEDIA_SERVER);
		} else if (deviceClass == UPnPCachedDevice.UPNP_PRINTER) {
			preference = new UPnPDevicePreference(this, cachedDevice, 
					                        UPnPCachedDevice.UPNP_PRINTER);
		} else {
			Log.e(TAG, "Invalid device class...");
		}
		
		if (preference != null) {
			// Add preference to list
			mDeviceList.addPreference(preference);
			// Put the <device, preference> into map
			if (mUPnPDevicePreferenceMap != null) {
				mUPnPDevicePreferenceMap.put(cachedDevice, preference);
			} else {
				Log.w(TAG, "mUPnPDevicePreferenceMap == null...");
			}
		} else {
			Log.e(TAG, "Create UPnP preference failed...");
		}
		
		log("<-- createUPnPDevicePreference()");
	}
	
	/********************************************************
	 * Misc method
	 ********************************************************/
	private void prepareMessage(int msgID) {
		log("--> prepareMessage(): " + msgID);
		
		// The message targets mHandler, so any thread can call this and delivery happens in order
		// on the UI thread.
		Message msg = Message.obtain(mHandler, msgID);
		
		if (mHandler != null && msg != null) {
			mHandler.sendMessage(msg);
		}
		
		log("<-- prepareMessage()");
	}
	
	/********************************************************
	 * Service control method
	 ********************************************************/
	/**
	 * Init service
	 */
	private boolean initService() {
		log("--> initService()");
		
		boolean res = false;
		
		// Start service
		Intent intent = new Intent(this, UPnPService.class);
		// The service is both started and bound, so it keeps running after unbinding until
		// uninitService calls stopService.
		ComponentName name = startService(intent);
		if (name != null) {
			res = bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
			if (!res) {
				Log.e(TAG, "Bind service failed...");
			}
		} else {
			Log.e(TAG, "Start service failed...");
		}
		
		log("<-- initService():" + res);
		return res;
	}
	
	/**
	 * Uninit service
	 */
	private boolean uninitService() {
		log("--> uninitService()");
		
		boolean res = false;
		// Unbinds first, then stops; stopService returns true only when a running service was
		// stopped.
		unbindService(mServiceConnection);
		res = stopService(new Intent(this, UPnPService.class));
		
		if (!res) {
			Log.e(TAG, "Stop service failed...");
		}
		
		log("<-- uninitService(): " + res);
		return res;
	}
	
	/********************************************************
	 * Service connection
	 ********************************************************/
	private ServiceConnection mServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			log("--> onServiceConnected()");
			// This is called when the connection with the service has been
			// established, giving us the service object we can use to
			// interact with the service.  Because we have bound to a explicit
			// service that we know is running in our own process, we can
			// cast its IBinder to a concrete class and directly access it.
			mService = (IUPnPService)service;
			
			if (mService == null) {
				Toast.makeText(MediaController.this, R.string.init_upnp_failed, Toast.LENGTH_LONG).show();
				Log.e(TAG, "Connect to UPnP service failed...");
				
				finish();
			} else {
				// Show progress dialog
				showProgressDialog();
				
				// Start thread to init UPnP
				new Thread() {
					public void run() {
						log("--> run(): init UPnP thread");
						
						boolean res = isNetConnected();
						
						if (res) {
							res = mService.initService();
							if (res) {
								initUPnP();
								prepareMessage(MSG_ID_INIT_UPNP_SUCCESSED);
							} else {
								prepareMessage(MSG_ID_INIT_UPNP_FAILED);
							}
						} else {
							// No net connection
							prepareMessage(MSG_ID_SHOW_NO_NET_DIALOG);
						}
						
						log("<-- run()");
					}
				}.start();
			}
			
			
			log("<-- onServiceConnected()");
		}

		// called when the connection with the service has been
		//unexpectedly disconnected -- that is, its process crashed.
		public void onServiceDisconnected(ComponentName className) {
			log("--> onServiceDisconnected()");
			// Calls made after this see a null mService; the guarded ones log and skip.
			mService = null;
			log("<-- onServiceDisconnected()");
		}
	};
	
	/*
	 * Periodically refresh UPnP devices
	 */
	private class Refresher extends Handler {
		
		/**
		 * Interval between periodic scans, in milliseconds.
		 */
		private static final int DELAY = 10000;
		
		void resume() {
			log("--> resume()");
			
			// What 0 is the only message this handler uses; the check stops a second chain when
			// resume is called again, e.g. from onStart and then from MSG_ID_REINIT_UPNP_FINISHED.
			if (!hasMessages(0)) {
				Log.d(TAG, "There is no message in queue...");
				sendEmptyMessageDelayed(0, DELAY);
			} else {
				Log.d(TAG, "There is message in queue...");
			}
		}
		
		void pause() {
			log("--> pause()");
			
			// Removes only the queued tick; a tick already running still completes and
			// reschedules.
			removeMessages(0);
			
			log("<-- pause()");
		}
		
		@Override
		public void handleMessage(Message message) {
			log("--> handleMessage()");
			// The chain reschedules only while mFinish is false; after onDisconnected the next
			// tick ends it, and the re-initialisation on reconnect resumes it.
			if (!mFinish) {
				// Scans, then queues the next tick DELAY ms later, keeping one tick in the queue.
				scanDevices(false);
				sendEmptyMessageDelayed(0, DELAY);
			} else {
				Log.w(TAG, "Stopped...");
			}
			log("<-- handleMessage()");
		}
	}
	
	/********************************************************
	 * Log method
	 ********************************************************/
	private void log(String log) {
		// Every trace line goes out at info level under TAG, whatever DEBUG is.
		Log.i(TAG, log);
 	}
	
	
}
