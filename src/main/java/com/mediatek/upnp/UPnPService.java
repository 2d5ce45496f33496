/*
 * Bound Android service that wraps a UPnPReflector and passes its events on to registered
 * listeners. Clients bind to get the shared ServiceBinder and must call initService first, because
 * each binder method that uses the reflector returns false until the reflector exists. initService
 * hands mHandler to the reflector, and messages on that handler become device-cache updates and
 * listener calls. A receiver registered in onCreate watches four Wi-Fi action strings: disconnect
 * actions empty the device cache and end browse listeners, and connect actions only notify. Found
 * devices are kept in mCachedDevices, and listeners sit in five lists, each locked on itself while
 * it is walked or changed.
 */
package com.mediatek.upnp;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;

/**
 * onCreate only builds the binder and registers the receiver; the native side is set up later,
 * when a client calls initService.
 */
public class UPnPService extends Service {
	private final static String TAG = "UPnP";

	/**
	 * Absolute path that checkUpnpFolder makes on each initService call; mkdir creates only the
	 * last level, so the parent directory must already exist.
	 */
	public final static String UPNP_FOLDER = "/sdcard/MediaSharing/";
	
	/**
	 * Values of Message.what that mHandler understands; any other value is logged and dropped, and
	 * each of these must carry a String in obj.
	 */
	public final static int MSG_ID_DEVICE_FOUND = 11;//device found
	public final static int MSG_ID_DEVICE_BYEBYE = 12;//device byebye
	public final static int MSG_ID_SCAN_FINISHED = 13;//scan finished
	public final static int MSG_ID_BROWSE_AUDIO_RESULTS = 21;//get audio list
	public final static int MSG_ID_BROWSE_VIDEO_RESULTS = 22;//get video list
	public final static int MSG_ID_BROWSE_TEXT_RESULTS = 23;//get text list
	public final static int MSG_ID_BROWSE_PHOTO_RESULTS = 24;//get photo list
	
	/**
	 * Compile-time switch for the entry and exit traces written through log().
	 */
	private static final boolean DEBUG = true;

	/**
	 * Created once in onCreate and returned for every bind, so all clients share one binder and
	 * the state behind it.
	 */
	private ServiceBinder mBinder = null;

	/**
	 * Null until initService runs; each binder method that needs it checks for null first and
	 * returns false.
	 */
	private UPnPReflector mUPnPReflector = null;

	/**
	 * Set by initService so that later calls keep the first reflector; cleared in onCreate and
	 * onDestroy.
	 */
	private boolean bInit = false;

	/**
	 * Called by the handleXxx methods while the mCallbacks lock is held; device and scan events
	 * come through mHandler, connect and disconnect through mReceiver.
	 */
	public interface Callback { // For device found or deleted
		void onDeviceAdded(UPnPCachedDevice cachedDevice);
		void onDeviceDeleted(UPnPCachedDevice cachedDevice);
		void onConnected();
		void onDisconnected();
		void onScanStateChanged(boolean scanning);
	}

	/**
	 * Each browse listener type receives the result string unchanged, and onFinish is called only
	 * from handleDisconnected, when a Wi-Fi disconnect action arrives.
	 */
	public interface BrowseAudioCallback { // For browse audio results feedback
		void onBrowseAudioResultsFeedback(String audios);
		void onFinish();
	}

	public interface BrowseVideoCallback { // For browse video results feedback
		void onBrowseVideoResultsFeedback(String videos);
		void onFinish();
	}

	public interface BrowseTextFilesCallback { // For browse text results feedback
		void onBrowseTextFilesResultsFeedback(String textFiles);
		void onFinish();
	}

	public interface BrowsePhotoFilesCallback { // For browse photo results feedback
		void onBrowsePhotoFilesResultsFeedback(String photoFiles);
		void onFinish();
	}
	
	/**
	 * Holds at most one entry per friendly name, because onDeviceFound checks the cache before
	 * adding. It is changed by the synchronized methods of this service and by startScanning, and
	 * emptied when the network drops, so the devices found on reconnect are announced again.
	 */
	private ArrayList<UPnPCachedDevice> mCachedDevices = new ArrayList<UPnPCachedDevice>();

