package com.renvalor.license.servlet;

import com.renvalor.framework.connector.HTTPConnector;
import com.renvalor.util.App;

import java.time.LocalDate;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Trials: what the sales team, the ticketing service and the CRM are told of a trial user.
 */
public class TrialServlet extends HttpServlet {

	/** services.xml: where the sales team is told of a trial. */
	public static final String SALES_URL = "sales.notifyURL";
	/** services.xml: where a trial's ticket is opened. */
	public static final String TICKET_URL = "ticket.URL";

	public static void salesTeamNotifier(String email, App app, String name, String phoneNum, String country, String enterprise) {
		JSONObject mail = new JSONObject().put("subject", "New " + app + " trial: " + name + " (" + enterprise + ")")
				.put("email", email).put("name", name).put("phone", phoneNum).put("country", country)
				.put("company", enterprise).put("product", app.toString());
		HTTPConnector.notifyService(SALES_URL, mail.toString());
	}

	public static void createTicket(String name, String email, String enterprise, App app, String country, String phoneNum,
			LocalDate date, HttpServletRequest request, String apiKey) {
		JSONObject ticket = new JSONObject().put("summary", app + " trial - " + enterprise + " - " + name)
				.put("email", email).put("phone", phoneNum).put("country", country).put("product", app.toString())
				.put("date", date.toString()).put("apiKey", apiKey).put("ipAddress", request.getRemoteAddr());
		HTTPConnector.notifyService(TICKET_URL, ticket.toString());
	}

	/**
	 * The CRM's lead record: {"data": [lead]}.
	 */
	public static String createLeadJson(String name, String email, String phoneNum, String country, String enterprise, App app) {
		JSONObject lead = new JSONObject().put("Last_Name", name).put("Email", email).put("Phone", phoneNum)
				.put("Country", country).put("Company", enterprise).put("Lead_Source", app + " trial");
		return new JSONObject().put("data", new JSONArray().put(lead)).toString();
	}
}
