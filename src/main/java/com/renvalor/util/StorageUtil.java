package com.renvalor.util;

/**
 * The reader of the configured remote storage.
 */
public class StorageUtil {

	/**
	 * S3 when storage.xml configures it; otherwise the local disk.
	 */
	public static StorageReader getReader() {
		return StorageConfigurations.isS3Configured() ? new S3StorageReader() : new LocalDiskReader();
	}
}
