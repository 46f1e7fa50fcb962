package io.cyrizo.entity.rule;

import java.util.List;

/**
 * The log error rules of one application.
 */
public class ApplicationErrorRules {

	private String appName;
	private List<LogErrorRule> logRules;

	public String getAppName() {
		return appName;
	}

	public List<LogErrorRule> getLogRules() {
		return logRules;
	}
}
