/*
 * Gates each request through license checks before letting it continue down the filter chain. init
 * sets a system property, hands the upload directory to YCrashClassLoader, reads the license to
 * find URL segments of products it does not cover, and launches background jobs; a Throwable
 * anywhere there clears isInitSuccessful, and doFilter then answers every request with an error.
 * On the first request doFilter computes hostPort and starts a SyncDBWithFSThread. It then checks
 * request security, init status, license validity, prohibited URLs and user or API limits, in that
 * order. Errors become an API response or an HTML error page depending on the URL and the client.
 */
package com.renvalor.framework.servlet;

import com.renvalor.diamondgc.api.APIResponseBuilder;
import com.renvalor.entity.Org;
import com.renvalor.framework.api.AcceptType;
import com.renvalor.framework.api.BaseAPIServlet;
import com.renvalor.framework.fm.FMFTManager;
import com.renvalor.framework.fm.FMGCManager;
import com.renvalor.framework.fm.business.DailySalesReport;
import com.renvalor.framework.license.APILicenseLimit;
import com.renvalor.framework.license.UserLicenseLimit;
import com.renvalor.framework.notification.EmailConfig;
import com.renvalor.util.App;
import com.renvalor.util.AppOffering;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;
import com.renvalor.util.HttpResponseUtil;
import com.renvalor.util.Product;
import com.renvalor.util.SecurityUtil;
import com.renvalor.util.StorageConfigurations;
import com.renvalor.util.StringUtil;
import com.renvalor.util.TextBuilder;
import com.renvalor.util.UserErrorUtil;
import com.renvalor.util.YCrashClassLoader;
import com.renvalor.ycrash.api.SyncDBWithFSThread;
import com.renvalor.ycrash.orchestrator.delete.DeleteIncidentMan;
import com.renvalor.ycrash.storage.StoreMan;
import com.websina.license.LicenseManager;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * To handle license control
 */
public class LCFilter implements Filter {
	
	/**
	 * Holds whatever initLogger returned, which is null when Log4j could not supply a logger.
	 */
	public static final Logger s_logger = initLogger();
	
	/**
	 * On any Throwable from Log4j it prints to standard output, runs the uploadDir check and
	 * returns null instead of rethrowing, so class loading still completes.
	 */
	public static Logger initLogger() {
		try {
			return LogManager.getLogger(LCFilter.class);
		} catch (Throwable e) {
			System.out.println("Failed to initialize filter: "+ExceptionUtil.getDetails(e));
			validateUploadDirSet();
			return null;
		}
	}
	
	/**
	 * Marks the upload directory as not set when the 'uploadDir' system property is missing.
	 */
	public static boolean validateUploadDirSet() {
		// Can only clear the flag, never set it back to true, and returns the flag's current value
		// so callers such as addUploadDirToClasspath can branch on it.
		String uploadDirectory = System.getProperty("uploadDir");
		if (!StringUtil.isValid(uploadDirectory)){
			isUploadDirSet = Boolean.FALSE;
		}
		return isUploadDirSet;
	}


    /**
     * Built once at class load from EmailConfig.supportEmail() as an HTML mailto link, so a later
     * change to that setting is not reflected.
     */
    public static final String RENEW_MSG = "To renew please contact: "
            + "<a id=\"headline_support_email\"  class=\"hyperlink underline\" href=\"mailto:" + EmailConfig.supportEmail() + "\">" + EmailConfig.supportEmail() + "</a>";
    public static final String LICENSE_ERROR_MSG = "License has expired. " + RENEW_MSG;
    public static final String PROHIBITED_MSG = "Sorry! You are trying to use a product which is not covered under the current license. " +
            "Please reach to support@vendor.example to get license.";
	public static final String UPLOAD_DIR_NOT_SET = "It looks like system property '-DuploadDir' is not set properly. Application will not start.";
	
	public static final String INVALID_REQUEST = "Invalid Request";
	
