package com.renvalor.framework.api;

import com.google.gson.Gson;

import org.json.JSONObject;
import org.json.XML;

/**
 * Writes an API answer in the type that the request accepts.
 */
public class BaseAPIResponseBuilder {

	/**
	 * Fills the response and gives it as JSON, or as XML under the root element.
	 */
	public static String buildBaseErrorResponse(BaseJSONResponse baseResponse, String message, String details, AcceptType acceptType,
			String xmlRootElement, Boolean isSuccess) {
		baseResponse.setStatus(isSuccess);
		baseResponse.setMessage(message);
		baseResponse.setDetails(details);
		String json = new Gson().toJson(baseResponse);
		return AcceptType.XML == acceptType ? XML.toString(new JSONObject(json), xmlRootElement) : json;
	}
}
