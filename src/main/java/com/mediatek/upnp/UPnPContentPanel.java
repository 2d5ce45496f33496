package com.mediatek.upnp;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * UPnPContentPanel
 * 
 * One tab of UPnPFrame: lists the current device's items of the kind that UPnPFrame puts under
 * "upnp_content_type" (0 audio, 1 video, 2 text, 3 photo). Audio and video items are opened,
 * text and photo items are previewed or printed on the printer.
 */
public class UPnPContentPanel extends ListActivity {
	
	/******************************************************** 
	 * Constant define
	 ********************************************************/
	private static final String TAG = "UPnP";
	
	// Content type
	private static final int CONTENT_TYPE_AUDIO = 0;
	private static final int CONTENT_TYPE_VIDEO = 1;
	private static final int CONTENT_TYPE_TEXT = 2;
	private static final int CONTENT_TYPE_PHOTO = 3;
	
	// MIME type of each content type, for ACTION_VIEW
	private static final String[] MIME_TYPES = {"audio/*", "video/*", "text/plain", "image/*"};
	
	// Menu ID define
	private static final int MENU_ID_REFRESH = 0;
	
	// Operation menu item of text and photo items
	private static final int OPERATION_PRINT = 1;
	
	// List item keys
	private static final String KEY_ITEM_TITLE = "item_title";
	private static final String KEY_ITEM_URL = "item_url";
	
	/********************************************************
	 * Data members
	 ********************************************************/
	private int mContentType = CONTENT_TYPE_AUDIO;
	
	private ArrayList<HashMap<String, String>> mItems = new ArrayList<HashMap<String, String>>();
	private SimpleAdapter mAdapter = null;
	
	// Service
	private IUPnPService mService = null;
	
	// Browse callback of this panel's content type
	private Object mCallback = null;
	
	
	/********************************************************
	 * Override methods
	 ********************************************************/
	protected void onCreate(Bundle savedInstanceState) {
		log("--> onCreate()");
		
		super.onCreate(savedInstanceState);
		
		mContentType = getIntent().getIntExtra("upnp_content_type", CONTENT_TYPE_AUDIO);
		
		mAdapter = new SimpleAdapter(this, mItems, R.layout.list_item,
				new String[] {KEY_ITEM_TITLE, KEY_ITEM_URL},
				new int[] {R.id.item_title, R.id.item_status});
		setListAdapter(mAdapter);
		
		// The list is browsed once the service is connected.
		if (!bindService(new Intent(this, UPnPService.class), mServiceConnection,
				Context.BIND_AUTO_CREATE)) {
			Log.e(TAG, "Bind service failed...");
		}
		
		log("<-- onCreate()");
	}
	
	protected void onDestroy() {
		log("--> onDestroy()");
		
		if (mService != null) {
			mService.unregisterCallback(mCallback);
		}
		unbindService(mServiceConnection);
		
		super.onDestroy();
		
		log("<-- onDestroy()");
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
		log("--> onCreateOptionsMenu()");
		
		menu.add(0, MENU_ID_REFRESH, 0, R.string.refresh);
		
		log("<-- onCreateOptionsMenu()");
		return true;
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		log("--> onOptionsItemSelected()");
		
		if (item.getItemId() == MENU_ID_REFRESH) {
			browse();
			return true;
		} else {
			log("<-- onOptionsItemSelected()");
			return super.onOptionsItemSelected(item);
		}
	}
	
