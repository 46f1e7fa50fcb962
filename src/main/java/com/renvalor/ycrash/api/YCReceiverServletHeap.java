package com.renvalor.ycrash.api;

import com.google.gson.Gson;
import com.renvalor.fastthread.util.ShareURLUtil;
import com.renvalor.framework.api.AcceptType;
import com.renvalor.heaphero.api.pojo.HeapHeroJSONResponse;
import com.renvalor.heaphero.entity.HDMetaData;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.json.XML;

/**
 * The receiver of heap dumps, as far as the program uses it.
 */
public class YCReceiverServletHeap {

	/** "true" when the upload waits until the dump's analysis is stored. */
	public static final String SYNCH_PARAM = "synch";
	public static final String REPORT_PAGE = "/heap-report";

	public static boolean isSynchCall(HttpServletRequest request) {
		return Boolean.parseBoolean(request.getParameter(SYNCH_PARAM));
	}

	/**
	 * The link to the report of the dump (the metadata's when no file name is given) and incident.
	 */
	public static String buildGraphURL(HttpServletRequest request, String fileName, HDMetaData metaData) {
		String hdFileName = fileName != null ? fileName : metaData.getHDFileName();
		return ShareURLUtil.urlPrefix(request) + REPORT_PAGE + "?hd=" + URLEncoder.encode(hdFileName, StandardCharsets.UTF_8)
				+ "&ts=" + URLEncoder.encode(String.valueOf(metaData.getTimestamp()), StandardCharsets.UTF_8);
	}

	/**
	 * The API's answer as JSON, or as XML under the element heapHeroResponse.
	 */
	public static Object buildResponseObject(AcceptType acceptType, HeapHeroJSONResponse apiResponse, HttpServletRequest request) {
		String json = new Gson().toJson(apiResponse);
		return acceptType == AcceptType.XML ? XML.toString(new JSONObject(json), "heapHeroResponse") : json;
	}
}