	/**
	 * Filled by registerCallback according to the listener's type; each of the five lists also
	 * serves as its own lock.
	 */
	private ArrayList<Callback> mCallbacks = new ArrayList<Callback>();

	private ArrayList<BrowseAudioCallback> mBrowseAudioCallbacks = new ArrayList<BrowseAudioCallback>();

	private ArrayList<BrowseVideoCallback> mBrowseVideoCallbacks = new ArrayList<BrowseVideoCallback>();

	private ArrayList<BrowseTextFilesCallback> mBrowseTextFilesCallbacks = new ArrayList<BrowseTextFilesCallback>();

	private ArrayList<BrowsePhotoFilesCallback> mBrowsePhotoFilesCallbacks = new ArrayList<BrowsePhotoFilesCallback>();
	
	@Override
	public void onCreate() {
		if (DEBUG) log("--> onCreate()");
		super.onCreate();
		bInit = false;
		mBinder = new ServiceBinder();
		
		// The filter lists the same four action strings that mReceiver tests; an action added here
		// but not there would end in its "Invalid broadcast" branch.
		IntentFilter filter = new IntentFilter("android.net.wifi.event_disconnect");
		filter.addAction("android.net.wifi.event_gc_disconnect");
		filter.addAction("android.net.wifi.event_connect_ok");
		filter.addAction("android.net.wifi.event_gc_connect");
		// Registered here and removed in onDestroy, so the receiver lives exactly as long as the
		// service.
		registerReceiver(mReceiver, filter);
		
		
		if (DEBUG) log("<-- onCreate()");
	}	
	
	@Override
	public void onDestroy() {
		if (DEBUG) log("--> onDestroy()");
		bInit = false;
		// unregisterReceiver throws IllegalArgumentException when the receiver is not registered;
		// catching it lets teardown still reach super.onDestroy.
		try {
			UPnPService.this.unregisterReceiver(mReceiver);
		} catch (IllegalArgumentException e) {
			Log.w(TAG, "Failed to unregister receiver: \n", e);
		}
		super.onDestroy();
		if (DEBUG) log("<-- onDestroy()");
	}

	@Override
	public IBinder onBind(final Intent intent) {
		if (DEBUG) {
			log("--> onBind()");
			log("<-- onBind()");
		}
		
		// Every client gets the same instance, so state set up by one client is seen by all of
		// them.
		return mBinder;
	}

	@Override
	public boolean onUnbind(final Intent intent) {
		if (DEBUG) {
			log("--> onUnbind()");
			log("<-- onUnbind()");
		}
		return super.onUnbind(intent);
	}

	/**
	 * Runs for MSG_ID_DEVICE_FOUND. A new cache entry is made and listeners are told only when the
	 * name is not cached yet, so repeated announcements change nothing. Example: names A, B, A
	 * arrive in turn, which gives two entries and two onDeviceAdded calls.
	 */
	public synchronized void onDeviceFound(final String upnp_device) {
		if (DEBUG) log("--> onDeviceFound(): " + upnp_device);
		
		//find in cached devices and get the result
		boolean bCached = true;
		UPnPCachedDevice device = searchDeviceByName(upnp_device);
		if (device == null) {
			Log.d(TAG, "Devic not cached, found new device");
			bCached = false;
			//New device not cached, save it
			device = new UPnPCachedDevice(this, upnp_device);
			mCachedDevices.add(device);
		}
		
		//callback 
		if (!bCached) {
			handleDeviceFound(device);
		} 
				
		if (DEBUG) log("<-- onDeviceFound()");
	}

	/**
	 * Removes the cached entry for the name and then tells listeners; a name that is not cached is
	 * only logged, so onDeviceDeleted is sent only for devices that were announced before.
	 */
	public synchronized void onDeviceByebye(final String upnp_device) {
		if (DEBUG) log("--> onDeviceByebye(): " + upnp_device);
		UPnPCachedDevice device = searchDeviceByName(upnp_device);
		if (device == null) {
			//This is not cached device, return
			Log.d(TAG, "This is not cached device...");
		} else {
			//remove from cached devices
			mCachedDevices.remove(device);
			
			// Callback
			handleDeviceByebye(device);				
		
			if (DEBUG) log("<-- onDeviceByebye()");
		}		
	}

