/*
 * Checks that entries logged through LogManager become rows of the AE_LOG and AE_PERFORMANCE_LOG
 * tables in an in-memory H2 database, reached either by URL or through a data source from a naming
 * lookup. A row may appear only after the logging call returns, so tests poll for it with findRow.
 * All tests share the database, so each one looks its entry up by a value that no other test
 * writes.
 */
package com.cysania.visualization.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.h2.jdbcx.JdbcDataSource;
import org.junit.Test;

public class DatabaseAppenderTest {

	// The database the tests' loggerConfig.xml names
	private static final String URL = "jdbc:h2:mem:logdb;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:loggerSchema.sql'";

	/**
	 * Stands in for the container's naming service: hands out an H2 data source.
	 */
	public static class TestContextFactory implements InitialContextFactory {
		/**
		 * Returns a Mockito context that yields a fresh H2 data source only for the exact name
		 * java:comp/env/jdbc/log; any other name gets Mockito's default null.
		 */
		public Context getInitialContext(Hashtable<?, ?> environment) throws NamingException {
			JdbcDataSource dataSource = new JdbcDataSource();
			dataSource.setURL(URL);
			dataSource.setUser("sa");
			dataSource.setPassword("");
			Context context = mock(Context.class);
			when(context.lookup("java:comp/env/jdbc/log")).thenReturn(dataSource);
			return context;
		}
	}

	/**
	 * Waits up to five seconds for the row that the query finds with the given value.
	 */
	private static Map<String, String> findRow(String query, String value) throws Exception {
		// Each try opens and closes its own connection, and only a found row ends the loop before
		// all 100 tries of 50 ms are used.
		for (int i = 0; i < 100; i++) {
			try (Connection con = DriverManager.getConnection(URL, "sa", "");
					PreparedStatement stmt = con.prepareStatement(query)) {
				stmt.setString(1, value);
				ResultSet rs = stmt.executeQuery();
				if (rs.next()) {
					Map<String, String> row = new HashMap<String, String>();
					// Keys are the column names as H2 reports them, upper case for unquoted names,
					// which is the spelling the tests' lookups use.
					for (int c = 1; c <= rs.getMetaData().getColumnCount(); c++)
						row.put(rs.getMetaData().getColumnName(c), rs.getString(c));
					return row;
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("No row for " + value);
	}

	/**
	 * Counts the rows of every test, so it is only useful for comparing the count before and after
	 * a step.
	 */
	private static int countLogRows() throws Exception {
		try (Connection con = DriverManager.getConnection(URL, "sa", "");
				ResultSet rs = con.createStatement().executeQuery("SELECT COUNT(*) FROM AE_LOG")) {
			rs.next();
			return rs.getInt(1);
		}
	}

	@Test
	public void entriesAreStoredInAeLog() throws Exception {
		LogManager logger = LogManager.getInstance("test.db", "OrgDb", "Staging");
		logger.logInfo("db info entry", new String[] { "k1", "k2" });
		logger.logError("db error entry", null, new IllegalStateException("db failure"));

		Map<String, String> info = findRow("SELECT * FROM AE_LOG WHERE MESSAGE = ?", "db info entry");
		// The id is expected to be 36 characters long; the application id and version come from
		// the tests' loggerConfig.xml, not from the call.
		assertEquals(36, info.get("LOG_ID").length());
		assertEquals("testApp", info.get("APPLICATION_ID"));
		assertEquals("2.1", info.get("VERSION"));
		assertEquals("OrgDb", info.get("CLIENT_ID"));
		assertEquals("test.db", info.get("SOURCE_INFO"));
		assertEquals("Info", info.get("LOG_LEVEL"));
		// Tokens are stored joined with ^, so {k1, k2} becomes k1^k2.
		assertEquals("k1^k2", info.get("TOKEN_VALUES"));
		assertEquals("Staging", info.get("ENVIRONMENT_NAME"));

		Map<String, String> error = findRow("SELECT * FROM AE_LOG WHERE MESSAGE = ?", "db error entry");
		assertEquals("Error", error.get("LOG_LEVEL"));
		assertTrue(error.get("STACK_TRACE").startsWith("java.lang.IllegalStateException: db failure"));
	}

	@Test
	public void performanceEntriesAreStoredInAePerformanceLog() throws Exception {
		// The four trailing arguments fill OBJECT_TYPE, OBJECT_ID, OBJECT_PARENT_ID and DURATION,
		// which sends the entry to the performance table, where it is found by its object id.
		LogManager.getInstance("test.performance", "OrgPerf", "Prod")
				.logInfo("chart rendered", null, "Chart", "chart-7", "dashboard-7", "125");

		Map<String, String> row = findRow("SELECT * FROM AE_PERFORMANCE_LOG WHERE OBJECT_ID = ?", "chart-7");
		assertEquals("testApp", row.get("APPLICATION_ID"));
		assertEquals("Chart", row.get("OBJECT_TYPE"));
		assertEquals("dashboard-7", row.get("OBJECT_PARENT_ID"));
		assertEquals("125", row.get("DURATION"));
		assertEquals("Prod", row.get("ENVIRONMENT_NAME"));
	}

	@Test
	public void longValuesAreCutAndOtherMessagesAreIgnored() throws Exception {
		char[] environment = new char[150];
		char[] message = new char[5000];
		char[] token = new char[3000];
		Arrays.fill(environment, 'e');
		Arrays.fill(message, 'm');
		Arrays.fill(token, 't');
		// The message is 11 + 5000 = 5011 characters long, the token 3000 and the environment 150;
		// the asserts below expect them cut to 4000, 2500 and 100.
		LogManager.getInstance("test.db", "OrgDb", new String(environment))
				.logInfo("long entry " + new String(message), new String[] { new String(token) });

		// Cutting keeps the start of the text, so the pattern on the prefix still finds the row.
		Map<String, String> row = findRow("SELECT * FROM AE_LOG WHERE MESSAGE LIKE ?", "long entry %");
		assertEquals(4000, row.get("MESSAGE").length());
		assertEquals(2500, row.get("TOKEN_VALUES").length());
		assertEquals(100, row.get("ENVIRONMENT_NAME").length());

		int rows = countLogRows();
		DatabaseAppender appender = new DatabaseAppender();
		appender.setURL(URL);
		appender.setUser("sa");
		appender.setPassword("");
		// The message here is a plain String rather than a LogMessage, so the appender is expected
		// to write no row for it.
		appender.doAppend(new LoggingEvent(Logger.class.getName(), Logger.getLogger("test.plain"),
				Level.INFO, "plain text entry", null));
		assertEquals(rows, countLogRows());
	}

	@Test
	public void aJndiDataSourceTakesTheEntries() throws Exception {
		// Every new InitialContext in the JVM now uses TestContextFactory; the property is cleared
		// in finally so that later tests don't inherit it.
		System.setProperty(Context.INITIAL_CONTEXT_FACTORY, TestContextFactory.class.getName());
		try {
			LogManager.getInstance("test.jndi").logWarning("jndi entry");

			assertEquals("Warning", findRow("SELECT * FROM AE_LOG WHERE MESSAGE = ?", "jndi entry").get("LOG_LEVEL"));
		} finally {
			System.clearProperty(Context.INITIAL_CONTEXT_FACTORY);
		}
	}
}
