package com.cysania.visualization.logger;

public class LoggerClientInfoFactory {

	/*
	 * Using this storage class, we can stuff away information specific to a thread of
	 * execution (say, the Session ID for a J2EE container, or the corresponding stuff
	 * for a Portlet Container)
	 */
	private static final InheritableThreadLocal<LoggerClientInfo> CurrentThreadLoggerClientInfo
		= new InheritableThreadLocal<LoggerClientInfo>() {
		
		@Override
		protected LoggerClientInfo initialValue() {
			// Each thread with no inherited value gets a fresh empty info on first access, so
			// get() never returns null.
			return new LoggerClientInfo();
		}
		
	};
			
	private static LoggerClientInfoFactory loggerClientInfoFactory = new LoggerClientInfoFactory();

	public static LoggerClientInfoFactory getInstance() {
		return loggerClientInfoFactory;
	}
	
	public LoggerClientInfo getLoggerClientInfo() {
		return CurrentThreadLoggerClientInfo.get();
	}
	
}
