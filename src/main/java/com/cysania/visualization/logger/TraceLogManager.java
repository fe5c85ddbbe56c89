package com.cysania.visualization.logger;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Hierarchy;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.RootCategory;
import org.apache.log4j.xml.DOMConfigurator;
import org.w3c.dom.Document;

/**
 * Wrapper class to enable logging of debug level messages. This class loads the
 * traceLoggerConfig.xml during initialisation and directs the output of debug
 * level logs to where ever the xml file configures it to.
 * 
 */
public class TraceLogManager {

	private Logger customLogger;
	private static final String configFileName = "traceLoggerConfig.xml";
	// Stays empty, with no appenders, when the configuration cannot be read.
	private static Hierarchy TraceHierarchy = new Hierarchy(new RootCategory(Level.ALL));

	static {
		System.out.println("Initializing TraceLogManager");
		DocumentBuilderFactory parserFactory;
		DocumentBuilder parser;
		Document loggerConfigDoc;
		
		try {
			parserFactory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities or external DTDs
			parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			parser = parserFactory.newDocumentBuilder();
			// The path is relative, so the file is read from the JVM's working directory, not the
			// classpath.
			loggerConfigDoc = parser.parse(new File(configFileName));
			
			//TraceHierarchy is shared by instances of TraceLogManager

			new DOMConfigurator().doConfigure(loggerConfigDoc
					.getDocumentElement(), TraceHierarchy);
			System.out.println("Trace logger configuration loaded successfully");
		} catch (Exception ex) {
			// On failure TraceHierarchy keeps no appenders, so trace entries are dropped.
			System.err
					.println("Failure initializing TraceLogManager. Unable to read "
							+ configFileName);
			ex.printStackTrace();
		}

	}

	/**
	 * Constructor 
	 * @param callerClassName class from which the instance is being created
	 */
	private TraceLogManager(String callerClassName) {
		// The factory makes the hierarchy create VizLogger instances; a logger already registered
		// under this name is returned as is.
		customLogger = TraceHierarchy.getLogger(callerClassName,
				new VizLoggerFactory());

	}

	/**
	 * Methods that return the instance of TraceLogManager
	 * 
	 * @param callerClassName class name where the logger instance is being used
	 * @return TraceLogManager object
	 */
	public static TraceLogManager getInstance(String callerClassName) {
		// A new wrapper is built on every call, but loggers with the same name share one
		// underlying logger in the hierarchy.
		return new TraceLogManager(callerClassName);
	}

	/**
	 * Logs a debug information message
	 * 
	 * @param message
	 *            String Debug information to be logged
	 */
	public void logTrace(String message) {
		System.out.println("logTrace from TraceLogManager");
		try {
			LogBuilder aLogBuilder = new LogBuilder();
			// take all the defaults available in log msg construction and
			// create a TraceMessage with the information
			LogMessage logMessage = aLogBuilder.constructLogMessage(message,
					LogLevel.Debug, null, null, null, null);
			// The TraceMessage object is passed to debug() rather than a string, so appenders
			// receive the object itself.
			TraceMessage traceMessage = new TraceMessage(logMessage);
			traceMessage.setSourceInfo(customLogger.getName());
			customLogger.debug(traceMessage);
		} catch (Exception ex) {
			System.err.println("Exception in logTrace");
			ex.printStackTrace();
		}
	}
}
