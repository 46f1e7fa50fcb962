package com.renvalor.ycrash.util;

import com.renvalor.ycrash.entity.discard.DiscardSettings;
import com.renvalor.ycrash.json.LoadJsonFile;

/**
 * Loads the discard rules.
 */
public class DiscardRuleSettings {

	public static final String DISCARD_SETTINGS_JSON = "discard-settings.json";

	/**
	 * Null when the file is in neither the upload folder nor the bucket, or does not parse.
	 */
	public static DiscardSettings loadSettings() {
		return LoadJsonFile.loadSettings(DISCARD_SETTINGS_JSON, DiscardSettings.class);
	}
}
