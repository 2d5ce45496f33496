/*
 * Checks UPnPService's binder calls: before the app initialises the service they return false, and
 * after startApp each call is expected to report its result back. Printer commands are verified
 * through the transport log in the printer's folder.
 */
package com.mediatek.upnp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;

public class UPnPServiceTest extends LanTestCase {

    @Test
    public void callsBeforeInitServiceFail() {
        IUPnPService service = (IUPnPService) Robolectric.buildService(UPnPService.class).create()
                .get().onBind(new Intent());

        // The service is created and bound but never initialised by the app, so even enabling UPnP
        // fails.
        assertFalse(service.setUPnPEnabled(true, "192.168.77.2"));
        assertFalse(service.isUPnPEnabled());
        assertFalse(service.startScanning(true));
    }

    @Test
    public void callsPassToTheLibrary() throws Exception {
        addServerAndPrinter();
        startApp();
        String doc = "http://192.168.77.20:8080/doc.txt";

        assertTrue(mService.initMediaServer("text/plain"));
        assertFalse(mService.initContentDirectory());
        assertFalse(mService.initConnectionManager());

        // A device that is not on the LAN cannot become current, and with no current device a
        // command fails.
        assertFalse(mService.setCurrentDeviceName("Gone At 192.168.77.99 #:Printer"));
        assertFalse(mService.sendCommand("Stop"));
        assertTrue(mService.setCurrentDeviceName(PRINTER));
        // startPlay fails until a transport URI is set; the log then holds the URI, the print and
        // the command, in call order.
        assertFalse(mService.startPlay("1"));
        assertTrue(mService.setAVTransportURI(doc));
        assertTrue(mService.startPlay("1"));
        assertTrue(mService.sendCommand("Stop"));
        assertEquals(Arrays.asList("SetAVTransportURI " + doc, "Print " + doc, "Command Stop"),
                Files.readAllLines(new File(lan(), "printer/transport.log").toPath()));

        // A second stop of the control point fails, and scanning then fails too; UPnP counts as
        // enabled until the device service also stops, and restarting the control point on its own
        // enables it again.
        assertTrue(mService.stopControlPointService());
        assertFalse(mService.stopControlPointService());
        assertFalse(mService.startScanning(true));
        assertTrue(mService.isUPnPEnabled());
        assertTrue(mService.stopDeviceService());
        assertFalse(mService.isUPnPEnabled());
        assertFalse(mService.initMediaServer("text/plain"));
        assertFalse(mService.startDeviceService(null));
        assertTrue(mService.startControlPointService("192.168.77.2"));
        assertTrue(mService.isUPnPEnabled());
    }
}
