/*
 * Handles GET and POST alike: it picks JSON or XML from the request, calls the subclass's analyze,
 * and prints the result with the matching content type. Any exception is logged and becomes a 500
 * status.
 */
package com.renvalor.framework.api.regression;

import com.renvalor.framework.api.AcceptType;
import com.renvalor.framework.api.BaseAPIServlet;
import com.renvalor.framework.entity.AuthData;
import com.renvalor.util.ExceptionUtil;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Base of the regression-test servlets: they take no file, so analyze gets none, and its answer
 * (built by BaseAPIResponseBuilder) goes out as JSON or XML, as the request accepts.
 */
public abstract class RTBaseAPIServlet extends BaseAPIServlet {

	private static final Logger s_logger = LogManager.getLogger(RTBaseAPIServlet.class);

	public static final String XML_ROOT_ELEMENT = "response";

	/**
	 * Called with a null path and file name, an empty line list, a fresh AuthData, the caller's
	 * remote address as origin, and units not normalized.
	 */
	protected abstract Object analyze(String filePath, String fileName, List<String> dumpLines, HttpServletRequest request,
			AuthData authData, String origin, AcceptType acceptType, String xmlRootElement, boolean isNormalizedUnits) throws Exception;

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// Routes GET to POST, so both methods give the same answer.
		doPost(request, response);
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// Computed before the try, so the content type matches the format analyze was asked for.
		AcceptType acceptType = acceptType(request);
		try {
			Object answer = analyze(null, null, Collections.emptyList(), request, new AuthData(), request.getRemoteAddr(), acceptType,
					XML_ROOT_ELEMENT, false);
			response.setContentType(AcceptType.XML == acceptType ? "application/xml" : "application/json");
			response.setCharacterEncoding("UTF-8");
			// print(Object) writes String.valueOf(answer), so a null answer prints "null".
			response.getWriter().print(answer);
		} catch (Exception e) {
			s_logger.error("Failed to handle the regression request: " + ExceptionUtil.getDetails(e));
			// A failure inside analyze comes before anything is written, so the error status can
			// still be sent.
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}
}
