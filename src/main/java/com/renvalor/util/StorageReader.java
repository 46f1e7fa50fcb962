/*
 * Declares storage-neutral bucket operations for copying, downloading, deleting, listing,
 * existence checks, finding recent entries, streaming, reading zip archives and presigning URLs,
 * with a bucket name passed to nearly every call.
 */
package com.renvalor.util;

import java.io.InputStream;
import java.util.List;

/**
 * Storage-neutral bucket operations. Callers get an implementation from StorageUtil.getReader()
 * and pass the bucket name from StorageConfigurations.bucketName().
 */
public interface StorageReader{

	void copyFile(String bucketName, String filePathToCopied, String destinationPath);
	/**
	 * Copies between two buckets. The three-argument overload takes a single bucket name.
	 */
	void copyFile(String sourceBucketName, String filePathToCopied, String destinationBucket, String destinationPath);
	void downloadFile(String bucketName, String filePathToCopied, String destinationPath);
	void deleteFile(String bucketName, String filePathToDelete);
	List<String> readStorageFileContents(String bucketName, String filePathToRead, boolean deDuplicateRead);
	List<String> listingsFirstLevel(String bucketName, String folder);
	List<String> listings(String bucketName, String file);
    List<String> listingFiles(String bucketName, String prefixFolder, String suffixFileName);
	List<String> listFromPrefixOnly(String bucketName, String prefixFolder, String commonPrefixes);
	boolean doesObjectExist(String bucketName, String filePathToCheck);
	boolean doesBucketExist(String bucketName);
	boolean doesFolderExist(String bucketName, String filePathToCheck);
	String mostRecentDir(String bucketName, String filePathToCheck);
	String mostRecentFile(String bucketName, String filePathToCheck, String endsWith);
	String mostRecent(String bucketName, String folderName, String jsonName, boolean isLastIndex);
	/**
	 * ThresholdLoader reads threshold-settings.json from the bucket root through this method and
	 * closes the returned stream in a try-with-resources block, so the caller owns and must close
	 * the stream.
	 */
	InputStream getStorageInputStream(String bucketName, String filePathToRead);
	/**
	 * Unlike readStorageFileContents, deDuplicateRead is a boxed Boolean here, so callers may pass
	 * null.
	 */
	List<List<String>> readStorageZipFileWithMultipleEntries(String bucketName, String filePathToRead, Boolean deDuplicateRead, boolean readJavaLog);
	String getPresignedURL(String bucketName, String filePath);
	/**
	 * Takes no bucket argument, unlike the other operations, so its result cannot vary by bucket.
	 */
	public String separator();
	public boolean isObjectExist(String bucketName, String filePathToCheck);
}
