package com.renvalor.common.entity;

/**
 * The plan that a subscription is moved to.
 */
public enum SubscriptionType {
	PRO
}
