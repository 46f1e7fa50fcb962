package com.renvalor.ycrash.api;

import com.renvalor.heaphero.entity.HDMetaData;
import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.entity.YCrashDataType;
import com.renvalor.ycrash.storage.StoreMan;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Stores what the analysis of an uploaded heap dump answered in the upload's incident.
 */
public class HeapReceiverAsynchPostProcessor {

	private final StoreMan storeMan;

	/**
	 * The dump's stream, the reply and the file name belong to the analysis itself, which the
	 * program does not run: only the request's storage is used.
	 */
	public HeapReceiverAsynchPostProcessor(InputStream heapDump, HttpServletRequest request, HttpServletResponse response,
			String fileName, HDMetaData metaData) {
		this.storeMan = StoreMan.getInstance(request);
	}

	/**
	 * Writes the API's answer as the incident's hd-api-response.json.
	 */
	public void writeHDAPIResponseToStorage(HttpServletRequest request, HDMetaData metaData, String json) {
		String path = YCReceiverServlet.computeCrashRecordFilePath(storeMan.computeStorageDir(request, Workflow.RCA),
				YCrashDataType.HEAP_DUMP, storeMan.separator(), request);
		storeMan.create(path, new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)));
	}
}
