package com.cysania.visualization.logger;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Hierarchy;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.RootCategory;
import org.apache.log4j.xml.DOMConfigurator;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Logger implemented as a wrapper around log4j.
 */
public class LogManager {
	private Logger customLogger;

		
	private static final String configFileName = "loggerConfig.xml";
	private String orgName;
	private String environmentName;
	public static String applicationName;
	public static String applicationVersion;
	// Stays empty, with no appenders, when the configuration cannot be read.
	private static Hierarchy loggerHierarchy = new Hierarchy(new RootCategory(Level.ALL));
	
	/**
	 * Static Initializer : Reads the application configuration file
	 * and initializes the Logger hierarchy appropriately. Log publishers
	 * and Layouts are Configured via this configuration file, using 
	 * standard log4j conventions (with minor additions such as AppName
	 * and AppVersion 
	 */
	static {
		
		System.out.println("Initializing LogManager");
		
		// Read in the logger config file to initialize the properties.
		URL loggerConfigFile = Thread.currentThread().getContextClassLoader().getResource(configFileName);
		try {
			DocumentBuilderFactory parserFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder parser = parserFactory.newDocumentBuilder();
			Document loggerConfigDoc = parser.parse(loggerConfigFile.toString());
			Element loggerConfig = loggerConfigDoc.getDocumentElement();
			// The log4j section must be nested inside the outer document element; item(0) returns
			// null when it is absent, and DOMConfigurator is then handed a null element.
			Element log4jConfig = (Element) loggerConfig.getElementsByTagName("log4j:configuration").item(0);
			
			// Both tags are required: a missing tag makes item(0) null and the
			// NullPointerException skips building the hierarchy.
			applicationName = loggerConfig.getElementsByTagName("applicationName").item(0).getTextContent();
			applicationVersion = loggerConfig.getElementsByTagName("applicationVersion").item(0).getTextContent();

			// A private Hierarchy keeps this configuration apart from the global log4j repository,
			// so loggers obtained through log4j's own LogManager do not see these appenders. The
			// root level ALL leaves all filtering to the loaded configuration.
			new DOMConfigurator().doConfigure(log4jConfig,loggerHierarchy);

			System.out.println("Logger configuration loaded successfully for application "+ applicationName
					+" from " + loggerConfigFile);
		} catch (Exception ex) {
			System.err.println("Failure initializing LogManager. Error reading "
					+ configFileName + " from " + loggerConfigFile);
			ex.printStackTrace();
		}
	}
	
	/**
	 * Constructor : Accepts the name of the calling class
	 * 
	 * @param callerClassName
	 */
	private LogManager(String callerClassName) {
		this(callerClassName, null, null);
	}

	/**
	 * Constructor : Accepts the name of the calling class along with organization
	 * and environment names
	 * 
	 * @param callerClassName
	 * @param orgName
	 * @param environmentName
	 */
	private LogManager(String callerClassName, String orgName, String environmentName) {
		// The logger is named after the caller string, so levels and appenders set in the config
		// for that name, or for a dotted parent of it, apply here. Repeated calls with the same
		// name share one log4j Logger.
		customLogger = loggerHierarchy.getLogger(callerClassName);
		this.orgName = orgName;
		this.environmentName = environmentName;
	}

	/** 
	 * Static method to get an instance of LogManager
	 * @param callerClassName
	 * @return LogManager
	 */
	public static LogManager getInstance(String callerClassName) {
		// A new wrapper is returned on every call; only the underlying log4j Logger is shared.
		return new LogManager(callerClassName);
	}
	
	/**
	 * Static method to get an instance of LogManager along with organization names
	 * and environment names
	 * 
	 * @param callerClassName
	 * @param orgName
	 * @param environmentName
	 * @return LogManager
	 */
	public static LogManager getInstance(String callerClassName, String orgName, String environmentName) {
		return new LogManager(callerClassName, orgName, environmentName);
	}
	
