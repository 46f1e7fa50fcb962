/*
 * A mutable holder for one quote row: QuoteDAO fills it field by field through the setters, and
 * callers read it through the getters. Nothing here validates or converts a value.
 */
package com.renvalor.common.entity;

/**
 * A quote request, as the quote table holds it.
 */
public class QuoteData {

	/**
	 * This is 0 until setId runs, so a newly built object carries no table id.
	 */
	private int id;
	private String name;
	private String email;
	private String country;
	private String comments;
	private String product;
	/**
	 * QuoteDAO sets this from Status.lineantValueOf, so a stored status text that names no
	 * constant leaves it null.
	 */
	private Status status;
	private String phoneNum;
	private String companyName;
	/**
	 * QuoteDAO.insert writes the user count and REST API count as strings, while this class holds
	 * them as ints, which are 0 until set.
	 */
	private int userCount;
	private int restApiCount;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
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

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getComments() {
		return comments;
	}

	public void setComments(String comments) {
		this.comments = comments;
	}

	public String getProduct() {
		return product;
	}

	public void setProduct(String product) {
		this.product = product;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public String getPhoneNum() {
		return phoneNum;
	}

	public void setPhoneNum(String phoneNum) {
		this.phoneNum = phoneNum;
	}

	public String getCompanyName() {
		return companyName;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	public int getUserCount() {
		return userCount;
	}

	public void setUserCount(int userCount) {
		this.userCount = userCount;
	}

	public int getRestApiCount() {
		return restApiCount;
	}

	public void setRestApiCount(int restApiCount) {
		this.restApiCount = restApiCount;
	}
}
