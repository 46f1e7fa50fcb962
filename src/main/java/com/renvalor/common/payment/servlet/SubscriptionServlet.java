package com.renvalor.common.payment.servlet;

/**
 * Subscriptions to the paid plans.
 */
public class SubscriptionServlet {

	/**
	 * A plan request's JSON body: the app's name and the plan.
	 */
	public static class SubscriptionRequest {

		private String app;
		private String plan;

		public String getApp() {
			return app;
		}

		public String getPlan() {
			return plan;
		}
	}
}
