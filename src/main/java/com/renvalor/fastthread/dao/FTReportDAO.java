package com.renvalor.fastthread.dao;

import com.renvalor.diamondgc.entity.ReportType;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.util.ExceptionUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.LocalDate;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Access to the ft_report table, one row per analysed thread dump.
 */
public class FTReportDAO {

	private static final Logger s_logger = LogManager.getLogger(FTReportDAO.class);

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
		return count(COUNT_ACTIVE_BY_TYPE, userId, reportType);
	}

	public int getCurrentMonthReportCountByUserId(int userId, ReportType reportType) {
		return count(COUNT_SINCE_SQL, userId, reportType.toString(), Timestamp.valueOf(LocalDate.now().withDayOfMonth(1).atStartOfDay()));
	}

	public int getReportCountByBillingDate(int userId, ReportType reportType, String status, String product) {
		return count(COUNT_BILLING_PERIOD_SQL, userId, status, product, userId, reportType.toString());
	}

	/**
	 * Failures are logged and count 0.
	 */
	private static int count(String sql, Object... params) {
		try (Connection conn = JDBCConnector.getConnection(); PreparedStatement stmt = conn.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(i + 1, params[i]);
			}
			try (ResultSet rs = stmt.executeQuery()) {
				return rs.next() ? rs.getInt(1) : 0;
			}
		} catch (Exception e) {
			s_logger.error("Failed to count thread dump reports: " + ExceptionUtil.getDetails(e));
			return 0;
		}
	}
}
