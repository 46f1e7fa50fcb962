/*
 * Schedules the report with a java.util.Timer whose first run falls on the next Pacific midnight
 * and then repeats every 24 hours. Each run reads the NEW quotes, writes them into a plain-text
 * mail to the sales address, sends it, then marks them REPORTED. The period is a fixed 24 hours,
 * so after a daylight-saving change the run lands an hour off midnight.
 */
package com.renvalor.framework.fm.business;

import com.renvalor.common.dao.QuoteDAO;
import com.renvalor.common.entity.QuoteData;
import com.renvalor.common.entity.Status;
import com.renvalor.framework.notification.EmailConfig;
import com.renvalor.framework.notification.EmailSender;
import com.renvalor.util.AppOffering;
import com.renvalor.util.ExceptionUtil;

import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Mails the sales team, each midnight US Pacific time, the quote requests that came in since the
 * last report. The quotes are in the main database, which the enterprise edition has not.
 */
public class DailySalesReport {

	private static final Logger s_logger = LogManager.getLogger(DailySalesReport.class);
	private static final ZoneId ZONE = ZoneId.of("America/Los_Angeles");

	private final QuoteDAO quoteDAO = new QuoteDAO();

	public void launch() {
		if (AppOffering.isEnterprise()) {
			s_logger.info("No daily sales report in the enterprise edition");
			return;
		}
		ZonedDateTime now = ZonedDateTime.now(ZONE);
		// At 22:30 Pacific, the next start of day is 00:00, so the delay is 90 minutes, or
		// 5,400,000 ms.
		long delay = Duration.between(now, now.toLocalDate().plusDays(1).atStartOfDay(ZONE)).toMillis();
		// Each call starts its own Timer thread, so calling launch twice sends two reports a day.
		new Timer().scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				sendReport();
			}
		}, delay, TimeUnit.DAYS.toMillis(1));
	}

	/**
	 * The NEW quotes, then marked REPORTED; when the mail fails they stay NEW for the next report.
	 */
	void sendReport() {
		try {
			List<QuoteData> quotes = quoteDAO.selectAllByStatus(Status.NEW.name());
			// With no quotes the mail is still sent and reads "New quote requests: 0".
			StringBuilder content = new StringBuilder("New quote requests: " + quotes.size() + "\n");
			for (QuoteData quote : quotes) {
				content.append("\n").append(quote.getName()).append(" <").append(quote.getEmail()).append(">, ")
						.append(quote.getCompanyName()).append(", ").append(quote.getCountry())
						.append(", phone: ").append(quote.getPhoneNum())
						.append("\nProduct: ").append(quote.getProduct()).append(", users: ").append(quote.getUserCount())
						.append(", REST API calls: ").append(quote.getRestApiCount())
						.append("\nComments: ").append(quote.getComments()).append("\n");
			}
			EmailSender.send(EmailConfig.supportEmail(), EmailConfig.SALES_EMAIL,
					"Daily Sales Report - " + LocalDate.now(ZONE), content.toString());
			// If an update fails partway, quotes already marked stay REPORTED and the rest are
			// sent again next time.
			for (QuoteData quote : quotes) {
				quoteDAO.updateStatusById(Status.REPORTED.name(), quote.getId());
			}
		} catch (Exception e) {
			// Catching here keeps the Timer alive, since an exception thrown out of a TimerTask
			// cancels the Timer.
			s_logger.error("Failed to send the daily sales report: " + ExceptionUtil.getDetails(e));
		}
	}
}
