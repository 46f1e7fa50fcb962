package com.renvalor.util;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;

public class HTTPRequestReader {

	/**
	 * The request's body as text, in the request's character encoding.
	 */
	public static String readRequestBody(HttpServletRequest request) throws IOException {
		return IOUtils.toString(request.getReader());
	}
}
