package com.mediatek.upnp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app as Android would, on the LAN folder that the libp2pjni stand-in reads
 * (UPNP_NETWORK), and leaves UPnP disabled after each test, as the app's exit does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class LanTestCase {

    protected static final String SERVER = "Living Room At 192.168.77.10 #:MediaServer";
    protected static final String PRINTER = "Office Printer At 192.168.77.20 #:Printer";

    protected Application mApp;
    protected IUPnPService mService;
    protected ActivityController<MediaController> mController;
    protected MediaController mActivity;

    @Before
    public void setUpLan() throws IOException {
        mApp = RuntimeEnvironment.getApplication();
        File lan = lan();
        if (lan.exists()) {
            for (File device : lan.listFiles()) {
                deleteDevice(device);
            }
        }
        lan.mkdirs();
    }

    @After
    public void disableUPnP() {
        if (mService != null) {
            mService.setUPnPEnabled(false, null);
        }
    }

    protected static File lan() {
        return new File(System.getenv("UPNP_NETWORK"));
    }

    /** Writes a device's folder: its description and an empty file of each name given. */
    protected static File addDevice(String folder, String name, String type, String address,
            String... files) throws IOException {
        File device = new File(lan(), folder);
        device.mkdirs();
        String xml = "<?xml version=\"1.0\"?>\n<root>\n  <URLBase>http://" + address + ":8080/</URLBase>\n"
                + "  <device>\n    <deviceType>urn:schemas-upnp-org:device:" + type + ":1</deviceType>\n"
                + "    <friendlyName>" + name + "</friendlyName>\n  </device>\n</root>\n";
        Files.write(new File(device, "description.xml").toPath(), xml.getBytes(StandardCharsets.UTF_8));
        for (String file : files) {
            new File(device, file).createNewFile();
        }
        return device;
    }

    /** The two are listed in this order, the order of their folders' names. */
    protected static void addServerAndPrinter() throws IOException {
        addDevice("media", "Living Room", "MediaServer", "192.168.77.10", "song.mp3", "clip.mp4");
        addDevice("printer", "Office Printer", "Printer", "192.168.77.20", "doc.txt", "photo.jpg");
    }

    protected static void deleteDevice(File device) {
        for (File file : device.listFiles()) {
            file.delete();
        }
        device.delete();
    }

    /** Hands bindService the binder of a UPnPService that Robolectric creates. */
    protected void bindUPnPService() {
        UPnPService service = Robolectric.buildService(UPnPService.class).create().get();
        IBinder binder = service.onBind(new Intent(mApp, UPnPService.class));
        mService = (IUPnPService) binder;
        shadowOf(mApp).setComponentNameAndServiceForBindService(
                new ComponentName(mApp, UPnPService.class), binder);
    }

    /** Starts the launcher activity and waits until its init thread has enabled the screen. */
    protected MediaController startApp() {
        bindUPnPService();
        mController = Robolectric.buildActivity(MediaController.class).setup();
        mActivity = mController.get();
        waitFor(() -> mActivity.getPreferenceScreen().isEnabled());
        return mActivity;
    }

    protected ProgressCategory deviceList() {
        return (ProgressCategory) mActivity.findPreference("upnp_device_list");
    }

    protected void clickRefresh() {
        mActivity.onPreferenceTreeClick(mActivity.getPreferenceScreen(),
                mActivity.findPreference("upnp_scan"));
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for what other threads post to it. */
    protected static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (!condition.call()) {
                assertTrue("condition not met in time", System.currentTimeMillis() < end);
                Thread.sleep(20);
                idle();
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
