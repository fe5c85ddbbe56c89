/*
 * Writes log4j events whose message is a LogMessage into a database table, one row per event. For
 * each event, getLogStatement fixes the shared insert statement on first use. It then copies the
 * message's getters into the logMessage field through reflection and returns a marker string.
 * execute accepts only that marker, opens a connection through getConnection, binds sixteen
 * parameters (truncating some values) and runs the insert. The logMessage and ignoreLogging fields
 * carry state from getLogStatement to the execute call that follows, so the two must run in that
 * order for the same event.
 */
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

/*
 * This class extends the JDBCAppender, remaps the method
 * to fetch connection and executes the query.
 */
public class DatabaseAppender extends JDBCAppender {

    /**
     * Copy of the current event's message, rebuilt by createLogMessageObject for each accepted
     * event and read by the next execute call.
     */
    private LogMessage logMessage;
    /**
     * Set when the current event must not be written, either because the message type is wrong or
     * because copying it failed; reset to false at the start of each getLogStatement.
     */
    private boolean ignoreLogging;

    private static final String LOG_MESSAGE_CLASS_NAME = "com.cysania.visualization.logger.LogMessage";
    /**
     * Static, so the insert statement chosen from the first event is reused by every instance of
     * this appender in the class loader.
     */
    private static String sqlQuery = null;
    /**
     * When non-blank, connections come from a DataSource looked up under this name instead of from
     * the base appender's JDBC settings.
     */
    private String jndiName;
    /**
     * Cached after the first successful lookup; a failed lookup leaves it null, so the next call
     * tries again.
     */
    private DataSource loggerDataSource;


    /**
     * Reads each property by calling the getter of that name on msg and stores its string form; a
     * getter returning null gives an empty string.
     */
    private void createLogMessageObject(Object msg)
    {
        try
        {
            logMessage = new LogMessage();
            Class msgClass = msg.getClass();

            logMessage.setAppId(getPropertyValue(msgClass, msg, "getAppId"));
            logMessage.setVersion(getPropertyValue(msgClass, msg, "getVersion"));
            logMessage.setClientId(getPropertyValue(msgClass, msg, "getClientId"));
            logMessage.setUserId(getPropertyValue(msgClass, msg, "getUserId"));
            logMessage.setBrowserInfo(getPropertyValue(msgClass, msg, "getBrowserInfo"));
            logMessage.setClientIp(getPropertyValue(msgClass, msg, "getClientIp"));
            logMessage.setHostIp(getPropertyValue(msgClass, msg, "getHostIp"));
            logMessage.setUrl(getPropertyValue(msgClass, msg, "getUrl"));
            logMessage.setSourceInfo(getPropertyValue(msgClass, msg, "getSourceInfo"));
            logMessage.setMessage(getPropertyValue(msgClass, msg, "getMessage"));
            logMessage.setAdditionalDetails(getPropertyValue(msgClass, msg, "getAdditionalDetails"));
            // A missing log level becomes an empty string, which LogLevel.valueOf rejects with an
            // IllegalArgumentException, so such an event ends in the catch block and is skipped.
            logMessage.setLogLevel(LogLevel.valueOf(getPropertyValue(msgClass, msg, "getLogLevel")));
            logMessage.setStackTrace(getPropertyValue(msgClass, msg, "getStackTrace"));
            logMessage.setTokenValues(getPropertyValue(msgClass, msg, "getTokenValues"));
            logMessage.setEnvironmentName(getPropertyValue(msgClass, msg, "getEnvironmentName"));
        }
        catch (Exception ex)
        {
            System.err.println("Unable to create LogMessage object: " + ex.getMessage());
            ex.printStackTrace();
            // Marks the event so execute writes nothing for it instead of inserting a half-filled
            // row.
            ignoreLogging = true;
        }
    }

    /**
     * Prepares the query 'sqlQuery' used by the 'execute' method to write the log
     * in database, and returns a marker telling 'execute' to log the message.
     * The query 'sqlQuery', once it is assigned the value, will be the same for 
     * all the logs.
     * @param e
     * @return 
     */
    @Override
    protected String getLogStatement(LoggingEvent e) {
        // Cleared first so that a rejection from a previous event does not suppress this one.
        ignoreLogging = false;

        Object msg = e.getMessage();
        Class msgClass = msg.getClass();

        // The statement is fixed once, and a null or empty value counts as not yet set.
        if (sqlQuery == null || "".equals(sqlQuery))
        {
            if (getLayout() == null)
            {
                // Sixteen placeholders, filled in order by the setString calls in execute.
                sqlQuery = "INSERT INTO AE_LOG (LOG_ID, APPLICATION_ID, VERSION, CLIENT_ID, USER_ID, BROWSER_INFO, CLIENT_IP, HOST_IP, URL, SOURCE_INFO, MESSAGE, ADDITIONAL_DETAILS, LOG_LEVEL, STACK_TRACE, TOKEN_VALUES, ENVIRONMENT_NAME) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
            }
            else
            {
                // With a layout, the formatted text of the first event becomes the statement, and
                // it must still take the same sixteen parameters that execute binds.
                sqlQuery = getLayout().format(e);
            }
        }

        // The class is matched by exact name, so a subclass of LogMessage is not accepted.
        if (msgClass.getName().equals(LOG_MESSAGE_CLASS_NAME))
        {
            createLogMessageObject(msg);
            // Returns a marker rather than SQL; execute runs only when it receives this exact
            // string, ignoring case.
            return LOG_MESSAGE_CLASS_NAME;
        }

        System.err.println("Object of type " + msgClass.getName() + " received in DatabaseAppender and ignored");
        ignoreLogging = true;
        return null;
    }

