package com.renvalor.common.api;

import com.renvalor.framework.connector.HTTPConnector;

/**
 * Tells the customer-success service of a user (services.xml: cs.URL), off the request's thread.
 */
public class CSAppAsynchInvoker implements Runnable {

	public static final String URL = "cs.URL";

	private final String json;

	public CSAppAsynchInvoker(String json) {
		this.json = json;
	}

	@Override
	public void run() {
		HTTPConnector.notifyService(URL, json);
	}
}
