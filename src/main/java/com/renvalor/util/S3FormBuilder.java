package com.renvalor.util;

import com.renvalor.entity.Org;

/**
 * The remote storage's bucket and the names of its folders.
 */
public class S3FormBuilder {

	/** The bucket's folder of archived uploads, as FileUtil.getArchivedDir() on disk. */
	public static final String S3_ARCHIVED_DIR = FileUtil.ARCHIVED_DIR;
	/** The bucket's folder of files shared through report links, as FileUtil.getSharedDir() on disk. */
	public static final String S3_SHARED_DIR = FileUtil.SHARED_DIR;

	/**
	 * The bucket of the app's files for the org: every app and org share the one that storage.xml
	 * names.
	 */
	public static String getBucketName(App app, Org org) {
		return StorageConfigurations.bucketName();
	}
}
