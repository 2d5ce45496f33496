/*
 * Builds a tabbed screen for the device class passed in the launching intent. A media server gets
 * audio and video tabs, and a printer gets text and photo tabs. Each tab hosts its own
 * UPnPContentPanel activity, which is told what to show through the "upnp_content_type" integer
 * extra. Renderers, gateways and any other value get no tabs, only an error log.
 */
package com.mediatek.upnp;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.TabHost;

/**
  * @brief This class creates tab host according to the selected device.
  */
public class UPnPFrame extends TabActivity {

    private static final String TAG = "UPnP";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Intent intent = getIntent();

        // A missing extra falls back to UPNP_MEDIA_SERVER.
        int deviceClass = intent.getIntExtra(UPnPCachedDevice.UPNP_DEVICE_CLASS,
                UPnPCachedDevice.UPNP_MEDIA_SERVER);

        TabHost tabHost = getTabHost();
        
        // Content type codes: audio is 0, video 1, text 2 and photo 3; UPnPContentPanel receives
        // only the number.
        if (deviceClass == UPnPCachedDevice.UPNP_MEDIA_SERVER) {
            Intent audioIntent = new Intent(this, UPnPContentPanel.class);
            audioIntent.putExtra("upnp_content_type", 0);
            Intent videoIntent = new Intent(this, UPnPContentPanel.class);
            videoIntent.putExtra("upnp_content_type", 1);
            
            // The localized label is used both as the tab's tag and as its indicator text.
            tabHost.addTab(tabHost.newTabSpec(getString(R.string.audio))
                    .setIndicator(getString(R.string.audio),
                            getResources().getDrawable(R.drawable.audio)).setContent(audioIntent));
            tabHost.addTab(tabHost.newTabSpec(getString(R.string.video))
                    .setIndicator(getString(R.string.video),
                            getResources().getDrawable(R.drawable.video)).setContent(videoIntent));
            
        } else if (deviceClass == UPnPCachedDevice.UPNP_PRINTER) {
            Intent textIntent = new Intent(this, UPnPContentPanel.class);
            textIntent.putExtra("upnp_content_type", 2);
            Intent photoIntent = new Intent(this, UPnPContentPanel.class);
            photoIntent.putExtra("upnp_content_type", 3);
            
            tabHost.addTab(tabHost.newTabSpec(getString(R.string.text))
                    .setIndicator(getString(R.string.text),
                            getResources().getDrawable(R.drawable.text)).setContent(textIntent));
            tabHost.addTab(tabHost.newTabSpec(getString(R.string.photo))
                    .setIndicator(getString(R.string.photo),
                            getResources().getDrawable(R.drawable.photo)).setContent(photoIntent));
            
        } else {
            // The tab host is left empty in this case.
            Log.e(TAG, "UPnPFrame--Invalid application type: " + deviceClass);
        }
        
    }
}
