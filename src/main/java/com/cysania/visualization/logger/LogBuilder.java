/*
 * Builds a LogMessage from the caller's text and level, plus request details taken from the
 * LoggerClientInfo that LoggerClientInfoFactory supplies. The longer overload builds this base
 * message first and then adds object type, ids and duration. Token values are joined into one
 * string, and null organisation and environment names become empty strings.
 */
package com.cysania.visualization.logger;

public class LogBuilder {
    /**
     * Placed between joined token values.
     */
    private static final String TOKEN_VALUE_SEPERATOR = "^";
    private static final String EMPTY_STR = "";

    protected LogMessage constructLogMessage(String message, LogLevel logLevel, String stackTrace, String[] tokenValues, String orgName, String environmentName) {
        LogMessage logMessage = new LogMessage();
        LoggerClientInfo clientInfo = LoggerClientInfoFactory.getInstance().getLoggerClientInfo();

        logMessage.setMessage(message);
        logMessage.setLogLevel(logLevel);

        if (stackTrace != null)
            logMessage.setStackTrace(stackTrace);

        // Tokens are joined with ^ between them and none at the end: {"a", "b", "c"} gives "a^b^c"
        // and {"a"} gives "a". A null or empty array leaves token values unset.
        if (tokenValues != null && tokenValues.length > 0) {
            StringBuilder sbTokenValues = new StringBuilder();
            int totalTokenCount = tokenValues.length;
            for (int j = 0; j < totalTokenCount-1; j++)
            {
                sbTokenValues.append(tokenValues[j]);
                sbTokenValues.append(TOKEN_VALUE_SEPERATOR);
            }
            sbTokenValues.append(tokenValues[totalTokenCount-1]);

            logMessage.setTokenValues(sbTokenValues.toString());
        }

        // Null names are stored as empty strings, so the client id and environment name are never
        // null.
        orgName = (orgName == null) ? EMPTY_STR : orgName;
        environmentName = (environmentName == null) ? EMPTY_STR : environmentName;
        
        logMessage.setAppId(clientInfo.getApplicationName());
        logMessage.setVersion(clientInfo.getVersion());
        logMessage.setClientId(orgName);
        logMessage.setUserId(clientInfo.getUserId());
        logMessage.setJSessionId(clientInfo.getJsessionID());

        // Browser details are recorded only for Error and Fatal levels.
        if (LogLevel.Error.equals(logLevel) || LogLevel.Fatal.equals(logLevel)) {
            logMessage.setBrowserInfo(clientInfo.getBrowserInfo());
        }

        logMessage.setClientIp(clientInfo.getClientIp());
        logMessage.setHostIp(clientInfo.getHostIp());
        logMessage.setUrl(clientInfo.getUrl());
        logMessage.setEnvironmentName(environmentName);

        return logMessage;
    }

    protected LogMessage constructLogMessage(String message, LogLevel logLevel, String stackTrace, String[] tokenValues, String objectType, String objectId, String objectParentId, String duration, String orgName, String environmentName) {
        // Builds the base message with LogLevel.Info and no stack trace, whatever logLevel and
        // stackTrace are passed in.
        LogMessage logMessage = constructLogMessage(message, LogLevel.Info, null, tokenValues, orgName, environmentName);

        if (logMessage != null)
        {
            logMessage.setObjectType(objectType);
            logMessage.setObjectId(objectId);
            logMessage.setObjectParentId(objectParentId);
            logMessage.setDuration(duration);
        }

        return logMessage;
    }
}
