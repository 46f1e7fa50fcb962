/*
 * Resolves the threshold settings for a request. Dashboard and receiver instances build them from
 * cached database rows. Other instances use a ThresholdSettings stored in the request attribute
 * "threshold", or else a JSON settings file that is loaded once into static fields under a
 * synchronized guard. settings, init and reset all go through loadThresholdSettings, which turns
 * any thrown failure into empty settings. reset clears the load-once flag, so the next JSON load
 * reads the file again.
 */
package com.renvalor.util;

import com.google.gson.Gson;
import com.renvalor.dao.YCThresholdDAO;
import com.renvalor.entity.Org;
import com.renvalor.entity.YCThreshold;
import com.renvalor.entity.threshold.AppThreshold;
import com.renvalor.entity.threshold.ThresholdSettings;
import com.renvalor.entity.threshold.ThresholdValues;
import com.renvalor.framework.cache.CacheYCThreshold;
import com.renvalor.ycrash.json.LoadJsonFile;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ThresholdLoader {

	private static final Logger s_logger = LogManager.getLogger(ThresholdLoader.class); 
	private static final String THRESHOLD = "threshold";

	/**
	 * Gives the same result as init; both only delegate to loadThresholdSettings.
	 */
	public static ThresholdSettings settings(HttpServletRequest request) {
		return loadThresholdSettings(request);
	}

	/**
	 * Load ThresholdSettings from the DB for dashboard/receiver instances,
	 * otherwise from the request attribute or threshold-settings.json.
	 */

	private static ThresholdSettings loadThresholdSettings(HttpServletRequest request) {
		ThresholdSettings threshold = null;
		try {
			// Cloud instances skip both the request attribute and the JSON file, so any attribute
			// set on the request is ignored there.
			if(CloudUtil.isDashboardInstance()  || CloudUtil.isReceiverInstance()) {
				threshold = loadThresholdSettingsFromDB(request);
			} else {
				// If the attribute holds some other type, the cast throws ClassCastException, and
				// the catch below returns empty settings.
				ThresholdSettings attribute = (ThresholdSettings) request.getAttribute(THRESHOLD);
				if(attribute != null){
					return attribute;
				} else {
					threshold = loadThresholdSettingsFromJSON();
				}
			}
		} catch (Exception e) {
			// A thrown failure yields a new, empty ThresholdSettings. A JSON load that failed
			// without throwing returns null instead, so callers can still receive null.
			s_logger.info("Failed to load threshold settings: " + ExceptionUtil.getBriefDetails(e));
			threshold = new ThresholdSettings();
		}
		return threshold;
	}

	/**
	 * Set after the first load attempt even if it failed. A failed load then leaves
	 * s_thresholdSettings null for every later call until reset.
	 */
	public static Boolean isInitComplete = Boolean.FALSE;
	public static final String THRESHOLD_SETTINGS_LOCATION = "threshold-settings.json";
	public static ThresholdSettings s_thresholdSettings;
	/**
	 * Being synchronized means concurrent first calls perform the file load only once, and later
	 * callers see the stored result.
	 */
	public static synchronized ThresholdSettings loadThresholdSettingsFromJSON(){
		if(isInitComplete) {
			return s_thresholdSettings;
		}
		try {
			s_thresholdSettings =  LoadJsonFile.loadSettings(THRESHOLD_SETTINGS_LOCATION, ThresholdSettings.class) ; 
		}catch(Exception e){
			s_logger.error("Failed in loadThresholdSettingsFromJSON :" + ExceptionUtil.getBriefDetails(e));
		}finally {
			isInitComplete = Boolean.TRUE;
		}
		return s_thresholdSettings;
	}

	/**
	 * get isDeviceGenericError value from the JSON global settings when no org is given,
	 * otherwise from DB
	 */
	public static Boolean isDeviceGenericErrorEnabled(Org org, HttpServletRequest request) {
		// A null org always reads the JSON file, even on dashboard or receiver instances. It
		// yields FALSE when that file has no global setting.
		if(org == null){
			ThresholdSettings settings = ThresholdLoader.loadThresholdSettingsFromJSON();
			ThresholdValues values = settings != null ? settings.getGlobalSetting() : null;
			return values !=null ? values.isDeviceGenericError() : Boolean.FALSE ;
		} else {
			// The per-org value comes straight from the DAO and bypasses the settings cached in
			// this class.
			return new YCThresholdDAO().selectGenericErrorByOrgId(org.getOrgId());
		}
	}
	
	/*
	 * load threshold values from Db
	 */
	private static ThresholdSettings loadThresholdSettingsFromDB(HttpServletRequest request) {
		s_logger.info("load the threshold settings for ycrash cloud");
		ThresholdSettings thresholdSettings = new ThresholdSettings();
		List<YCThreshold> values = CacheYCThreshold.getThresholdSettings(request);
		List<AppThreshold> appSettings = new ArrayList<AppThreshold>();
		// Each row without a valid app name replaces the global setting, so with several such rows
		// the last one wins. Rows sharing an app name each add a separate AppThreshold.
		for(YCThreshold ycThreshold : values) {
			String appName = ycThreshold.getAppName();
			if(!StringUtil.isValid(appName)) {
				// Like app rows, global rows parse only the valid values; missing ones keep the
				// ThresholdValues defaults. A non-numeric limit throws, and loadThresholdSettings
				// returns empty settings.
				ThresholdValues globalThresholdValues = toThresholdValues(ycThreshold);
				thresholdSettings.setGlobalSetting(globalThresholdValues);
				s_logger.info("load the threshold global settings for ycrash cloud");
			} else {
				AppThreshold appThreshold = new AppThreshold();
				ThresholdValues appThresholdValues = toThresholdValues(ycThreshold);
				appThreshold.setApp(appName);
				appThreshold.setThreshold(appThresholdValues);
				appSettings.add(appThreshold);
				s_logger.info("load the threshold app level settings for ycrash cloud");
			}
		}
		// appsSetting is always set, as an empty list when there are no app rows. The global
		// setting stays at the ThresholdSettings default when no row lacks an app name.
		thresholdSettings.setAppsSetting(appSettings);
		return thresholdSettings;
	}


	/**
	 * The valid limits of a row; missing ones keep the ThresholdValues defaults.
	 */
	private static ThresholdValues toThresholdValues(YCThreshold ycThreshold) {
		ThresholdValues values = new ThresholdValues();
		if(StringUtil.isValid(ycThreshold.getCpuPercentageLimit())) {
			// Each limit string is parsed with Float.parseFloat, so "85" is stored as 85.0f.
			// Count-like fields such as the socket read threads size are stored as floats too.
			values.setCpuPercentage(Float.parseFloat(ycThreshold.getCpuPercentageLimit()));
		}
		if(StringUtil.isValid(ycThreshold.getDiskPercentageLimit())) {
			values.setDiskPercentage(Float.parseFloat(ycThreshold.getDiskPercentageLimit()));
		}
		if(StringUtil.isValid(ycThreshold.getGcPauseTimeLimit())) {
			values.setGcMaxPauseTime(Float.parseFloat(ycThreshold.getGcPauseTimeLimit()));
		}
		if(StringUtil.isValid(ycThreshold.getGcThroughputLimit())) {
			values.setGcThroughputPercentage(Float.parseFloat(ycThreshold.getGcThroughputLimit()));
		}
		if(StringUtil.isValid(ycThreshold.getMemoryPercentageLimit())) {
			values.setMemoryPercentage(Float.parseFloat(ycThreshold.getMemoryPercentageLimit()));
		}
		if(StringUtil.isValid(ycThreshold.getThreadCpuPercentage())) {
			values.setThreadConsistentCpuPercentage(Float.parseFloat(ycThreshold.getThreadCpuPercentage()));
		}
		if(StringUtil.isValid(ycThreshold.getSocketThreadsSize())) {
			values.setSocketReadThreadsSize(Float.parseFloat(ycThreshold.getSocketThreadsSize()));
		}
		if(StringUtil.isValid(ycThreshold.getSystemCpuPercentage())) {
			values.setSystemCpuPercentage(Float.parseFloat(ycThreshold.getSystemCpuPercentage()));
		}
		if(StringUtil.isValid(ycThreshold.getSystemMemoryPercentage())) {
			values.setSystemMemoryPercentage(Float.parseFloat(ycThreshold.getSystemMemoryPercentage()));
		}
		return values;
	}

	/**
	 * Load threshold-settings.json from the configured remote storage.
	 */	
	private static String loadFromRemoteStorage() {
		String fileContent = null;
		try {
			// Returns null both when no storage is configured and when the read fails. The read
			// failure is logged only at info level and without its cause.
			if (! StorageConfigurations.isStorageConfigured()) {
				s_logger.info("threshold-settings.json will not be read from remote storage. Since no storage configuration is present.");
				return null;
			}
			StorageReader reader = StorageUtil.getReader();
			// The try-with-resources closes the stream even if decoding fails. The content is
			// always decoded as UTF-8.
			try (InputStream iStream = reader.getStorageInputStream(StorageConfigurations.bucketName(), THRESHOLD_SETTINGS_LOCATION)) {
				fileContent = IOUtils.toString(iStream, StandardCharsets.UTF_8);
			}

		} catch (Exception e) {
			s_logger.info("Failed to read " + THRESHOLD_SETTINGS_LOCATION + " from remote storage.");
		}
		return fileContent;
	}

	public static ThresholdSettings parse(String json) {
		ThresholdSettings settings = null;
		try {
			// Gson returns null for null input. Malformed JSON throws a syntax exception, which is
			// caught and logged, so the method returns null in both cases.
			settings = new Gson().fromJson(json, ThresholdSettings.class);
		} catch (Exception e) {
			s_logger.error("Failed to parse ThresholdSettings: " + ExceptionUtil.getDetails(e));
		}
		return settings;
	}

	private static String loadFromLocalStorage() {
		return FileUtil.loadPropertiesBF(THRESHOLD_SETTINGS_LOCATION);
	}

	public static ThresholdSettings reset(HttpServletRequest request) {
		// Clears the one-time JSON load so the settings file is read again, but always returns
		// null.
		isInitComplete = Boolean.FALSE;
		// The reload's result is discarded. On cloud instances it re-reads the database rows, and
		// the cleared flag only matters for the next JSON load.
		loadThresholdSettings(request);
		return null;
	}

	public static ThresholdSettings init(HttpServletRequest request) {
		return loadThresholdSettings(request);
	}
}
