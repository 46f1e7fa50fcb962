package com.renvalor.common.entity;

/**
 * Why the customer-success service is told of a user.
 */
public enum TouchType {
	TRIAL;
}
