package com.renvalor.ycrash.ui.delete;

import com.renvalor.ycrash.json.LoadJsonFile;
import com.renvalor.ycrash.orchestrator.delete.AutoDeleteSettingsData;

/**
 * Settings of the automatic deletion of incidents.
 */
public class AutoDeleteIncidentsServlet {

	public static final String AUTO_DELETE_SETTINGS_JSON = "auto-delete-settings.json";

	/**
	 * Null when the file is in neither the upload folder nor the bucket, or does not parse.
	 */
	public static AutoDeleteSettingsData getAutoDeleteSettingsData() {
		return LoadJsonFile.loadSettings(AUTO_DELETE_SETTINGS_JSON, AutoDeleteSettingsData.class);
	}
}
