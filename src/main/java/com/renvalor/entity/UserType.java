package com.renvalor.entity;

/**
 * The plan of a user in one app.
 */
public enum UserType {
	BASIC, PREMIUM, PREMIUM_PP;
}
