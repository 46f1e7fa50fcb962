package com.renvalor.diamondgc.entity;

/**
 * The steps of a plan change, as the payment_trail table records them.
 */
public enum ActivityType {
	PLAN_UPGRADE_REQUESTED,
	PLAN_UPGRADED
}
