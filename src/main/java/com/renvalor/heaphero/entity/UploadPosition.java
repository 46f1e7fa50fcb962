package com.renvalor.heaphero.entity;

/**
 * How far the storing of a heap dump's file has come.
 */
public enum UploadPosition {
	STARTED,
	COMPLETED,
	FAILED
}
