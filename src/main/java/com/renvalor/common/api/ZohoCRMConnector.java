package com.renvalor.common.api;

import com.renvalor.framework.connector.HTTPConnector;

/**
 * Adds a lead to the CRM (services.xml: crm.leadURL), off the request's thread.
 */
public class ZohoCRMConnector implements Runnable {

	public static final String URL = "crm.leadURL";

	private final String jsonLeadData;

	public ZohoCRMConnector(String jsonLeadData) {
		this.jsonLeadData = jsonLeadData;
	}

	@Override
	public void run() {
		HTTPConnector.notifyService(URL, jsonLeadData);
	}
}
