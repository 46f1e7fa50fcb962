package com.renvalor.diamondgc.dao;

import com.renvalor.diamondgc.entity.ReportType;
import com.renvalor.entity.UserType;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.framework.entity.UserReportDetail;
import com.renvalor.framework.fm.entity.FMEmailSequence;
import com.renvalor.util.ExceptionUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Access to the gc_report table, one row per analysed GC log.
 */
public class GCReportDAO {

	private static final Logger s_logger = LogManager.getLogger(GCReportDAO.class);

	/**
	 * WEB reports flagged is_fm that list problems, uploaded in [start, end), the latest first. The
	 * last placeholder is true for BASIC users and false for the paid ones.
	 */
	private static final String SELECT_FOLLOW_UP_CANDIDATES = "SELECT u.user_id, u.email, u.name, u.fm_subscribe, gc.o_file_name, gc.problems "
			+ "FROM user u JOIN gc_report gc ON u.user_id = gc.user_id WHERE gc.uploaded_date >= ? AND gc.uploaded_date < ? "
			+ "AND gc.report_type = 'WEB' AND gc.is_fm = TRUE AND gc.problems != '' AND (u.user_type = 'BASIC') = ? "
			+ "ORDER BY gc.uploaded_date DESC";

	private static final String COUNT_ACTIVE_BY_TYPE = "SELECT COUNT(*) FROM gc_report WHERE user_id = ? AND report_type = ? AND report_active = TRUE";

	private static final String COUNT_SINCE_SQL = "SELECT COUNT(*) FROM gc_report WHERE user_id = ? AND report_type = ? AND uploaded_date >= ?";

	/**
	 * Reports in the month from the last PAID bill of the product; none without such a bill.
	 */
	private static final String COUNT_BILLING_PERIOD_SQL = "SELECT COUNT(*) FROM gc_report r JOIN (SELECT MAX(billing_date) AS max_billing_date "
			+ "FROM bill WHERE user_id = ? AND status = ? AND product = ?) b WHERE r.user_id = ? AND r.report_type = ? "
			+ "AND r.uploaded_date >= b.max_billing_date AND r.uploaded_date < DATE_ADD(b.max_billing_date, INTERVAL 1 MONTH)";

	/**
	 * The caller picks the window from the sequence's delay, so the query does not name the
	 * sequence. Failures are logged and give the reports read so far.
	 */
	public List<UserReportDetail> getUserReports(FMEmailSequence sequence, UserType userType, LocalDateTime startDate, LocalDateTime endDate) {
		List<UserReportDetail> reports = new ArrayList<UserReportDetail>();
		try (Connection conn = JDBCConnector.getConnection(); PreparedStatement stmt = conn.prepareStatement(SELECT_FOLLOW_UP_CANDIDATES)) {
			stmt.setTimestamp(1, Timestamp.valueOf(startDate));
			stmt.setTimestamp(2, Timestamp.valueOf(endDate));
			stmt.setBoolean(3, UserType.BASIC == userType);
			try (ResultSet rs = stmt.executeQuery()) {
				while (rs.next()) {
					UserReportDetail report = new UserReportDetail(rs.getInt("user_id"), rs.getString("email"),
							rs.getString("name"), rs.getString("o_file_name"), rs.getString("problems"));
					report.setFmSubscribe(rs.getBoolean("fm_subscribe"));
					reports.add(report);
				}
			}
		} catch (Exception e) {
			s_logger.error("Failed to select follow-up candidates from GC report: " + ExceptionUtil.getDetails(e));
		}
		return reports;
	}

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
