/*
 * Runs leak-suspect analysis on a heap snapshot as a background job and stores the outcome.
 * findLeaks, reached through doWork, calls the analyzer, then writes the whole result as JSON to
 * local disk and/or the storage chosen for the request, and writes the problem list to a separate
 * file. It then removes the in-progress marker and, outside HeapHero, posts incident notes.
 * getLeakSuspect is a second entry point that does the analysis and the writes using the fields
 * instead of parameters. Progress is recorded in the metadata's remote-status object, which the
 * job moves between STARTED, COMPLETED and FAILED.
 */
package com.renvalor.heaphero.parser;

import com.eat.api.EATApplication;
import com.eat.api.HDAnalyzer;
import com.eat.api.HDAnalyzerImpl;
import com.eat.model.common.Response;
import com.eat.model.leaksuspect.LeakSuspect;
import com.google.gson.Gson;
import com.renvalor.entity.LocalStoragePosition;
import com.renvalor.entity.RemoteStoragePosition;
import com.renvalor.framework.executor.RunnableJob;
import com.renvalor.heaphero.entity.HDMetaData;
import com.renvalor.heaphero.entity.UploadPosition;
import com.renvalor.util.App;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.orchestrator.CalendarIncidentBuilder;
import com.renvalor.ycrash.storage.StoreMan;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.mat.snapshot.ISnapshot;

public class LeakSuspectAsyncProcessor extends RunnableJob {

	private static final Logger s_logger = LogManager.getLogger(LeakSuspectAsyncProcessor.class);
	/**
	 * Only the four-argument constructor sets these; the field-based methods read metadata and
	 * request from them, while the storeMan field is used only for the incident notes.
	 */
	private HDMetaData metadata;
	private HttpServletRequest request;
	private ISnapshot snapshot;
	private StoreMan storeMan;
	
	/**
	 * All fields stay null here, and doWork, getLeakSuspect and the in-progress methods
	 * dereference them.
	 */
	public LeakSuspectAsyncProcessor() {
		//Zero arg constructor
	}
	
	public LeakSuspectAsyncProcessor(HDMetaData metadata,ISnapshot snapshot,HttpServletRequest request, StoreMan storeMan) {
		this.metadata = metadata;
		this.request = request;
		this.snapshot = snapshot;
		this.storeMan = storeMan;
	}

	@Override
	public Object doWork() throws Exception {
		// The parameters of findLeaks shadow the fields, so the job passes the fields in
		// explicitly.
		return findLeaks(metadata, snapshot, request);
	}
	
	/**
	 * Finds leaks and stores the leak suspect and its problems.
	 */
	public LeakSuspect findLeaks(HDMetaData metadata, ISnapshot snapshot, HttpServletRequest request) {
		LeakSuspect ls = null;
		// Starts at FAILED so that any path that misses the success branch, an exception included,
		// writes FAILED in the finally block.
		UploadPosition position = UploadPosition.FAILED;
		try {
			// The flag goes to STARTED here and ends in the finally block at COMPLETED when the
			// analysis succeeded, or at FAILED when it threw or reported a false status.
			metadata.getHdFilesRemoteStatus().setIsLeakSuspectStoredRemotely(UploadPosition.STARTED);
			s_logger.info("Start: Find leaks...");
			HDAnalyzer hdAnalyzer = new HDAnalyzerImpl();
			// The third argument is 200*1024*1024 = 209,715,200, which still fits in an int.
			Response<LeakSuspect> leakSuspects = hdAnalyzer.getLeakSuspect(snapshot, 0, (200*1024*1024));
			s_logger.info("End: Find leaks...");
			ls = leakSuspects.getResult();
			if(leakSuspects.getStatus() && ls != null) {
				// Set before the writes because uploadLeakSuspect and uploadProblems catch their
				// own errors, so a storage failure there still ends as COMPLETED. Only
				// deleteFindLeakInProgress can throw out of this block; that skips the incident
				// notes but keeps COMPLETED.
				position = UploadPosition.COMPLETED;
				uploadLeakSuspect(ls, metadata, request);
				uploadProblems(ls, metadata, request);
				deleteFindLeakInProgress();
				if(App.HEAP_HERO != App.getApp()) {
					// Reports zero when the problem list is null, otherwise the analyzer's total
					// count.
					int problemCount = (ls != null && ls.getProblems() != null) ? ls.getTotalProblems() : 0;
					CalendarIncidentBuilder.uploadMetaDataNotes(request, metadata, problemCount,storeMan);
				}
			}
		}catch(Exception e) {
			s_logger.error("Failed to find leak suspect and problems - "+ExceptionUtil.getBriefDetails(e));
		} finally {
			// Only web requests have their snapshot disposed here; for other callers this method
			// leaves the snapshot open.
			if(metadata.isWebRequest()) {
				EATApplication application = new EATApplication();
				application.disposeSnapshot(snapshot);
				snapshot = null;
			}
			metadata.getHdFilesRemoteStatus().setIsLeakSuspectStoredRemotely(position);
			s_logger.info("Finish job to find the leak suspect");
		}
		return ls;
	}
	
