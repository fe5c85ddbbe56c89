package com.cysania.visualization.logger;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.UUID;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.apache.log4j.jdbc.JDBCAppender;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Generalised LogAppender for iri visualization framework - plug DB specific
 * statements in to have the base logappender generic. As of now it is designed
 * to log only LogMessage objects.
 * 
 * 
 */
public class PerformanceLogAppender extends JDBCAppender {

	private LogMessage logMessage;
	private boolean ignoreLogging;
	private static final String LOG_MESSAGE_CLASS_NAME = "com.cysania.visualization.logger.LogMessage";
	private static String sqlQuery;

	private String jndiName;
	private DataSource loggerDataSource;
	
	/**
	 * Creates the LogMessage object before the actual logging occurs. Fetches
	 * all the data from the POJO message object and builds the LogMessage object
	 * that will be persisted.
	 * 
	 * @param msg LogMessage object
	 */
	private void createLogMessageObject(Object msg) {
		try {
			logMessage = new LogMessage();
			Class msgClass = msg.getClass();
			logMessage.setAppId(getPropertyValue(msgClass, msg, "getAppId"));
			logMessage.setUserId(getPropertyValue(msgClass, msg, "getUserId"));
			logMessage.setClientIp(getPropertyValue(msgClass, msg,
					"getClientIp"));
			logMessage.setHostIp(getPropertyValue(msgClass, msg, "getHostIp"));

			logMessage.setDuration(getPropertyValue(msgClass, msg, "getDuration"));

			logMessage
					.setObjectId(getPropertyValue(msgClass, msg, "getObjectId"));

			logMessage.setObjectParentId(getPropertyValue(msgClass, msg,
					"getObjectParentId"));
			logMessage.setObjectType(getPropertyValue(msgClass, msg, "getObjectType"));
			
			logMessage.setEnvironmentName(getPropertyValue(msgClass, msg,
					"getEnvironmentName"));
		} catch (Exception ex) {
			System.err.println("Unable to create LogMessage object: "
					+ ex.getMessage());
			ex.printStackTrace();
			// Any missing getter or failing call drops the whole event rather than inserting a
			// partial row.
			ignoreLogging = true;
		}
	}


	/**
	 * Super class requires a return string of proper JDBC compliant statement to
	 * be logged.
	 * 
	 * @param event LoggingEvent object which is converted to Pojo
	 * 
	 * @return A sql insert query to be executed
	 */
	protected String getLogStatement(LoggingEvent event) {

		// Reset per event because the flag is instance state shared with execute, which runs after
		// this method for the same event.
		ignoreLogging = false;

		Object msg = event.getMessage();
		Class msgClass = msg.getClass();

		// The query is static and built once, from the first event seen, so every appender
		// instance in the JVM reuses it; with a layout, that first event's formatted text becomes
		// the query for all later events.
		if (sqlQuery == null || "".equals(sqlQuery)) {
			if(getLayout() == null) {
				sqlQuery = "INSERT INTO AE_PERFORMANCE_LOG "
						+ "(LOG_ID, APPLICATION_ID, USER_ID, CLIENT_IP, HOST_IP, DURATION, OBJECT_ID, "
						+ "OBJECT_PARENT_ID, OBJECT_TYPE, ENVIRONMENT_NAME) "
						+ "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
			} else {
			    sqlQuery = getLayout().format(event);
			}
			System.out.println("sqlQuery for logger set to: " + sqlQuery);
		}

		// The returned string is a marker, not SQL; execute compares it against the class name and
		// runs the cached sqlQuery instead.
		if (msgClass.getName().equals(LOG_MESSAGE_CLASS_NAME)) {
			createLogMessageObject(msg);
			return LOG_MESSAGE_CLASS_NAME;
		} else {
			System.err.println("Object of type " + msgClass.getName()
					+ " received in PerformanceLogAppender and ignored");
			ignoreLogging = true;
			// A null return still reaches execute, which skips it only because ignoreLogging is
			// already true; the flag check must stay first there.
			return null;
		}
		
	}

