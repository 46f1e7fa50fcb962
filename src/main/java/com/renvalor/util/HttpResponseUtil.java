package com.renvalor.util;

import com.renvalor.framework.api.AcceptType;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

/**
 * Writes an API answer with the content type of its format.
 */
public class HttpResponseUtil {

	public static void writeResponse(HttpServletResponse response, String content, AcceptType acceptType) throws IOException {
		response.setCharacterEncoding("UTF-8");
		response.setContentType(AcceptType.XML == acceptType ? "application/xml" : "application/json");
		response.getWriter().write(content);
	}
}
