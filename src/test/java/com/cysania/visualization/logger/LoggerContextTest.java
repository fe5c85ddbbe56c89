/*
 * Checks LoggerContext using mocked servlet request events. The details of a request should appear
 * in entries logged afterwards on the same thread, and the web application's name should choose
 * the log4j repository that VizContextualRepositorySelector hands out.
 */
package com.cysania.visualization.logger;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import javax.servlet.ServletContext;
import javax.servlet.ServletRequestEvent;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.log4j.spi.DefaultRepositorySelector;
import org.apache.log4j.spi.LoggerRepository;
import org.junit.Test;

public class LoggerContextTest {

	/**
	 * A request of the web application with the given display-name, as the container hands it on.
	 */
	private static ServletRequestEvent request(String applicationName, String clientIp, HttpSession session) {
		// Calls on these mocks that are not stubbed return Mockito's default null.
		ServletContext context = mock(ServletContext.class);
		when(context.getServletContextName()).thenReturn(applicationName);
		HttpServletRequest request = mock(HttpServletRequest.class);
		when(request.getRemoteAddr()).thenReturn(clientIp);
		when(request.getLocalAddr()).thenReturn("127.0.0.1");
		when(request.getRemoteUser()).thenReturn("alice");
		when(request.getHeader("User-Agent")).thenReturn("TestBrowser/2.0");
		when(request.getRequestURL()).thenReturn(new StringBuffer("http://localhost/reports/42"));
		// getSession(false) returns the given session or null, which models a request that has no
		// session.
		when(request.getSession(false)).thenReturn(session);
		return new ServletRequestEvent(context, request);
	}

	@Test
	public void entriesCarryTheDetailsOfTheRequest() throws Exception {
		HttpSession session = mock(HttpSession.class);
		when(session.getId()).thenReturn("SESSION-1");
		// requestInitialized binds the details to the calling thread, so the logging below has to
		// run on this same thread.
		new LoggerContext().requestInitialized(request("webApp", "127.0.0.2", session));

		LogManager logger = LogManager.getInstance("test.web");
		logger.logError("request error entry");
		String error = TestAppender.find("[Message: request error entry]").getRenderedMessage();
		assertTrue(error.contains("[User ID: alice]\t[JSession ID: SESSION-1]"));
		assertTrue(error.contains("[Client IP: 127.0.0.2]\t[Host IP: 127.0.0.1]\t[Browser Info: TestBrowser/2.0]"));
		assertTrue(error.contains("[Url: http://localhost/reports/42]"));

		new LoggerContext().requestInitialized(request("webApp", "127.0.0.3", null));
		logger.logWarning("request warning entry");
		String warning = TestAppender.find("[Message: request warning entry]").getRenderedMessage();
		// With no session the session id renders empty, and the browser info, which error entries
		// show, is left out of a warning.
		assertTrue(warning.contains("[JSession ID: ]"));
		assertTrue(warning.contains("[Client IP: 127.0.0.3]"));
		assertFalse(warning.contains("Browser Info"));
	}

	@Test
	public void eachApplicationGetsARepositoryOfItsOwn() {
		LoggerRepository defaultRepository = org.apache.log4j.LogManager.getLoggerRepository();
		// The selector is built with webApp, and a request of that application is expected to get
		// the default repository.
		VizContextualRepositorySelector selector = new VizContextualRepositorySelector("webApp");
		// Installed with no guard object, so the finally can replace it again.
		org.apache.log4j.LogManager.setRepositorySelector(selector, null);
		AppNameContextHolder appNameContext = new AppNameContextHolder();
		try {
			new LoggerContext().requestInitialized(request("webApp", "127.0.0.2", null));
			assertSame(defaultRepository, org.apache.log4j.LogManager.getLoggerRepository());

			// A null application name gets a repository of its own, and the same one on each call.
			appNameContext.setApplicationContextName(null);
			LoggerRepository unknown = org.apache.log4j.LogManager.getLoggerRepository();
			assertNotSame(defaultRepository, unknown);
			assertSame(unknown, org.apache.log4j.LogManager.getLoggerRepository());

			appNameContext.setApplicationContextName("otherApp");
			LoggerRepository other = org.apache.log4j.LogManager.getLoggerRepository();
			assertNotSame(defaultRepository, other);
			assertNotSame(unknown, other);
			assertSame(other, org.apache.log4j.LogManager.getLoggerRepository());

			// Removing an application drops its repository, so the next lookup makes a new one.
			selector.remove("otherApp");
			assertNotSame(other, org.apache.log4j.LogManager.getLoggerRepository());
		} finally {
			// Restores log4j's default selection and clears the name, so later tests log to the
			// default repository.
			org.apache.log4j.LogManager.setRepositorySelector(new DefaultRepositorySelector(defaultRepository), null);
			appNameContext.setApplicationContextName(null);
		}
	}
}
