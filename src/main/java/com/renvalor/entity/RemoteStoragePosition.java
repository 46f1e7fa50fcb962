package com.renvalor.entity;

/**
 * Whether a file is uploaded to the remote storage.
 */
public enum RemoteStoragePosition {
	UPLOAD,
	SKIP
}
