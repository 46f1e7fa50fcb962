package io.cyrizo.errorrule;

import com.renvalor.ycrash.json.LoadJsonFile;

import io.cyrizo.entity.rule.LogErrorSettings;

/**
 * Loads the log error rule settings.
 */
public class LogErrorRuleSettings {

	public static final String LOG_ERROR_SETTINGS_JSON = "log-error-settings.json";

	/**
	 * Null when the file is in neither the upload folder nor the bucket, or does not parse.
	 */
	public static LogErrorSettings loadSettings() {
		return LoadJsonFile.loadSettings(LOG_ERROR_SETTINGS_JSON, LogErrorSettings.class);
	}
}
