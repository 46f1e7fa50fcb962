package com.renvalor.common.payment.servlet;

import com.renvalor.common.dao.ReportUploadTrackerDAO;
import com.renvalor.entity.User;

/**
 * What follows Stripe's notices of a subscription's payments.
 */
public class SubscriptionWebhookNotificationServlet {

	/**
	 * A paid plan period starts: the user's upload counts of the product start again from zero.
	 */
	public static void updateCountForPaidUser(String productName, User user) {
		new ReportUploadTrackerDAO().resetUploadCounts(productName, user.getUserId());
	}
}