	/**
	 * Returned by onBind. Apart from the callback methods, each method checks mUPnPReflector for
	 * null and then forwards to it.
	 */
	private class ServiceBinder extends Binder implements IUPnPService {
	    
		/**
		 * checkUpnpFolder runs on every call, even when the service is already initialised. The
		 * reflector is built only once and receives mHandler, so its events come back through
		 * handleMessage; a second call returns true and keeps the existing reflector.
		 */
		public boolean initService() {
			if (DEBUG) log("--> initService()");
			
			checkUpnpFolder();
			
			if (bInit) {
				Log.d(TAG, "UPnPService has already been inited (*_*)");
				return true;
			} 
			
			mUPnPReflector = new UPnPReflector(UPnPService.this, mHandler);
			if (mUPnPReflector != null) {
				bInit = true;
			} else {
				Log.e(TAG, "Initialize UPnPReflector failed...");
				bInit = false;
			}
			if (DEBUG) log("<-- initService(): " + bInit);
			return bInit;
		}

		/**
		 * False before initService; after that it reports the reflector's JNI init state, not
		 * bInit.
		 */
		public boolean isUPnPEnabled() {
			if (DEBUG) log("--> isUPnPEnabled()");
			boolean result = false;
			if (mUPnPReflector == null) {
				result = false;
				if (DEBUG) log("<-- isUPnPEnabled(): false");
			} else {
				result = mUPnPReflector.getUPnPJniInitState();
				if (DEBUG) log("<-- isUPnPEnabled(): " + result);
			}
			return result;
		}

		/**
		 * The reflector's JNI state decides what happens, so enabling when already on, or
		 * disabling when already off, returns true without touching either service. Enabling
		 * starts the device service and then the control point with ip; disabling stops them in
		 * the reverse order. Both calls always run, and the result is true only if both succeed:
		 * start device true and control point false gives false.
		 */
		public boolean setUPnPEnabled(boolean enable, final String ip) {
			if (DEBUG) log("--> setUPnPEnabled(): " + enable + "-" + ip);
			if (mUPnPReflector == null) {
				return false;
			}
			
			boolean result = false;
			boolean bCheck1 = false;
			boolean bCheck2 = false;
			// This local hides the field bInit and holds the JNI state, not whether initService
			// has run.
			boolean bInit = mUPnPReflector.getUPnPJniInitState();
			
			if (enable) {
				if (!bInit) {//UPnP has not been enable, enable it
					bCheck1 = mUPnPReflector.startDeviceService(ip);
					bCheck2 = mUPnPReflector.startControlPointService(ip);
					if (bCheck1 && bCheck2) { //set UPnPEnabe successfully
						result = true;
					} else {
						result = false;
					}
				} else {//UPnP is already enable, silently return
					Log.d(TAG, "UPnP has already been enabled...");
					result = true;
				}
			} else { //disabled case
				if (bInit) {//UPnP is already enabled, must disable it first
					bCheck1 = mUPnPReflector.stopControlPointService();
					bCheck2 = mUPnPReflector.stopDeviceService();
					if (bCheck1 && bCheck2) {//set UPnPDisabe successfully
						result = true;
					} else {
						result = false;
					}
				} else {
					Log.d(TAG, "UPnP has already been disabled...");
					result = true;
				}
			}
			if (DEBUG) log("<-- setUPnPEnabled(): " + result);
			return result;
		}
		
		/**
		 * This and the wrappers below share one pattern: false before initService, otherwise the
		 * reflector's own result passed back unchanged.
		 */
		public boolean startControlPointService(final String friendlyName) {
			if (DEBUG) log("--> startControlPintService(): " + friendlyName);
			boolean result = false;
			if (mUPnPReflector == null) {
				result = false;
			} else {
				result = mUPnPReflector.startControlPointService(friendlyName);
				if (DEBUG) log("<-- startControlPointService(): " + result);
			}
			return result;
		}	
		
		public boolean stopControlPointService() {
			if (DEBUG) log("--> stopControlPintService()");
			boolean result = false;
			if (mUPnPReflector == null) {
				result = false;
			} else {
				result = mUPnPReflector.stopControlPointService();
				if (DEBUG) log("<-- stopControlPointService(): " + result);
			}
			return result;
		}
		
