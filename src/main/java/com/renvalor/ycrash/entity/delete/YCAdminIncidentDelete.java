package com.renvalor.ycrash.entity.delete;

import com.renvalor.ycrash.orchestrator.delete.AutoDeleteSettingsData;

/**
 * How long an org of the cloud keeps its incidents, as its admin set it.
 */
public class YCAdminIncidentDelete {

	private final int orgId;
	private final AutoDeleteSettingsData deleteFrequency;

	public YCAdminIncidentDelete(int orgId, AutoDeleteSettingsData deleteFrequency) {
		this.orgId = orgId;
		this.deleteFrequency = deleteFrequency;
	}

	public int getOrgId() {
		return orgId;
	}

	public AutoDeleteSettingsData getDeleteFrequency() {
		return deleteFrequency;
	}
}
