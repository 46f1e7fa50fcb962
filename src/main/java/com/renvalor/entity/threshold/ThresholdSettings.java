package com.renvalor.entity.threshold;

import java.util.List;

/**
 * The alert thresholds: global ones and those of single apps (threshold-settings.json, or the
 * ycc_threshold rows of an org).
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

	public List<AppThreshold> getAppsSetting() {
		return appsSetting;
	}

	public void setAppsSetting(List<AppThreshold> appsSetting) {
		this.appsSetting = appsSetting;
	}

	/**
	 * The thresholds of the app; null when the app has none of its own.
	 */
	public ThresholdValues getAppSettings(String appName) {
		if (appsSetting == null) {
			return null;
		}
		for (AppThreshold appThreshold : appsSetting) {
			if (appName.equals(appThreshold.getApp())) {
				return appThreshold.getThreshold();
			}
		}
		return null;
	}
}