	/**
	 * Logs a DEBUG message
	 * @param message
	 */
	public void logDebug(String message) {
		try {
			LogBuilder aLogBuilder = new LogBuilder();
			// orgName and environmentName are null when the one-argument factory was used.
			LogMessage logMessage = aLogBuilder.constructLogMessage(
					message, LogLevel.Debug, null,null,orgName,environmentName);

			// The source is set after construction so that it always names this logger, whatever
			// the builder put there.
			logMessage.setSourceInfo(customLogger.getName());

			customLogger.debug(logMessage);
		} catch (Exception ex) {
			System.err.println("Exception in logDebug");
			ex.printStackTrace();
		}
	}
	
	/**
	 * Logs a DEBUG message along with a string array of tokens
	 * 
	 * @param message
	 * @param tokenValues
	 */
	public void logDebug(String message, String[] tokenValues) {
		try {
			LogBuilder aLogBuilder = new LogBuilder();
			LogMessage logMessage = aLogBuilder.constructLogMessage(
					message, LogLevel.Debug,null,tokenValues,orgName,environmentName);

			logMessage.setSourceInfo(customLogger.getName());

			customLogger.debug(logMessage);
		} catch (Exception ex) {
			System.err.println("Exception in logDebug");
			ex.printStackTrace();
		}
	}
	
	/**
	 * Logs an INFO message
	 * 
	 * @param message
	 */
	public void logInfo(String message) {
		try {
			LogBuilder aLogBuilder = new LogBuilder();
			LogMessage logMessage = aLogBuilder.constructLogMessage(
					message, LogLevel.Info, null,null,orgName,environmentName);
			logMessage.setSourceInfo(customLogger.getName());
			customLogger.info(logMessage);
		} catch (Exception ex) {
			System.err.println("Exception in logInfo");
			ex.printStackTrace();
		}
	}

	/**
	 * Logs an INFO message along with a string array of tokens
	 * @param message
	 * @param tokenValues
	 */
	public void logInfo(String message, String[] tokenValues) {
		try {
			LogBuilder aLogBuilder = new LogBuilder();
			LogMessage logMessage = aLogBuilder.constructLogMessage(
					message, LogLevel.Info, null, tokenValues, orgName,environmentName);
			logMessage.setSourceInfo(customLogger.getName());
			
			customLogger.info(logMessage);
		} catch (Exception ex) {
			System.err.println("Exception in logInfo");
			ex.printStackTrace();
		}
	}
	
	
	/**
	 * Used by log() to carry the object tracking fields; the other overloads pass none of them.
	 */
	public void logInfo(String message, 
						String[] tokenValues,
						String objectType,
						String objectId,
						String objectParentId,
						String duration) {
		try {
			LogBuilder aLogBuilder = new LogBuilder();
			LogMessage logMessage = aLogBuilder.constructLogMessage(
					message, LogLevel.Info, null, tokenValues, objectType, objectId, objectParentId, duration, orgName,environmentName);
			logMessage.setSourceInfo(customLogger.getName());
			
			customLogger.info(logMessage);
		} catch (Exception ex) {
			System.err.println("Exception in logInfo");
			ex.printStackTrace();
		}
	}
	
	/**
	 * Logs a WARNING message
	 * @param message
	 */
	public void logWarning(String message) {
		try {
			LogBuilder aLogBuilder = new LogBuilder();
			LogMessage logMessage = aLogBuilder.constructLogMessage(
					message, LogLevel.Warning, null, null,orgName,environmentName);
			logMessage.setSourceInfo(customLogger.getName());

			customLogger.warn(logMessage);
		} catch (Exception ex) {
			System.err.println("Exception in logWarning");
			ex.printStackTrace();
		}
	}
	
	/**
	 * Logs a WARNING message along with an array of string tokens
	 * 
	 * @param message
	 * @param tokenValues
	 */
	public void logWarning(String message, String[] tokenValues) {
		try {
			LogBuilder aLogBuilder = new LogBuilder();
			LogMessage logMessage = aLogBuilder.constructLogMessage(
					message, LogLevel.Warning, null, tokenValues,orgName,environmentName);
			logMessage.setSourceInfo(customLogger.getName());

			customLogger.warn(logMessage);
		} catch (Exception ex) {
			System.err.println("Exception in logWarning");
			ex.printStackTrace();
		}
	}

