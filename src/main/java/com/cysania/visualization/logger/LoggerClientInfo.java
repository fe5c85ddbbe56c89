package com.cysania.visualization.logger;

/**
 * Details of the request served by a thread, bound to it through LoggerClientInfoFactory.
 * LoggerContext fills them in and LogBuilder copies them into each LogMessage.
 */
public class LoggerClientInfo {

	/**
	 * Fields stay null until set. The object stays bound to its thread, so values set for one
	 * request remain until they are overwritten.
	 */
	private String userId;
	private String clientIp;
	private String hostIp;
	private String browserInfo;
	private String url;
	private String jsessionID;
	private String additionalDetails;
	
	/**
	 * Application name as read by LogManager from loggerConfig.xml
	 */
	public String getApplicationName() {
		// The value is static, so every instance returns the same name whatever request its thread
		// serves.
		return LogManager.applicationName;
	}
	
	/**
	 * Application version as read by LogManager from loggerConfig.xml
	 */
	public String getVersion() {
		return LogManager.applicationVersion;
	}
	
	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public String getClientIp() {
		return clientIp;
	}
	public void setClientIp(String clientIp) {
		this.clientIp = clientIp;
	}
	public String getHostIp() {
		return hostIp;
	}
	public void setHostIp(String hostIp) {
		this.hostIp = hostIp;
	}
	public String getBrowserInfo() {
		return browserInfo;
	}
	public void setBrowserInfo(String browserInfo) {
		this.browserInfo = browserInfo;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public String getJsessionID() {
		return jsessionID;
	}
	public void setJsessionID(String jsessionID) {
		this.jsessionID = jsessionID;
	}
	public String getAdditionalDetails() {
		return additionalDetails;
	}
	public void setAdditionalDetails(String additionalDetails) {
		this.additionalDetails = additionalDetails;
	}
}
