package com.renvalor.ycrash.orchestrator.delete;

/**
 * auto-delete-settings.json: how long incidents are kept and when the delete jobs run, as
 * DeleteIncidentMan reads them: a job runs daily at "23:59" or every "90min".
 */
public class AutoDeleteSettingsData {

	private String incidentRetentionPeriod;
	/** Retention of the local disk's temporary files; the incidents' one when not set. */
	private String localTempRetentionPeriod;
	private String runJobAt;
	private String runLocalTempJobAt;

	public String getIncidentRetentionPeriod() {
		return incidentRetentionPeriod;
	}

	public String getLocalTempRetentionPeriod() {
		return localTempRetentionPeriod;
	}

	public String getRunJobAt() {
		return runJobAt;
	}

	public String getRunLocalTempJobAt() {
		return runLocalTempJobAt;
	}
}