		public boolean startDeviceService(final String friendlyName) {
			if (DEBUG) log("--> startDeviceService(): " + friendlyName);
			boolean result = false;
			if (mUPnPReflector == null) {
				result = false;
			} else {
				result = mUPnPReflector.startDeviceService(friendlyName);
				if (DEBUG) log("<-- startDeviceService(): " + result);
			}
			return result;
		}	
		
		public boolean stopDeviceService() {
			if (DEBUG) log("--> stopDeviceService()");
			boolean result = false;
			if (mUPnPReflector == null) {
				result = false;
			} else {
				result = mUPnPReflector.stopDeviceService();
				if (DEBUG) log("<-- stopDeviceService(): " + result);
			}
			return result;
		}
		
		public boolean initMediaServer(final String friendlyName) {
			if (DEBUG) log("--> initMediaServer(): " + friendlyName);
			boolean result = false;
			if (mUPnPReflector == null) {
				result = false;
			} else {
				result = mUPnPReflector.initMediaServer(friendlyName);
				if (DEBUG) log("<-- initMediaServer(): " + result);
			}
			return result;
		}
		
		public boolean initContentDirectory() {
			return false;
		}	
		
		public boolean initConnectionManager() {
			return false;
		}
		
		public boolean startScanning(boolean manually) {
			// Before the scan, onDeviceDeleted is sent for each cached device and the cache is
			// emptied, so each device the new scan reports goes through onDeviceFound as new and
			// is announced again. Before initService it returns false and leaves the cache as it
			// is.
			if (DEBUG) log("--> startScanning(): " + manually);
			
			//reset cached devices
			// Callback
			if (mUPnPReflector == null) {
				return false;
			} else {
				UPnPCachedDevice cache = null;
				for (int n = 0; n < mCachedDevices.size(); n++) {
					cache = mCachedDevices.get(n);
					handleDeviceByebye(cache);
				}
				mCachedDevices.clear();
				
				boolean result = mUPnPReflector.startScanning(manually);
				if (DEBUG) log("<-- startScanning(): " + result);
				return result;
			}	
		}
		
		/* For UPnP Music */
		public boolean getBrowseAudioResults() {
			// The boolean is only the reflector's answer to the request; the list itself arrives
			// later as a MSG_ID_BROWSE_AUDIO_RESULTS message on mHandler and reaches audio
			// listeners through handleBrowseAudioResults.
			if (DEBUG) log("--> getBrowseAudioResults()");
			boolean result = false;
			if (mUPnPReflector == null) {
				result = false;
			} else {
				result = mUPnPReflector.getBrowseAudioResults();
				if (DEBUG) log("<-- getBrowseAudioResults(): " + result);
			}
			return result;
		}
		/* For UPnP Video */
		public boolean getBrowseVideoResults() {
			// Works like the audio request; the results come back as MSG_ID_BROWSE_VIDEO_RESULTS
			// and go to video listeners.
			if (DEBUG) log("--> getBrowseVideoResults():");
			boolean result = false;
			if (mUPnPReflector == null) {
				result = false;
			} else {
				result = mUPnPReflector.getBrowseVideoResults();
				if (DEBUG) log("<-- getBrowseVideoResults(): " + result);
			}
			return result;
		}
		/* For UPnP Text */
		public boolean getBrowseTextFilesResults() {
			// Works like the audio request; the results come back as MSG_ID_BROWSE_TEXT_RESULTS
			// and go to text listeners.
			if (DEBUG) log("--> getBrowseTextFilesResults()");
			boolean result = false;
			if (mUPnPReflector == null) {
				result = false;
			} else {
				result = mUPnPReflector.getBrowseTextFilesResults();
				if (DEBUG) log("<-- getBrowseTextFilesResults(): " + result);
			}
			return result;
		}
		/* For UPnP Photo */
		public boolean getBrowsePhotoFilesResults() {
			// Works like the audio request; the results come back as MSG_ID_BROWSE_PHOTO_RESULTS
			// and go to photo listeners.
			if (DEBUG) log("--> getBrowsePhotoFilesResults()");
			boolean result = false;
			if (mUPnPReflector == null) {
				result = false;
			} else {
				result = mUPnPReflector.getBrowsePhotoFilesResults();
				if (DEBUG) log("<-- getBrowsePhotoFilesResults(): " + result);
			}
			return result;
		}
		
