/*
 * Links a native UPnP library to the Java side in two directions. Public methods pass each request
 * to a native method and return its boolean result unchanged. The private event methods turn each
 * incoming string into a Message with a fixed what-code and post it to the Handler given at
 * construction. The handler must therefore understand these codes: device found is 11, device gone
 * is 12, scan state is 13, and browse results for audio, video, text and photo are 21 to 24. The
 * static initializer loads the library and calls classInitNative once, when the class is first
 * initialized.
 */
package com.mediatek.upnp;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

/**
  * @brief This is the reflector between JNI and frame work.
  */
public class UPnPReflector {

    private static final String TAG = "UPnP";

    private static final boolean DEBUG = true;

    private static final int MSG_ID_START_CONTROL_POINT_SERVICE = 1;
    private static final int MSG_ID_STOP_CONTROL_POINT_SERVICE = 2;
    private static final int MSG_ID_START_DEVICE_SERVICE = 3;
    private static final int MSG_ID_STOP_DEVICE_SERVICE = 4;
    private static final int MSG_ID_INIT_MEDIA_SERVER = 5;
    /**
     * Also serves as the base for the device-gone code (11 + 1 = 12) and the scan-state code (11 +
     * 2 = 13).
     */
    private static final int MSG_ID_START_SCAN = 11;
    private static final int MSG_ID_BROWSE_AUDIO = 21;
    private static final int MSG_ID_BROWSE_VIDEO = 22;
    private static final int MSG_ID_BROWSE_TEXT = 23;
    private static final int MSG_ID_BROWSE_PHOTO = 24;
    private static final int MSG_ID_SEND_COMMAND = 31;
    private static final int MSG_ID_SET_AV_TRANSPORT_URI = 32;
    private static final int MSG_ID_START_PLAY = 33;
    private static final int MSG_ID_SET_DEVICE_NAME = 34;

    private static Object INSTANCE_LOCK = new Object();
    private static UPnPReflector INSTANCE = null;

