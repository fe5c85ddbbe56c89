package com.cysania.visualization.logger;

import java.util.Hashtable;

import org.apache.log4j.Hierarchy;
import org.apache.log4j.Level;
import org.apache.log4j.spi.LoggerRepository;
import org.apache.log4j.spi.RepositorySelector;
import org.apache.log4j.spi.RootCategory;

/**
 * This class helps with using isolated logger repositories for multiple
 * contexts (executable applications!). Each application will then get it's
 * individual logger repository for logger lookups.
 * 
 * The application name dependent context is established through the
 * RepositorySelector.
 * 
 * 
 */
public class VizContextualRepositorySelector implements RepositorySelector {

	private static final String UNCONFIGURED_APPLICATION_CONTEXT_NAME = "UNKNOWN_APP";

	private Hashtable<String, LoggerRepository> loggerRepositories;

	public VizContextualRepositorySelector(String configuredAppName) {
		super();

		loggerRepositories = new Hashtable<String, LoggerRepository>();
		// The configured application keeps the default log4j repository; any other name gets its
		// own isolated hierarchy.
		loggerRepositories.put(configuredAppName,
				org.apache.log4j.LogManager.getLoggerRepository());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.apache.log4j.spi.RepositorySelector#getLoggerRepository()
	 */
	public synchronized org.apache.log4j.spi.LoggerRepository getLoggerRepository() {

		AppNameContextHolder appNameContext = new AppNameContextHolder();

		String applicationContextName = appNameContext
				.getApplicationContextName();

		if (applicationContextName == null) {
			// Threads with no application name all share one fallback hierarchy under this key.
			applicationContextName = UNCONFIGURED_APPLICATION_CONTEXT_NAME;
		}
		Hierarchy hierarchy = (Hierarchy) loggerRepositories
				.get(applicationContextName);
		// The method is synchronized, so a new name gets one hierarchy even when two threads
		// look it up at once.
		if (hierarchy == null) {
			hierarchy = new Hierarchy(new RootCategory(Level.ALL));
			loggerRepositories.put(applicationContextName, hierarchy);
		}
		return hierarchy;
	}

	/**
	 * Removes the logger repository registered for the given application
	 * context name.
	 * @param applicationContextName
	 */
	public void remove(String applicationContextName) {
		// A later lookup for the same name creates a fresh, unconfigured hierarchy.
		loggerRepositories.remove(applicationContextName);
	}
}
