package com.renvalor.framework.api;

/**
 * The answer of an API request: whether it succeeded, a message and its details.
 */
public class BaseJSONResponse {

	private Boolean status;
	private String message;
	private String details;

	public void setStatus(Boolean status) {
		this.status = status;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setDetails(String details) {
		this.details = details;
	}
}
