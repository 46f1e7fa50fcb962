package com.renvalor.common.dao;

import com.renvalor.common.entity.QuoteData;
import com.renvalor.common.entity.Status;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.util.DBDeleteUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Data access for the quote table. Each public method opens and closes its own connection; SQL
 * failures are logged and rethrown as IllegalStateException with a fixed message, so callers never
 * see the SQL cause.
 */
public class QuoteDAO {

	public static final Logger s_logger = LogManager.getLogger(QuoteDAO.class);

	/**
	 * Placeholders follow this column list, not the insert() argument order: country is parameter
	 * 3 and estimated_analysis is 4. uploaded_date and last_updated come from now(), so twelve
	 * columns take ten placeholders.
	 */
	private static String INSERT_QUOTE_DATA_SQL = "INSERT INTO QUOTE (name, email, country, estimated_analysis, comments, product , STATUS, uploaded_date, last_updated, phone_num, company_name, team_size) VALUES(?, ?, ?, ?, ?, ?, ? , now(), now(), ?, ?, ?)";

	/**
	 * Validation runs before a connection is opened. Comments, phone number and team size are not
	 * checked and are bound as given.
	 */
	public void insert(String name, String email, String estimatedAnalysis, String comments, String country, String status, String product, String phoneNum, String companyName, String teamSize) {

		if (!StringUtil.isValid(name)) {
			throw new IllegalStateException("Name is not valid");
		}

		if (!StringUtil.isValid(email)) {
			throw new IllegalStateException("Email id is not valid");
		}

		if (!StringUtil.isValid(estimatedAnalysis)) {
			throw new IllegalStateException("Estmated Analysis is not valid");
		}

		if (!StringUtil.isValid(country)) {
			throw new IllegalStateException("Country is not valid");
		}

		if (!StringUtil.isValid(product)) {
			throw new IllegalStateException("Product is not valid");
		}
		
		if (!StringUtil.isValid(status)) {
			throw new IllegalStateException("Status is not valid");
		}

		if (!StringUtil.isValid(companyName)) {
			throw new IllegalStateException("Company Name is not valid");
		}

		// try-with-resource statement
		try (Connection con = JDBCConnector.getConnection();
				PreparedStatement statement = con.prepareStatement(INSERT_QUOTE_DATA_SQL);) {

			statement.setString(1, name);
			statement.setString(2, email);
			statement.setString(3, country);
			statement.setString(4, estimatedAnalysis);
			statement.setString(5, comments);
			statement.setString(6, product);
			statement.setString(7, status.toString());
			statement.setString(8, phoneNum);
			statement.setString(9, companyName);
			statement.setString(10, teamSize);
			statement.execute();

		} catch (Exception exception) {
			s_logger.error("Failed to insert quote data :  " + name + ", " + email + ", " + country + ", "
					+ estimatedAnalysis + ", " + comments + "," + product + ", " + status + "," + phoneNum + " because of: " + ExceptionUtil.getDetails(exception));
			throw new IllegalStateException("Sorry, couldn't insert the quote data");
		}
	}

	private static final String SELECT_ALL_QUOTE_BY_STATUS = "SELECT * FROM quote where status = ?";

	/**
	 * Returns an empty list, never null, when no row has this status. Closing the statement closes
	 * the ResultSet, so mapping must finish inside the try.
	 */
	public List<QuoteData> selectAllByStatus(String status) {
		// try-with-resource statement
		try (Connection con = JDBCConnector.getConnection();
				PreparedStatement statement = con.prepareStatement(SELECT_ALL_QUOTE_BY_STATUS);) {

			statement.setString(1, status);
			ResultSet resultSet = statement.executeQuery();
			return mapAll(resultSet);

		} catch (Exception exception) {
			s_logger.error("Failed to select quote data " + ExceptionUtil.getDetails(exception));
			throw new IllegalStateException("Sorry, couldn't retrieve quote data");
		}
	}

	private static String SELECT_QUOTE_BY_ID = "SELECT * FROM quote WHERE id = ?";