    protected String getPropertyValue(Class logMessageClass, Object logMessageObj, String propertyName) throws Exception
    {
        // Looks up a public no-argument method; if there is none, getMethod throws
        // NoSuchMethodException, which createLogMessageObject catches.
        Method m = logMessageClass.getMethod(propertyName, null);
        Object retValue = null;

        if (m != null)
        {
            retValue = m.invoke(logMessageObj, null);
        }

        if (retValue == null)
        {
            return "";
        }

        return retValue.toString();
    }

    /**
     * Returns the connection of database. If JNDI is mentioned, the connection object will
     * be created from that JNDI, else will use default behavior.
     * @return
     * @throws SQLException
     */
    @Override
    protected Connection getConnection() throws SQLException {
        // Clears the base class's connection field so that a connection from an earlier call is
        // not reused.
        connection = null;

        if (this.jndiName != null && this.jndiName.trim().length() > 0)
        {
            if (loggerDataSource == null)
            {
                try{
                    InitialContext objInitialContext = new InitialContext();
                    loggerDataSource = (DataSource) objInitialContext.lookup(this.jndiName);
                }catch (Exception ex)
                {
                    System.err.println("Unable to get datasource with the JNDI given in DatabaseAppender");
                    ex.printStackTrace();
                    // A null return makes execute skip this event without throwing.
                    return null;
                }
            }

            // A new connection is taken from the data source on each call, and execute closes it
            // again.
            connection = loggerDataSource.getConnection();
        }
        else
        {
            // Falls back to the base appender's own connection handling, configured through its
            // URL, user and password settings.
            connection = super.getConnection();
        } 

        return connection;
    }

    /**
     * Executes the query to write to database. Some column values in database are restricted
     * to some characters limit, if more than those, the values will be truncated to that limit
     * before writing to database.
     * @param sql
     * @throws SQLException
     */
    @Override
    protected synchronized void execute(String sql) throws SQLException {
        // Skips events rejected in getLogStatement and any statement other than the marker that
        // method returns.
        if (ignoreLogging || !sql.equalsIgnoreCase(LOG_MESSAGE_CLASS_NAME))
        {
            return;
        }

        Connection con = null;
        PreparedStatement stmt = null;
        try
        {
            con = getConnection();
            if (con == null)
                return;

            // Prepares sqlQuery, not the sql argument, which only carries the marker.
            stmt = con.prepareStatement(sqlQuery);

            // Values longer than the limit are cut to the limit: a 5000-character message
            // is cut to 4000.
            String message = logMessage.getMessage();
            if (message != null && message.length() > 4000)
            {
                message = message.substring(0, 4000);
            }

            // Token values are cut to 2500 characters and the environment name to 100, in the same
            // way as the message.
            String tokenVal = logMessage.getTokenValues();
            if (tokenVal != null && tokenVal.length() > 2500)
            {
                tokenVal = tokenVal.substring(0, 2500);
            }

            String environmentName = logMessage.getEnvironmentName();
            if (environmentName != null && environmentName.length() > 100)
            {
                environmentName = environmentName.substring(0, 100);
            }

            // Each row gets a fresh random UUID as its key.
            stmt.setString(1, UUID.randomUUID().toString());
            stmt.setString(2, logMessage.getAppId());
            stmt.setString(3, logMessage.getVersion());
            stmt.setString(4, logMessage.getClientId());
            stmt.setString(5, logMessage.getUserId());
            stmt.setString(6, logMessage.getBrowserInfo());
            stmt.setString(7, logMessage.getClientIp());
            stmt.setString(8, logMessage.getHostIp());
            stmt.setString(9, logMessage.getUrl());
            stmt.setString(10, logMessage.getSourceInfo());
            stmt.setString(11, message);
            stmt.setString(12, logMessage.getAdditionalDetails());
            // The log level is non-null here, because a failed level conversion sets ignoreLogging
            // and execute returns before this point.
            stmt.setString(13, logMessage.getLogLevel().toString());
            stmt.setString(14, logMessage.getStackTrace());
            stmt.setString(15, tokenVal);
            stmt.setString(16, environmentName);
            
            stmt.executeUpdate();
        }
        catch (SQLException ex)
        {
            System.err.println("Unable to execute query: " + ex.getMessage());
            ex.printStackTrace();
            // SQL errors are printed and then passed up to the caller; other failures are printed
            // and swallowed.
            throw ex;
        }
        catch(Exception otherEx)
        {
            System.err.println("Unable to execute query: " + otherEx.getMessage());
            otherEx.printStackTrace();
        }
        finally
        {
            // The statement and connection are closed on every path, including after errors, since
            // each event opens its own connection.
            if (stmt != null)
            {
                stmt.close();
            }

            if (con != null && !con.isClosed())
            {
                con.close();
            }

            con = null;
            // Resets the base class field as well, so it never holds a closed connection.
            connection = null;
        }
    }

    public String getJndiName() {
        return jndiName;
    }

    /**
     * Read on every getConnection call; a null or blank name selects the base appender's own
     * connection.
     */
    public void setJndiName(String jndiName) {
        this.jndiName = jndiName;
    }
}
