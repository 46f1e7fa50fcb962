package com.renvalor.util;

/**
 * Names of the remote storage's folders.
 */
public class S3FormBuilder {

	/** The bucket's folder of archived uploads, as FileUtil.getArchivedDir() on disk. */
	public static final String S3_ARCHIVED_DIR = FileUtil.ARCHIVED_DIR;
	/** The bucket's folder of files shared through report links, as FileUtil.getSharedDir() on disk. */
	public static final String S3_SHARED_DIR = FileUtil.SHARED_DIR;
}
