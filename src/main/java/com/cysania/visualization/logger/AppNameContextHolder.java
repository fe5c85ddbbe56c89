package com.cysania.visualization.logger;

/**
 * Class to have thread local for application context name variable.
 */
public final class AppNameContextHolder {
    /**
     * InheritableThreadLocal lets threads created by a thread start with its value; later changes
     * in either thread are not seen by the other.
     */
    private static final InheritableThreadLocal<String> ApplicationContextName = new InheritableThreadLocal<String>();
	
    /**
     * Gets value of application context name.
     * @return
     */
    public String getApplicationContextName()
    {
        return ApplicationContextName.get();
    }

    /**
     * Sets value of application context name.
     * @param appContextName
     */
    protected void setApplicationContextName(String appContextName)
    {
        ApplicationContextName.set(appContextName);
    }
}
