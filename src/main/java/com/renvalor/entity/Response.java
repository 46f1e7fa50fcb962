/*
 * Holds what a servlet sends back: an outcome flag, a message, a results string and a list of JSON
 * objects, each set separately.
 */
package com.renvalor.entity;

import java.util.List;

import org.json.JSONObject;

/**
 * The JSON answer of the account and settings servlets.
 */
public class Response {

	/**
	 * A Boolean rather than a boolean, so it is null until setStatus is called.
	 */
	private Boolean status;
	private String message;
	private String results;
	private List<JSONObject> data;

	public Boolean getStatus() {
		return status;
	}

	public void setStatus(Boolean status) {
		this.status = status;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getResults() {
		return results;
	}

	public void setResults(String results) {
		this.results = results;
	}

	public List<JSONObject> getData() {
		return data;
	}

	public void setData(List<JSONObject> data) {
		this.data = data;
	}
}