    /**
     * Assigned by buildProhibitedURLs; doFilter reads it only after the isInitSuccessful check,
     * which is false whenever buildProhibitedURLs threw during init.
     */
    private static LicenseManager manager = null;
    private static int ALERT_DAYS = 60;
    /**
     * Keys are compared with the request URL's last segment including its leading slash; only the
     * presence of a key matters, since every value stored is TRUE.
     */
    private static Map<String, Boolean> s_prohibitedURLs;
    public  static boolean isInitSuccessful	= Boolean.TRUE;
	public  static boolean isUploadDirSet	= Boolean.TRUE;
    private static List<Product> configuredProducts;
    
	
	/**
	 * Replaces the map with a new empty one on each call. When the license feature equals
	 * Product.ALL (ignoring case) it returns that empty map without touching configuredProducts,
	 * which then stays null if it was never set; the isXXLicense methods treat null as fully
	 * licensed. Otherwise every URI of every product missing from the configured list is marked
	 * prohibited.
	 */
	public static Map<String, Boolean> buildProhibitedURLs() {
		s_prohibitedURLs = new HashMap<>();
		manager = LicenseManager.getInstance();
		if (!manager.isLicenseFileFound()) {
			// Propagates to init, whose catch clears isInitSuccessful.
			throw new IllegalStateException("Failed to load license.lic");
		}
		String rawProductsString = manager.getFeature(AppOffering.FEATURE_2);
		if (StringUtil.isValid(rawProductsString) && rawProductsString.equalsIgnoreCase(Product.ALL)) {
			return s_prohibitedURLs;
		}

		configuredProducts = Product.getProducts(rawProductsString);
		List<Product> missingProducts = Product.findMissingProducts(configuredProducts);
		// A null or empty missing list means the license covers everything and nothing is blocked.
		if (missingProducts == null || missingProducts.size() == 0) return s_prohibitedURLs;
		for (Product missingProduct : missingProducts) {
			for (String URL : missingProduct.getURIs()){
				s_prohibitedURLs.put(URL, Boolean.TRUE);
			}
		}
		return s_prohibitedURLs;
	}
	