	/**
	 * Serialises the result once to UTF-8 bytes and opens a fresh stream over them for each
	 * target, so the local and remote copies hold the same content. Errors are logged and
	 * swallowed, so findLeaks carries on.
	 */
	private void uploadLeakSuspect(LeakSuspect ls,HDMetaData metadata,HttpServletRequest request) {
		try {
			String leakSuspectStr = new Gson().toJson(ls);
			byte []bytes = new byte[0];
			try(InputStream is = new ByteArrayInputStream(leakSuspectStr.getBytes(StandardCharsets.UTF_8))){
				bytes = IOUtils.toByteArray(is);
			}
			//Store on local storage
			if(LocalStoragePosition.DELETE != metadata.getHdFilesRemoteStatus().getStoreLeakSuspectLocally()) {
				// The local copy is written for every local policy except DELETE.
				StoreMan storeMan = StoreMan.getLocalDisk();
				try(InputStream is = new ByteArrayInputStream(bytes)){
					storeMan.create(metadata.getLocalLeakSuspectFilePath(), is);
					s_logger.info("Stored leak-suspect.json on local disk...");
				}
			}
			//Store on remote storage
			if(RemoteStoragePosition.UPLOAD != metadata.getHdFilesRemoteStatus().getStoreLeakSuspectRemotely()) {
				// Any remote policy other than UPLOAD stops here, after the local copy has already
				// been written.
				s_logger.info("The leak-suspect.json file is not allowed to store on remote storage.");
				return;
			}
			s_logger.info("Started uploading leak-suspect.json to remote storage...");
			// The storage comes from the request; when it is not remote, getLeakSuspectStoragePath
			// returns the local path, so the same local file is written a second time.
			StoreMan storeMan = StoreMan.getInstance(request);
			String filePath = getLeakSuspectStoragePath(storeMan,metadata);
			try(InputStream is = new ByteArrayInputStream(bytes)){
				storeMan.create(filePath, is);
				s_logger.info("Uploaded leak-suspect.json to remote storage...");
			}
		}catch(Exception e) {
			s_logger.error("Failed to upload leak suspect result to storage - "+ExceptionUtil.getDetails(e));
		}
	}
	
