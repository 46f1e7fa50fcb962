package io.cyrizo.entity.rule;

import java.util.List;

/**
 * The log error rules that apply to every application, and those of single applications.
 */
public class Capture360Data {

	private List<LogErrorRule> globalSettings;
	private List<ApplicationErrorRules> appSettings;

	public List<LogErrorRule> getGlobalSettings() {
		return globalSettings;
	}

	public List<ApplicationErrorRules> getAppSettings() {
		return appSettings;
	}
}