		public boolean sendCommand(final String cmd) {
			if (DEBUG) log("--> sendCommand(): " + cmd);
			boolean result = false;
			if (mUPnPReflector == null) {
				result = false;
			} else {
				result = mUPnPReflector.sendCommand(cmd);
				if (DEBUG) log("<-- sendCommand(): " + result);
			}
			return result;
		}

		public boolean setAVTransportURI(final String pSrcURI) {
			if (DEBUG) log("--> setAVTransportURI(): " + pSrcURI);
			boolean result = false;
			if (mUPnPReflector == null) {
				result = false;
			} else {
				result = mUPnPReflector.setAVTransportURI(pSrcURI);
				if (DEBUG) log("<-- setAVTransportURI(): " + result);
			}
			return result;
		}

		/**
		 * The same null guard, written as an early return; false before initService.
		 */
		public boolean setCurrentDeviceName(final String deviceName){
			if (DEBUG) log("--> setCurrentDeviceName(): " + deviceName);
			if (mUPnPReflector == null) {
				return false;
			}
				boolean result = mUPnPReflector.setCurrentDeviceName(deviceName);
				if (DEBUG) log("<-- setCurrentDeviceName(): " + result);
			return result;
		}

		public boolean startPlay(final String speed) {
			if (DEBUG) log("--> startPlay(): " + speed);
			boolean result = false;
			if (mUPnPReflector == null) {
				result = false;
			} else {
				result = mUPnPReflector.startPlay(speed);
				if (DEBUG) log("<-- startPlay(): " + result);
			}
			return result;
		}

		/**
		 * The interfaces are tested in a fixed order and the object goes only into the first
		 * matching list, so one that implements both Callback and a browse interface is registered
		 * only as a Callback. Duplicates are not filtered: registering an object twice makes it
		 * get each event twice. Null, or an object of none of the five types, is only logged.
		 */
		public void registerCallback(final Object cb) {
			if (DEBUG) log("--> registerCallback()");
			
			if (cb != null && mCallbacks != null && cb instanceof Callback) {
				synchronized (mCallbacks) {
					if (DEBUG) Log.d(TAG, "Register callback...");
					mCallbacks.add((Callback) cb);
				}
			} else if (cb != null && mBrowseAudioCallbacks != null && cb instanceof BrowseAudioCallback) {
				synchronized (mBrowseAudioCallbacks) {
					if (DEBUG) Log.d(TAG, "Register audio callback...");
					mBrowseAudioCallbacks.add((BrowseAudioCallback) cb);
				}
			} else if (cb != null && mBrowseVideoCallbacks != null && cb instanceof BrowseVideoCallback) {
				synchronized (mBrowseVideoCallbacks) {
					if (DEBUG) Log.d(TAG, "Register video callback...");
					mBrowseVideoCallbacks.add((BrowseVideoCallback) cb);
				}
			} else if (cb != null && mBrowseTextFilesCallbacks != null && cb instanceof BrowseTextFilesCallback) {
				synchronized (mBrowseTextFilesCallbacks) {
					if (DEBUG) Log.d(TAG, "Register text callback...");
					mBrowseTextFilesCallbacks.add((BrowseTextFilesCallback) cb);
				}
			} else if (cb != null && mBrowsePhotoFilesCallbacks != null && cb instanceof BrowsePhotoFilesCallback) {
				synchronized (mBrowsePhotoFilesCallbacks) {
					if (DEBUG) Log.d(TAG, "Register photo callback...");
					mBrowsePhotoFilesCallbacks.add((BrowsePhotoFilesCallback) cb);
				}
			} else {
				Log.w(TAG, "Invalid callback...");
			}
			if (DEBUG) log("<-- registerCallback()");
		}

