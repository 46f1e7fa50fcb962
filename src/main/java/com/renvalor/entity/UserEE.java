package com.renvalor.entity;

/**
 * A user of the enterprise edition (user_ee).
 */
public class UserEE {

	private String name;
	private String email;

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
}
