/*
 * Keeps one device's name and a numeric class taken from the text after '#' in that name, and
 * tells registered Callback listeners whenever the name or class is set. The constructor stores
 * the name and then parses the class from it; at that point the listener list is still empty, so
 * nobody is notified. Each setter walks the listener list while holding the list's own lock and
 * calls every listener on the caller's thread. Because the list is walked in place, a listener
 * must not register or unregister from inside onDeviceAttributesChanged.
 */
package com.mediatek.upnp;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;

/**
  * @brief This class represents a UPnP device.
  */
public class UPnPCachedDevice implements Comparable<UPnPCachedDevice> {

    private static final String TAG = "UPnP";

    private static final boolean DEBUG = true;

    /**
     * Intent extra key under which UPnPFrame reads one of the class constants below to choose its
     * tabs.
     */
    public static final String UPNP_DEVICE_CLASS = "upnp_device_class";

    /**
     * Values stored in mClass and compared by UPnPFrame and UPnPDevicePreference.
     */
    public static final int UPNP_MEDIA_RENDERER = 0;
    public static final int UPNP_PRINTER = 1;
    public static final int UPNP_MEDIA_SERVER = 2;
    public static final int UPNP_INTERNET_GATEWAY = 3;

    private String mName = "MediatekDevice";
    /**
     * Defaults to UPNP_MEDIA_RENDERER, and keeps its old value when the class can't be parsed.
     */
    private int mClass = UPNP_MEDIA_RENDERER;
    
    /**
     * Every add, remove and walk of this list happens inside synchronized blocks on the list
     * itself.
     */
    private ArrayList<Callback> mCallbacks = new ArrayList<Callback>();

    public interface Callback {
        void onDeviceAttributesChanged(UPnPCachedDevice cachedDevice);
    }

    public UPnPCachedDevice(Context context, String deviceName) {
        log("--> UPnPCachedDevice(): " + deviceName);

        mName = deviceName;
        // The name must be non-null, because setDeviceClass calls indexOf on it straight away.
        setDeviceClass(mName);
        
        log("<-- UPnPCachedDevice()");
    }

    public String getDeviceName() {
        return mName;
    }

    public void setDeviceName(String name) {
        log("--> setDeviceName(): " + name);
        
        // A null name or one equal to the current name only logs a warning and notifies nobody; an
        // empty name is also rejected below.
        if (name != null && !mName.equals(name)) {
            if (!TextUtils.isEmpty(name)) {
                mName = name;

                synchronized (mCallbacks) {
                    for (Callback callback : mCallbacks) {
                        callback.onDeviceAttributesChanged(this);
                    }
                }
            } else {
                Log.w(TAG, "Name is empty...");
            }
        } else {
            Log.w(TAG, "Name is null or equal...");
        }

        log("<-- setDeviceName()");
    }

    public int getDeviceClass() {
        return mClass;
    }

    public void setDeviceClass(String deviceClass) {
        log("--> setDeviceClass(): " + deviceClass);
        
        // The type starts two characters after '#', so one character after the '#' is skipped: for
        // "Box #_Printer" the type is "Printer" and the class becomes UPNP_PRINTER. A '#' at index
        // 0 or no '#' at all counts as a parse failure. A '#' as the very last character makes
        // substring throw.
        int i = deviceClass.indexOf("#");
        if (i > 0) {
            String type = deviceClass.substring(i + 2);
            if (type != null) {
                Log.v(TAG, "Device type: " + type);
                if (type.equals("MediaServer")) {
                    mClass = UPNP_MEDIA_SERVER;
                } else if (type.equals("Printer")) {
                    mClass = UPNP_PRINTER;
                } else if (type.equals("MediaRenderer")) {
                    mClass = UPNP_MEDIA_RENDERER;
                } else if (type.equals("InternetGatewayDevice")) {
                    mClass = UPNP_INTERNET_GATEWAY;
                } else {
                    // An unknown type leaves mClass at its previous value.
                    Log.e(TAG, "Invalid device type...");
                }
            } else {
                Log.e(TAG, "type == null...");
            }
        } else {
            Log.e(TAG, "Parse device class failed...");
        }

        // Listeners are notified even when parsing failed and the class did not change.
        synchronized (mCallbacks) {
            for (Callback callback : mCallbacks) {
                callback.onDeviceAttributesChanged(this);
            }
        }
        
        log("<-- setDeviceType()");
    }

    public void registerCallback(Callback callback) {
        log("--> registerCallback()");
        
        synchronized (mCallbacks) {
            // Duplicates are not checked, so a callback registered twice is notified twice, and
            // remove drops only one copy.
            mCallbacks.add(callback);
        }

        log("<-- registerCallback()");
    }

    public void unregisterCallback(Callback callback) {
        log("--> unregisterCallback()");
        
        synchronized (mCallbacks) {
            mCallbacks.remove(callback);
        }

        log("<-- unregisterCallback()");
    }

    @Override
    public int compareTo(UPnPCachedDevice another) {
        // Every pair of devices compares equal, so a stable sort keeps devices in their insertion
        // order.
        return 0;
    }
    
    private void log(String msg) {
        if (DEBUG) {
            Log.i(TAG, "UPnPCachedDevice " + msg);
        }
    }
    
}