	/**
	 * Logs a WARNING message along with an array of string tokens and an 
	 * Exception to log the stack trace
	 * 
	 * @param message
	 * @param tokenValues
	 * @param exception
	 */
	public void logWarning(String message, String[] tokenValues, Exception exception) {
		try {
			LogBuilder aLogBuilder = new LogBuilder();
			LogMessage logMessage = aLogBuilder.constructLogMessage(message, 
					LogLevel.Warning,
					getCompleteStackTrace(exception), tokenValues, orgName,environmentName);
			logMessage.setSourceInfo(customLogger.getName());

			customLogger.warn(logMessage);
		} catch (Exception ex) {
			System.err.println("Exception in logWarning");
			ex.printStackTrace();
		}
	}

	/**
	 * Logs a WARNING message along with an array of string tokens and a 
	 * java string containing a stack trace
	 *  
	 * @param message
	 * @param tokenValues
	 * @param stackTrace
	 */
	public void logWarning(String message, String[] tokenValues, String stackTrace) {
		try {
			LogBuilder aLogBuilder = new LogBuilder();
			LogMessage logMessage = aLogBuilder.constructLogMessage(message, 
					LogLevel.Warning,
					stackTrace, tokenValues,orgName,environmentName);
			logMessage.setSourceInfo(customLogger.getName());

			customLogger.warn(logMessage);
		} catch (Exception ex) {
			System.err.println("Exception in logWarning");
			ex.printStackTrace();
		}
	}
	
	/**
	 * Logs an Error message
	 * @param message
	 */
	public void logError(String message) {
		// Error and fatal messages are written on a new thread per call, so the call returns
		// before the entry is written. Ordering between entries, and against the synchronous
		// debug/info/warning calls, is not guaranteed, and the thread's exceptions are only
		// printed.
		Runnable xrunnable = new Runnable() {
			public void run() {
				try {
					LogBuilder aLogBuilder = new LogBuilder();
					LogMessage logMessage = aLogBuilder.constructLogMessage(
							message, LogLevel.Error, null, null,orgName,environmentName);
					logMessage.setSourceInfo(customLogger.getName());
					
					customLogger.error(logMessage);
				} catch (Exception ex) {
					System.err.println("Exception in logError");
					ex.printStackTrace();
				}
			}
		};
		Thread xthread = new Thread(xrunnable);
		xthread.start();
	}
	
	/**
	 * Logs an Error message along with an array of string tokens
	 * @param message
	 * @param tokenValues
	 */
	public void logError(String message, String[] tokenValues) {
		Runnable xrunnable = new Runnable() {
			public void run() {
				try {
				
					LogBuilder aLogBuilder = new LogBuilder();
					LogMessage logMessage = aLogBuilder.constructLogMessage(
							message, LogLevel.Error, null, tokenValues,orgName,environmentName);
					logMessage.setSourceInfo(customLogger.getName());

					customLogger.error(logMessage);
				} catch (Exception ex) {
					System.err.println("Exception in logError");
					ex.printStackTrace();
				}
			}
		};
		Thread xthread = new Thread(xrunnable);
		xthread.start();
	}
		
	/**
	 * Logs an Error message along with additional details, an array of string tokens
	 * and an Exception object
	 * 
	 * @param message
	 * @param additionalDetails shown in the entry; when blank, those bound to the thread are shown
	 * @param tokenValues
	 * @param exception
	 */
	public void logError(final String message, final String additionalDetails, final String[] tokenValues, final Exception exception) {
		Runnable xrunnable = new Runnable() {
			public void run() {
				try {
					LogBuilder aLogBuilder = new LogBuilder();
					LogMessage logMessage = aLogBuilder.constructLogMessage(
							message, LogLevel.Error, 
							getCompleteStackTrace(exception),tokenValues,orgName,environmentName);
					logMessage.setSourceInfo(customLogger.getName());
					logMessage.setAdditionalDetails(additionalDetails);

					customLogger.error(logMessage);
				} catch (Exception ex) {
					System.err.println("Exception in logError");
					ex.printStackTrace();
				}
			}
		};
		Thread xthread = new Thread(xrunnable);
		xthread.start();
	}
	