	/**
	 * The @{location} placeholder is filled by TextBuilder.buildText in licenseMissingErrorMsg.
	 */
	public static final String INIT_FAILED = "Sorry, unable to find license file.<br/><br/>Place 'license.lic' file in the folder @{location} & restart the application.<br/>";
	public static final String REMOTE_INIT_FAILED = "Sorry, unable to find license file.<br/><br/>Place 'license.lic' file in the folder @{location} or in the remote storage & restart the application.<br/>";
	
	
	/**
	 * With a valid upload dir, returns the init-failed message filled with the bold canonical path
	 * of the uploadDir property, or the remote-storage variant when storage is configured; without
	 * one, returns UPLOAD_DIR_NOT_SET.
	 */
	public static String licenseMissingErrorMsg() {
		if (StringUtil.isValid(FileUtil.getUploadDir())) {
			String licenseLocation = "where you installed app";
			try {
				licenseLocation = new File(System.getProperty("uploadDir")).getCanonicalPath();
				licenseLocation = "<b>" + licenseLocation + "</b>";
			} catch (Exception e) {
			}
			Map<String, Object> inputMap = new HashMap<>();
			inputMap.put("location", licenseLocation);
			String errMsg;
			if (StorageConfigurations.isStorageConfigured()) {
				errMsg = REMOTE_INIT_FAILED;
			} else {
				errMsg = INIT_FAILED;
			}

			
			return TextBuilder.buildText(errMsg, inputMap);
		}else {
			return UPLOAD_DIR_NOT_SET;
		}
	}
	
	
	private static String getErrorMessage() throws IllegalAccessException {	
		// A non-blank initialization error from UserLicenseLimit takes priority over the
		// missing-license text.
		String errMessage = UserLicenseLimit.getInitializationErrMessage();
		if (StringUtil.isValid(errMessage)) {
			return errMessage;
		}
		return licenseMissingErrorMsg();
	}
	/**
	 * Volatile so the unsynchronized first read in doFilter's double-checked block sees the write
	 * made under the lock.
	 */
	private static volatile boolean isFirstCall = Boolean.TRUE;
	private static String hostPort;

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain) throws IOException, ServletException {
		HttpServletResponse httpResponse = (HttpServletResponse)response;
		HttpServletRequest httpRequest = (HttpServletRequest)request;

		// Checked before anything else, including the first-call setup, so that setup never runs
		// without an upload directory.
		if(!isUploadDirSet){
			UserErrorUtil.routeToErrorPage(UPLOAD_DIR_NOT_SET, request.getServletContext(), httpRequest, httpResponse, App.NO_APP);
			return;	
		}

		// The outer read skips the lock on most requests; the inner re-check ensures only one
		// thread computes hostPort and starts the sync thread, which receives the first request
		// object.
		if (isFirstCall) {
			synchronized (LCFilter.class) {
				if (isFirstCall) {
					hostPort = computeHostPort(request);
					SyncDBWithFSThread syncDBWithFSThread = new SyncDBWithFSThread(httpRequest);
					syncDBWithFSThread.start();
					isFirstCall = Boolean.FALSE;
				}
			}
		}
		String requestURLLastPart = null;
		// Tells the generic catch whether the security check had passed: before it, an exception
		// blocks the request; after it, the request continues.
		boolean isRequestChecked = Boolean.FALSE;
		try {
			boolean isSafe = SecurityUtil.isRequestSecure(httpRequest, httpResponse);
			if (!isSafe) {
				sendError(httpRequest, httpResponse);
				return;
			}
			isRequestChecked = Boolean.TRUE;

			String requestedURL = httpRequest.getRequestURL().toString();
			int startIndex = requestedURL.lastIndexOf('/');
			requestURLLastPart = requestedURL.substring(startIndex);
			if (!isInitSuccessful) {
				sendError(getErrorMessage(), request, response, requestURLLastPart);
				return;
			}
			
			
			if (!manager.isValid()) {
				sendError(LICENSE_ERROR_MSG, request, response, requestURLLastPart);
	        	return;
			}
			
			
			// A missing key gives null, so only URLs of unlicensed products are blocked.
			if (s_prohibitedURLs.get(requestURLLastPart) != null) {
				sendError(PROHIBITED_MSG, request, response, requestURLLastPart);
				return;
			}
			
			
			// API segments are counted against API limits and all others against user limits; the
			// boolean results are not read here.
			if (Product.isAPIRequest(requestURLLastPart)) {
				boolean accepted = APILicenseLimit.accept(httpRequest);
			}else {
				boolean accepted = UserLicenseLimit.accept(httpRequest, httpResponse);
			}
		} catch (IllegalAccessException ia) {
			// An IllegalAccessException raised by any of the checks above has its message shown to
			// the client as the error.
			sendError(ia.getMessage(), request, response, requestURLLastPart);
			return;
			
		} catch (Exception e) {
			// Exceptions after the security check are only logged, and the request proceeds to the
			// chain; for example, a failure inside manager.isValid() lets the request through.
			s_logger.error("Error in validating license:" + ExceptionUtil.getDetails(e));
			if (!isRequestChecked) {
				sendError(httpRequest, httpResponse);
				return;
			}
		}
        filterChain.doFilter(request, response);
    }
    
    
    
    
    public static String computeHostPort(ServletRequest request) {
    	String hostPort = null;
		try {
			InetAddress ipAddr = InetAddress.getLocalHost();
			String localHostIP = ipAddr.getHostAddress();
			String localHostName = ipAddr.getHostName();
			if (localHostIP != null){
				hostPort = localHostIP + "-" +request.getServerPort();
			} else {
				hostPort = localHostName + "-" +request.getServerPort();
			}
		} catch (Exception e) {
			s_logger.error("Failed to computeHostPort: "+ExceptionUtil.getDetails(e));
		}
		return hostPort;
    }
    
    /**
     * API segments requested by non-browser clients get an error body built for the Accept type
     * under the "gceasyResponse" name; every other case is routed to the error page of the
     * request's app.
     */
    public static void sendError(String errorMessage, ServletRequest request, ServletResponse response, String requestURLLastPart) throws IOException, ServletException {
		s_logger.error("License error: " + errorMessage + ", requestURLLastPart: " + requestURLLastPart);
		HttpServletRequest req = (HttpServletRequest) request;		
		boolean isBrowserRequest = isBrowserRequest(req);
		if (Product.isAPIRequest(requestURLLastPart)  && !isBrowserRequest) {
          AcceptType acceptType = BaseAPIServlet.acceptType(req);
          String json = (String)APIResponseBuilder.buildErrorResponse(errorMessage, acceptType, "gceasyResponse");
          HttpResponseUtil.writeResponse((HttpServletResponse) response, json, acceptType);
		} else {
			UserErrorUtil.routeToTestFriendlyErrorPage(errorMessage, (HttpServletRequest) request, (HttpServletResponse) response, App.getApp((HttpServletRequest)request));
		}
	}
    
    /**
     * A missing User-Agent returns false at once, so x-requested-with is only consulted when a
     * User-Agent is present but, like "curl/8.0", contains none of the listed tokens.
     */
    private static boolean isBrowserRequest(HttpServletRequest req) {
    	String header = req.getHeader("User-Agent");
    	if (!StringUtil.isValid(header)){
    		return Boolean.FALSE;
    	}
    	if (StringUtil.isValid(header) && (header.indexOf("MSIE") != -1
    			|| header.indexOf("Chrome") != -1
    			|| header.indexOf("Firefox") != -1
    			|| header.indexOf("Safari") != -1)
    			|| header.indexOf("Edg") != -1) {
    		return Boolean.TRUE;
    	}
    	header = req.getHeader("x-requested-with");
    	if (StringUtil.isValid(header)){
    		return Boolean.TRUE;
    	}
    	return Boolean.FALSE;
	}


	public void destroy() {
        //we can close resources here
    }
    
    /**
     * Converts the uploadDir property to a file URL and passes it to
     * YCrashClassLoader.getInstance; failures are logged, not rethrown, so init goes on.
     */
    public void addUploadDirToClasspath() {
    	try{
    		s_logger.info("adding uploadDirectory to classpath");
        	if (validateUploadDirSet()) {
        		String uploadDirectory = System.getProperty("uploadDir");
        		File f   = new File(uploadDirectory);
                URL[]u   = {f.toURI().toURL()};
                YCrashClassLoader.getInstance(u);
                s_logger.info(uploadDirectory + " added to classpath");
        	} else {
        		s_logger.error("uploadDir not configured");
        	}
    	}catch(Exception e) {
    		s_logger.error("Failed to add upload dir to classpath: "+ExceptionUtil.getDetails(e));
    	}
    }

    /**
     * Order matters: buildProhibitedURLs needs the license file and may throw, which skips the
     * later steps. Any Throwable only clears isInitSuccessful, so the filter stays installed and
     * doFilter reports the failure on every request.
     */
    public void init(FilterConfig filterConfig) throws ServletException {
    	try {
        	initSystemProperties();
        	addUploadDirToClasspath();
    		buildProhibitedURLs();
    		UserLicenseLimit.getUserLicenseType();// initialize it
    		initInternalJobs();
		} catch (Throwable e) {
			isInitSuccessful = Boolean.FALSE;
			s_logger.error("Failed to initialize: "+ ExceptionUtil.getDetails(e));
		}
    }
    
    /**
     * One try covers all four launches, so an exception in one skips the ones after it but does
     * not mark init as failed.
     */
    private void initInternalJobs() {
		try {
			scheduleAutoDeleteCRONJob();
			new FMGCManager().launch();
			new FMFTManager().launch();
			new DailySalesReport().launch();
		} catch (Exception e) {
			s_logger.error("Failed to initialize Internal Jobs: "+ExceptionUtil.getDetails(e));
		}		
	}
    
    /**
     * Static and unsynchronized; it stops repeat work only within the same class loader.
     */
    private static boolean isSystemPropertiesInitialized = Boolean.FALSE;
    
    /**
     * Sets "javax.accessibility.assistive_technologies" to empty, once.
     */
    private void initSystemProperties() {
    	if (!isSystemPropertiesInitialized) {
        	Properties props = System.getProperties();
        	props.setProperty("javax.accessibility.assistive_technologies", "");
        	isSystemPropertiesInitialized = Boolean.TRUE;
    	}
    }
    
	/**
	 * Rebuilds lazily from the license on each call while the list is null, which stays so for an
	 * "all products" license, and may throw IllegalStateException when no license file exists.
	 */
	public static List<Product> getConfiguredProducts() {
		if (configuredProducts == null) {
			buildProhibitedURLs();
		}
		return configuredProducts;
	}
	
	/**
	 * Forces the next getConfiguredProducts call to read the license again.
	 */
	public static void resetConfiguredProducts() {
		configuredProducts = null;
	}

	public static void setConfiguredProducts(List<Product> configuredProducts) {
		LCFilter.configuredProducts = configuredProducts;
	}

	public static String getHostPort() {
		return hostPort;
	}

	public static void setHostPort(String hostPort) {
		LCFilter.hostPort = hostPort;
	}
	
	public static void sendError(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		// parseBoolean accepts "true" in any case; anything else, including a missing parameter,
		// gives the error-page path.
		boolean isXMLHttpRequest = Boolean.parseBoolean(request.getParameter("isXMLHttpRequest"));
		if (isXMLHttpRequest){
			// The body is just the literal text "error.jsp", not a rendered page.
			response.getWriter().write("error.jsp");
		}else {
			UserErrorUtil.routeToTestFriendlyErrorPage(INVALID_REQUEST, request, response, App.getApp(request));
		}
	}


	/**
	 * A null product list counts as licensed; otherwise the result depends on Product.YC being
	 * configured. The three methods below follow the same rule.
	 */
	public static boolean isyCrashLicense() {
		List<Product> configuredProducts = getConfiguredProducts();
		if (configuredProducts == null) {
			return Boolean.TRUE;
		} 
		return configuredProducts.contains(Product.YC);
	}


	public static boolean isFTLicense() {
		List<Product> configuredProducts = getConfiguredProducts();
		if (configuredProducts == null) {
			return Boolean.TRUE;
		} 
		return configuredProducts.contains(Product.FT_WEB);
	}
	
	public static boolean isGCLicense() {
		List<Product> configuredProducts = getConfiguredProducts();
		if (configuredProducts == null) {
			return Boolean.TRUE;
		} 
		return configuredProducts.contains(Product.GC_WEB);
	}
	
	public static boolean isHHLicense() {
		List<Product> configuredProducts = getConfiguredProducts();
		if (configuredProducts == null) {
			return Boolean.TRUE;
		} 
		return configuredProducts.contains(Product.HH_WEB);
	}
	
	private void scheduleAutoDeleteCRONJob() {
		Org org = null;
		StoreMan storeMan = new StoreMan(org);
		// Builds rootDir/defaultOU/entity/yc-auto-delete-in-progress.txt with the store's
		// separator, using a null Org.
		String storageDir = new StringBuilder(storeMan.rootDir()).append(storeMan.separator()).append(storeMan.defaultOU(org))
		.append(storeMan.separator()).append("entity").append(storeMan.separator())
		.append("yc-auto-delete-in-progress.txt").toString();
		
		// init runs before any request, so hostPort is usually unset here and the local IP or host
		// name, without a port, is used; if the lookup throws, the empty catch leaves the value
		// null.
		String hostPrt = hostPort;
		if (!StringUtil.isValid(hostPrt)) {
			try {
				InetAddress ipAddr = InetAddress.getLocalHost();
				String localHostIP = ipAddr.getHostAddress();
				String localHostName = ipAddr.getHostName();
				hostPrt = StringUtil.isValid(localHostIP)? localHostIP : localHostName;
			}catch(Exception e) {
			}
		}
		DeleteIncidentMan.startCRONJob(hostPrt, storageDir, storeMan);
	}



}
