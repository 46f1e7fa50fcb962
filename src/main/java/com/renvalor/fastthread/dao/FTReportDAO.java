package com.renvalor.fastthread.dao;

import com.renvalor.diamondgc.entity.ReportType;
import com.renvalor.framework.connector.JDBCConnector;

import java.sql.Timestamp;
import java.time.LocalDate;

/**
 * Access to the ft_report table, one row per analysed thread dump.
 */
public class FTReportDAO {

	private static final String COUNT_ACTIVE_BY_TYPE = "SELECT COUNT(*) FROM ft_report WHERE user_id = ? AND report_type = ? AND report_active = TRUE";

	private static final String COUNT_SINCE_SQL = "SELECT COUNT(*) FROM ft_report WHERE user_id = ? AND report_type = ? AND uploaded_date >= ?";

	/**
	 * Reports in the month from the last PAID bill of the product; none without such a bill.
	 */
	private static final String COUNT_BILLING_PERIOD_SQL = "SELECT COUNT(*) FROM ft_report r JOIN (SELECT MAX(billing_date) AS max_billing_date "
			+ "FROM bill WHERE user_id = ? AND status = ? AND product = ?) b WHERE r.user_id = ? AND r.report_type = ? "
			+ "AND r.uploaded_date >= b.max_billing_date AND r.uploaded_date < DATE_ADD(b.max_billing_date, INTERVAL 1 MONTH)";

	/**
	 * The user's reports of the type that are not deleted.
	 */
	public int getAllReportsByTypeActiveCount(int userId, String reportType) {
		return JDBCConnector.count(COUNT_ACTIVE_BY_TYPE, userId, reportType);
	}

	public int getCurrentMonthReportCountByUserId(int userId, ReportType reportType) {
		return JDBCConnector.count(COUNT_SINCE_SQL, userId, reportType.toString(), Timestamp.valueOf(LocalDate.now().withDayOfMonth(1).atStartOfDay()));
	}

	public int getReportCountByBillingDate(int userId, ReportType reportType, String status, String product) {
		return JDBCConnector.count(COUNT_BILLING_PERIOD_SQL, userId, status, product, userId, reportType.toString());
	}
}