	/**
	 * Logs an Error message along with an array of string tokens and a java string
	 * containing a stack trace
	 * 
	 * @param message
	 * @param tokenValues
	 * @param stackTrace
	 */
	public void logError(String message, String[] tokenValues, String stackTrace) {
		Runnable xrunnable = new Runnable() {
			public void run() {
				try {
					LogBuilder aLogBuilder = new LogBuilder();
					LogMessage logMessage = aLogBuilder.constructLogMessage(
						message, LogLevel.Error, stackTrace, tokenValues,orgName,environmentName);
					logMessage.setSourceInfo(customLogger.getName());

					customLogger.error(logMessage);
				} catch (Exception ex) {
					System.err.println("Exception in logError");
					ex.printStackTrace();
				}
			}
		};
		Thread xthread = new Thread(xrunnable);
		xthread.start();
	}

	
	/**
	 * Logs an Error message along with an array of string tokens and an Exception
	 * object
	 * 
	 * @param message
	 * @param tokenValues
	 * @param exception
	 */
	public void logError(String message, String[] tokenValues, Exception exception) {
		logError(message, null, tokenValues, exception);
	}
	
	
	/**
	 * Logs a FATAL error message
	 * @param message
	 */
	public void logFatal(String message) {
		Runnable xrunnable = new Runnable() {
			public void run() {
				try {
					LogBuilder aLogBuilder = new LogBuilder();
					LogMessage logMessage = aLogBuilder.constructLogMessage(
							message, LogLevel.Fatal, null, null,orgName,environmentName);
					logMessage.setSourceInfo(customLogger.getName());

					customLogger.fatal(logMessage);
				} catch (Exception ex) {
					System.err.println("Exception in logFatal");
					ex.printStackTrace();
				}
			}
		};
		Thread xthread = new Thread(xrunnable);
		xthread.start();
	}
	
	/**
	 * Logs a Fatal message along with an array of string tokens
	 * @param message
	 * @param tokenValues
	 */
	public void logFatal(String message, String[] tokenValues) {
		Runnable xrunnable = new Runnable() {
			public void run() {
				try {
					LogBuilder aLogBuilder = new LogBuilder();
					LogMessage logMessage = aLogBuilder.constructLogMessage(
							message, LogLevel.Fatal, null, tokenValues,orgName,environmentName);

					logMessage.setSourceInfo(customLogger.getName());

					customLogger.fatal(logMessage);
				} catch (Exception ex) {
					System.err.println("Exception in logFatal");
					ex.printStackTrace();
				}
			}
		};
		Thread xthread = new Thread(xrunnable);
		xthread.start();
	}
	
	/**
	 * Logs a Fatal message along with an array of string tokens and an Exception object
	 * 
	 * @param message
	 * @param tokenValues
	 * @param exception
	 */
	public void logFatal(final String message, final String[] tokenValues, final Exception exception) {
		Runnable xrunnable = new Runnable() {
			public void run() {
				try {
					LogBuilder aLogBuilder = new LogBuilder();
					LogMessage logMessage = aLogBuilder.constructLogMessage(
							message, LogLevel.Fatal, 
							getCompleteStackTrace(exception),tokenValues,orgName,environmentName);
			
					logMessage.setSourceInfo(customLogger.getName());

					customLogger.fatal(logMessage);
				} catch (Exception ex) {
					System.err.println("Exception in logFatal");
					ex.printStackTrace();
				}
			}
		};
		Thread xthread = new Thread(xrunnable);
		xthread.start();
	}
	
	/**
	 * Logs a Fatal message along with an array of string tokens and a java string
	 * containing the stack trace
	 * 
	 * @param message
	 * @param tokenValues
	 * @param stackTrace
	 */
	public void logFatal(String message, String[] tokenValues, String stackTrace) {
		Runnable xrunnable = new Runnable() {
			public void run() {
				try {
					LogBuilder aLogBuilder = new LogBuilder();
					LogMessage logMessage = aLogBuilder.constructLogMessage(
						message, LogLevel.Fatal, stackTrace, tokenValues,orgName,environmentName);
					logMessage.setSourceInfo(customLogger.getName());

					customLogger.fatal(logMessage);
				} catch (Exception ex) {
					System.err.println("Exception in logFatal");
					ex.printStackTrace();
				}
			}
		};
		Thread xthread = new Thread(xrunnable);
		xthread.start();
	}