	/**
	 * Returns the value of the property in the LogMessage object.
	 * 
	 * @param logMessageClass Class object (java.lang.Class)
	 * @param logMessageObj Object on which getter method call has to be performed
	 * @param propertyName Name of the getter method
	 * @return Value of the property in string format
	 * @throws Exception If any occurs while getting the value from the object
	 */
	protected String getPropertyValue(Class logMessageClass, Object logMessageObj,
			String propertyName) throws Exception {
		
		// getMethod throws NoSuchMethodException instead of returning null, so a message class
		// lacking a getter fails here.
		Method m = logMessageClass.getMethod(propertyName, null);
		Object retValue = null;
		if (m != null) {
			retValue = m.invoke(logMessageObj, null);
		}

		if (retValue == null) {
			// Null properties are stored as empty strings, never as SQL NULL.
			return "";
		} else {
			return retValue.toString();
		}

	}

	/*
	 * (non-Javadoc)
	 * @see org.apache.log4j.jdbc.JDBCAppender#getConnection()
	 */
	@Override
	protected Connection getConnection() throws SQLException {
		if (jndiName!=null && jndiName.trim().length()>0) {
			// The DataSource is looked up once and cached; a failed lookup is retried on the next
			// event.
			if(loggerDataSource == null) {
				
				try {
					InitialContext objInitialContext = new InitialContext();
					loggerDataSource = (DataSource) objInitialContext.lookup(jndiName);
					
				} catch (Exception ex) {
					System.err.println("Unable to get datasource with the JNDI given in DatabaseAppender");
					ex.printStackTrace();
					// Returning null makes execute fail with a NullPointerException, which it
					// catches and then drops the event.
					return null;
				}	
			}
			// The inherited connection field is set so the superclass sees the current connection;
			// execute clears it again after use.
			connection = loggerDataSource.getConnection();
		} else {
			connection = super.getConnection();
		}
		return connection;
	}

	/**
	 * Executes the SQL statement, a prepared statement is created to insert
	 * the bind parameters
	 * 
	 * @see org.apache.log4j.jdbc.JDBCAppender#execute(java.lang.String)
	 * @see org.apache.log4j.jdbc.JDBCAppender#getLogStatement(LoggingEvent)
	 * 
	 * @param query SQL string statement for insertion
	 */
	protected synchronized void execute(String query) throws SQLException {

		// Execute only if ignoreLogging is false and the object logged
		// was a LogMessage Pojo

		if ((!ignoreLogging)
				&& query.equalsIgnoreCase(LOG_MESSAGE_CLASS_NAME)) {
			
			Connection con = null;
			PreparedStatement stmt = null;
			try {
				con = getConnection();			
				stmt = con.prepareStatement(sqlQuery);

				// truncate environment names longer than 100 chars
				String environmentName = logMessage.getEnvironmentName();
				if (environmentName != null && environmentName.length()>100) {
					environmentName = environmentName.substring(0,100);
				}

				// A random UUID gives each row its own LOG_ID, so repeated identical messages
				// never collide on the key.
				stmt.setString(1, UUID.randomUUID().toString());
				stmt.setString(2, logMessage.getAppId());
				stmt.setString(3, logMessage.getUserId());
				stmt.setString(4, logMessage.getClientIp());
				stmt.setString(5, logMessage.getHostIp());
				stmt.setString(6, logMessage.getDuration());
				stmt.setString(7, logMessage.getObjectId());
				stmt.setString(8, logMessage.getObjectParentId());
				stmt.setString(9, logMessage.getObjectType());				
				stmt.setString(10, environmentName);

				stmt.executeUpdate();
				
			} catch (SQLException ex) {
				System.err.println("Unable to execute query");
				ex.printStackTrace();
				// SQL failures are rethrown to the caller, while any other failure only prints and
				// drops the event.
				throw ex;
			} catch (Exception otherEx) {
				System.err.println("Unable to execute query");
				otherEx.printStackTrace();
				return;
			}
			
			finally {
				
				if (stmt != null) {
					stmt.close();
				}
				
				if (con != null && !con.isClosed()) {
					con.close();	
				}
				con=null;
				// Each event opens and closes its own connection; nulling the field keeps the
				// superclass from reusing a closed one.
				connection = null;
			}

		}
	}

	public String getJndiName() {
		return jndiName;
	}

	public void setJndiName(String jndiName) {
		this.jndiName = jndiName;
	}
}
