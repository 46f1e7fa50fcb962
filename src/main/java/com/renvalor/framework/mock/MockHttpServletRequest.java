package com.renvalor.framework.mock;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * A request that the program builds itself, so that storage paths and URLs are computed as from a
 * request: it has the parameters, attributes, scheme, server name and port that are set, the
 * empty context path, and nothing else (no session, no headers, no body).
 */
public class MockHttpServletRequest extends HttpServletRequestWrapper {

	/** Answers every call with null, false or 0. */
	private static final HttpServletRequest EMPTY = (HttpServletRequest) Proxy.newProxyInstance(
			HttpServletRequest.class.getClassLoader(), new Class<?>[] { HttpServletRequest.class },
			(proxy, method, args) -> emptyValue(method.getReturnType()));

	private final Map<String, String> parameters = new HashMap<>();
	private final Map<String, Object> attributes = new HashMap<>();
	private String scheme = "http";
	private String serverName;
	private int serverPort = 80;

	public MockHttpServletRequest() {
		super(EMPTY);
	}

	private static Object emptyValue(Class<?> type) {
		if (type == boolean.class) {
			return false;
		}
		if (type == int.class) {
			return 0;
		}
		return type == long.class ? (Object) 0L : null;
	}

	public void setParameter(String name, String value) {
		parameters.put(name, value);
	}

	@Override
	public String getParameter(String name) {
		return parameters.get(name);
	}

	@Override
	public void setAttribute(String name, Object value) {
		attributes.put(name, value);
	}

	@Override
	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	public void setScheme(String scheme) {
		this.scheme = scheme;
	}

	@Override
	public String getScheme() {
		return scheme;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	@Override
	public String getServerName() {
		return serverName;
	}

	public void setServerPort(int serverPort) {
		this.serverPort = serverPort;
	}

	@Override
	public int getServerPort() {
		return serverPort;
	}

	@Override
	public String getContextPath() {
		return "";
	}
}
