package com.renvalor.heaphero.parser;

import com.renvalor.heaphero.entity.HDMetaData;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.parser.NotesParser;
import com.renvalor.ycrash.storage.StoreMan;
import com.renvalor.ycrash.util.NotesUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

/**
 * Stores a parsed heap dump's EAT files into the storage: hd-metadata.json, and the index files
 * that EAT left in the dump's local folder. run() stores the index files.
 */
public class EATStorageAsyncParserProcessor implements Runnable {

	private static final Logger s_logger = LogManager.getLogger(EATStorageAsyncParserProcessor.class);

	public static final String INDEX_FILE_SUFFIX = ".index";
	public static final String HD_METADATA_FILE = "hd-metadata.json";
	public static final String HD_ANALYSIS_IN_PROGRESS_FILE = "hd-analysis-in-progress.txt";

	private final HDMetaData metaData;
	private final HttpServletRequest request;

	public EATStorageAsyncParserProcessor(HDMetaData metaData, HttpServletRequest request) {
		this.metaData = metaData;
		this.request = request;
	}

	@Override
	public void run() {
		storeIndexFiles(StoreMan.getInstance(request));
	}

	/**
	 * Everything at once: the metadata, the index files, the problem count in the incident's
	 * notes; the in-progress file is removed.
	 */
	public void storeSynchronously(boolean isEATParsed, boolean isSuperPowerParsed, int problemsCount, StoreMan storeMan) {
		uploadHDMetaData(storeMan, isEATParsed, isSuperPowerParsed, isEATParsed ? getIndexFileCount() : 0);
		if (isEATParsed) {
			storeIndexFiles(storeMan);
		}
		storeMan.delete(getHDAnalysisProgessFilePath(metaData, storeMan));
		if (problemsCount > 0) {
			NotesUtil.writeErrorCountToNotes(storeMan, NotesParser.ErrorType.HEAP_ERROR, problemsCount,
					storeMan.computeStorageDir(request, Workflow.RCA));
		}
	}

	public int getIndexFileCount() {
		return indexFiles().length;
	}

	/**
	 * hd-metadata.json: the dump's file name, whether EAT and the superpower analysis parsed it,
	 * and how many index files EAT made.
	 */
	public void uploadHDMetaData(StoreMan storeMan, boolean isEATParsed, boolean isSuperPowerParsed, int indexFileCount) {
		JSONObject hdMetaData = new JSONObject().put("hdFileName", metaData.getHDFileName()).put("isEATParsed", isEATParsed)
				.put("isSuperPowerParsed", isSuperPowerParsed).put("indexFileCount", indexFileCount);
		storeMan.create(metaData.getEATFolderPath(storeMan) + HD_METADATA_FILE,
				new ByteArrayInputStream(hdMetaData.toString().getBytes(StandardCharsets.UTF_8)));
	}

	public String getHDAnalysisProgessFilePath(HDMetaData metaData, StoreMan storeMan) {
		return metaData.getEATFolderPath(storeMan) + HD_ANALYSIS_IN_PROGRESS_FILE;
	}

	/**
	 * On the local disk they are in their place already.
	 */
	private void storeIndexFiles(StoreMan storeMan) {
		if (!storeMan.isRemoteStorage()) {
			return;
		}
		for (File indexFile : indexFiles()) {
			try (InputStream in = new FileInputStream(indexFile)) {
				storeMan.create(metaData.getS3EATFolderPath() + indexFile.getName(), in);
			} catch (Exception e) {
				s_logger.error("Failed to store " + indexFile + ": " + ExceptionUtil.getDetails(e));
			}
		}
	}

	private File[] indexFiles() {
		File[] files = new File(metaData.getLocalEATFolderPath()).listFiles((dir, name) -> name.endsWith(INDEX_FILE_SUFFIX));
		return files == null ? new File[0] : files;
	}
}
