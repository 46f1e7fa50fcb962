package com.renvalor.common.entity;

/**
 * A user's API key (an api_access row).
 */
public class APIAccessData {

	private final int userId;
	private final String apiKey;

	public APIAccessData(int userId, String apiKey) {
		this.userId = userId;
		this.apiKey = apiKey;
	}

	public int getUserId() {
		return userId;
	}

	public String getApiKey() {
		return apiKey;
	}
}