		/**
		 * Uses the same type order as registerCallback, so it looks in the list the object was put
		 * in. ArrayList.remove drops one occurrence, so an object registered twice needs two
		 * calls.
		 */
		public void unregisterCallback(final Object cb) {
			if (DEBUG) log("--> unregisterCallback()");
			
			if (cb != null && mCallbacks != null && cb instanceof Callback) {
				synchronized (mCallbacks) {
					if (DEBUG) Log.d(TAG, "Unregister callback...");
					mCallbacks.remove(cb);
				}
			} else if (cb != null && mBrowseAudioCallbacks != null && cb instanceof BrowseAudioCallback) {
				synchronized (mBrowseAudioCallbacks) {
					if (DEBUG) Log.d(TAG, "Unregister audio callback...");
					mBrowseAudioCallbacks.remove(cb);
				}
			} else if (cb != null && mBrowseVideoCallbacks != null && cb instanceof BrowseVideoCallback) {
				synchronized (mBrowseVideoCallbacks) {
					if (DEBUG) Log.d(TAG, "Unregister video callback...");
					mBrowseVideoCallbacks.remove(cb);
				}
			} else if (cb != null && mBrowseTextFilesCallbacks != null && cb instanceof BrowseTextFilesCallback) {
				synchronized (mBrowseTextFilesCallbacks) {
					if (DEBUG) Log.d(TAG, "Unregister text callback...");
					mBrowseTextFilesCallbacks.remove(cb);
				}
			} else if (cb != null && mBrowsePhotoFilesCallbacks != null && cb instanceof BrowsePhotoFilesCallback) {
				synchronized (mBrowsePhotoFilesCallbacks) {
					if (DEBUG) Log.d(TAG, "Unregister photo callback...");
					mBrowsePhotoFilesCallbacks.remove(cb);
				}
			} else {
				Log.w(TAG, "Invalid callback...");
			}
			if (DEBUG) log("<-- unregisterCallback()");
		}
	};	
	
	/**
	 * Walks the cache from the newest entry back and returns the first whose device name equals
	 * friendlyName, or null if none does. It locks the service like onDeviceFound does, so a
	 * lookup and the add that follows it cannot interleave with another found or byebye event.
	 */
	public synchronized UPnPCachedDevice searchDeviceByName(final String friendlyName) {
		if (DEBUG) log("--> searchDeviceByName(): " + friendlyName);
		UPnPCachedDevice foundDevice = null, device = null;
		for (int i = mCachedDevices.size() - 1; i >= 0; i--) {
			device = mCachedDevices.get(i);
			if (device.getDeviceName().equals(friendlyName)) {
				foundDevice = device;
				if (DEBUG) log("<-- searchDeviceByName(): found device");
				break;
			}
		}
		if (DEBUG && foundDevice == null) {
			if (DEBUG) log("<-- searchDeviceByName(): not found device");
		}
		return foundDevice;
	}
	
	/**
	 * Listeners run while mCallbacks is locked and being iterated, so a listener that registers or
	 * unregisters from inside the call on this thread changes the list mid-loop, and the ArrayList
	 * iterator answers with ConcurrentModificationException.
	 */
	private void handleDeviceFound(UPnPCachedDevice device) {
		if (DEBUG) log("--> handleDeviceFound()");
		synchronized (mCallbacks) {
			for (Callback cb : mCallbacks) {
				cb.onDeviceAdded(device);
			}
		}
		if (DEBUG) log("<-- handleDeviceFound()");
	}
	
	private void handleDeviceByebye(UPnPCachedDevice device) {
		if (DEBUG) log("--> handleDeviceByebye()");
		synchronized (mCallbacks) {
			for (Callback cb : mCallbacks) {
				cb.onDeviceDeleted(device);
			}
		}
		if (DEBUG) log("<-- handleDeviceByebye()");
	}
	/**
	 * status is true only when the message text was exactly "true"; see handleMessage.
	 */
	private void handleScanFinished(boolean status) {
		if (DEBUG) log("--> handleScanFinished()");
		if (mCallbacks == null) {
			Log.e(TAG, "mCallbacks == null...");
		} else {
			if (DEBUG) Log.v(TAG, "Callbacks size: " + mCallbacks.size());
		}
		synchronized (mCallbacks) {
			for (Callback cb : mCallbacks) {
				cb.onScanStateChanged(status);
			}
		}
		if (DEBUG) log("<-- handleScanFinished()");
	}
	
	/**
	 * Only notifies listeners; the cache is left as it is and no scan is started.
	 */
	private void handleConnected() {
		if (DEBUG) log("--> handleConnected()");
		synchronized (mCallbacks) {
			for (Callback cb : mCallbacks) {
				cb.onConnected();
			}
		}
		if (DEBUG) log("<-- handleConnected()");
	}
	
