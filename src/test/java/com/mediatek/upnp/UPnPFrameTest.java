/*
 * Checks which UPnPContentPanel tabs UPnPFrame builds for each device class by reading the content
 * type in each tab's intent: a server gets audio 0 and video 1, a printer gets text 2 and photo 3.
 */
package com.mediatek.upnp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TabHost;

import org.junit.Test;
import org.robolectric.Robolectric;

public class UPnPFrameTest extends LanTestCase {

    private TabHost tabsFor(int deviceClass) {
        Intent intent = new Intent(mApp, UPnPFrame.class)
                .putExtra(UPnPCachedDevice.UPNP_DEVICE_CLASS, deviceClass);
        return Robolectric.buildActivity(UPnPFrame.class, intent).setup().get().getTabHost();
    }

    private int contentType(TabHost tabs, int tag) {
        Intent content = shadowOf(shadowOf(tabs).getSpecByTag(mApp.getString(tag)))
                .getContentAsIntent();
        assertEquals(UPnPContentPanel.class.getName(), content.getComponent().getClassName());
        // -1 can only come back if the tab's intent lacks the extra.
        return content.getIntExtra("upnp_content_type", -1);
    }

    @Test
    public void tabsFollowTheDeviceClass() {
        TabHost server = tabsFor(UPnPCachedDevice.UPNP_MEDIA_SERVER);
        assertEquals(0, contentType(server, R.string.audio));
        assertEquals(1, contentType(server, R.string.video));

        TabHost printer = tabsFor(UPnPCachedDevice.UPNP_PRINTER);
        assertEquals(2, contentType(printer, R.string.text));
        assertEquals(3, contentType(printer, R.string.photo));

        // A renderer gets no tabs, so the current tab stays -1.
        assertEquals(-1, tabsFor(UPnPCachedDevice.UPNP_MEDIA_RENDERER).getCurrentTab());
    }
}
