/*
 * Holds one user's account row: identity, contact details, the plan in each app, cloud limits, the
 * default and last visited org, verification and GC threshold. Fields are set one by one through
 * the setters, and the int fields stay 0 until set.
 */
package com.renvalor.entity;

/**
 * A user of the program, as the user table holds it.
 */
public class User {

	private int userId;
	private String name;
	private String email;
	private String password;
	private String enterprise;
	private String phoneNum;
	/**
	 * Three separate plans, one per app, so a user can be on different plans in each.
	 */
	private UserType userType;
	private UserType ftUserType;
	private UserType hhUserType;
	private int gcCloudLimit;
	private int ftCloudLimit;
	private int defaultOrgId;
	private int lastVisitedOrgId;
	/**
	 * Starts FALSE, so an unverified user needs no explicit setter call.
	 */
	private Boolean isVerified = Boolean.FALSE;
	private GCThreshold gcThreshold;

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getEnterprise() {
		return enterprise;
	}

	public void setEnterprise(String enterprise) {
		this.enterprise = enterprise;
	}

	public String getPhoneNum() {
		return phoneNum;
	}

	public void setPhoneNum(String phoneNum) {
		this.phoneNum = phoneNum;
	}

	public UserType getUserType() {
		return userType;
	}

	public void setUserType(UserType userType) {
		this.userType = userType;
	}

	public UserType getFtUserType() {
		return ftUserType;
	}

	public void setFtUserType(UserType ftUserType) {
		this.ftUserType = ftUserType;
	}

	public UserType getHhUserType() {
		return hhUserType;
	}

	public void setHhUserType(UserType hhUserType) {
		this.hhUserType = hhUserType;
	}

	public int getGcCloudLimit() {
		return gcCloudLimit;
	}

	public void setGcCloudLimit(int gcCloudLimit) {
		this.gcCloudLimit = gcCloudLimit;
	}

	public int getFtCloudLimit() {
		return ftCloudLimit;
	}

	public void setFtCloudLimit(int ftCloudLimit) {
		this.ftCloudLimit = ftCloudLimit;
	}

	public int getDefaultOrgId() {
		return defaultOrgId;
	}

	public void setDefaultOrgId(int defaultOrgId) {
		this.defaultOrgId = defaultOrgId;
	}

	public int getLastVisitedOrgId() {
		return lastVisitedOrgId;
	}

	public void setLastVisitedOrgId(int lastVisitedOrgId) {
		this.lastVisitedOrgId = lastVisitedOrgId;
	}

	public boolean isVerified() {
		// Boolean.TRUE.equals treats a null set through setIsVerified as not verified, so this
		// never throws.
		return Boolean.TRUE.equals(isVerified);
	}

	public void setIsVerified(Boolean isVerified) {
		this.isVerified = isVerified;
	}

	/**
	 * The threshold is only stored here; this class has no getter for it.
	 */
	public void setGCThreshold(GCThreshold gcThreshold) {
		this.gcThreshold = gcThreshold;
	}
}