	/**
	 * Empties the cache without sending onDeviceDeleted, so onDisconnected is the only signal
	 * listeners get that the cached devices are gone. Browse listeners are told to finish before
	 * the main listeners hear onDisconnected.
	 */
	private void handleDisconnected() {
		if (DEBUG) log("--> handleDisconnected()");
		mCachedDevices.clear();
		synchronized (mBrowseAudioCallbacks) {
			for (BrowseAudioCallback cb : mBrowseAudioCallbacks) {
				cb.onFinish();
			}
		}
		synchronized (mBrowseVideoCallbacks) {
			for (BrowseVideoCallback cb : mBrowseVideoCallbacks) {
				cb.onFinish();
			}
		}
		synchronized (mBrowseTextFilesCallbacks) {
			for (BrowseTextFilesCallback cb : mBrowseTextFilesCallbacks) {
				cb.onFinish();
			}
		}
		synchronized (mBrowsePhotoFilesCallbacks) {
			for (BrowsePhotoFilesCallback cb : mBrowsePhotoFilesCallbacks) {
				cb.onFinish();
			}
		}
		synchronized (mCallbacks) {
			for (Callback cb : mCallbacks) {
				cb.onDisconnected();
			}
		}
		if (DEBUG) log("<-- handleDisconnected()");
	}

	/**
	 * Passes the result string unchanged to each audio listener; reading its content is left to
	 * them.
	 */
	private void handleBrowseAudioResults(String szAudios) {
		if (DEBUG) log("--> handleBrowseAudioResults(): " + szAudios);

		synchronized (mBrowseAudioCallbacks) {
			for (BrowseAudioCallback cb : mBrowseAudioCallbacks) {
				cb.onBrowseAudioResultsFeedback(szAudios);
			}
		}
		
		if (DEBUG) log("<-- handleBrowseAudioResults()");
	}

	private void handleBrowseVideoResults(String szVideos) {
		if (DEBUG) log("--> handleBrowseVideoResults(): " + szVideos);
		
		synchronized (mBrowseVideoCallbacks) {
			for (BrowseVideoCallback cb : mBrowseVideoCallbacks) {
				cb.onBrowseVideoResultsFeedback(szVideos);
			}
		}
		
		if (DEBUG) log("<-- handleBrowseVideoResults()");
	}

	private void handleBrowseTextFilesResults(String szTextFiles) {
		if (DEBUG) log("--> handleBrowseTextFilesResults(): " + szTextFiles);
		
		synchronized (mBrowseTextFilesCallbacks) {
			for (BrowseTextFilesCallback cb : mBrowseTextFilesCallbacks) {
				cb.onBrowseTextFilesResultsFeedback(szTextFiles);
			}
		}
		
		if (DEBUG) log("<-- handleBrowseTextFilesResults()");
	}

	private void handleBrowsePhotoFilesResults(String szPhotoFiles) {
		if (DEBUG) log("--> handleBrowsePhotoFilesResults(): " + szPhotoFiles);
		
		synchronized (mBrowsePhotoFilesCallbacks) {
			for (BrowsePhotoFilesCallback cb : mBrowsePhotoFilesCallbacks) {
				cb.onBrowsePhotoFilesResultsFeedback(szPhotoFiles);
			}
		}
		
		if (DEBUG) log("<-- handleBrowsePhotoFilesResults()");
	}
	
	/**
	 * Built with the no-argument constructor, so it is bound to the Looper of the thread that
	 * constructs the service, and each message runs on that thread. initService hands it to
	 * UPnPReflector. For every known ID, obj must be a String, or the cast throws
	 * ClassCastException.
	 */
	private final Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (DEBUG) log("--> handleMessage()");
			