	/**
	 * Writes only the problem list, as JSON, to hd-eat-problem.json in the EAT folder of the
	 * request's storage. Nothing is written when hasProblem is false or the list is null or empty.
	 */
	private void uploadProblems(LeakSuspect ls, HDMetaData metadata,HttpServletRequest request) {
		try {
			s_logger.info("Finding problems in heap dump...");
			if(!ls.hasProblem() || ls.getProblems() == null || ls.getProblems().isEmpty()) {
				s_logger.info("The tool couldn't find any problem in your heap dump...");
				return;
			}
			s_logger.info("Found "+ls.getProblems().size()+" problems in heap dump...");
			s_logger.info("Storing problems to storage...");
			String str = new Gson().toJson(ls.getProblems());
			InputStream is = new ByteArrayInputStream(str.getBytes(StandardCharsets.UTF_8));
			StoreMan storeMan = StoreMan.getInstance(request);
			String problemFilePath = getProblemFilePath(storeMan,metadata);
			// No separator is added, so the file lands inside the folder only when the folder path
			// ends with one.
			problemFilePath = problemFilePath+"hd-eat-problem.json";
			storeMan.create(problemFilePath, is);
			s_logger.info("Stored problems to storage successfully...");
		}catch(Exception e) {
			s_logger.error("Failed to upload problems - "+ExceptionUtil.getBriefDetails(e));
		}
	}
	
	private String getLeakSuspectStoragePath(StoreMan storeMan,HDMetaData metadata) {
		// Picks the S3 path when the storage is remote and the local path otherwise;
		// getProblemFilePath makes the same choice for the EAT folder.
		return storeMan.isRemoteStorage() ? metadata.getS3LeakSuspectFilePath() : metadata.getLocalLeakSuspectFilePath();
	}
	
	
	private String getProblemFilePath(StoreMan storeMan,HDMetaData metadata) {
		return storeMan.isRemoteStorage() ? metadata.getS3EATFolderPath() : metadata.getLocalEATFolderPath();
	}
	
	/**
	 * Finds leaks in the held snapshot and stores the leak suspect and its problems.
	 */
	
