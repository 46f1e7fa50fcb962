/*
 * Servlet filter that password-protects a configured set of request paths. init reads the settings
 * JSON from the local file system, falling back to remote storage, and arms the filter only when
 * the settings list URLs and the adminPassword system property is set; otherwise protectedUrls
 * stays null and doFilter passes every request through. For a protected path, doFilter accepts the
 * password from the session or from an adminPassword request parameter, stores it in the session
 * on success, and otherwise redirects to admin-auth.jsp carrying the original URL. init must run
 * before doFilter, since only init fills protectedUrls and adminPassword.
 */
package com.renvalor.ycrash.api;

import com.google.gson.Gson;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;
import com.renvalor.util.StorageConfigurations;
import com.renvalor.util.StorageReader;
import com.renvalor.util.StorageUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.adminaccess.entity.AdminAccessSettingsData;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AdminAccessFilter implements Filter {

	private static final Logger s_logger = LogManager.getLogger(AdminAccessFilter.class);

	public static final String ADMIN_PASSWORD = "adminPassword";

	/**
	 * Read once per filter instance when it is constructed, so the property must be set before the
	 * container creates the filter; init copies it into adminPassword only when settings also
	 * exist.
	 */
	String password = System.getProperty(ADMIN_PASSWORD);

	public static final String GC_RECOMMENDATIONS = "/gc-recommendations";
	public static final String HEAP_RECOMMENDATIONS = "/heap-recommendations";

	// these will be list of paths
	public List<String> protectedUrls;

	// password passed through the command line as a system property
	public String adminPassword;

	public static final String ADMIN_ACCESS_SETTINGS_JSON = "admin-access-settings.json";

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		// load protected URLs from local file system or remote storage
		// store in variables created above
		try {
			AdminAccessSettingsData adminAccessSettingsData = getAdminAccessSettingsData();
			// No settings or an empty URL list leaves protectedUrls null, so doFilter lets
			// everything through; read or parse errors instead reach the catch and stop the filter
			// from starting.
			if (adminAccessSettingsData == null || adminAccessSettingsData.getUrls() == null || adminAccessSettingsData.getUrls().size() == 0) {
				return;
			}

			// password is passed using launch-yc-server.sh file
			if(password == null) {
				return;
			}

			// Copied so the settings list itself is not extended; e.g. settings
			// [/ft-thread-report.jsp] become [/ft-thread-report.jsp, /thread.jsp, /threads.jsp,
			// /same-state-threads.jsp, /yc-load-report-ft].
			List<String> allUrls = new ArrayList<>(adminAccessSettingsData.getUrls());
			allUrls.addAll(fasthreadUrls(adminAccessSettingsData.getUrls()));

			protectedUrls = allUrls;
			adminPassword = password;

			s_logger.info("Filter initialized with admin access settings and password.");
		} catch (Exception e) {
			s_logger.error("Failed to load admin access configuration", e);
			// A ServletException from init makes the container fail filter initialization, so
			// unreadable settings do not leave the protected paths open.
			throw new ServletException("Failed to load admin access configuration", e);
		}
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
		throws IOException, ServletException {

		if (protectedUrls == null || protectedUrls.size() == 0 || protectedUrls.isEmpty()) {
			chain.doFilter(request, response);
			s_logger.info("admin-access-settings.json is not present");
			return;
		}

		HttpServletRequest httpRequest = (HttpServletRequest) request;
		HttpServletResponse httpResponse = (HttpServletResponse) response;
		// getSession() creates a session when none exists, so every request reaching here gets
		// one, protected or not.
		HttpSession session = httpRequest.getSession();

		String requestedUrl = httpRequest.getRequestURI();
		String sessionPassword = (String) session.getAttribute(ADMIN_PASSWORD);

		if (!StringUtil.isValid(adminPassword)) {
			chain.doFilter(request, response);
			s_logger.info("Password is not present in launch-yc-server.sh file");
			return;
		}
		// Check if the requested URL is protected; the password may also be passed as a query param
		boolean protectedRequest = isProtectedUrl(requestedUrl) || isProtectedUrl(applicationPath(httpRequest));
		if (protectedRequest && (sessionPassword == null || !sessionPassword.equals(adminPassword))) {
			// A matching parameter authenticates this request and, through the else branch, the
			// rest of the session.
			String providedPassword = request.getParameter(ADMIN_PASSWORD);
			if (providedPassword == null || !providedPassword.equals(adminPassword)) {
				// Redirect to authentication page with original URL
				String redirectUrl = httpRequest.getRequestURI();
				String queryString = httpRequest.getQueryString();
				String encodedUrl = null;
				if (StringUtil.isValid(queryString)) {
					// The URI and query string are encoded as one parameter value so their own ?
					// and & survive, e.g. /a.jsp?x=1&y=2 becomes %2Fa.jsp%3Fx%3D1%26y%3D2.
					encodedUrl = URLEncoder.encode(redirectUrl + "?" + queryString, "UTF-8");
				} else {
					encodedUrl = URLEncoder.encode(redirectUrl, "UTF-8");

				}
				// The ./ prefix resolves against the current request path; returning without
				// calling the chain keeps the protected resource from running.
				httpResponse.sendRedirect("./admin-auth.jsp?redirectUrl=" + encodedUrl);
				return;
			} else {
				// Set session attribute for authenticated user
				session.setAttribute(ADMIN_PASSWORD, adminPassword);
			}
		}
		// Continue processing the request
		chain.doFilter(httpRequest, httpResponse);
	}

	/**
	 * Adds the thread-detail pages whenever any of the three listed report paths is protected, so
	 * those pages cannot be opened directly; the result may repeat /yc-load-report-ft, which only
	 * duplicates a match.
	 */
	public static List<String> fasthreadUrls(List<String> protectedUrls) {
		// Check if protectedUrls contains any of the relevant JSPs
		if (!protectedUrls.contains("/ft-thread-report.jsp")
			&& !protectedUrls.contains("/ft-thread-report-multi.jsp")
			&& !protectedUrls.contains("/yc-load-report-ft")) {
			return new ArrayList<>();
		}

		// All thread-related JSPs
		return Arrays.asList("/thread.jsp", "/threads.jsp", "/same-state-threads.jsp", "/yc-load-report-ft");
	}

	@Override
	public void destroy() {
		// Cleanup, if needed
	}

	/**
	 * Concatenates servlet path and path info without the context path, e.g. /report plus /x gives
	 * /report/x; either being null counts as empty.
	 */
	private static String applicationPath(HttpServletRequest httpRequest) {
		String servletPath = httpRequest.getServletPath();
		String pathInfo = httpRequest.getPathInfo();
		return (servletPath == null ? "" : servletPath) + (pathInfo == null ? "" : pathInfo);
	}

	private boolean isProtectedUrl(String url) {
		// Check if the requested URL is in the list of protected URLs
		if(protectedUrls != null && !protectedUrls.isEmpty() &&  StringUtil.isValid(url)) {
			// Drops ;parameter segments up to the next slash and collapses slash runs, so
			// /thread.jsp;jsessionid=AB and //thread.jsp both become /thread.jsp; if nothing
			// remains the path counts as unprotected.
			url = url.replaceAll(";[^/]*", "").replaceAll("/{2,}", "/");
			if (!StringUtil.isValid(url)) {
				return false;
			}
			for(String protectedUrl : protectedUrls) {
				if(StringUtil.isValid(protectedUrl)
					&& (protectedUrl.endsWith(url) || url.startsWith(protectedUrl + "/"))) {
					return Boolean.TRUE;
				}
			}
			return Boolean.FALSE;
		}

		return false;
	}

	private static String loadFromLocalStorage() {
		return FileUtil.loadPropertiesBF(ADMIN_ACCESS_SETTINGS_JSON);
	}


	/**
	 * Returns null only when no storage is configured or the object is absent; any read failure
	 * throws, which getAdminAccessSettingsData and then init pass on, so startup fails.
	 */
	private static String loadFromRemoteStorage() {
		try {
			if (!StorageConfigurations.isStorageConfigured()) {
				s_logger.info("admin-access-settings.json will not be read from remote storage. Since no storage configuration is present.");
				return null;
			}
			StorageReader storageReader = StorageUtil.getReader();
			if (!storageReader.doesObjectExist(StorageConfigurations.bucketName(), ADMIN_ACCESS_SETTINGS_JSON)) {
				return null;
			}
			try (InputStream iStream = storageReader.getStorageInputStream(StorageConfigurations.bucketName(), ADMIN_ACCESS_SETTINGS_JSON)) {
				return IOUtils.toString(iStream, StandardCharsets.UTF_8);
			}
		} catch (Exception e) {
			s_logger.error("Failed to read admin-access-settings.json from remote storage.");
			// Settings that exist but can't be read must not leave the admin URLs open.
			throw new IllegalStateException("Failed to read admin-access-settings.json from remote storage", e);
		}
	}

	public static AdminAccessSettingsData getAdminAccessSettingsData() {
		AdminAccessSettingsData data = null;
		try {
			String jsonStr;
			s_logger.info("Trying to read admin-access-settings.json from local storage...");
			// The local file takes precedence; remote storage is consulted only when the local
			// load returns null.
			jsonStr = loadFromLocalStorage();
			if (jsonStr == null) {
				s_logger.info("Trying to read admin-access-settings.json from remote storage...");
				jsonStr = loadFromRemoteStorage();
				if (jsonStr == null) {
					s_logger.info("Failed to read admin-access-settings.json in remote storage...");
					return data;
				}
			}
			s_logger.info("Found admin-access-settings.json file...");
			data = new Gson().fromJson(jsonStr, AdminAccessSettingsData.class);
		} catch (Exception e) {
			s_logger.error("Failed to ready admin-access-settings.json file - " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Failed to read admin-access-settings.json", e);
		}

		return data;
	}

}
