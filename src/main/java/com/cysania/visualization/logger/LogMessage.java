/*
 * Holds one log entry as a mutable bean and renders it as a single text line of bracketed,
 * labelled fields joined by tabs. LogManager gets instances from LogBuilder, sets the source to
 * its log4j logger's name and hands them to log4j, which by default writes a message object as its
 * toString text. Additional details are taken from the explicit field when it has non-blank text,
 * otherwise from the LoggerClientInfo that LoggerClientInfoFactory binds to the current thread.
 */
package com.cysania.visualization.logger;

public class LogMessage {

	//Standard Common Logging Variables
	private String appId;
	private String version;
	private String clientId;
	private String userId;
	private String browserInfo;
	private String clientIp;
	private String hostIp;
	
	
	//Informational Variables
	private String url;
	private String sourceInfo;
	
	//Message String
	private String message;
	/**
	 * Explicit details; when null or blank, getAdditionalDetails ignores this and asks the
	 * thread's LoggerClientInfo instead.
	 */
	private String additionalDetails;
	
	//LogLevel (debug, info, warning, error, fatal)
	private LogLevel logLevel;
	
	//Stack Trace if any
	private String stackTrace;
	
	//User Desc message tokens to be replaced per request if any
	private String tokenValues;
	
	//Environment (QA, Staging etc), if any.
	private String environmentName;
	
	//JSession Id
	private String jSessionId;
	
	//Object tracking fields
	private String objectId;
	/**
	 * toString never prints the object tracking fields; LogManager.log reads them and passes them
	 * on only for Info messages, through the six-argument logInfo.
	 */
	private String objectParentId;
	private String objectType;
	private String duration;
	