	public void getLeakSuspect() {
		// Unlike findLeaks, this marks COMPLETED even when the analyzer returns a false status or
		// a null result. Only an exception leads to FAILED, STARTED is never set, and the snapshot
		// is not disposed.
		try {
			s_logger.info("Started calculating the leak suspect asynchronously");
			HDAnalyzer hdAnalyzer = new HDAnalyzerImpl();
			//Provide snapshot explicitly
			Response<LeakSuspect> leakSuspects = hdAnalyzer.getLeakSuspect(snapshot, 0, (200*1024*1024));

			if(leakSuspects.getStatus() && leakSuspects.getResult() != null) {
				uploadLeakSuspect(leakSuspects.getResult());
				uploadProblems(leakSuspects.getResult());
			}
			metadata.getHdFilesRemoteStatus().setIsLeakSuspectStoredRemotely(UploadPosition.COMPLETED);
			s_logger.info("Completed calculating the leak suspect asynchronously");
		}catch(Exception e) {
			s_logger.error("Failed to calculate the leak suspect - "+ExceptionUtil.getDetails(e));
			metadata.getHdFilesRemoteStatus().setIsLeakSuspectStoredRemotely(UploadPosition.FAILED);
		}
	}
	
	
	/**
	 * Same steps as the parameter-taking uploadLeakSuspect, but metadata and request come from the
	 * fields.
	 */
	private void uploadLeakSuspect(LeakSuspect ls) {
		try {
			String leakSuspectStr = new Gson().toJson(ls);
			byte []bytes = new byte[0];
			try(InputStream is = new ByteArrayInputStream(leakSuspectStr.getBytes(StandardCharsets.UTF_8))){
				bytes = IOUtils.toByteArray(is);
			}
			//Store on local storage
			if(LocalStoragePosition.DELETE != metadata.getHdFilesRemoteStatus().getStoreLeakSuspectLocally()) {
				StoreMan storeMan = StoreMan.getLocalDisk();
				try(InputStream is = new ByteArrayInputStream(bytes)){
					storeMan.create(metadata.getLocalLeakSuspectFilePath(), is);
					s_logger.info("Stored leak-suspect.json on local disk...");
				}
			}
			//Store on remote storage
			if(RemoteStoragePosition.UPLOAD != metadata.getHdFilesRemoteStatus().getStoreLeakSuspectRemotely()) {
				s_logger.info("The leak-suspect.json file is not allowed to store on remote storage.");
				return;
			}
			s_logger.info("Started uploading leak-suspect.json to remote storage...");
			StoreMan storeMan = StoreMan.getInstance(request);
			String filePath = getLeakSuspectStoragePath(storeMan);
			try(InputStream is = new ByteArrayInputStream(bytes)){
				storeMan.create(filePath, is);
				s_logger.info("Uploaded leak-suspect.json to remote storage...");
			}
		}catch(Exception e) {
			s_logger.error("Failed to upload leak suspect result to storage - "+ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * Same steps as the parameter-taking uploadProblems, reading the fields instead of parameters.
	 */
	private void uploadProblems(LeakSuspect ls) {
		try {
			s_logger.info("Finding problems in heap dump...");
			if(!ls.hasProblem() || ls.getProblems() == null || ls.getProblems().isEmpty()) {
				s_logger.info("The tool couldn't find any problem in your heap dump...");
				return;
			}
			s_logger.info("Found "+ls.getProblems().size()+" problems in heap dump...");
			s_logger.info("Storing problems to storage...");
			String str = new Gson().toJson(ls.getProblems());
			InputStream is = new ByteArrayInputStream(str.getBytes(StandardCharsets.UTF_8));
			StoreMan storeMan = StoreMan.getInstance(request);
			String problemFilePath = getProblemFilePath(storeMan);
			problemFilePath = problemFilePath+"hd-eat-problem.json";
			storeMan.create(problemFilePath, is);
			s_logger.info("Stored problems to storage successfully...");
		}catch(Exception e) {
			s_logger.error("Failed to upload problems - "+ExceptionUtil.getBriefDetails(e));
		}
	}
	
	/**
	 * Field-based versions of the two path choosers, used by the methods just above.
	 */
	private String getLeakSuspectStoragePath(StoreMan storeMan) {
		return storeMan.isRemoteStorage() ? metadata.getS3LeakSuspectFilePath() : metadata.getLocalLeakSuspectFilePath();
	}
	
	
	private String getProblemFilePath(StoreMan storeMan) {
		return storeMan.isRemoteStorage() ? metadata.getS3EATFolderPath() : metadata.getLocalEATFolderPath();
	}
	
	/**
	 * Writes the given result to leak-suspect-in-progress.json in the EAT folder;
	 * deleteFindLeakInProgress removes that same path after a successful findLeaks. Write errors
	 * are logged, not thrown.
	 */
	public void storeFindLeakInProgress(LeakSuspect ls) {
		try {
			String str = new Gson().toJson(ls);
			InputStream is = new ByteArrayInputStream(str.getBytes(StandardCharsets.UTF_8));
			StoreMan storeMan = StoreMan.getInstance(request);
			String problemFilePath = getProblemFilePath(storeMan,metadata);
			problemFilePath = problemFilePath+"leak-suspect-in-progress.json";
			storeMan.create(problemFilePath, is);
		}catch(Exception e) {
			s_logger.error("Failed to write leak-suspect-in-progress.json file - "+ExceptionUtil.getDetails(e));
		}
	}
	
	/**
	 * Not wrapped in a try, so a storage failure here propagates to the caller; inside findLeaks
	 * it lands in that method's catch block.
	 */
	public void deleteFindLeakInProgress() {
		StoreMan storeMan = StoreMan.getInstance(request);
		String problemFilePath = getProblemFilePath(storeMan,metadata);
		problemFilePath = problemFilePath+"leak-suspect-in-progress.json";
		// This first log line is written before the delete runs, so it appears even if the delete
		// fails.
		s_logger.info("Deleted leak-suspect-in-progress.json file from storage path - "+problemFilePath);
		storeMan.delete(problemFilePath);
		s_logger.info("Deleted leak-suspect-in-progress.json file from storage path - "+problemFilePath);
	}
}