	protected void onListItemClick(ListView l, View v, int position, long id) {
		log("--> onListItemClick(): " + position);
		
		final String url = mItems.get(position).get(KEY_ITEM_URL);
		
		CharSequence[] operations = null;
		if (mContentType == CONTENT_TYPE_TEXT || mContentType == CONTENT_TYPE_PHOTO) {
			operations = new CharSequence[] {getString(R.string.preview), getString(R.string.print)};
		} else {
			operations = new CharSequence[] {getString(R.string.open_file)};
		}
		
		new AlertDialog.Builder(this)
				.setTitle(R.string.operation_menu)
				.setItems(operations, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						log("--> onClick(): " + which);
						
						if (which == OPERATION_PRINT) {
							printFile(url);
						} else {
							openFile(url);
						}
						
						log("<-- onClick()");
					}
				}).show();
		
		log("<-- onListItemClick()");
	}
	
	
	/********************************************************
	 * Content method
	 ********************************************************/
	
	/**
	 * Empty the list and browse the current device again
	 */
	private void browse() {
		log("--> browse()");
		
		mItems.clear();
		mAdapter.notifyDataSetChanged();
		
		boolean res = false;
		
		if (mService != null) {
			// Results come back one item at a time through the browse callback.
			if (mContentType == CONTENT_TYPE_VIDEO) {
				res = mService.getBrowseVideoResults();
			} else if (mContentType == CONTENT_TYPE_TEXT) {
				res = mService.getBrowseTextFilesResults();
			} else if (mContentType == CONTENT_TYPE_PHOTO) {
				res = mService.getBrowsePhotoFilesResults();
			} else {
				res = mService.getBrowseAudioResults();
			}
		} else {
			Log.w(TAG, "mService == null...");
		}
		
		log("<-- browse(): " + res);
	}
	
	/**
	 * Add an item to the list
	 * 
	 * @param url the item's URL
	 */
	private void addItem(String url) {
		log("--> addItem(): " + url);
		
		HashMap<String, String> item = new HashMap<String, String>();
		item.put(KEY_ITEM_TITLE, url.substring(url.lastIndexOf('/') + 1));
		item.put(KEY_ITEM_URL, url);
		mItems.add(item);
		mAdapter.notifyDataSetChanged();
		
		log("<-- addItem()");
	}
	
	/**
	 * Open or preview an item with the application that views its type
	 */
	private void openFile(String url) {
		log("--> openFile(): " + url);
		
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.parse(url), MIME_TYPES[mContentType]);
		
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException ex) {
			Toast.makeText(this, R.string.app_not_found, Toast.LENGTH_LONG).show();
			Log.w(TAG, "No application to view the item: \n", ex);
		}
		
		log("<-- openFile()");
	}
	
	/**
	 * Print an item: the printer is handed its URL and told to play it
	 */
	private void printFile(String url) {
		log("--> printFile(): " + url);
		
		boolean res = false;
		
		if (mService != null) {
			res = mService.setAVTransportURI(url) && mService.startPlay("1");
		} else {
			Log.w(TAG, "mService == null...");
		}
		
		log("<-- printFile(): " + res);
	}
	
	/**
	 * Create the browse callback of this panel's content type. The service files a callback under
	 * the first browse interface it implements, so each type gets an object of its own.
	 */
	private Object createCallback() {
		if (mContentType == CONTENT_TYPE_VIDEO) {
			return new UPnPService.BrowseVideoCallback() {
				public void onBrowseVideoResultsFeedback(String videos) {
					addItem(videos);
				}
				public void onFinish() {
					finish();
				}
			};
		} else if (mContentType == CONTENT_TYPE_TEXT) {
			return new UPnPService.BrowseTextFilesCallback() {
				public void onBrowseTextFilesResultsFeedback(String textFiles) {
					addItem(textFiles);
				}
				public void onFinish() {
					finish();
				}
			};
		} else if (mContentType == CONTENT_TYPE_PHOTO) {
			return new UPnPService.BrowsePhotoFilesCallback() {
				public void onBrowsePhotoFilesResultsFeedback(String photoFiles) {
					addItem(photoFiles);
				}
				public void onFinish() {
					finish();
				}
			};
		} else {
			return new UPnPService.BrowseAudioCallback() {
				public void onBrowseAudioResultsFeedback(String audios) {
					addItem(audios);
				}
				public void onFinish() {
					finish();
				}
			};
		}
	}
	
	/********************************************************
	 * Service connection
	 ********************************************************/
	private ServiceConnection mServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			log("--> onServiceConnected()");
			
			mService = (IUPnPService)service;
			
			if (mService == null) {
				Log.e(TAG, "Connect to UPnP service failed...");
				finish();
			} else {
				mCallback = createCallback();
				mService.registerCallback(mCallback);
				browse();
			}
			
			log("<-- onServiceConnected()");
		}
		
		public void onServiceDisconnected(ComponentName className) {
			log("--> onServiceDisconnected()");
			mService = null;
			log("<-- onServiceDisconnected()");
		}
	};
	
	/********************************************************
	 * Log method
	 ********************************************************/
	private void log(String log) {
		Log.i(TAG, "UPnPContentPanel " + log);
	}
	
}
