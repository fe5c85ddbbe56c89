package com.cysania.visualization.logger;

/**
 * Entry passed to the trace appenders by TraceLogManager; it renders as the
 * LogMessage it is made from.
 */
public class TraceMessage {

	private LogMessage logMessage;
	
	public TraceMessage(LogMessage logMessage) {
		this.logMessage = logMessage;
	}
	
	/**
	 * This writes through to the wrapped LogMessage, so the rendered text shows the new source.
	 */
	public void setSourceInfo(String sourceInfo) {
		logMessage.setSourceInfo(sourceInfo);
	}
	
	@Override
	public String toString() {
		return logMessage.toString();
	}
}
