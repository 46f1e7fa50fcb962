package com.renvalor.diamondgc.api;

import com.renvalor.framework.api.AcceptType;
import com.renvalor.framework.api.BaseAPIResponseBuilder;
import com.renvalor.framework.api.BaseJSONResponse;

/**
 * Answers of the analysis APIs.
 */
public class APIResponseBuilder {

	/**
	 * The error answer, as JSON or as XML under the root element.
	 */
	public static Object buildErrorResponse(String errorMessage, AcceptType acceptType, String xmlRootElement) {
		return BaseAPIResponseBuilder.buildBaseErrorResponse(new BaseJSONResponse(), errorMessage, null, acceptType, xmlRootElement, Boolean.FALSE);
	}
}
