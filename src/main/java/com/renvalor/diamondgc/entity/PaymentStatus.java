package com.renvalor.diamondgc.entity;

/**
 * The status of a bill row.
 */
public enum PaymentStatus {
	PAID
}
