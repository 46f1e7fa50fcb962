package com.renvalor.framework.entity;

/**
 * One uploaded report of a user, with the user's address, as the follow-up mails read it.
 */
public class UserReportDetail {

	private int userId;
	private String email;
	private String name;
	private String fileName;
	private String filePath;
	private String problems;
	private int issueCount;
	private boolean fmSubscribe;

	public UserReportDetail() {
	}

	public UserReportDetail(int userId, String email, String name, String fileName, String problems) {
		this.userId = userId;
		this.email = email;
		this.name = name;
		this.fileName = fileName;
		this.problems = problems;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	/**
	 * GC reports: the problems' display texts, comma-separated; thread dump reports: their side
	 * effects.
	 */
	public String getProblems() {
		return problems;
	}

	public void setProblems(String problems) {
		this.problems = problems;
	}

	public void setIssueCount(int issueCount) {
		this.issueCount = issueCount;
	}

	/**
	 * False when the user has turned the follow-up mails off.
	 */
	public boolean isFmSubscribe() {
		return fmSubscribe;
	}

	public void setFmSubscribe(boolean fmSubscribe) {
		this.fmSubscribe = fmSubscribe;
	}
}