	public QuoteData selectById(int Id) {
		QuoteData quoteData = null;
		// try-with-resource statement
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(SELECT_QUOTE_BY_ID);) {

			statement.setInt(1, Id);

			ResultSet resultSet = statement.executeQuery();

			// do the mapping
			quoteData = map(resultSet);

		} catch (Exception exception) {
			s_logger.error("Failed to select quote data " + ExceptionUtil.getDetails(exception));
			throw new IllegalStateException("Sorry, couldn't retrieve quote data");
		}

		return quoteData;
	}

	/**
	 * The caller owns the ResultSet and must keep it open until this returns. Column names must
	 * match the quote table.
	 */
	public static List<QuoteData> mapAll(ResultSet resultSet) throws Exception {
		List<QuoteData> list = new ArrayList<>();

		while (resultSet.next()) {
			QuoteData quoteData = new QuoteData();
			quoteData.setId(resultSet.getInt("id"));
			quoteData.setName(resultSet.getString("name"));
			quoteData.setEmail(resultSet.getString("email"));
			quoteData.setCountry(resultSet.getString("country"));
			quoteData.setEstimateAnalysis(resultSet.getString("estimated_analysis"));
			quoteData.setComments(resultSet.getString("comments"));
			quoteData.setProduct(resultSet.getString("product"));
			String status = resultSet.getString("status");
			quoteData.setStatus(Status.lineantValueOf(status));
			quoteData.setPhoneNum(resultSet.getString("phone_num"));
			quoteData.setCompanyName(resultSet.getString("company_name"));
			quoteData.setTeamSize(resultSet.getString("team_size"));
			
			list.add(quoteData);
		}
		return list;
	}

	/**
	 * Reads every row but keeps only the last one, and returns null for zero rows; selectById
	 * passes this null to its caller.
	 */
	public static QuoteData map(ResultSet resultSet) throws Exception {
		QuoteData quoteData = null;

		while (resultSet.next()) {
			quoteData = new QuoteData();
			quoteData.setId(resultSet.getInt("id"));
			quoteData.setName(resultSet.getString("name"));
			quoteData.setEmail(resultSet.getString("email"));
			quoteData.setCountry(resultSet.getString("country"));
			quoteData.setEstimateAnalysis(resultSet.getString("estimated_analysis"));
			quoteData.setComments(resultSet.getString("comments"));
			quoteData.setProduct(resultSet.getString("product"));
			String status = resultSet.getString("status");
			quoteData.setStatus(Status.lineantValueOf(status));
			quoteData.setPhoneNum(resultSet.getString("phone_num"));
			quoteData.setCompanyName(resultSet.getString("company_name"));
			quoteData.setTeamSize(resultSet.getString("team_size"));
		}
		return quoteData;
	}
	
	private static String UPDATE_STATUS_SQL_BY_ID = "update quote set status = ? where id = ?";

	/**
	 * Returns the number of rows changed, 0 when no quote has this id.
	 */
	public int updateStatusById(String status, int id) {
		int rows = 0;

		// try-with-resource statement
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(UPDATE_STATUS_SQL_BY_ID);) {

			// These checks sit inside the try, so a bad id or status still opens a connection, and
			// the caller sees "couldn't update" instead of these texts.
			if (id <= 0) {
				throw new IllegalStateException("Id isn't valid!");
			}
			
			if (!StringUtil.isValid(status)) {
				throw new IllegalStateException("Status isn't valid!");
			}
						
			statement.setString(1, status);
			statement.setInt(2, id);
			rows = statement.executeUpdate();

		} catch (Exception exception) {
			s_logger.error("Failed to update records " + ExceptionUtil.getDetails(exception));
			throw new IllegalStateException("Sorry, couldn't update quote data");
		}

		return rows;
	}

	private static String DELETE_ALL_QUOTE_SQL = "DELETE FROM quote";

	/**
	 * Removes every row, since the SQL has no WHERE clause.
	 */
	public void delete() {
		// The result is not used; the delete goes ahead unless this call throws.
		DBDeleteUtil.canDelete();

		// try-with-resource statement
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(DELETE_ALL_QUOTE_SQL);) {

			statement.execute();

		} catch (Exception exception) {
			s_logger.error("Failed to delete quote data: " + ExceptionUtil.getDetails(exception));
			throw new IllegalStateException("Sorry, failed to delete quote data");
		}

	}
}
