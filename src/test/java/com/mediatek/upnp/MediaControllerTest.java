/*
 * Drives the launcher activity over a LAN folder: each test writes device folders through
 * LanTestCase, starts the app with a Robolectric-built UPnPService bound, then checks the device
 * list, the refresh entry and the dialogs. Work that other threads post to the main looper only
 * lands when the looper runs, so every assertion after a click or broadcast follows idle, idleFor
 * or waitFor. The scanning and refreshEnabled helpers read the device category's freshly bound
 * view and the scan preference, so they show state only as of the last looper run. mService is the
 * very binder the activity gets, so tests can query UPnP state or switch it directly.
 */
package com.mediatek.upnp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MediaControllerTest extends LanTestCase {

    /**
     * getView binds a new row, which runs ProgressCategory.onBindView; scanning is true only when
     * both the progress bar and its text are visible, and onBindView sets the two together from
     * mProgress.
     */
    private boolean scanning() {
        View view = deviceList().getView(null, mActivity.getListView());
        return view.findViewById(R.id.scanning_progress).getVisibility() == View.VISIBLE
                && view.findViewById(R.id.scanning_text).getVisibility() == View.VISIBLE;
    }

    /**
     * The tests treat a disabled refresh entry as the sign that a manual scan is still running.
     */
    private boolean refreshEnabled() {
        return mActivity.findPreference("upnp_scan").isEnabled();
    }

    @Test
    public void startEnablesUPnPAndTheScreen() {
        // After startApp the init progress dialog exists but is already dismissed, UPnP is on, and
        // both preferences carry their string-resource titles.
        startApp();

        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(mService.isUPnPEnabled());
        assertEquals(mApp.getString(R.string.refresh_device),
                mActivity.findPreference("upnp_scan").getTitle());
        assertEquals(mApp.getString(R.string.upnp_devices), deviceList().getTitle());
        assertTrue(refreshEnabled());
    }

    @Test
    public void bindWithoutServiceToastsAndFinishes() {
        // bindUPnPService is not called here, so no binder is set for bindService; the activity is
        // expected to toast the init failure and finish.
        MediaController activity = Robolectric.buildActivity(MediaController.class).setup().get();

        assertEquals(mApp.getString(R.string.init_upnp_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refreshListsServersAndPrintersOnly() throws Exception {
        addServerAndPrinter();
        startApp();
        // These two folders are added after startup, so only the manual refresh can list them; of
        // four folders, the renderer is expected to be left out, and the rest come in folder-name
        // order, which puts "store" third.
        addDevice("renderer", "Kitchen TV", "MediaRenderer", "192.168.77.30");
        addDevice("store", "Media Attic", "MediaServer", "192.168.77.40");

        mActivity.onPreferenceTreeClick(mActivity.getPreferenceScreen(),
                mActivity.findPreference("upnp_scan"));
        // Checked before idle, while the scan's results are still queued; after idle, refresh is
        // enabled again and the progress row is hidden.
        assertFalse(refreshEnabled());
        idle();

        ProgressCategory list = deviceList();
        assertEquals(3, list.getPreferenceCount());
        assertEquals("Living Room", list.getPreference(0).getTitle());
        // The summary is the part of the device name after " At ", and the title is the part
        // before it.
        assertEquals("192.168.77.10", list.getPreference(0).getSummary());
        assertEquals("Office Printer", list.getPreference(1).getTitle());
        assertEquals("192.168.77.20", list.getPreference(1).getSummary());
        // The title ends at " At ", not at an "At" inside the name.
        assertEquals("Media Attic", list.getPreference(2).getTitle());
        assertEquals("192.168.77.40", list.getPreference(2).getSummary());
        assertTrue(refreshEnabled());
        assertFalse(scanning());
    }

    @Test
    public void devicePreferenceShowsItsClassIcon() throws Exception {
        addServerAndPrinter();
        startApp();
        clickRefresh();

        ProgressCategory list = deviceList();
        // Each device preference is bound to a real row so that its class icon can be checked by
        // the drawable resource it was created from.
        View server = list.getPreference(0).getView(null, mActivity.getListView());
        View printer = list.getPreference(1).getView(null, mActivity.getListView());
        ImageView serverIcon = server.findViewById(R.id.upnpClass);
        ImageView printerIcon = printer.findViewById(R.id.upnpClass);
        assertEquals(R.drawable.media, shadowOf(serverIcon.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.printer, shadowOf(printerIcon.getDrawable()).getCreatedFromResId());
        assertEquals("Living Room", ((TextView) server.findViewById(android.R.id.title)).getText());
    }

    @Test
    public void deviceNameWithoutClassKeepsItsAddress() {
        // This name has no " #:" class part; the split at " At " still yields title and summary,
        // and the class comes only from the constructor argument.
        UPnPDevicePreference preference = new UPnPDevicePreference(mApp,
                new UPnPCachedDevice(mApp, "Media Attic At 192.168.77.40"),
                UPnPCachedDevice.UPNP_MEDIA_SERVER);

        assertEquals("Media Attic", preference.getTitle());
        assertEquals("192.168.77.40", preference.getSummary());
    }

    @Test
    public void manualScanOnEmptyLanEndsAfterTimeout() {
        // An empty LAN, so nothing ends the manual scan early.
        startApp();

        clickRefresh();
        assertFalse(refreshEnabled());
        assertTrue(scanning());

        // Not visible: the periodic scan pauses, so only the manual scan's timeout ends it.
        mController.pause().stop();
        // The two idleFor calls straddle 15 seconds: at 14.9 s refresh is still disabled, and by
        // 15.1 s the timeout has enabled it again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(14900));
        assertFalse(refreshEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(refreshEnabled());
    }

    @Test
    public void periodicScanRunsOnlyWhileVisible() throws Exception {
        // The folder is added after startup, so the entry can only come from a periodic scan or
        // the device joining; found is kept so its identity can be compared later.
        startApp();
        addDevice("media", "Living Room", "MediaServer", "192.168.77.10");
        waitFor(() -> deviceList().getPreferenceCount() == 1);
        Preference found = deviceList().getPreference(0);

        mController.pause().stop();
        // Ten stopped seconds leave the very same preference object in place, so no scan replaced
        // it meanwhile.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertSame(found, deviceList().getPreference(0));

        // A scan announces every cached device as gone and lists it again when found.
        mController.restart().resume();
        // After the same ten seconds while visible the count is unchanged, but the preference is a
        // new object.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(1, deviceList().getPreferenceCount());
        assertNotSame(found, deviceList().getPreference(0));
    }

    @Test
    public void devicesJoinAndLeaveWithoutScan() throws Exception {
        // No refresh is clicked: writing and then deleting the folder alone must grow the list to
        // one and shrink it to zero, each polled by waitFor for up to 10 seconds.
        startApp();

        File server = addDevice("media", "Living Room", "MediaServer", "192.168.77.10");
        waitFor(() -> deviceList().getPreferenceCount() == 1);
        deleteDevice(server);
        waitFor(() -> deviceList().getPreferenceCount() == 0);
    }

    @Test
    public void clickOnDeviceOpensItsFrame() throws Exception {
        addServerAndPrinter();
        startApp();
        clickRefresh();

        Preference printer = deviceList().getPreference(1);
        // Index 1 is the printer because folders list in name order; the click is expected to be
        // consumed and to start UPnPFrame with the device's class as an extra.
        assertTrue(mActivity.onPreferenceTreeClick(mActivity.getPreferenceScreen(), printer));

        Intent frame = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(UPnPFrame.class.getName(), frame.getComponent().getClassName());
        assertEquals(UPnPCachedDevice.UPNP_PRINTER,
                frame.getIntExtra(UPnPCachedDevice.UPNP_DEVICE_CLASS, -1));
        // The stand-in has the printer as its current device.
        assertTrue(mService.getBrowseTextFilesResults());
    }

    @Test
    public void wifiDropEmptiesListAndOkExits() throws Exception {
        addServerAndPrinter();
        startApp();
        clickRefresh();

        // The disconnect broadcast is expected to empty the list and show the no-network alert;
        // pressing OK is expected to finish the activity and turn UPnP off, and the finish is
        // awaited because it comes through the looper.
        mApp.sendBroadcast(new Intent("android.net.wifi.event_disconnect"));
        idle();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(mApp.getString(R.string.dlg_msg_no_net_connection),
                shadowOf(dialog).getMessage());
        assertEquals(0, deviceList().getPreferenceCount());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> mActivity.isFinishing());
        assertFalse(mService.isUPnPEnabled());
    }

    @Test
    public void wifiBackInitialisesUPnPAgain() throws Exception {
        addDevice("media", "Living Room", "MediaServer", "192.168.77.10");
        startApp();
        waitFor(() -> deviceList().getPreferenceCount() == 1);
        mApp.sendBroadcast(new Intent("android.net.wifi.event_disconnect"));
        idle();
        // The periodic scan that falls due while the network is down ends its chain.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        AlertDialog noNet = ShadowAlertDialog.getLatestAlertDialog();
        // UPnP is off, so only the re-initialisation can turn it on again.
        mService.setUPnPEnabled(false, null);

        mApp.sendBroadcast(new Intent("android.net.wifi.event_connect_ok"));
        // The connect broadcast dismisses the no-network alert and shows a new init progress
        // dialog; UPnP being on after that dialog closes shows the re-initialisation turned it on.
        idle();

        assertFalse(noNet.isShowing());
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertTrue(mService.isUPnPEnabled());

        // The device is listed again when the control point finds it, and periodic scans go on.
        waitFor(() -> deviceList().getPreferenceCount() == 1);
        Preference found = deviceList().getPreference(0);
        // Another ten seconds replaces the preference object, which shows that periodic scans have
        // resumed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertNotSame(found, deviceList().getPreference(0));
    }

    @Test
    public void exitFromMenuDisablesUPnPAndStopsTheService() {
        startApp();

        // Menu item 0 is expected to be exit; once the activity is destroyed, exactly one service
        // connection is unbound and a stop of UPnPService is recorded.
        assertTrue(shadowOf(mActivity).clickMenuItem(0));
        waitFor(() -> mActivity.isFinishing());
        assertFalse(mService.isUPnPEnabled());

        mController.pause().stop().destroy();
        assertEquals(1, shadowOf(mApp).getUnboundServiceConnections().size());
        assertEquals(UPnPService.class.getName(),
                shadowOf(mApp).getNextStoppedService().getComponent().getClassName());
    }
}