			if (msg != null) {
				int what = msg.what;
				if (DEBUG) Log.v(TAG, "UPnPService--Message ID: " + what);
				
				String SSDPDeviceName;
				
				switch (what) {
					case MSG_ID_DEVICE_FOUND:
						SSDPDeviceName = (String)msg.obj;
						// A null name stops handling at once, and the exit trace at the end is
						// skipped too.
						if (SSDPDeviceName == null) {
							Log.w(TAG, "Device friendly name is null...");
							return;
						}
						onDeviceFound(SSDPDeviceName);
						break;
					case MSG_ID_DEVICE_BYEBYE:
						SSDPDeviceName = (String)msg.obj;
						if (SSDPDeviceName == null) {
							Log.w(TAG, "Device friendly name is null...");
							return;
						}
						onDeviceByebye(SSDPDeviceName);
						break;
					case MSG_ID_SCAN_FINISHED:
						String szStatus = (String)msg.obj;
						if (szStatus == null) {
							Log.w(TAG, "State is null...");
							return;
						}
						
						boolean status = false;
						// Exact, case-sensitive match: "true" gives true, while "TRUE", "1" or any
						// other text gives false.
						if (szStatus.equals("true")) status = true;
						handleScanFinished(status);
						break;
					case MSG_ID_BROWSE_AUDIO_RESULTS:
						String audioResults = (String)msg.obj;
						if (audioResults == null) {
							Log.w(TAG, "Audio result is null...");
							return;
						}
						handleBrowseAudioResults(audioResults);
						break;
					case MSG_ID_BROWSE_VIDEO_RESULTS:
						String videoResults = (String)msg.obj;
						if (videoResults == null) {
							Log.w(TAG, "Audio result is null...");
							return;
						}
						handleBrowseVideoResults(videoResults);
						break;
					case MSG_ID_BROWSE_TEXT_RESULTS:
						String textResults = (String)msg.obj;
						if (textResults == null) {
							Log.w(TAG, "Audio result is null...");
							return;
						}
						handleBrowseTextFilesResults(textResults);
						break;
					case MSG_ID_BROWSE_PHOTO_RESULTS:
						String photoResults = (String)msg.obj;
						if (photoResults == null) {
							Log.w(TAG, "Audio result is null...");
							return;
						}
						handleBrowsePhotoFilesResults(photoResults);
						break;
					// Unknown IDs are logged and ignored, so new message types need a case here.
					default:			
						Log.w(TAG, "Invalide message ID...");
						break;
				}
			} else {
				Log.w(TAG, "Message is null...");
			}
			if (DEBUG) log("<-- handleMessage()");			
		}
	};
	/**
	 * Runs on the main thread for the actions registered in onCreate. A null intent or action is
	 * only logged.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			if (DEBUG) log("--> onReceive()");
			
			if (intent == null) {
				Log.e(TAG, "intent == null...");
			} else {
				String action = intent.getAction();
				if (action == null) {
					Log.e(TAG, "action == null...");
				} else 	if (action.equals("android.net.wifi.event_disconnect") 
					|| action.equals("android.net.wifi.event_gc_disconnect")) {
					Log.w(TAG, "Stop UPnP now");
					handleDisconnected();
				} else if (action.equals("android.net.wifi.event_connect_ok")
					|| action.equals("android.net.wifi.event_gc_connect")) {
					handleConnected();
				} else {
					Log.w(TAG, "Invalid broadcast...");	
				}
				if (DEBUG) log("<-- onReceive()");	
			}
		}
	};
	
	/**
	 * Returns true when UPNP_FOLDER is already a directory, otherwise the result of mkdir, which
	 * is false when a plain file with that name is in the way, the parent is missing, or the write
	 * is refused. A SecurityException from these checks is caught and reported as false.
	 */
	private boolean checkUpnpFolder() {
		if (DEBUG) log("--> checkUpnpFolder()");
		boolean ret = false;
		try {
			File file = new File(UPNP_FOLDER);
			if (file != null) {
				if (file.isDirectory()) {
					Log.d(TAG, "UPnP folder already exists...");
					ret = true;
				} else {
					Log.d(TAG, "UPnP folder does not exist, now create it...");
					ret = file.mkdir();
				}
			} else {
				Log.e(TAG, "Create UPnP folder failed...");
				ret = false;
			}
		} catch (SecurityException ex) {
			Log.w(TAG, "Failed when creating UPnP folder: \n", ex);
			ret = false;
		}
		if (DEBUG) log("<-- checkUpnpFolder(): " + ret);
		return ret;
	}
	
	/**
	 * Puts the class name in front of every trace and writes it under the shared UPnP tag at info
	 * level.
	 */
	private void log(String msg) {
		Log.i(TAG, "UPnPService " + msg);
	}
}
