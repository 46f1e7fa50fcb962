/*
 * Builds absolute URL prefixes and request-relative URL suffixes from a servlet request. urlPrefix
 * either returns the appURLPrefix system property as it is, or joins the scheme, the host from
 * computeHostName, a port only when it is not the scheme's default, and the context path.
 * computeHostName prefers the appHostName property, then the request's server name. When that name
 * is a loopback name, it tries the machine's own address and host name, falling back to 127.0.0.1.
 * All methods are static and read the system properties anew on each call.
 */
package com.renvalor.util;

import java.net.InetAddress;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class URLBuilder {

	private static final Logger s_logger = LogManager.getLogger(URLBuilder.class);
	
	public static final String APP_URL_PREFIX = "appURLPrefix";
	public static final String APP_HOST_NAME = "appHostName";
	
	public static final String HTTP = "http";
	public static final String HTTPS = "https";
	public static final String PORT_80 = "80";
	public static final String PORT_443 = "443";
	
	public static final String NO_DATA = "";
	public static final String NO_PORT = "";

	
	
	public static String urlPrefix(HttpServletRequest request){
		// Boolean.TRUE unboxes to true, so this form always tries to replace a loopback host with
		// the machine's own address.
		return  urlPrefix(request, Boolean.TRUE);
	}
	public static String urlPrefix(HttpServletRequest request, boolean overrideLocalHost){
		
		StringBuilder uri = new StringBuilder(); 
		
		// Check if appURLPrefix system property is set
		String sysPropertyAppURLPrefix = System.getProperty(APP_URL_PREFIX);
		s_logger.info("sysPropertyAppURLPrefix - " + sysPropertyAppURLPrefix);
		// When the property is set, the request's scheme, port and context path are skipped
		// entirely, so the property must hold the whole prefix.
		if ( StringUtil.isValid(sysPropertyAppURLPrefix) ){
			uri.append(sysPropertyAppURLPrefix);
			return uri.toString();
		}
			
		String scheme = request.getScheme(); // http
		uri.append(scheme).append("://");
		
		String hostName = computeHostName(request, overrideLocalHost);
		uri.append(hostName);
		s_logger.info("URI - " + uri);
		/* 
		 * Add port number if it is a non-standard port
		 */
		String port = portNumber(scheme, request);
		if ( StringUtil.isValid(port)){
			uri.append(":").append(port);
		}
		if ( StringUtil.isValid(request.getContextPath())){
			uri.append(request.getContextPath());
		}
		
		return uri.toString();
		
	}
	
	public static String computeHostName(HttpServletRequest request){
		return computeHostName(request, Boolean.TRUE);
	}
	public static String computeHostName(HttpServletRequest request, boolean overrideLocalHost){
		
		try {

			// Check if appHostName system property is set
			String appHostName = System.getProperty(APP_HOST_NAME);
			s_logger.info("Host Name - " + appHostName);
			if ( StringUtil.isValid(appHostName) ){
				return appHostName;
			}
			
			
			String serverHostName = request.getServerName();
			s_logger.info("serverHostName - " + serverHostName);
			
			boolean isLocalHost = isLocalHost(serverHostName);
			s_logger.info("isLocalHost - " + isLocalHost);
			
			// With override off, a loopback server name such as localhost is returned unchanged.
			if ( isLocalHost && !overrideLocalHost ){
				s_logger.info("Returning host name - " + serverHostName);
				return serverHostName;
			} 
			
			
			/* 
			 * Check local host and set it accordingly
			 */
			if ( !isLocalHost ){
				s_logger.info("Returning host name - " + serverHostName);
				return serverHostName;
			}
			
			InetAddress ipAddr = InetAddress.getLocalHost();
			String localHostIP = ipAddr.getHostAddress();
			
			s_logger.info("ipAddr - " + ipAddr);
			s_logger.info("localHostIP - " + localHostIP);
			
			/* 
			 * examine ipaddress and return it if not local host
			 */
			if ( !isLocalHost(localHostIP)){
				return localHostIP;
			}
			
			String localHostName = ipAddr.getHostName();
			s_logger.info("localHostName - " + localHostName);
			
			// If the machine's own name is also loopback, a fixed IPv4 loopback is returned
			// instead of that name.
			if ( isLocalHost(localHostName)){
				return  "127.0.0.1";
			}
			
			
			
			return localHostName;
			
		}catch ( Exception e ){
			// Any exception, for example one from InetAddress.getLocalHost, is logged and ends in
			// 127.0.0.1.
			s_logger.error("Failed to compute host name: " + ExceptionUtil.getDetails(e));
		}
		return "127.0.0.1";
		
	}
	
	
	/**
	 * Returns an empty string for http on 80, for https on 443, or on any exception; otherwise it
	 * returns the port as text.
	 */
	private static String portNumber(String scheme, HttpServletRequest request){
		try {
			
			int port = request.getServerPort();
			
			
			if ( HTTP.equals(scheme) && port == 80 ){
				return NO_PORT;
			}
			
			if ( HTTPS.equals(scheme) && port == 443 ){
				return NO_PORT;
			}
			
			return String.valueOf(port);
		}catch ( Exception e ){
			return NO_PORT;
		}

	}
	
	
	
	/**
	 * Matching is exact and case-sensitive, so LOCALHOST and ::1 do not count as loopback. A null
	 * name throws NullPointerException, which computeHostName catches, returning 127.0.0.1.
	 */
	public static final boolean isLocalHost(String hostName){
		return hostName.equals("localhost") || hostName.equals("127.0.0.1") || hostName.equals("0:0:0:0:0:0:0:1");
	}
	
	public static final String urlSuffix(HttpServletRequest request){
		
		try {
		
			/*
			 * Build request URL suffix .. path parameters
			 * 
				HttpServletRequest.getContextPath() 
				HttpServletRequest.getServletPath() 
				HttpServletRequest.getPathInfo() 
				HttpServletRequest.getQueryString();
			 */
			if( request == null){
				return NO_DATA;
			}
			String contextPath = request.getContextPath();
			String servletPath = request.getServletPath() ;
			String pathInfo = request.getPathInfo() ;
			String queryString = request.getQueryString();
			
			StringBuilder urlSuffix = new StringBuilder();
			if (StringUtil.isValid(contextPath)){
				urlSuffix.append(contextPath);
			}
			if (StringUtil.isValid(servletPath)){
				urlSuffix.append(servletPath);
			}
			if (StringUtil.isValid(pathInfo)){
				urlSuffix.append(pathInfo);
			}
			if (StringUtil.isValid(queryString)){
				// For example, context /app, servlet /api, pathInfo /items and query id=3 give
				// /app/api/items?id=3; blank parts are left out.
				urlSuffix.append("?").append(queryString);
			}
			return urlSuffix.toString();
			
		} catch (Exception e) {
			
			s_logger.error("failed to build URL suffix: " + ExceptionUtil.getDetails(e));
		}
		return NO_DATA;
	}
}
