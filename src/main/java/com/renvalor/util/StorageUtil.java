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

	/**
	 * True for a key in the S3 bucket's archived or shared folder, when storage.xml configures S3;
	 * paths on the local disk are absolute or relative to the archived folder.
	 */
	public static boolean isS3FilePath(String path) {
		return StorageConfigurations.isS3Configured() && path != null
				&& (path.startsWith(S3FormBuilder.S3_ARCHIVED_DIR + S3StorageReader.SEPARATOR) || path.startsWith(S3FormBuilder.S3_SHARED_DIR + S3StorageReader.SEPARATOR));
	}
}
