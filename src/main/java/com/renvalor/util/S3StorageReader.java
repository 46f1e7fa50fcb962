/*
 * Carries out storage operations on an S3 bucket by forwarding each call to one AmazonS3 client
 * that is created with the instance. Folder listings page through ListObjectsV2 results, and the
 * first-level listing, the suffix filter and the folder check all build on that listing, with
 * folderPrefix making every folder name end in "/". Reads wrap the object's stream and hand it to
 * UncompressedContentReader. Several StorageReader methods throw UnsupportedOperationException
 * instead of acting.
 */
package com.renvalor.util;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ListObjectsV2Request;
import com.amazonaws.services.s3.model.ListObjectsV2Result;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * StorageReader of an S3 bucket (AWS or an S3-compatible store), through S3ClientFactory's client.
 * A folder is a key prefix ending with the separator.
 */
public class S3StorageReader implements StorageReader {

	public static final String SEPARATOR = "/";
	/**
	 * 60 * 60 * 1000 = 3,600,000 ms, so presigned URLs expire one hour after they are generated.
	 */
	private static final long PRESIGNED_URL_VALIDITY_MILLIS = 60 * 60 * 1000L;
	private static final String NO_CALLER = "Not used by the program";

	/**
	 * Built once per instance when it is created, and shared by every method here.
	 */
	protected final AmazonS3 s3 = S3ClientFactory.withEndPointURL();

	@Override
	public void copyFile(String bucketName, String filePathToCopied, String destinationPath) {
		// A same-bucket copy passes the bucket name as both source and destination.
		copyFile(bucketName, filePathToCopied, bucketName, destinationPath);
	}

	@Override
	public void copyFile(String sourceBucketName, String filePathToCopied, String destinationBucket, String destinationPath) {
		s3.copyObject(sourceBucketName, filePathToCopied, destinationBucket, destinationPath);
	}

	@Override
	public void downloadFile(String bucketName, String filePathToCopied, String destinationPath) {
		s3.getObject(new GetObjectRequest(bucketName, filePathToCopied), new File(destinationPath));
	}

	@Override
	public void deleteFile(String bucketName, String filePathToDelete) {
		s3.deleteObject(bucketName, filePathToDelete);
	}

	@Override
	public List<String> readStorageFileContents(String bucketName, String filePathToRead, boolean deDuplicateRead) {
		// try-with-resources closes the S3 stream even when reading fails, and the IOException is
		// rewrapped because this method declares no checked exceptions.
		try (InputStream iStream = getStorageInputStream(bucketName, filePathToRead)) {
			return UncompressedContentReader.read(iStream, deDuplicateRead);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * The keys of the files and the sub-folders (ending with the separator) right in the folder.
	 */
	@Override
	public List<String> listingsFirstLevel(String bucketName, String folder) {
		// Folded here instead of by a delimiter: s3rver then leaves out the folders whose files are
		// deeper than one level.
		String prefix = folderPrefix(folder);
		// Removes repeated sub-folders while keeping listing order: for folder "logs", the keys
		// "logs/a/1.txt" and "logs/a/2.txt" both fold to "logs/a/", which is kept once, and
		// "logs/b.txt" stays whole.
		Set<String> keys = new LinkedHashSet<>();
		for (String key : listings(bucketName, folder)) {
			// The search starts after the prefix, so the separators inside the folder's own path
			// are skipped.
			int end = key.indexOf(SEPARATOR, prefix.length());
			keys.add(end == -1 ? key : key.substring(0, end + 1));
		}
		return new ArrayList<>(keys);
	}

	/**
	 * The keys of every file under the folder.
	 */
	@Override
	public List<String> listings(String bucketName, String folder) {
		List<String> keys = new ArrayList<>();
		ListObjectsV2Request request = new ListObjectsV2Request().withBucketName(bucketName).withPrefix(folderPrefix(folder));
		ListObjectsV2Result result;
		// Each page's continuation token feeds the next request until a page is not truncated; at
		// S3's default of 1000 keys per page, 2500 keys take three calls.
		do {
			result = s3.listObjectsV2(request);
			result.getObjectSummaries().forEach(summary -> keys.add(summary.getKey()));
			request.setContinuationToken(result.getNextContinuationToken());
		} while (result.isTruncated());
		return keys;
	}

	@Override
	public List<String> listingFiles(String bucketName, String prefixFolder, String suffixFileName) {
		// The listing is recursive, so a matching file in any deeper sub-folder is returned too.
		return listings(bucketName, prefixFolder).stream().filter(key -> key.endsWith(suffixFileName)).collect(Collectors.toList());
	}

	@Override
	public List<String> listFromPrefixOnly(String bucketName, String prefixFolder, String commonPrefixes) {
		throw new UnsupportedOperationException(NO_CALLER);
	}

	@Override
	public boolean doesObjectExist(String bucketName, String filePathToCheck) {
		return s3.doesObjectExist(bucketName, filePathToCheck);
	}

	@Override
	public boolean doesBucketExist(String bucketName) {
		return s3.doesBucketExistV2(bucketName);
	}

	/**
	 * True for a file at the path as well as for a folder that holds something.
	 */
	@Override
	public boolean doesFolderExist(String bucketName, String filePathToCheck) {
		// An exact key is checked first, then a prefix listing capped at one key shows whether
		// anything lies under the folder.
		return doesObjectExist(bucketName, filePathToCheck) || s3.listObjectsV2(new ListObjectsV2Request()
				.withBucketName(bucketName).withPrefix(folderPrefix(filePathToCheck)).withMaxKeys(1)).getKeyCount() > 0;
	}

	@Override
	public String mostRecentDir(String bucketName, String filePathToCheck) {
		throw new UnsupportedOperationException(NO_CALLER);
	}

	@Override
	public String mostRecentFile(String bucketName, String filePathToCheck, String endsWith) {
		throw new UnsupportedOperationException(NO_CALLER);
	}

	@Override
	public String mostRecent(String bucketName, String folderName, String jsonName, boolean isLastIndex) {
		throw new UnsupportedOperationException(NO_CALLER);
	}

	@Override
	public InputStream getStorageInputStream(String bucketName, String filePathToRead) {
		return s3.getObject(bucketName, filePathToRead).getObjectContent();
	}

	@Override
	public List<List<String>> readStorageZipFileWithMultipleEntries(String bucketName, String filePathToRead, Boolean deDuplicateRead, boolean readJavaLog) {
		throw new UnsupportedOperationException(NO_CALLER);
	}

	@Override
	public String getPresignedURL(String bucketName, String filePath) {
		// The expiry is an absolute time: now plus one hour.
		return s3.generatePresignedUrl(bucketName, filePath, new Date(System.currentTimeMillis() + PRESIGNED_URL_VALIDITY_MILLIS)).toString();
	}

	@Override
	public String separator() {
		return SEPARATOR;
	}

	@Override
	public boolean isObjectExist(String bucketName, String filePathToCheck) {
		return doesObjectExist(bucketName, filePathToCheck);
	}

	private static String folderPrefix(String folder) {
		// "reports" becomes "reports/" and "reports/" stays unchanged; the trailing separator
		// keeps sibling keys such as "reports2/x" out of the prefix match.
		return folder.endsWith(SEPARATOR) ? folder : folder + SEPARATOR;
	}
}
