package com.renvalor.util;

/**
 * The reader of the program's storage.
 */
public class StorageUtil {

	/**
	 * The local disk reader. No reader for S3 or GCS is in the program yet, so with remote
	 * storage configured this throws.
	 */
	public static StorageReader getReader() {
		if (StorageConfigurations.isStorageConfigured()) {
			throw new IllegalStateException("No reader for the configured remote storage");
		}
		return new LocalDiskReader();
	}
}
