/*
 * Records heap-dump uploads as calendar incidents. Each entry point builds a mock child request
 * with ts, de, dt=meta and apiKey parameters, copies the org from the real request and stores the
 * child under the "childRequest" attribute. When no metadata file exists yet in the RCA storage
 * directory, it runs YCReceiverServlet.analyze with heap-dump metadata to create one;
 * uploadMetaDataNotes also inserts the incident row, the report row and the error count in the
 * notes. The other methods write the heap API response JSON and store EAT data, either
 * synchronously or on a new thread.
 */
package com.renvalor.ycrash.orchestrator;

import com.renvalor.diamondgc.api.GCAPIServlet;
import com.renvalor.framework.api.AcceptType;
import com.renvalor.framework.mock.MockHttpServletRequest;
import com.renvalor.framework.servlet.LCFilter;
import com.renvalor.heaphero.api.pojo.HeapHeroJSONResponse;
import com.renvalor.heaphero.entity.HDMetaData;
import com.renvalor.heaphero.parser.EATStorageAsyncParserProcessor;
import com.renvalor.heaphero.ui.MyHDReportServlet;
import com.renvalor.util.App;
import com.renvalor.util.AppOffering;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.api.BundleUploadServlet;
import com.renvalor.ycrash.api.HeapReceiverAsynchPostProcessor;
import com.renvalor.ycrash.api.YCFinServlet;
import com.renvalor.ycrash.api.YCReceiverServlet;
import com.renvalor.ycrash.api.YCReceiverServletHeap;
import com.renvalor.ycrash.dao.YCIncidentsDAO;
import com.renvalor.ycrash.dao.YCIncidentsDAOFactory;
import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.entity.YCIncidentInfo;
import com.renvalor.ycrash.entity.YCrashDataType;
import com.renvalor.ycrash.parser.NotesParser;
import com.renvalor.ycrash.storage.LocalDiskHandler;
import com.renvalor.ycrash.storage.StoreMan;
import com.renvalor.ycrash.util.NotesUtil;
import com.renvalor.ycrash.util.YCUtil;

