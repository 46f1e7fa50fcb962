package com.renvalor.entity.threshold;

import java.util.List;

/**
 * The threshold settings (threshold-settings.json, or the org's rows in the cloud): one global
 * set of values and a set per app.
 */
public class ThresholdSettings {

	private ThresholdValues globalSetting;
	private List<AppThreshold> appsSetting;

	public ThresholdValues getGlobalSetting() {
		return globalSetting;
	}

	public void setGlobalSetting(ThresholdValues globalSetting) {
		this.globalSetting = globalSetting;
	}

	public void setAppsSetting(List<AppThreshold> appsSetting) {
		this.appsSetting = appsSetting;
	}

	/**
	 * The values of the named app; null when the app has none.
	 */
	public ThresholdValues getAppSettings(String appName) {
		if (appsSetting == null) {
			return null;
		}
		for (AppThreshold appThreshold : appsSetting) {
			if (appThreshold.getApp() != null && appThreshold.getApp().equals(appName)) {
				return appThreshold.getThreshold();
			}
		}
		return null;
	}
}
