package com.cysania.visualization.logger;

import org.apache.log4j.Logger;

/**
 * Defines our custom logger for usage within the visualisation framework.
 * Logger stuff taken directly from org.apache.log4j.Logger
 *
 */
public class VizLogger extends Logger {

	/**
	 * Protected so instances come from VizLoggerFactory through the log4j hierarchy.
	 */
	protected VizLogger(String name) {
		super(name);
	}

}
