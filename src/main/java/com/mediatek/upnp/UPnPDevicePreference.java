/*
 * Shows one cached device as a preference row, with a title and an address summary cut out of the
 * device name and an icon picked by the iconType given at construction. The constructor registers
 * the row as the device's callback and then applies the current name once, so later setDeviceName
 * or setDeviceClass calls redraw the row through onDeviceAttributesChanged. The icon comes from
 * mIconType alone, not from the device's parsed class. The alpha used to dim a disabled icon is
 * read from the theme once and shared by all instances.
 */
package com.mediatek.upnp;

import android.content.Context;
import android.preference.Preference;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;

/**
  * @brief This class is a preference contains UPnP device information.
  */
public class UPnPDevicePreference extends Preference implements UPnPCachedDevice.Callback {
    
    private static final String TAG = "UPnP";
    
    private static final boolean DEBUG = true;

    /**
     * Integer.MIN_VALUE means not yet resolved; the first constructor fills it in, for example a
     * theme disabledAlpha of 0.5 gives 127.
     */
    private static int sDimAlpha = Integer.MIN_VALUE;
    
    private UPnPCachedDevice mCachedDevice;
    /**
     * Only UPNP_MEDIA_SERVER and UPNP_PRINTER get an icon in onBindView.
     */
    private int mIconType = 0;

    public UPnPDevicePreference(Context context, UPnPCachedDevice cachedDevice, int iconType) {
        super(context);
        
        log("--> UPnPDevicePreference(): " + iconType);

        mIconType = iconType;
        
        if (sDimAlpha == Integer.MIN_VALUE) {
            // Obtain the resource of disabledAlpha
            TypedValue outValue = new TypedValue();
            context.getTheme().resolveAttribute(android.R.attr.disabledAlpha, outValue, true);
            sDimAlpha = (int) (outValue.getFloat() * 255);
        }
        
        mCachedDevice = cachedDevice;
        setLayoutResource(R.layout.preference);
        
        cachedDevice.registerCallback(this);
        // Called directly so the title and summary are set before the row is first shown, without
        // waiting for a change on the device.
        onDeviceAttributesChanged(cachedDevice);
        
        log("<-- UPnPDevicePreference()");
    }
    
    @Override
    public void onDeviceAttributesChanged(UPnPCachedDevice cachedDevice) {
        log("--> onDeviceAttributesChanged()");

        if (cachedDevice != null) {
            // The name is read from mCachedDevice; the argument is only checked for null.
            String deviceName = mCachedDevice.getDeviceName();
            if (deviceName != null) {
                // Expects a name like "title At address #..."; a name without " At " counts as
                // having no address, and one without '#' has the address up to its end.
                int ip = deviceName.lastIndexOf(" At ") + 1;
                int deviceClass = deviceName.indexOf("#");
                if (ip > 0) {
                    String title = deviceName.substring(0, ip - 1);
                    if (title != null) {
                        setTitle(title);
                    } else {
                        Log.w(TAG, "Get title from device failed...");
                    }
            
                    String summary = deviceName.substring(ip + 3,
                            deviceClass < 0 ? deviceName.length() : deviceClass - 1);
                    if (summary != null) {
                        setSummary(summary);
                    } else {
                        Log.w(TAG, "Get summary from device failed...");
                    }
                } else {
                    setTitle(deviceName);
                    Log.w(TAG, "Device has no IP address information...");
                }

            } else {
                Log.w(TAG, "deviceName == null...");
            }
        }
        
        // Listeners are refreshed even when the device argument was null.
        notifyChanged();
        notifyHierarchyChanged();
        
        log("<-- onDeviceAttributesChanged()");
    }

    public UPnPCachedDevice getCachedDevice() {
        return mCachedDevice;
    }

    @Override
    public boolean isEnabled() {
        // Every call forces the row enabled before reading the flag, so an earlier
        // setEnabled(false) is undone and this returns true.
        setEnabled(true);
        return super.isEnabled();
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        ImageView upnpClass = view.findViewById(R.id.upnpClass);
        if (upnpClass == null) {
            Log.e(TAG, "upnpClass == null");
        } else {
            // Any other icon type keeps whatever image the layout supplies.
            if (mIconType == UPnPCachedDevice.UPNP_MEDIA_SERVER) {
                upnpClass.setImageResource(R.drawable.media);
            } else if (mIconType == UPnPCachedDevice.UPNP_PRINTER) {
                upnpClass.setImageResource(R.drawable.printer);
            } else {
                Log.w(TAG, "Invalid icon type...");
            }

            // Full opacity when enabled, otherwise the alpha resolved from the theme.
            upnpClass.setAlpha(isEnabled() ? 255 : sDimAlpha);
        }
    }
    
    private void log(String msg) {
        if (DEBUG) {
            Log.i(TAG, "UPnPDevicePreference " + msg);
        }
    }

}
