/*
 * Loads a named JSON settings file and turns it into an object of the requested class.
 * loadSettings gets the text from loadLocalRemoteStorage, which tries local storage first and
 * falls back to the configured remote bucket. Remote content goes through a decrypting stream and
 * is read as UTF-8. Parsing uses Gson with a Pattern adapter and retries with plain Gson if that
 * throws.
 */
package com.renvalor.ycrash.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;
import com.renvalor.util.PatternTypeAdapter;
import com.renvalor.util.StorageConfigurations;
import com.renvalor.util.StorageReader;
import com.renvalor.util.StorageUtil;
import com.renvalor.util.StringUtil;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LoadJsonFile {
	
	private static final Logger s_logger = LogManager.getLogger(LoadJsonFile.class);

	public static <T> T loadSettings(String settingsFileName, Class<T> clazz) {
		T settings = null;
		try {
			String jsonStr = loadLocalRemoteStorage(settingsFileName);
			
			// Text that StringUtil.isValid rejects returns null here, so no parse is attempted.
			if (!StringUtil.isValid(jsonStr)) {
				return null;
			}
		
			s_logger.info("Found " + settingsFileName + " file...");
			
			settings = getJsonSettings(clazz, jsonStr);
		} catch (Exception e)  {
			// Any exception is logged here and null is returned, including one thrown by the
			// plain-Gson retry.
			s_logger.error("Failed to read " + settingsFileName + " file", e);
		}
		return settings;
	}
	
	/***
	 * Gson with a dedicated type adapter for Pattern fields.
	 * If Safe GSON deserialization fails, then we try default Gson
	 */
	private static final Gson SAFE_GSON = new GsonBuilder()
			.registerTypeAdapter(Pattern.class, new PatternTypeAdapter())
			.create();
	
	public static <T> T getJsonSettings(Class<T> clazz, String jsonStr) {
		try {
			return SAFE_GSON.fromJson(jsonStr, clazz);
		} catch (Exception e) {
			s_logger.error("Failed in getJsonSettings : " + ExceptionUtil.getBriefDetails(e));
			// The retry has no catch, so if plain Gson also fails, the exception goes up to the
			// caller.
			return new Gson().fromJson(jsonStr, clazz);
		}
	}
	
	//If file does not exists in local storage use remote storage
	public static String loadLocalRemoteStorage(String settingsFileName) {
		
		//Start: Load file content
		String jsonStr = null;
	    s_logger.info("Trying to read " + settingsFileName + " from local storage...");			
		jsonStr = loadFromLocalStorage(settingsFileName);
		// Remote storage is tried only when the local result is null. Any non-null local text is
		// returned as is.
		if (jsonStr == null) {
			s_logger.info("Trying to read " + settingsFileName + " from remote storage...");
			jsonStr = loadFromRemoteStorage(settingsFileName);
			
			if (jsonStr == null) {
				s_logger.info("Failed to read " + settingsFileName + " in remote storage...");
				return null;
			}
		}
		return jsonStr;
	}

	public static String loadFromLocalStorage(String settingsFileName) {
		
		return FileUtil.loadPropertiesBF(settingsFileName);
	}
	
	
	public static String loadFromRemoteStorage(String settingsFileName) {
		try {
			// Without a storage configuration, return null so the caller's chain takes its failure
			// branch.
			if (!StorageConfigurations.isStorageConfigured()) {
				return null;
			}
			StorageReader reader = StorageUtil.getReader();
			if (!reader.doesObjectExist(StorageConfigurations.bucketName(), settingsFileName)) {
				s_logger.error(settingsFileName + " does not exist in remote storage");
				return null;
			}
			InputStream iStream = reader.getStorageInputStream(StorageConfigurations.bucketName(), settingsFileName);

			// The decrypting stream replaces the raw one, and the try-with-resources below closes
			// whichever stream is returned.
			iStream = FileUtil.decryptingConfigurationFile(settingsFileName, iStream);
			
			try (InputStream decrypted = iStream) {
				return IOUtils.toString(decrypted, StandardCharsets.UTF_8);
			}
			
		} catch (Exception e)  {
			// A read failure returns null, just like a missing object, so the caller cannot tell
			// them apart.
			s_logger.info("Failed to read " + settingsFileName + " from remote storage." + ExceptionUtil.getDetails(e));
			return null;
		}
	}
}