    static {
        Log.i(TAG, "-----Load library-----");
        // When loading fails the error is only logged, so the classInitNative call that follows
        // throws UnsatisfiedLinkError and class initialization fails.
        try { 
            System.loadLibrary("p2pjni");
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "Load library p2pjni failed: \n", e);
        }
        classInitNative();
        Log.i(TAG, "-----Load library finish-----");
    }

    private Context mContext = null;
    /**
     * Must be non-null, because sendServiceMessage uses it for every event.
     */
    private Handler mServiceHandler = null;

    public UPnPReflector(Context context, Handler serviceHandler) {
        log("--> UPnPReflector()");
        
        mContext = context;
        mServiceHandler = serviceHandler;
        
        log("<-- UPnPReflector()");
    }

    private void sendServiceMessage(int what, Object obj) {
        log("--> sendServiceMessage(): " + what);
        
        // Message.obtain reuses a pooled message and targets it at the handler. sendMessage then
        // queues it, so the handler runs on its own looper thread rather than on the thread that
        // raised the event.
        Message msg = Message.obtain(mServiceHandler, what);
        msg.obj = obj;
        mServiceHandler.sendMessage(msg);

        log("<-- sendServiceMessage()");
    }

    /**
     * Each wrapper reports only whether the native call returned true; nothing is retried or
     * checked on the Java side.
     */
    public boolean getUPnPJniInitState() {
        log("--> getUPnPJniInitState()");

        boolean ret = getUPnPJniInitStateNative();

        log("<-- getUPnPJniInitState(): " + ret);
        return ret;
    }


    public boolean startControlPointService(String deviceName) {
        log("--> startControlPointService(): " + deviceName);

        boolean ret = startControlPointServiceNative(deviceName);

        log("<-- startControlPointService(): " + ret);
        return ret;
    }

    public boolean stopControlPointService() {
        log("--> stopControlPointService()");

        boolean ret = stopControlPointServiceNative();

        log("<-- stopControlPointService(): " + ret);
        return ret;
    }

    public boolean startDeviceService(String deviceName) {
        log("--> startDeviceService(): " + deviceName);

        boolean ret = startDeviceServiceNative(deviceName);

        log("<-- startDeviceService(): " + ret);
        return ret;
    }

    public boolean stopDeviceService() {
        log("--> stopDeviceService()");

        boolean ret = stopDeviceServiceNative();

        log("<-- stopDeviceService(): " + ret);
        return ret;
    }

    public boolean initMediaServer(String mimeTypes) {
        log("--> initMediaServer(): " + mimeTypes);

        boolean ret = initMediaServerNative(mimeTypes);

        log("<-- initMediaServer(): " + ret);
        return ret;
    }

    public boolean startScanning(boolean bLongAlive) {
        log("--> startScanning(): " + bLongAlive);

        // The flag goes to native code without being interpreted here.
        boolean ret = startScanningNative(bLongAlive);

        log("<-- startScanning(): " + ret);
        return ret;
    }
    
    private void onUPnPDeviceFound(String deviceString) {
        log("--> onUPnPDeviceFound(): " + deviceString);
        
        // Posted with what = 11 and the raw device string as obj.
        sendServiceMessage(MSG_ID_START_SCAN, deviceString);
        
        log("<-- onUPnPDeviceFound()");
    }

    private void onUPnPDeviceByebye(String deviceString) {
        log("--> onUPnPDeviceByebye(): " + deviceString);

        // Posted with what = 12.
        sendServiceMessage(MSG_ID_START_SCAN + 1, deviceString);
        
        log("<-- onUPnPDeviceByebye()");
    }
    
    private void onUPnPScanStateChanged(boolean bScanning) {
        log("--> onUPnPScanFinished(): " + bScanning);
        
        // The state is sent as the string "true" or "false", so obj is a String in every message
        // this class sends; starting a scan posts what = 13 with "true".
        sendServiceMessage(MSG_ID_START_SCAN + 2, (bScanning == true ? "true" : "false"));
        
        log("<-- onUPnPScanFinished()");
    }

    /**
     * This only starts the native call and returns its result; browse result strings reach the
     * handler separately, under what = 21 to 24.
     */
    public boolean getBrowseAudioResults() {
        log("--> getBrowseAudioResults()");

        boolean ret = getBrowseAudioResultsNative();

        log("<-- getBrowseAudioResults(): " + ret);
        return ret;
    }

    public boolean getBrowseVideoResults() {
        log("--> getBrowseVideoResults()");

        boolean ret = getBrowseVideoResultsNative();

        log("<-- getBrowseVideoResults(): " + ret);
        return ret;
    }

    public boolean getBrowseTextFilesResults() {
        log("--> getBrowseTextFilesResults()");

        boolean ret = getBrowseTextFilesResultsNative();

        log("<-- getBrowseTextFilesResults(): " + ret);
        return ret;
    }

    public boolean getBrowsePhotoFilesResults() {
        log("--> getBrowsePhotoFilesResults()");

        boolean ret = getBrowsePhotoFilesResultsNative();

        log("<-- getBrowsePhotoFilesResults(): " + ret);
        return ret;
    }

    private void returnBrowseAudioResults(String results) {
        log("--> returnBrowseAudioResults(): " + results);
        
        sendServiceMessage(MSG_ID_BROWSE_AUDIO, results);
        
        log("<-- returnBrowseAudioResults()");
    }

    private void returnBrowseVideoResults(String results) {
        // These calls go straight to Log.i, so they log even if DEBUG is false, unlike the other
        // methods that use log.
        Log.i(TAG, "--> returnBrowseVideoResults(): " + results);

        sendServiceMessage(MSG_ID_BROWSE_VIDEO, results);
        
        Log.i(TAG, "<-- returnBrowseVideoResults()");
    }

    private void returnBrowseTextFilesResults(String results) {
        log("--> returnBrowseTextResults(): " + results);

        sendServiceMessage(MSG_ID_BROWSE_TEXT, results);
        
        log("<-- returnBrowseTextFilesResults()");
    }

    private void returnBrowsePhotoFilesResults(String results) {
        log("--> returnBrowsePhotoFilesResults(): " + results);

        sendServiceMessage(MSG_ID_BROWSE_PHOTO, results);
        
        log("<-- returnBrowsePhotoFilesResults()");
    }
    
    public boolean sendCommand(String command) {
        log("--> sendCommand(): " + command);

        boolean ret = sendCommandNative(command);

        log("<-- sendCommand(): " + ret);
        return ret;
    }

    public boolean setAVTransportURI(String uri) {
        log("--> setAVTransportURI(): " + uri);

        boolean ret = setAVTransportURINative(uri);
        
        log("<-- setAVTransportURI(): " + ret);
        return ret;
    }

    public boolean setCurrentDeviceName(String deviceName) {
        log("--> setCurrentDeviceName(): " + deviceName);

        boolean ret = setCurrentDeviceNameNative(deviceName);

        log("<-- setCurrentDeviceName(): " + ret);
        return ret;
    }

    public boolean startPlay(String speed) {
        log("--> startPlay(): " + speed);

        boolean ret = startPlayNative(speed);

        log("<-- startPlay(): " + ret);
        return ret;
    }
    
    /**
     * DEBUG is a compile-time true, so every message logged through this method is written.
     */
    private void log(String msg) {
        if (DEBUG) {
            Log.i(TAG, "UPnPReflector " + msg);
        }
    }

    // Native methods
    public static native void classInitNative();

    /**
     * Instance natives run against this object, so the JNI side can reach the private event
     * methods on the same instance.
     */
    public native boolean getUPnPJniInitStateNative();
    
    public native boolean startControlPointServiceNative(String deviceName);

    public native boolean stopControlPointServiceNative();

    public native boolean startDeviceServiceNative(String deviceName);

    public native boolean stopDeviceServiceNative();

    public native boolean initMediaServerNative(String mimeTypes);

    public native boolean startScanningNative(boolean bLongAlive);

    public native boolean getBrowseAudioResultsNative();

    public native boolean getBrowseVideoResultsNative();

    public native boolean getBrowseTextFilesResultsNative();

    public native boolean getBrowsePhotoFilesResultsNative();

    public native boolean sendCommandNative(String command);

    public native boolean setAVTransportURINative(String uri);

    public native boolean setCurrentDeviceNameNative(String deviceName);

    public native boolean startPlayNative(String speed);
    
}