	/**
	 * Helper method to read the full stack trace out of an exception object
	 * @param e
	 * @return the stack trace of the exception and all its causes
	 */
	private String getCompleteStackTrace(Exception e) { 
	   StringWriter writer = null; 
	   try { 
	        writer = new StringWriter(); 
	        joinStackTrace(e, writer); 
	        return writer.toString(); 
	    } finally { 
	        if (writer != null) try { writer.close(); } catch (IOException e1) {} 
	    } 
	    
	}
	
	/**
	 * Helper private method to assist the above method (getCompleteStackTrace) to 
	 * loop through the stacktrace and write it to the given writer.
	 * @param e
	 * @param writer
	 */
	private void joinStackTrace(Throwable e, StringWriter writer) {
	    PrintWriter printer = null;
	    try {
	        printer = new PrintWriter(writer);

	        // A cycle in the cause chain would make this loop endless, since getCause is followed
	        // without tracking the causes already visited.
	        while (e != null) {
	            printer.println(e);
	            StackTraceElement[] trace = e.getStackTrace();
	            for (int i=0; i < trace.length; i++)
	                printer.println("\tat " + trace[i]);

	            e = e.getCause();
	            if (e != null)
	                printer.println("Caused by:\r\n");
	        }
	    }
	    finally {
	            // Closing the PrintWriter also closes the StringWriter; StringWriter still returns
	            // its contents after being closed.
	            if (printer != null) printer.close();                
	    }
	}
	
	/**
	 * Checks whether debug logging is enabled for this log.
	 * @return true if debug logging is enabled
	 */
	public boolean isDebugEnabled() {
		return customLogger.isDebugEnabled();
	}
	
	/**
	 * Checks whether info logging is enabled for this log.
	 * @return true if info logging is enabled
	 */
	public boolean isInfoEnabled() {
		return customLogger.isInfoEnabled();
	}
	
	/**
	 * Logs a prebuilt LogMessage on a separate thread, dispatching
	 * on its log level.
	 * 
	 * @param logMessage
	 */
	public void log(final LogMessage logMessage) {
		// This runs on its own thread, and error and fatal then start one more thread each.
		Runnable xrunnable = new Runnable() {
			public void run() {
				try {
					// The message's token string is passed on as the one token, so it is logged
					// unchanged; a message with no tokens is logged with none.
					String[] tokenValuesArr = logMessage.getTokenValues() == null ? null
							: new String[] { logMessage.getTokenValues() };
					
					// A message with a level other than the five listed is dropped silently; a
					// null level is also dropped.
					if (LogLevel.Debug.equals(logMessage.getLogLevel()))
						logDebug(logMessage.getMessage(), tokenValuesArr);
					else if (LogLevel.Info.equals(logMessage.getLogLevel())) {
						logInfo(logMessage.getMessage(), 
								tokenValuesArr,
								logMessage.getObjectType(),
								logMessage.getObjectId(),
								logMessage.getObjectParentId(),
								logMessage.getDuration());
					}
					else if (LogLevel.Warning.equals(logMessage.getLogLevel()))
						logWarning(logMessage.getMessage(), tokenValuesArr, logMessage.getStackTrace());
					else if (LogLevel.Error.equals(logMessage.getLogLevel()))
						logError(logMessage.getMessage(), tokenValuesArr, logMessage.getStackTrace());
					else if (LogLevel.Fatal.equals(logMessage.getLogLevel()))
						logFatal(logMessage.getMessage(), tokenValuesArr, logMessage.getStackTrace());
					
				} catch (Exception ex) {
					System.err.println("Exception in log");
					ex.printStackTrace();
				}
			}
		};
		
		Thread xthread = new Thread(xrunnable);
		xthread.start();
		
	}
}
