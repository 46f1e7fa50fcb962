package com.renvalor.entity;

/**
 * An organisation: the team whose members share incidents and settings.
 */
public class Org {

	private int orgId;
	private String orgName;

	public int getOrgId() {
		return orgId;
	}

	public void setOrgId(int orgId) {
		this.orgId = orgId;
	}

	public String getOrgName() {
		return orgName;
	}

	public void setOrgName(String orgName) {
		this.orgName = orgName;
	}
}
