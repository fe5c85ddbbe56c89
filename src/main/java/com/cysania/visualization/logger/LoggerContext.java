package com.cysania.visualization.logger;

import javax.servlet.ServletRequestEvent;
import javax.servlet.ServletRequestListener;
import javax.servlet.http.HttpServletRequest;

/*
 * ServletRequestListener that gets the Logger information from the web http
 * request. Define ClientInfo object, get required information from
 * HttpServletRequest and register it into ClientInfo object instance. Here the
 * objective is to make the ClientInfo object available throughout all layers
 * of request.
 * 
 */
public class LoggerContext implements ServletRequestListener {

	public void requestDestroyed(ServletRequestEvent evt) {
		// nothing to clean up at the end of a request
	}

	public void requestInitialized(ServletRequestEvent evt) {
		HttpServletRequest request = (HttpServletRequest) evt
				.getServletRequest();
		// Now do the required to get LoggerClientInfo object
		LoggerClientInfoFactory infoFactory = LoggerClientInfoFactory
				.getInstance();
		// Every request overwrites the fields of the object the factory hands back, so values set
		// for an earlier request are replaced, not merged.
		LoggerClientInfo clientInfo = infoFactory.getLoggerClientInfo();
		
		// gather required information from request object
		clientInfo.setClientIp(request.getRemoteAddr());
		clientInfo.setHostIp(request.getLocalAddr());
		// getRemoteUser is null when the request is not authenticated, so the user id may be null.
		clientInfo.setUserId(request.getRemoteUser());

		clientInfo.setBrowserInfo(request.getHeader("User-Agent"));
		clientInfo.setUrl(request.getRequestURL().toString());

		// session id is empty when no session exists yet
		String jsessionid = "";
		// getSession(false) never creates a session; calling getSession() here would start one for
		// every request just to log it.
		if (request.getSession(false) != null)
			jsessionid = request.getSession(false).getId();
		clientInfo.setJsessionID(jsessionid);

		// the web application's display-name selects its repository in VizContextualRepositorySelector
		new AppNameContextHolder().setApplicationContextName(evt.getServletContext().getServletContextName());

	}
}
