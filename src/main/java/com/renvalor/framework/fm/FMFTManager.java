/*
 * Selects follow-up email candidates from fastThread web reports for one user tier and time
 * window, and identifies this manager as the FAST_THREAD app to the FMManager base. getUserReports
 * picks one of two SQL statements by user type, binds the window's start and end, and maps each
 * row into a UserReportDetail, keeping only rows with a usable side-effects text. Failures are
 * logged and yield whatever was collected instead of an exception.
 */
package com.renvalor.framework.fm;

import com.renvalor.entity.UserType;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.framework.entity.UserReportDetail;
import com.renvalor.framework.fm.entity.FMEmailSequence;
import com.renvalor.util.App;
import com.renvalor.util.AppOffering;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

public class FMFTManager extends FMManager {

	@Override
	public boolean isCloudEdition() {
		return AppOffering.isFastThreadCloudEdition(null);
	}
	
	@Override
	protected App getApp() {
		return App.FAST_THREAD;
	}
	
	@Override
	public List<UserReportDetail> getUserReports(FMEmailSequence sequence, UserType userType, LocalDateTime startDate, LocalDateTime endDate) {
		s_logger.info("Entered into fastThread getUserReports() method!");
		List<UserReportDetail> reports = new ArrayList<UserReportDetail>();
		// Only UserType.BASIC selects the free query; every other value, null included, selects
		// the paid one.
		String sqlStatement =  (UserType.BASIC == userType) ? SELECT_FREE_FOLLOW_UP_CANDIDATES_FROM_FT_REPORT : SELECT_PAID_FOLLOW_UP_CANDIDATES_FROM_FT_REPORT;
		try(Connection conn = JDBCConnector.getConnection(); PreparedStatement stmt = conn.prepareStatement(sqlStatement);) {
			s_logger.info("Filtering records in ft_report table from: "+startDate+", to: "+endDate);
			// Both bounds are inclusive in the SQL. A null date makes Timestamp.valueOf throw,
			// which the catch below turns into an empty result.
			stmt.setTimestamp(1,Timestamp.valueOf(startDate));
			stmt.setTimestamp(2,Timestamp.valueOf(endDate));
			try (ResultSet rs = stmt.executeQuery()) {
				while(rs.next()) {
					UserReportDetail report = new UserReportDetail();
					report.setUserId(rs.getInt("user_id"));
					report.setEmail(rs.getString("email"));
					report.setName(rs.getString("name"));
					report.setFileName(rs.getString("o_file_name"));
					report.setFilePath(rs.getString("file_path"));
					// The report's problems text comes from the side_effects column, while the
					// numeric problems column becomes the issue count.
					report.setProblems(rs.getString("side_effects"));
					report.setIssueCount(rs.getInt("problems"));
					report.setFmSubscribe(rs.getBoolean("fm_subscribe"));
					// Rows whose side_effects text fails StringUtil.isValid are dropped, even
					// though the query already required a positive problem count.
					if(StringUtil.isValid(report.getProblems())) {
						reports.add(report);
					}
				}
			}
		} catch (Exception e) {
			// Rows mapped before a failure stay in the returned list, so an error partway through
			// the read yields a partial list.
			s_logger.error("Failed to select follow-up candidates from FT report: "+ExceptionUtil.getDetails(e));
		}
		return reports;
	}

	/**
	 * Free tier: users whose ft_user_type is BASIC, with WEB reports uploaded inside the window
	 * that have at least one problem and is_fm set.
	 */
	private static final String SELECT_FREE_FOLLOW_UP_CANDIDATES_FROM_FT_REPORT = "SELECT u.user_id, u.email, u.name, u.fm_subscribe, ft.o_file_name, ft.file_path, ft.problems, " +
																		   "ft.side_effects FROM user u JOIN ft_report ft " +
																 		   "ON u.user_id = ft.user_id WHERE ft.uploaded_date >= ? AND ft.uploaded_date <= ? AND " + 
																 		   "u.ft_user_type = 'BASIC' AND ft.report_type = 'WEB' AND " +
																		   "ft.problems > 0 AND ft.is_fm = TRUE";
	

	/**
	 * Same as the free query except for ft_user_type != 'BASIC'; under SQL comparison rules a user
	 * with a NULL ft_user_type matches neither query.
	 */
	private static final String SELECT_PAID_FOLLOW_UP_CANDIDATES_FROM_FT_REPORT = "SELECT u.user_id, u.email, u.name, u.fm_subscribe, ft.o_file_name, ft.file_path, ft.problems, " +
			   "ft.side_effects FROM user u JOIN ft_report ft " +
		 		   "ON u.user_id = ft.user_id WHERE ft.uploaded_date >= ? AND ft.uploaded_date <= ? AND " + 
		 		   "u.ft_user_type != 'BASIC' AND ft.report_type = 'WEB' AND " +
				   "ft.problems > 0 AND ft.is_fm = TRUE";
}
