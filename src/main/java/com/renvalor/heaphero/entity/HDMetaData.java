package com.renvalor.heaphero.entity;

import com.renvalor.ycrash.storage.StoreMan;

/**
 * A heap dump being analysed: its upload, and the folders of its EAT (heap analyser) files on
 * the local disk and in the remote storage, each path ending with the separator.
 */
public class HDMetaData {

	public static final String LEAK_SUSPECT_FILE = "leak-suspect.json";

	private final String hdFileName;
	private final String apiKey;
	/** The incident's timestamp (BundleUploadServlet.TIMESTAMP_FORMAT); null when not given. */
	private final String timestamp;
	private final String localEATFolderPath;
	private final String s3EATFolderPath;
	/** Uploaded on the web page (not by the API); the analyser's snapshot then ends with the job. */
	private final boolean webRequest;
	/** Uploaded to the web tools. */
	private final boolean coolToolsRequest;
	private final HDFilesRemoteStatus hdFilesRemoteStatus = new HDFilesRemoteStatus();

	public HDMetaData(String hdFileName, String apiKey, String timestamp, String localEATFolderPath,
			String s3EATFolderPath, boolean webRequest, boolean coolToolsRequest) {
		this.hdFileName = hdFileName;
		this.apiKey = apiKey;
		this.timestamp = timestamp;
		this.localEATFolderPath = localEATFolderPath;
		this.s3EATFolderPath = s3EATFolderPath;
		this.webRequest = webRequest;
		this.coolToolsRequest = coolToolsRequest;
	}

	public String getHDFileName() {
		return hdFileName;
	}

	public String getApiKey() {
		return apiKey;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public String getLocalEATFolderPath() {
		return localEATFolderPath;
	}

	public String getS3EATFolderPath() {
		return s3EATFolderPath;
	}

	public String getLocalLeakSuspectFilePath() {
		return localEATFolderPath + LEAK_SUSPECT_FILE;
	}

	public String getS3LeakSuspectFilePath() {
		return s3EATFolderPath + LEAK_SUSPECT_FILE;
	}

	/**
	 * The folder of the EAT files in the StoreMan's storage.
	 */
	public String getEATFolderPath(StoreMan storeMan) {
		return storeMan.isRemoteStorage() ? s3EATFolderPath : localEATFolderPath;
	}

	public boolean isWebRequest() {
		return webRequest;
	}

	public boolean isCoolToolsRequest() {
		return coolToolsRequest;
	}

	public HDFilesRemoteStatus getHdFilesRemoteStatus() {
		return hdFilesRemoteStatus;
	}
}
