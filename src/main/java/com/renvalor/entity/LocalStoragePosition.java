package com.renvalor.entity;

/**
 * Whether a file is kept on the local disk once stored.
 */
public enum LocalStoragePosition {
	KEEP,
	DELETE
}
