/*
 * Stores quote requests in the quote table and reads them back as QuoteData objects through JDBC.
 * Each public method gets its own connection from JDBCConnector and its own prepared statement in
 * try-with-resources, so calls share nothing except the static SQL strings and the logger. The
 * read methods pass their ResultSet to mapAll or map, which copy columns into QuoteData and turn
 * the status text into a Status with Status.lineantValueOf. Failures inside the try blocks are
 * logged with ExceptionUtil details and rethrown as IllegalStateException with a generic message.
 */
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

public class QuoteDAO {

	public static final Logger s_logger = LogManager.getLogger(QuoteDAO.class);

	/**
	 * The ten placeholders bind in column order: name, email, country, comments, product, status,
	 * phone_num, company_name, user_count, rest_api_count. The database sets uploaded_date and
	 * last_updated through now().
	 */
	private static String INSERT_QUOTE_DATA_SQL = "INSERT INTO QUOTE (name, email, country, comments, product , STATUS, uploaded_date, last_updated, phone_num, company_name, user_count, rest_api_count) VALUES" 
			+ "(?, ?, ?, ?, ?, ? , now(), now(), ?, ?, ?, ?)";

	/**
	 * Country comes after comments in this parameter list but before it in the SQL, so the
	 * setString indexes below follow the SQL, not this list. Only comments and phoneNum skip the
	 * StringUtil.isValid checks. The checks run before any connection is opened, and their
	 * exceptions reach the caller unwrapped.
	 */
	public void insert(String name, String email, String comments, String country, String status,
			String product, String phoneNum, String companyName, String userCount, String restApiCount) {
		
		if (!StringUtil.isValid(name)) {
			throw new IllegalStateException("Name is not valid");
		}
		
		if (!StringUtil.isValid(email)) {
			throw new IllegalStateException("Email id is not valid");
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
		
		if (!StringUtil.isValid(userCount)) {
			throw new IllegalStateException("User Count is not valid");
		}
		
		if (!StringUtil.isValid(restApiCount)) {
			throw new IllegalStateException("Rest API Count is not valid");
		}
		
		try (Connection con = JDBCConnector.getConnection();
				PreparedStatement statement = con.prepareStatement(INSERT_QUOTE_DATA_SQL);) {

			statement.setString(1, name);
			statement.setString(2, email);
			statement.setString(3, country);
			statement.setString(4, comments);
			statement.setString(5, product);
			statement.setString(6, status);
			statement.setString(7, phoneNum);
			statement.setString(8, companyName);
			// The counts are bound as text here but read back with getInt in the mappers.
			statement.setString(9, userCount);
			statement.setString(10, restApiCount);

			statement.execute();

		} catch (Exception e) {
			s_logger.error("Failed to insert quote data :  "+ name +", "+ email +", "+country+", "+ comments +","+ product +", "+ status +","+ phoneNum +" because of: "+ ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't insert the quote data");
		}
	}

	private static final String SELECT_ALL_QUOTE_BY_STATUS = "SELECT * FROM quote where status = ?";

	public List<QuoteData> selectAllByStatus(String status) {
		try (Connection con = JDBCConnector.getConnection();
				PreparedStatement statement = con.prepareStatement(SELECT_ALL_QUOTE_BY_STATUS);) {

			statement.setString(1, status);
			ResultSet resultSet = statement.executeQuery();

			// If no row has the given status, mapAll returns an empty list rather than null.
			return mapAll(resultSet);

		} catch (Exception e) {
			s_logger.error("Failed to select quote data " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't retrieve quote data");
		}
	}

	private static String SELECT_QUOTE_BY_ID = "SELECT * FROM quote WHERE id = ?";

	public QuoteData selectById(int id) {
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(SELECT_QUOTE_BY_ID);) {

			statement.setInt(1, id);
			ResultSet resultSet = statement.executeQuery();

			// If no row has the id, map returns null, so callers must check for null.
			return map(resultSet);

		} catch (Exception e) {
			s_logger.error("Failed to select quote data " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't retrieve quote data");
		}
	}
	
	/**
	 * Rows are read until the ResultSet runs out, and each row becomes a new QuoteData. SQL
	 * exceptions propagate to the calling DAO method, which wraps them.
	 */
	public static List<QuoteData> mapAll(ResultSet resultSet) throws Exception {

		List<QuoteData> list = new ArrayList<QuoteData>();

		while (resultSet.next()) {
			QuoteData quoteData = new QuoteData();

			quoteData.setId(resultSet.getInt("id"));
			quoteData.setName(resultSet.getString("name"));
			quoteData.setEmail(resultSet.getString("email"));
			quoteData.setCountry(resultSet.getString("country"));
			quoteData.setComments(resultSet.getString("comments"));
			quoteData.setProduct(resultSet.getString("product"));
			String status =  resultSet.getString("status");
			quoteData.setStatus(Status.lineantValueOf(status));
			quoteData.setPhoneNum(resultSet.getString("phone_num"));
			quoteData.setCompanyName(resultSet.getString("company_name"));
			// By the JDBC getInt rule, a NULL count is read as 0.
			quoteData.setUserCount(resultSet.getInt("user_count"));
			quoteData.setRestApiCount(resultSet.getInt("rest_api_count"));

			list.add(quoteData);
		}

		return list;
	}

	public static QuoteData map(ResultSet resultSet) throws Exception {
		QuoteData quoteData = null;
		// The same object is overwritten on each row, so with several rows the last one read is
		// returned.
		while (resultSet.next()) {

			quoteData = new QuoteData();
			quoteData.setId(resultSet.getInt("id"));
			quoteData.setName(resultSet.getString("name"));
			quoteData.setEmail(resultSet.getString("email"));
			quoteData.setCountry(resultSet.getString("country"));
			quoteData.setComments(resultSet.getString("comments"));
			quoteData.setProduct(resultSet.getString("product"));
			String status =  resultSet.getString("status");
			quoteData.setStatus(Status.lineantValueOf(status));
			quoteData.setPhoneNum(resultSet.getString("phone_num"));
			quoteData.setCompanyName(resultSet.getString("company_name"));
			quoteData.setUserCount(resultSet.getInt("user_count"));
			quoteData.setRestApiCount(resultSet.getInt("rest_api_count"));
		}

		return quoteData;
	}

	private static String UPDATE_STATUS_SQL_BY_ID = "update quote set status = ? where id = ?";

	public int updateStatusById(String status, int id) {
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(UPDATE_STATUS_SQL_BY_ID);) {

			// These checks are inside the try block, so their messages are only logged. The caller
			// receives the generic update failure instead.
			if (id <= 0) {
				throw new IllegalStateException("Id isn't valid!");
			}

			if (!StringUtil.isValid(status)) {
				throw new IllegalStateException("Status isn't valid!");
			}

			statement.setString(1, status);
			statement.setInt(2, id);

			// Returns the number of rows changed, which is 0 when no quote has this id.
			return statement.executeUpdate();
		} catch (Exception e) {
			s_logger.error("Failed to update records " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't update quote data");
		}
	}

	private static String DELETE_ALL_QUOTE_SQL = "DELETE FROM quote";

	public void delete() {

		// Runs before a connection is opened, and anything it throws is not caught or logged here.
		DBDeleteUtil.canDelete();
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(DELETE_ALL_QUOTE_SQL);) {

			// The statement has no WHERE clause, so it removes every row in quote.
			statement.execute();
		} catch (Exception e) {
			s_logger.error("Failed to delete quote data: " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, failed to delete quote data");
		}
	}
}
