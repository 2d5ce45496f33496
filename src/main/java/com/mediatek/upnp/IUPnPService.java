package com.mediatek.upnp;

/**
 * Contract between the activity and the UPnP service. The activity casts the binder it gets on
 * connection to this type, so the service's binder must implement it. Every call returns a success
 * flag. The activity calls setUPnPEnabled(true, ip) only after initService() succeeds and a
 * site-local IPv4 address is found. It calls setUPnPEnabled(false, null) before re-initialising or
 * exiting.
 */
public interface IUPnPService {

	/**
	 * Store the platform callback
	 * 
	 * @param callback the callback object
	 */
	public void registerCallback(Object callback);

	/**
	 * Unregister the platform callback
	 * 
	 * @param callback the callback object
	 */
	public void unregisterCallback(Object callback);

	/**
	 * Enable/Disable UPnP 
	 * 
	 * @param enable: true(Enable UPnP)/false(Disable UPnP) 
	 * @param ip: the address of current network interface
	 */
	public boolean setUPnPEnabled(boolean enable, String ip);

	/**
	 * Check UPnP enable/disable state
	 * 
	 */
	public boolean isUPnPEnabled();

	/**
	 * Init the UPnP service
	 * 
	 */
	public boolean initService();

	/**
	 * Stop the UPnP ControlPoint service
	 * 
	 */
	public boolean stopControlPointService();

	/**
	 * Start the UPnP ControlPoint service
	 * 
	 * @param device_id: device Id
	 */
	public boolean startControlPointService(String device_id);

	/**
	 * Start the UPnP Device service
	 * 
	 * @param device_id: device Id
	 * @return true succeed
	 */
	public boolean startDeviceService(String device_id);
	
	/**
	 * Stop the UPnP Device service
	 * 
	 * @return true succeed
	 */
	public boolean stopDeviceService();

	/**
	 * Start scanning devices
	 * 
	 * @param manually: whether the scan is requested manually
	 */
	public boolean startScanning(boolean manually);

	/**
	 * Store current selected device name
	 * 
	 */
	public boolean setCurrentDeviceName(String name);

	/**
	 * Init the connectionManager
	 */
	public boolean initConnectionManager();

	/**
	 * Init the MediaServer
	 */
	public boolean initMediaServer(String id);
	
	/**
	 * Init the ContentDirectory 
	 */
	public boolean initContentDirectory();
	
	/**
	 * Get browse audio results 
	 */
	public boolean getBrowseAudioResults();
	
	/**
	 * Get browse video results 
	 */
	public boolean getBrowseVideoResults();
	
	/**
	 * Get browse photo results 
	 */
	public boolean getBrowsePhotoFilesResults();
	
	/**
	 * Get browse text results 
	 */
	public boolean getBrowseTextFilesResults();
	
	/**
	 * Set AV transport URI
	 */
	public boolean setAVTransportURI(String url);
	
	/**
	 * Start playing the AV transport URI at the given speed
	 */
	public boolean startPlay(String speed);
	
	/**
	 * Send a command 
	 */
	public boolean sendCommand(String command);
}