	/**
	 * Platform line separator, appended after the stack trace, token and additional-details
	 * sections, so those end a line while the bracketed fields before them stay joined by tabs.
	 */
	private static final String newLine = System.getProperty("line.separator");
	private static final String OPEN_BRACKET = "[";
	private static final String CLOSE_BRACKET = "]";
	private static final String EMPTY = "";
	
	
	public String getAppId() {
		return appId;
	}
	public void setAppId(String appId) {
		this.appId = appId;
	}
	public String getBrowserInfo() {
		return browserInfo;
	}
	public void setBrowserInfo(String browserInfo) {
		this.browserInfo = browserInfo;
	}
	public String getClientId() {
		return clientId;
	}
	public void setClientId(String clientId) {
		this.clientId = clientId;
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
	public LogLevel getLogLevel() {
		return logLevel;
	}
	public void setLogLevel(LogLevel logLevel) {
		this.logLevel = logLevel;
	}
	
	public String getMessage() {
		return message;
	}
	
	public void setMessage(String message) {
		this.message = message;
	}
	
	public String getSourceInfo() {
		return sourceInfo;
	}
	public void setSourceInfo(String sourceInfo) {
		this.sourceInfo = sourceInfo;
	}
	public String getStackTrace() {
		return stackTrace;
	}
	public void setStackTrace(String stackTrace) {
		this.stackTrace = stackTrace;
	}
	
	public String getTokenValues() {
		return tokenValues;
	}
	public void setTokenValues(String tokenValues) {
		this.tokenValues = tokenValues;
	}
	
	public String getUrl() {
		return url;
	}
	
	public void setUrl(String url) {
		this.url = url;
	}
	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public String getVersion() {
		return version;
	}
	public void setVersion(String version) {
		this.version = version;
	}
	
	@Override
	public String toString() {
		// logLevel must be set before this runs, because the browser-info and additional-details
		// checks call equals on it. Example: level Info, userId "u1", jSessionId null, appId "  ",
		// message "hi" and nothing else set gives "[User ID: u1]\t[JSession ID: null]\t[Url:
		// null]\t[Message: hi]\t", the blank appId being dropped.
		StringBuilder logMessageString = new StringBuilder();

		logMessageString.append(OPEN_BRACKET);
		logMessageString.append("User ID: ");
		logMessageString.append(userId);
		logMessageString.append(CLOSE_BRACKET);
		logMessageString.append("\t");
		
		logMessageString.append(OPEN_BRACKET);
		logMessageString.append("JSession ID: ");
		logMessageString.append(jSessionId);
		logMessageString.append(CLOSE_BRACKET);
		logMessageString.append("\t");
		

		// The optional fields are printed only when non-null and non-blank after trimming, whereas
		// userId, jSessionId, url and message are always printed, with a null shown as the text
		// null.
		if(this.appId != null && "".equals(appId.trim()) != true){
			logMessageString.append(OPEN_BRACKET);
			logMessageString.append("Application Id: ");
			logMessageString.append(appId);
			logMessageString.append(CLOSE_BRACKET);
			logMessageString.append("\t");
		}
		
		if(this.version != null && "".equals(version.trim()) != true){
			logMessageString.append(OPEN_BRACKET);
			logMessageString.append("Application version: ");
			logMessageString.append(version);
			logMessageString.append(CLOSE_BRACKET);
			logMessageString.append("\t");
		}
		
		if(this.clientId != null && "".equals(clientId.trim()) == false){
			logMessageString.append(OPEN_BRACKET);
			logMessageString.append("Client ID: ");
			logMessageString.append(clientId);
			logMessageString.append(CLOSE_BRACKET);
			logMessageString.append("\t");
		}
		
		if(this.clientIp != null && "".equals(clientIp.trim()) != true){
			logMessageString.append(OPEN_BRACKET);
			logMessageString.append("Client IP: ");
			logMessageString.append(clientIp);
			logMessageString.append(CLOSE_BRACKET);
			logMessageString.append("\t");
		}
		
		if(this.hostIp != null && "".equals(hostIp.trim()) != true){
			logMessageString.append(OPEN_BRACKET);
			logMessageString.append("Host IP: ");
			logMessageString.append(hostIp);
			logMessageString.append(CLOSE_BRACKET);
			logMessageString.append("\t");
		}
		
		//Browser info is only logged for Error and Fatal
		if (((logLevel.equals(LogLevel.Error) || logLevel.equals(LogLevel.Fatal))) 
				&& browserInfo != null && "".equals(browserInfo.trim()) != true)
		{
			logMessageString.append(OPEN_BRACKET);
			logMessageString.append("Browser Info: ");
			logMessageString.append(browserInfo);
			logMessageString.append(CLOSE_BRACKET);
			logMessageString.append("\t");
		}
		
		if(this.sourceInfo != null && "".equals(sourceInfo.trim()) != true){
			logMessageString.append(OPEN_BRACKET);
			logMessageString.append("Source: ");
			logMessageString.append(sourceInfo);
			logMessageString.append(CLOSE_BRACKET);
			logMessageString.append("\t");
		}
	
		logMessageString.append(OPEN_BRACKET);
		logMessageString.append("Url: ");
		logMessageString.append(url);
		logMessageString.append(CLOSE_BRACKET);
		logMessageString.append("\t");
		
		logMessageString.append(OPEN_BRACKET);
		logMessageString.append("Message: ");
		logMessageString.append(message);
		logMessageString.append(CLOSE_BRACKET);
		logMessageString.append("\t");
		
		// This check does not trim, so a stack trace of only spaces is still printed; the tab
		// after its line separator indents whatever line follows.
		if (this.stackTrace != null && "".equals(stackTrace) != true){
			logMessageString.append("Stack trace: ");
			logMessageString.append(this.stackTrace);
			logMessageString.append(newLine);
			logMessageString.append("\t");
		}
		
		if (this.tokenValues != null && "".equals(tokenValues.trim()) != true){
			logMessageString.append("Token value: ");
			logMessageString.append(tokenValues);
			logMessageString.append(newLine);
		}
		
		//For Error and Fatal, see if any additional details can be found
		if (logLevel.equals(LogLevel.Error) || logLevel.equals(LogLevel.Fatal))
		{
			// This may look up the thread's client info; the value is read again for the append
			// below, so both reads go through the same fallback.
			String additionalDts = getAdditionalDetails();
			if (additionalDts != null && "".equals(additionalDts.trim()) != true)
			{
				logMessageString.append("\t");
				logMessageString.append("Additional details: ");
				logMessageString.append(getAdditionalDetails());
				logMessageString.append(newLine);
			}
		}

		return logMessageString.toString();
	}
	
	
	/**
	 * Returns the explicit value if it has non-blank text. Otherwise it returns whatever the
	 * current thread's LoggerClientInfo reports. Because the factory keeps that object in an
	 * InheritableThreadLocal, the threads LogManager starts for Error and Fatal entries see the
	 * object their starting thread had bound; with none bound, a new LoggerClientInfo is made for
	 * the thread.
	 */
	public String getAdditionalDetails() {
		//If an explicit message has been set, dont bother looking up extra details
		if (additionalDetails != null && additionalDetails.trim().length() > 0)
			return additionalDetails;
		
		LoggerClientInfo clientInfo = 
			LoggerClientInfoFactory.getInstance().getLoggerClientInfo();
		
		return clientInfo.getAdditionalDetails();
	}
	
	
	public void setAdditionalDetails(String additionalDetails) {
		this.additionalDetails = additionalDetails;
	}
	
	
	/**
	 * Another name for setAdditionalDetails; both set the same field.
	 */
	public void setMessageDetails(String additionalDetails) {
		setAdditionalDetails(additionalDetails);
	}

	public String getEnvironmentName() {
		return environmentName;
	}
	
	public void setEnvironmentName(String environmentName) {
		this.environmentName = environmentName;
	}
	
	public String getJSessionId() {
		return jSessionId;
	}
	
	public void setJSessionId(String jSessionId) {
		this.jSessionId = jSessionId;
	}

	public String getObjectId(){
		return objectId;
	}
	
	public void setObjectId(String objectId){
		this.objectId = objectId;
	}
	
	public String getObjectType(){
		return objectType;
	}
	
	public void setObjectType(String objectType){
		this.objectType = objectType;
	}
	
	public String getDuration() {
		return duration;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	public String getObjectParentId() {
		return objectParentId;
	}

	public void setObjectParentId(String objectParentId) {
		this.objectParentId = objectParentId;
	}

	
}
