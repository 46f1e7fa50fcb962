package com.renvalor.ycrash.api;

import com.google.gson.Gson;
import com.renvalor.common.entity.APIAccessData;
import com.renvalor.framework.cache.CacheAPIAccess;
import com.renvalor.util.AppOffering;
import com.renvalor.ycrash.dao.YCReportDAO;
import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.entity.YCrashDataType;
import com.renvalor.ycrash.entity.YCrashResult;
import com.renvalor.ycrash.entity.metadata.MetaData;
import com.renvalor.ycrash.storage.StoreMan;
import com.renvalor.ycrash.util.NotesUtil;
import com.renvalor.ycrash.util.YCUtil;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The receiver of an incident's artifacts, as far as the program stores incidents. A request
 * names its incident by the parameters ts and de (StoreMan.computeStorageDir) and the artifact's
 * type by dt; apiKey is the uploader's API key and app the application.
 */
public class YCReceiverServlet {

	public static final String API_KEY = "apiKey";
	public static final String ANALYSIS_COUNT_FILE = "analysis-count.txt";
	public static final String INCIDENT_COUNT_FILE = "incident-count.txt";

	public static String getAPIKey(HttpServletRequest request) {
		return request.getParameter(API_KEY);
	}

	/**
	 * The folder of the request's org, under which its incidents are kept.
	 */
	public static String computeOU(HttpServletRequest request) {
		return StoreMan.getInstance(request).defaultOU(null);
	}

	/**
	 * The file of the data type in the incident's folder.
	 */
	public static String computeCrashRecordFilePath(StringBuilder storageDir, YCrashDataType dataType, String separator,
			HttpServletRequest request) {
		String dir = storageDir.toString();
		return (dir.endsWith(separator) ? dir : dir + separator) + dataType.fileName();
	}

	/**
	 * The metadata of an incident uploaded through the web tools rather than by an agent.
	 */
	public MetaData buildMetaDataForCoolTools(String device, YCrashDataType dataType, String tags,
			HttpServletRequest request, String timezone, String timestamp) {
		return new MetaData(device, StoreMan.appName(request.getParameter("app")), timezone, timestamp, tags,
				dataType.getText());
	}

	/**
	 * Stores the incident's metadata in the folder that the request names, and its tags in the
	 * incident's notes. Of the arguments, the heap dump upload gives only the metadata and the
	 * request: the artifact's lines and type, the reply, the result and its report are those of
	 * the agents' uploads, which this program does not receive.
	 */
	public void analyze(List<String> rawLines, YCrashDataType dataType, MetaData metaData, HttpServletRequest request,
			HttpServletResponse response, YCrashResult result, String fileName, String reportURL, boolean isAsync) {
		StoreMan storeMan = StoreMan.getInstance(request);
		StringBuilder storageDir = storeMan.computeStorageDir(request, Workflow.RCA);
		byte[] json = new Gson().toJson(metaData).getBytes(StandardCharsets.UTF_8);
		storeMan.create(computeCrashRecordFilePath(storageDir, YCrashDataType.META_DATA, storeMan.separator(), request),
				new ByteArrayInputStream(json));
		NotesUtil.updateNotes(storeMan, storageDir.toString(), notes -> notes.setTags(metaData.getTags()));
	}

	/**
	 * Counts an analysis (with isIncidentCount an incident) of the kind, e.g. "HD", for the
	 * request's org: a line "kind,ts" in the count file of the month of the request's ts.
	 */
	public void writeAnalysisCount(HttpServletRequest request, boolean isIncidentCount, String kind) {
		StoreMan storeMan = StoreMan.getInstance(request);
		String ts = request.getParameter("ts");
		LocalDateTime at = YCFinServlet.getCreateAt(ts);
		String sep = storeMan.separator();
		String countFile = storeMan.rootDir() + sep + computeOU(request) + sep + at.getYear() + sep
				+ YCUtil.getObsoluteValue(at.getMonthValue()) + sep + (isIncidentCount ? INCIDENT_COUNT_FILE : ANALYSIS_COUNT_FILE);
		storeMan.createOrAppend(countFile, List.of(kind + "," + ts));
	}

	/**
	 * A yc_report row for the upload, with the user whose API key the request gives. The
	 * enterprise edition keeps no such rows: yc_report is a table of the main database.
	 */
	public static void insertYcReportData(HttpServletRequest request) {
		if (AppOffering.isEnterprise()) {
			return;
		}
		APIAccessData apiAccess = CacheAPIAccess.getAPIAccessByAPIKey(getAPIKey(request));
		new YCReportDAO().insert(apiAccess == null ? 0 : apiAccess.getUserId(), computeOU(request),
				request.getParameter("app"), request.getParameter("de"), request.getParameter("ts"));
	}
}
