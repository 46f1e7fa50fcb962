package com.renvalor.common.payment.util;

import com.renvalor.common.payment.servlet.SubscriptionPlanUpdateServelet;
import com.renvalor.common.payment.servlet.SubscriptionServlet;
import com.renvalor.entity.User;
import com.renvalor.entity.UserType;
import com.renvalor.util.App;
import com.renvalor.util.AppOffering;
import com.renvalor.util.FileUtil;
import com.renvalor.util.StringUtil;
import com.stripe.Stripe;
import com.stripe.exception.StripeException;
import com.stripe.model.Customer;
import com.stripe.model.Invoice;
import com.stripe.model.Subscription;
import com.stripe.param.CustomerListParams;
import com.stripe.param.SubscriptionListParams;
import com.stripe.param.SubscriptionUpdateParams;

import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Plan changes through Stripe. payment.xml holds the Stripe settings: API_BASE (the Stripe API's
 * address; Stripe's own when left out) and, for each app, the price of its PRO plan
 * (GC_EASY_PRO_PRICE_ID, FAST_THREAD_PRO_PRICE_ID). A user's subscription of an app is the one
 * of the Stripe customer with the user's e-mail address whose metadata 'app' names the app.
 */
public class SubscriptionUtil {

	private static final Logger s_logger = LogManager.getLogger(SubscriptionUtil.class);

	public static final String API_BASE = "API_BASE";
	public static final String PRO_PRICE_ID = "_PRO_PRICE_ID";
	public static final String APP_METADATA = "app";

	/** The apps with paid plans. */
	private static final App[] PAID_APPS = { App.GC_EASY, App.FAST_THREAD };

	/**
	 * The paid app that the request names (case ignored); null for any other name.
	 */
	public static App getAppType(SubscriptionServlet.SubscriptionRequest subReq) {
		for (App app : PAID_APPS) {
			if (app.toString().equalsIgnoreCase(subReq.getApp())) {
				return app;
			}
		}
		return null;
	}

	public static UserType getUserTypeByApp(App app, User user) {
		return AppOffering.getUserType(app, user);
	}

	/**
	 * Moves the user's subscription of the app to the PRO price, invoiced at once. Stripe applies
	 * the change only once that invoice is paid; otherwise this fails with the servlet's message.
	 */
	public static void upgradeSubscription(App app, User user, HttpServletRequest request) throws StripeException {
		Properties properties = FileUtil.loadPaymentProperties();
		if (StringUtil.isValid(properties.getProperty(API_BASE))) {
			Stripe.overrideApiBase(properties.getProperty(API_BASE));
		}
		Subscription subscription = findSubscription(app, user.getEmail());
		if (subscription == null) {
			throw new IllegalStateException(SubscriptionPlanUpdateServelet.SUBSCRIPTION_NOT_FOUND);
		}
		SubscriptionUpdateParams params = SubscriptionUpdateParams.builder()
				.addItem(SubscriptionUpdateParams.Item.builder().setId(subscription.getItems().getData().get(0).getId())
						.setPrice(properties.getProperty(app + PRO_PRICE_ID)).build())
				.setProrationBehavior(SubscriptionUpdateParams.ProrationBehavior.ALWAYS_INVOICE)
				.setPaymentBehavior(SubscriptionUpdateParams.PaymentBehavior.PENDING_IF_INCOMPLETE)
				.addExpand("latest_invoice").build();
		Invoice invoice = subscription.update(params).getLatestInvoiceObject();
		if (invoice == null || !"paid".equals(invoice.getStatus())) {
			s_logger.error("The upgrade of subscription " + subscription.getId() + " of user " + user.getUserId() + " is not paid");
			throw new IllegalStateException(SubscriptionPlanUpdateServelet.FAILED_UPGRADE);
		}
	}

	private static Subscription findSubscription(App app, String email) throws StripeException {
		for (Customer customer : Customer.list(CustomerListParams.builder().setEmail(email).build()).getData()) {
			for (Subscription subscription : Subscription.list(SubscriptionListParams.builder().setCustomer(customer.getId()).build()).getData()) {
				if (app.toString().equals(subscription.getMetadata().get(APP_METADATA))) {
					return subscription;
				}
			}
		}
		return null;
	}
}