import java.time.LocalDateTime;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CalendarIncidentBuilder {
	
	private final static Logger s_logger = LogManager.getLogger( MyHDReportServlet.class);
	
	/**
	 * Request attribute key under which the child request is put on the original request.
	 */
	public static final String CHILD_REQUEST = "childRequest";
	public static final String WEB_UPLOAD = "Web Upload";
	public static final String API_UPLOAD = "API Upload";
	/**
	 * Returned by getDevice only when resolving the device throws.
	 */
	public static final String DEFAULT_DEVICE = "device";
	public static final String HOST = "host";
	
	/**
	 * Returns the RCA storage directory for the child request, or null when this is not a YC
	 * deployment or when any step throws.
	 */
	public static StringBuilder create(HttpServletRequest request, HttpServletResponse response,String tags) {
		
		try {
			
			if(!AppOffering.isYCDeployment()) {
				return null;
			}
			
			// The child request must be filled before the existence check, because the metadata
			// file path is computed from it.
			MockHttpServletRequest childRequest = new MockHttpServletRequest();
			
			childRequest.setParameter("ts", getTimestamp(request));
			childRequest.setParameter("de", getDevice(request));	
			childRequest.setParameter("dt", "meta");
			childRequest.setParameter("apiKey", YCReceiverServlet.getAPIKey(request));
			request.setAttribute(CHILD_REQUEST,childRequest);
			//Set org value in child request used org from actual request
			CloudUtil.setOrgInChildRequest(request, childRequest);
			
			
			// Create Calendar Incident
			if(!isMetaDataFileExist(request,childRequest)) {
				
				YCReceiverServlet ycReceiver = new YCReceiverServlet();
				// Request parameters win; otherwise the server time zone and a freshly generated
				// timestamp are used.
				String timezone = StringUtil.isValid(request.getParameter("timezone")) ? request.getParameter("timezone") : GCAPIServlet.getTimeZone();
				String timestamp = StringUtil.isValid(request.getParameter("timestamp")) ? request.getParameter("timestamp") : BundleUploadServlet.getTimeStamp();
				
				ycReceiver.analyze(null, null,
						ycReceiver.buildMetaDataForCoolTools(getDevice(request), YCrashDataType.HEAP_DUMP, tags,childRequest,timezone,timestamp), childRequest, null,
						null, null, null,false);
			}
			
			// Always uses the local disk handler here, unlike isMetaDataFileExist, which builds
			// StoreMan from the request's org.
			StoreMan storeMan = new StoreMan(LocalDiskHandler.getInstance());
			StringBuilder storageDir = storeMan.computeStorageDir(childRequest,Workflow.RCA);
			
			return storageDir;
			
		}
		catch(Exception e) {
			s_logger.error("Failed to handle the Heap dump upload. Data will not be saved in calendar: " + ExceptionUtil.getDetails(e));
		}
		return null;
		
	}
	
	/**
	 * Exceptions are logged and swallowed, so the caller cannot tell whether metadata, report row
	 * or notes were written.
	 */
	public static void uploadMetaDataNotes(HttpServletRequest request, HDMetaData hdMetaData, int problemCount,StoreMan storeMan) {
		try {
			s_logger.info("Storing metadata and notes file to storage...");
			
			MockHttpServletRequest childRequest = new MockHttpServletRequest();
			
			// Timestamp comes from the request, then the heap metadata, then a generated value.
			String tsRequest = getTimestamp(request,hdMetaData);
			childRequest.setParameter("ts", tsRequest);
			childRequest.setParameter("de", getDevice(request));	
			childRequest.setParameter("dt", "meta");
			childRequest.setParameter("apiKey", hdMetaData.getApiKey());
			childRequest.setParameter("app",StoreMan.appName(request.getParameter("app")));		
			request.setAttribute(CHILD_REQUEST,childRequest);
			//Set org value in child request used org from actual request
			CloudUtil.setOrgInChildRequest(request, childRequest);
			
			boolean isMetaDataFileExist = isMetaDataFileExist(request,childRequest);
			
			if(!isMetaDataFileExist) {
				
				// Uploads that are neither cool-tools requests nor from a remote location are
				// tagged "API Upload"; otherwise the tag is the heap file name plus ",Web Upload",
				// for example "heap.hprof,Web Upload".
				String tag = !hdMetaData.isCoolToolsRequest() && !AppOffering.isRemoteLocation(request) ? API_UPLOAD : hdMetaData.getHDFileName() + "," + WEB_UPLOAD;		
				YCReceiverServlet ycReceiver = new YCReceiverServlet();
				ycReceiver.writeAnalysisCount(childRequest,false,"HD");
				
				String timezone = StringUtil.isValid(request.getParameter("timezone")) ? request.getParameter("timezone") : GCAPIServlet.getTimeZone();
				String timestamp = StringUtil.isValid(request.getParameter("timestamp")) ? request.getParameter("timestamp") : BundleUploadServlet.getTimeStamp();
				
				ycReceiver.analyze(null, null,
						ycReceiver.buildMetaDataForCoolTools(getDevice(request), YCrashDataType.HEAP_DUMP, tag,request,timezone,timestamp), childRequest, null,
						null, null, null,false);
				
				YCIncidentsDAO ycIncidentsDAO = YCIncidentsDAOFactory.getYCIncidentsDAO();
				
				LocalDateTime createAt = YCFinServlet.getCreateAt(timestamp);
				
				// The incident's period key is built from the creation year and month, its storage
				// path is the child's RCA directory, and its final flag is true only when
				// problemCount is above zero.
				YCIncidentInfo ycIncidentInfo = new YCIncidentInfo(YCReceiverServlet.computeOU(childRequest),
						createAt.getYear() + "-" + YCUtil.getObsoluteValue(createAt.getMonthValue()),
						timestamp,"HeapHero-upload", getDevice(childRequest), tag,false,
						StoreMan.getInstance(childRequest).computeStorageDir(childRequest, Workflow.RCA).toString(), "",createAt,timezone,problemCount > 0);

				ycIncidentsDAO.insertIncidentInfo(ycIncidentInfo);
			}
			

			// Runs whether or not the metadata file already existed, so each call adds a report
			// record.
			YCReceiverServlet.insertYcReportData(childRequest);
			s_logger.info("Inserted record into yc_report table.");
			
			s_logger.info("Problem count - " + problemCount);
			
			// Only exactly zero skips the notes write; a count below zero still reaches it.
			if(problemCount == 0) {
				return;
			}
			String dirPath = storeMan.computeStorageDir(childRequest, Workflow.RCA).toString();
			NotesUtil.writeErrorCountToNotes(storeMan, NotesParser.ErrorType.HEAP_ERROR, problemCount, new StringBuilder(dirPath));
			
			s_logger.info("Stored metadata and notes file to storage...");
		}
		catch(Exception e) {
			s_logger.error("Failed to upload metadata and notes file to storage - " + ExceptionUtil.getDetails(e));
		}
	}
	
	/**
	 * Any exception is logged and reported as false, so a storage failure makes callers create the
	 * metadata again.
	 */
	public static boolean isMetaDataFileExist(HttpServletRequest request, HttpServletRequest childRequest) {
		try {
			
			StoreMan storeMan = new StoreMan(CloudUtil.getOrg(request));
			StringBuilder  storageDir= storeMan.computeStorageDir(request,Workflow.RCA);
			
			String storageFilePath = YCReceiverServlet
					.computeCrashRecordFilePath(storageDir, YCrashDataType.META_DATA, storeMan.separator(), childRequest);
			return storeMan.doesFileExist(storageFilePath);
			
		}catch(Exception e){
			s_logger.error("Failed to handle isMetaDataFileExist: " + ExceptionUtil.getDetails(e));
		}
		
		return Boolean.FALSE;
	}
	
	public static String getDevice(HttpServletRequest request) {
		try {
			// Uses the "de" parameter, then "host", then the part of the host-port before the
			// first hyphen, so "app-8080" yields "app".
			String deRequest = StringUtil.isValid(request.getParameter("de")) ? request.getParameter("de") : request.getParameter(HOST);
			if(StringUtil.isValid(deRequest)) {
				return deRequest;
			}else {
				return LCFilter.getHostPort().split("-")[0];
			}
		}
		catch(Exception e) {
			s_logger.error("Failed to handle the getTimestamp: " + ExceptionUtil.getDetails(e));
		}
		
		return DEFAULT_DEVICE;
		
	}
	
	/**
	 * A valid "ts" parameter is returned unchanged; otherwise a generated timestamp is used.
	 */
	public static String getTimestamp(HttpServletRequest request) {
		
		String tsRequest = request.getParameter("ts");
		if(StringUtil.isValid(tsRequest)) {
			return tsRequest;
		}
		
		return BundleUploadServlet.getTimeStamp();
		
	}
	
	public static String getTimestamp(HttpServletRequest request,HDMetaData metadata) {
		
		String ts = request.getParameter("ts");
		if(!StringUtil.isValid(ts)) {
			ts = metadata.getTimestamp();
		}
		if(!StringUtil.isValid(ts)) {
			ts = BundleUploadServlet.getTimeStamp();
		}
		
		return ts;
		
	}
	
	/**
	 * A json value of "true" writes nothing; json must be non-null here, since equals is called on
	 * it.
	 */
	public static void createHDDetails(HDMetaData metaData, String json, HttpServletRequest request, HttpServletResponse response ) {
		
		if(json.equals("true")) {
			return;
		}
		
		createHDDetails(null,metaData,json, request, response );
	}
	
	/**
	 * When json is null, apiResponse must be non-null: its graph and web report URLs are set to
	 * the built graph URL and it is serialized as JSON before being written.
	 */
	public static void createHDDetails(HeapHeroJSONResponse apiResponse, HDMetaData metaData, String json, HttpServletRequest request, HttpServletResponse response ) {
		
		try {
			if(!AppOffering.isYCDeployment()) {
				return;
			}
			HeapReceiverAsynchPostProcessor asynchPP = new HeapReceiverAsynchPostProcessor(null,
					request,  response,  null,metaData);
						
			if(json == null) {
				String graphURL = YCReceiverServletHeap.buildGraphURL(request, null, metaData);
				apiResponse.setGraphURL(graphURL);
				apiResponse.setWebReport(graphURL);				
				json = (String) YCReceiverServletHeap.buildResponseObject(AcceptType.JSON, apiResponse, request);
			}
			
			asynchPP.writeHDAPIResponseToStorage(request, metaData, json);
		} catch (Exception e) {
			s_logger.error("Failed to handle the Heap dump upload. Data will not be saved in calendar: "
					+ ExceptionUtil.getDetails(e));
		}
		
	}
	
	/**
	 * Synchronous calls and receiver instances store everything inline and return. Otherwise
	 * metadata is uploaded first, the in-progress file is deleted for apps other than HEAP_HERO,
	 * and index files are stored on a new thread only when EAT parsing succeeded.
	 */
	public static void createIncidentHD(HDMetaData metaData,HttpServletRequest request,boolean isEATParsed, boolean isSuperPowerParsed, int problemsCount) {
		
		try {
			
			StoreMan storeMan = StoreMan.getInstance(request);
			EATStorageAsyncParserProcessor esapp = new EATStorageAsyncParserProcessor(metaData,request);
			if(YCReceiverServletHeap.isSynchCall(request) || CloudUtil.isReceiverInstance()) {//synch call
				s_logger.info("Staring to store EAT data synchronously to storage...");
				esapp.storeSynchronously(isEATParsed,isSuperPowerParsed,problemsCount,storeMan);
				return;
			}
			
			// The index count is only computed when EAT parsing succeeded; otherwise zero is
			// passed to the metadata upload.
			int indexFileCount = isEATParsed ? esapp.getIndexFileCount() : 0;
			s_logger.info("Total EAT index file count - " + indexFileCount);
			esapp.uploadHDMetaData(storeMan,isEATParsed,isSuperPowerParsed,indexFileCount);
			if (App.HEAP_HERO != App.getApp()) {
				storeMan.delete(esapp.getHDAnalysisProgessFilePath(metaData, storeMan));
				s_logger.info("Deleted hd-analysis-in-progress.txt file...");
			}
			
			if(!isEATParsed) {
				return;
			}
			
			s_logger.info("Creating a new thread to store EAT index files asynchrousnly...");
			// Exceptions thrown inside this thread are not caught by the catch block below, and
			// nothing waits for the thread to finish.
			Thread thread = new Thread(esapp);
			thread.start();
			
		}		
		catch(Exception e) {
			s_logger.error("Failed to handle the Heap dump upload. Data will not be saved in calendar: " + ExceptionUtil.getDetails(e));
		}
		
	}

}
