/*
 * Exercises UPnPContentPanel as the app reaches it: openTab lists the server and printer, clicks
 * one of them, builds UPnPFrame from the intent that click started, and then builds the panel from
 * that tab's content intent, so the panel gets the content type the frame chose. The final idle
 * lets the browse results, which the service connection triggers, reach the list. Item operations
 * go through the panel's operation dialog, where entry 1 prints and any other entry opens.
 */
package com.mediatek.upnp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class UPnPContentPanelTest extends LanTestCase {

    private static final String SONG = "http://192.168.77.10:8080/song.mp3";
    private static final String DOC = "http://192.168.77.20:8080/doc.txt";

    /** Opens a device from the list, as a user would, and builds the panel of one of its tabs. */
    private UPnPContentPanel openTab(int device, int tab) throws Exception {
        addServerAndPrinter();
        startApp();
        clickRefresh();
        mActivity.onPreferenceTreeClick(mActivity.getPreferenceScreen(),
                deviceList().getPreference(device));
        UPnPFrame frame = Robolectric.buildActivity(UPnPFrame.class,
                shadowOf(mActivity).getNextStartedActivity()).setup().get();
        Intent content = shadowOf(shadowOf(frame.getTabHost()).getSpecByTag(mApp.getString(tab)))
                .getContentAsIntent();
        UPnPContentPanel panel = Robolectric.buildActivity(UPnPContentPanel.class, content).setup().get();
        idle();
        return panel;
    }

    /** Clicks an item, then an entry of its operation menu. */
    private void operate(UPnPContentPanel panel, int item, int operation) {
        shadowOf(panel.getListView()).performItemClick(item);
        // The latest alert dialog must be the panel's operation menu, so its title is checked
        // before an entry is clicked.
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(mApp.getString(R.string.operation_menu), shadowOf(menu).getTitle());
        shadowOf(menu).clickOnItem(operation);
    }

    @Test
    public void audioTabListsAudioItemsAndRefreshBrowsesAgain() throws Exception {
        UPnPContentPanel panel = openTab(0, R.string.audio);

        // The media folder holds an mp3 and an mp4, yet the audio tab shows one row; its title is
        // the URL's last path segment and its status line is the full URL.
        assertEquals(1, panel.getListAdapter().getCount());
        View row = panel.getListAdapter().getView(0, null, panel.getListView());
        assertEquals("song.mp3", ((TextView) row.findViewById(R.id.item_title)).getText().toString());
        assertEquals(SONG, ((TextView) row.findViewById(R.id.item_status)).getText().toString());

        // A file added later shows up only after refresh (menu item 0), which clears the list and
        // browses again, so the count goes from 1 to 2.
        new File(lan(), "media/tune.ogg").createNewFile();
        assertTrue(shadowOf(panel).clickMenuItem(0));
        idle();
        assertEquals(2, panel.getListAdapter().getCount());
    }

    @Test
    public void openFileViewsItsUrl() throws Exception {
        UPnPContentPanel panel = openTab(0, R.string.audio);

        operate(panel, 0, 0);

        // Entry 0 of an audio item's menu opens it with ACTION_VIEW, the item's URL and
        // MIME_TYPES[0].
        Intent view = shadowOf(panel).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(SONG, view.getDataString());
        assertEquals("audio/*", view.getType());
    }

    @Test
    public void openFileWithNoAppToasts() throws Exception {
        UPnPContentPanel panel = openTab(0, R.string.video);
        // checkActivities makes startActivity throw ActivityNotFoundException when no activity
        // resolves the intent, so openFile takes its toast branch.
        shadowOf(mApp).checkActivities(true);

        operate(panel, 0, 0);

        assertEquals(mApp.getString(R.string.app_not_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void textItemIsPreviewedAndPrinted() throws Exception {
        UPnPContentPanel panel = openTab(1, R.string.text);
        assertEquals(1, panel.getListAdapter().getCount());

        operate(panel, 0, 0);
        Intent preview = shadowOf(panel).getNextStartedActivity();
        assertEquals(DOC, preview.getDataString());
        assertEquals("text/plain", preview.getType());

        // Entry 1 prints: setAVTransportURI and then startPlay, which the printer's transport log
        // records as two lines in that order.
        operate(panel, 0, 1);
        assertEquals(Arrays.asList("SetAVTransportURI " + DOC, "Print " + DOC),
                Files.readAllLines(new File(lan(), "printer/transport.log").toPath()));
    }

    @Test
    public void wifiDropClosesThePanel() throws Exception {
        // Device 1 is the printer, and its photo tab is content type 3; after the disconnect
        // broadcast the panel is expected to be finishing.
        UPnPContentPanel panel = openTab(1, R.string.photo);
        assertEquals(1, panel.getListAdapter().getCount());

        mApp.sendBroadcast(new Intent("android.net.wifi.event_disconnect"));
        idle();

        assertTrue(panel.isFinishing());
    }
}
