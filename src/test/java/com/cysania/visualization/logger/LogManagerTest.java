/*
 * Checks what LogManager and TraceLogManager hand to log4j: each test logs something and then
 * reads the event back from TestAppender, which keeps every event of the run. Because find matches
 * text across all tests, each test uses messages that no other test logs. Other tests check that
 * level flags follow the configuration, that values bound to the thread reach the entries, and
 * that the static loading of the configuration copes with a path holding a space and with missing
 * files.
 */
package com.cysania.visualization.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LogManagerTest {

	/**
	 * Platform line separator; a token line is expected to end with it, so the asserts match the
	 * ending exactly.
	 */
	private static final String newLine = System.getProperty("line.separator");

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void debugInfoAndWarningEntriesReachTheAppenderWithTheirFields() throws Exception {
		LogManager logger = LogManager.getInstance("test.caller", "Org1", "QA");
		logger.logDebug("debug entry", new String[] { "a", "b", "c" });
		logger.logInfo("info entry");
		logger.logWarning("warning entry", new String[] { "w" },
				new Exception("outer failure", new IllegalStateException("inner failure")));

		// The rendered text puts the fields in a fixed order with tabs between them, so these
		// checks depend on that order; the tokens a, b and c render as a^b^c.
		LoggingEvent debug = TestAppender.find("[Message: debug entry]");
		assertEquals(Level.DEBUG, debug.getLevel());
		assertTrue(debug.getRenderedMessage().contains("[Application Id: testApp]\t[Application version: 2.1]\t[Client ID: Org1]"));
		assertTrue(debug.getRenderedMessage().contains("[Source: test.caller]"));
		assertTrue(debug.getRenderedMessage().contains("Token value: a^b^c" + newLine));

		LoggingEvent info = TestAppender.find("[Message: info entry]");
		assertEquals(Level.INFO, info.getLevel());

		String warning = TestAppender.find("[Message: warning entry]").getRenderedMessage();
		// The stack trace holds the outer exception and then, after Caused by:, the inner one.
		assertTrue(warning.contains("Stack trace: java.lang.Exception: outer failure"));
		assertTrue(warning.contains("Caused by:"));
		assertTrue(warning.contains("java.lang.IllegalStateException: inner failure"));
		assertTrue(warning.contains("Token value: w" + newLine));
	}

	@Test
	public void errorAndFatalEntriesCarryBrowserInfoAndAdditionalDetails() throws Exception {
		// This is the LoggerClientInfo bound to the current thread, so the values set here reach
		// entries logged on this thread.
		LoggerClientInfo clientInfo = LoggerClientInfoFactory.getInstance().getLoggerClientInfo();
		clientInfo.setBrowserInfo("TestBrowser/1.0");
		clientInfo.setAdditionalDetails("details bound to the thread");
		try {
			LogManager logger = LogManager.getInstance("test.caller", "Org1", "QA");
			logger.logError("error entry", "details given in the call", new String[] { "e" }, new Exception("failed"));
			logger.logFatal("fatal entry", new String[] { "f" }, "given stack trace");

			LoggingEvent error = TestAppender.find("[Message: error entry]");
			assertEquals(Level.ERROR, error.getLevel());
			assertTrue(error.getRenderedMessage().contains("[Browser Info: TestBrowser/1.0]"));
			assertTrue(error.getRenderedMessage().contains("Stack trace: java.lang.Exception: failed"));
			// Details passed in the call win over those bound to the thread; the fatal entry below
			// is given none, so it shows the thread's details.
			assertTrue(error.getRenderedMessage().contains("Additional details: details given in the call"));

			LoggingEvent fatal = TestAppender.find("[Message: fatal entry]");
			assertEquals(Level.FATAL, fatal.getLevel());
			assertTrue(fatal.getRenderedMessage().contains("[Browser Info: TestBrowser/1.0]"));
			assertTrue(fatal.getRenderedMessage().contains("Stack trace: given stack trace"));
			assertTrue(fatal.getRenderedMessage().contains("Additional details: details bound to the thread"));
		} finally {
			// Reset because later tests that run on the same thread see the same info.
			clientInfo.setBrowserInfo(null);
			clientInfo.setAdditionalDetails(null);
		}
	}

	@Test
	public void prebuiltMessagesAreLoggedAtTheirLevelWithTheirTokens() throws Exception {
		LogManager logger = LogManager.getInstance("test.caller");
		LogMessage warning = new LogMessage();
		warning.setLogLevel(LogLevel.Warning);
		warning.setMessage("prebuilt warning");
		warning.setTokenValues("t1^t2");
		logger.log(warning);
		LogMessage error = new LogMessage();
		error.setLogLevel(LogLevel.Error);
		error.setMessage("prebuilt error");
		logger.log(error);
		LogMessage info = new LogMessage();
		info.setLogLevel(LogLevel.Info);
		info.setMessage("prebuilt info");
		info.setObjectType("Chart");
		info.setObjectId("chart-1");
		info.setObjectParentId("dashboard-1");
		info.setDuration("125");
		logger.log(info);

		LoggingEvent loggedWarning = TestAppender.find("[Message: prebuilt warning]");
		// The library's Warning level maps to log4j's WARN.
		assertEquals(Level.WARN, loggedWarning.getLevel());
		assertTrue(loggedWarning.getRenderedMessage().contains("Token value: t1^t2" + newLine));

		LoggingEvent loggedError = TestAppender.find("[Message: prebuilt error]");
		assertEquals(Level.ERROR, loggedError.getLevel());
		// When no tokens are set, the Token value line is left out entirely.
		assertFalse(loggedError.getRenderedMessage().contains("Token value"));

		LoggingEvent loggedInfo = TestAppender.find("[Message: prebuilt info]");
		assertEquals(Level.INFO, loggedInfo.getLevel());
		// The appender receives the LogMessage object itself, so its performance fields can be
		// read back directly.
		LogMessage infoMessage = (LogMessage) loggedInfo.getMessage();
		assertEquals("Chart", infoMessage.getObjectType());
		assertEquals("chart-1", infoMessage.getObjectId());
		assertEquals("dashboard-1", infoMessage.getObjectParentId());
		assertEquals("125", infoMessage.getDuration());
	}

	@Test
	public void enabledLevelsFollowTheConfiguration() {
		assertTrue(LogManager.getInstance("test.caller").isDebugEnabled());
		assertFalse(LogManager.getInstance("test.infoonly").isDebugEnabled());
		// A child name is expected to follow its parent's setting, as log4j's name hierarchy does.
		assertTrue(LogManager.getInstance("test.infoonly.child").isInfoEnabled());
		assertFalse(LogManager.getInstance("test.warnonly").isInfoEnabled());
	}

	@Test
	public void traceEntriesReachTheTraceAppendersThroughAVizLogger() throws Exception {
		TraceLogManager.getInstance("test.trace").logTrace("trace entry");

		LoggingEvent trace = TestAppender.find("[Message: trace entry]");
		// Trace entries go through a VizLogger and wrap the LogMessage in a TraceMessage, which
		// renders as the same fields.
		assertTrue(trace.getLogger() instanceof VizLogger);
		assertTrue(trace.getMessage() instanceof TraceMessage);
		assertTrue(trace.getRenderedMessage().contains("[Application Id: testApp]"));
		assertTrue(trace.getRenderedMessage().contains("[Source: test.trace]"));
	}

	@Test
	public void configIsReadFromAPathWithASpaceAndAMissingConfigLeavesWorkingLoggers() throws Exception {
		// The space in the folder name becomes %20 in the class-loader URL, so the config must
		// still be found from an escaped path.
		File dir = tmp.newFolder("config dir");
		Files.write(new File(dir, "loggerConfig.xml").toPath(), ("<config><applicationName>spaced</applicationName><applicationVersion>3</applicationVersion>"
				+ "<log4j:configuration xmlns:log4j=\"http://jakarta.apache.org/log4j/\"/></config>").getBytes("UTF-8"));
		// applicationName is a public static field of the freshly loaded copy, so it is read by
		// reflection.
		assertEquals("spaced", initializeAlone(LogManager.class, new URLClassLoader(new URL[] { dir.toURI().toURL() }, null))
				.getField("applicationName").get(null));

		// A loader with no URLs and no parent finds no config, and getInstance must still return
		// without throwing.
		initializeAlone(LogManager.class, new URLClassLoader(new URL[0], null)).getMethod("getInstance", String.class).invoke(null, "test.none");
		File traceConfig = new File("traceLoggerConfig.xml");
		File moved = new File(tmp.getRoot(), "moved.xml");
		// traceLoggerConfig.xml is read from the working directory, so moving it away leaves the
		// fresh TraceLogManager without it; the finally puts it back for the other tests.
		assertTrue(traceConfig.renameTo(moved));
		try {
			initializeAlone(TraceLogManager.class, null).getMethod("getInstance", String.class).invoke(null, "test.none");
		} finally {
			assertTrue(moved.renameTo(traceConfig));
		}
	}

	/** Runs the class's static initialiser anew in its own class loader, with the given loader finding the config. */
	private static Class<?> initializeAlone(Class<?> type, ClassLoader configLoader) throws Exception {
		// Saved so that the finally can restore it; the fresh copy's static initialiser looks for
		// its config through the context class loader set here.
		ClassLoader previous = Thread.currentThread().getContextClassLoader();
		Thread.currentThread().setContextClassLoader(configLoader);
		try {
			// Only the library's classes and log4j are on this loader and its parent is null, so
			// both load anew, and forName with true runs the static initialiser again instead of
			// reusing the copy already loaded.
			URL[] code = { type.getProtectionDomain().getCodeSource().getLocation(), Logger.class.getProtectionDomain().getCodeSource().getLocation() };
			return Class.forName(type.getName(), true, new URLClassLoader(code, null));
		} finally {
			Thread.currentThread().setContextClassLoader(previous);
		}
	}
}
