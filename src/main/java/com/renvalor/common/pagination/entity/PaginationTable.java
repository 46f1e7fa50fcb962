package com.renvalor.common.pagination.entity;

import com.renvalor.common.pagination.dao.PaginationDAO;
import com.renvalor.diamondgc.dao.GCReportDAO;
import com.renvalor.fastthread.dao.FTReportDAO;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Enum for User Modules
 */

public enum PaginationTable {
	/**
	 * The numbers beside each constant are their ordinal() values. Reordering the constants
	 * changes them.
	 */
	GC_REPORT,			//0
	FT_REPORT,			//1
	PAYMENT_HISTORY;	//2

	private static final Logger s_logger = LogManager.getLogger(PaginationTable.class);	

	public static final String TBL_GC_REPORT = "gc_report";
	public static final String TBL_FT_REPORT = "ft_report";
	public static final String TBL_BILL = "bill";

	public static final String SELECT_ALL_COLUMNS = "SELECT * FROM ";
	public static final String SELECT_COUNT = "SELECT COUNT(*) AS total FROM ";
	public static final String SUB_SELECT_ALL_COLUMNS = "(SELECT * FROM ";

	public static final String WHERE = " WHERE ";
	public static final String ORDER_BY = " ORDER BY ";
	public static final String LIMIT = " LIMIT ";
	public static final String AS = ") AS ";

	public static final String USER_ID = "user_id = ";
	public static final String AND = " AND ";
	/**
	 * Opens a double-quoted literal. The caller must escape the value and append the closing
	 * quote.
	 */
	public static final String REPORT_TYPE = "report_type = \"";
	public static final String QUERY_TYPE_COUNT = "getCount";
	public static final String REPORT_ACTIVE = "report_active = TRUE";

	/**
	 * Select all records for server-side pagination 
	 * @param dataTableRequest
	 * @return records total count
	 */
	public int selectAllRecords(DataTableRequest dataTableRequest) {
		// Counts a module's active reports before any search filter. Any failure is logged and
		// gives 0, and PAYMENT_HISTORY always gives 0.
		try {
			int totalRecordCount = 0;
			switch (this) {
			case GC_REPORT:				
				totalRecordCount = new GCReportDAO().getAllReportsByTypeActiveCount(dataTableRequest.getUserId(), dataTableRequest.getReportType());	
				break;

			case FT_REPORT:				
				totalRecordCount = new FTReportDAO().getAllReportsByTypeActiveCount(dataTableRequest.getUserId(), dataTableRequest.getReportType());	
				break;

			default:
				totalRecordCount = 0;
				break;

			}
			return totalRecordCount;
		} catch (Exception e) {			
			s_logger.error("Failed to calculate recordsTotal property for server-side pagination - " + ExceptionUtil.getDetails(e));
			return 0;
		}		
	}

	/**
	 * Build data table query
	 * @param dataTableRequest
	 * @param isCountQuery - true, when called for getting the count of filtered records 
	 * 					   - false, when called for getting filtered records
	 * @return query string
	 */
	public static String buildPaginationQuery(DataTableRequest dataTableRequest, boolean isCountQuery) {
		// Example for GC_REPORT, userId 5, type X, order uploaded_date desc, start 20, length 10
		// and no search: SELECT * FROM (SELECT * FROM gc_report WHERE user_id = 5 AND report_type
		// = "X" AND report_active = TRUE ORDER BY uploaded_date desc LIMIT 300) AS gc_report LIMIT
		// 20, 10
		try {
			StringBuilder query = new StringBuilder();			
			String tableName = dataTableRequest.getModule().getTableName();
			String searchText = dataTableRequest.getSearch().getValue();	// user search value

			// ordering of table 
			String orderDir = dataTableRequest.getOrders().get(0).getDir(); // asc or desc
			// A missing or unrecognised direction falls back to desc, so only asc or desc ever
			// reaches the SQL.
			orderDir = StringUtil.isValid(orderDir) && (orderDir.equalsIgnoreCase("asc") || orderDir.equalsIgnoreCase("desc")) ? orderDir : "desc";
			int orderColumnIndex = dataTableRequest.getOrders().get(0).getColumn();						
			// An empty orders list or an out-of-range column index throws here. That is caught
			// below, and the method returns "".
			String orderColumnName = dataTableRequest.getColumns().get(orderColumnIndex).getName();
			// only plain column identifiers are accepted for ordering
			orderColumnName = StringUtil.isValid(orderColumnName) && orderColumnName.matches("[A-Za-z0-9_]+") ? orderColumnName : "uploaded_date";

			String selectType = isCountQuery ? SELECT_COUNT : SELECT_ALL_COLUMNS;

			// append all columns of table with user_id
			query.append(selectType)
			.append(SUB_SELECT_ALL_COLUMNS)
			.append(tableName)
			.append(WHERE)
			.append(USER_ID)
			.append(dataTableRequest.getUserId())
			.append(AND)
			.append(REPORT_TYPE)
			.append(escapeQuotedValue(dataTableRequest.getReportType()))
			.append("\"")
			.append(AND)
			.append(REPORT_ACTIVE);

			// append order query
			if (StringUtil.isValid(orderColumnName) && StringUtil.isValid(orderDir)) {
				// The inner LIMIT 300 caps rows before search and paging, so neither the filtered
				// count nor any page goes beyond 300 reports. After the fallbacks above, this
				// branch always runs.
				query.append(ORDER_BY)
				.append(orderColumnName)
				.append(" ")
				.append(orderDir)
				.append(" ")
				.append("LIMIT 300"); 
			}
			// The derived table is aliased with its own table name so the outer search clause can
			// refer to its columns.
			query.append(AS).append(tableName);

			// append search key
			if (StringUtil.isValid(searchText)) {
				String searchQuery = dataTableRequest.getModule().getSearchQuery(searchText);
				query.append(WHERE)
				.append(searchQuery);
			}

			// append offset and max rows to get filtered records only
			if (dataTableRequest.getLength() > 0 && isCountQuery == false) {
				// The count query skips paging so that it counts every filtered row. A length of 0
				// or less returns all rows.
				query.append(LIMIT)
				.append(dataTableRequest.getStart())
				.append(", ")
				.append(dataTableRequest.getLength());
			}

			return query.toString();

		} catch (Exception e) {
			s_logger.error("Failed to build query for server-side pagination - " + ExceptionUtil.getDetails(e));
			// An empty query string is returned on any failure, not an exception.
			return "";
		}
	}

	/**
	 * Select filtered records for server-side pagination 
	 * @param dataTableRequest
	 * @return filtered records
	 */
	public static List<? extends Object> selectFilteredRecords(DataTableRequest dataTableRequest) {
		// Any failure leaves the empty list, whereas getFilteredRecordCount throws instead.
		List<? extends Object> recordList = new ArrayList<Object>();
		try {
			long startTime = System.currentTimeMillis();
			
			String query = buildPaginationQuery(dataTableRequest, false);
			s_logger.info("select filtered records: Server Side pagination query for user " + dataTableRequest.getUserId() + ", query - " + query);
			recordList = new PaginationDAO().selectFilteredRecords(query, dataTableRequest);
			
			s_logger.info("DashboardTimer: selectFilteredRecords() method completed in " + (System.currentTimeMillis() - startTime) + " ms for user " + dataTableRequest.getUserId());

		} catch (Exception e) {
			s_logger.error("Failed to select filtered records for server-side pagination - " + ExceptionUtil.getDetails(e));
		}
		return recordList;
	}

	/**
	 * Get filtered records count
	 * @param dataTableRequest
	 * @return count of filtered records
	 */
	public static int getFilteredRecordCount(DataTableRequest dataTableRequest) {
		try {
			long startTime = System.currentTimeMillis();
			
			String query = buildPaginationQuery(dataTableRequest, true);
			s_logger.info("Get filtered records count: Server Side pagination query for user " + dataTableRequest.getUserId() + ", query - " + query);
			int recordCount = new PaginationDAO().getFilteredRecordCount(query);
			
			s_logger.info("DashboardTimer: getFilteredRecordCount() method completed in " + (System.currentTimeMillis() - startTime) + " ms for user " + dataTableRequest.getUserId());
			return recordCount;

		} catch (Exception e) {
			s_logger.error("Failed to get filtered record count - " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't retrieve user filtered record count");
		}
	}

	/**
	 * Get Search Query based on Module
	 * @param searchText
	 * @return Search Query
	 */
	public String getSearchQuery(String searchText) {
		// Returns null for PAYMENT_HISTORY, or when building the query fails.
		String searchQuery = null;
		try {
			switch (this) {
			case GC_REPORT:
			case FT_REPORT:
				searchQuery = buildReportSearchQuery(searchText);
				break;

			case PAYMENT_HISTORY:
				searchQuery = null;
				break;

			default:
				searchQuery = null;
				break;
			}
		} catch (Exception e) {
			s_logger.error("Failed to build search query for server-side pagination - " + ExceptionUtil.getDetails(e));
		} 
		return searchQuery;
	}

	/**
	 * Build Search Query for Report module
	 * @param searchText
	 * @return Search Query
	 */
	public static String buildReportSearchQuery(String searchText) {
		// The text sits inside double-quoted LIKE patterns. Quotes and backslashes are escaped,
		// but % and _ still act as wildcards.
		String escapedText = escapeQuotedValue(searchText);
		StringBuilder query = new StringBuilder();
		query.append("uploaded_date LIKE \"%").append(escapedText).append("%\" ")
		.append("OR tags LIKE \"%").append(escapedText).append("%\" ")
		.append("OR o_file_name LIKE \"%").append(escapedText).append("%\"");

		return  query.toString();
	}

	/**
	 * Escape a value placed inside a double-quoted SQL string literal
	 * @param value
	 * @return escaped value, or null when value is null
	 */
	private static String escapeQuotedValue(String value) {
		if (value == null) {
			return null;
		}
		// Backslashes must be doubled before quotes are escaped. a"b\ becomes a\"b\\; the reverse
		// order would double the backslash just added and give a\\"b, which closes the literal
		// early.
		return value.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	/**
	 * Get Table Name based on user module
	 * @return Table Name
	 */
	public String getTableName() {
		String tableName = "";

		switch (this) {
		case GC_REPORT:
			tableName = TBL_GC_REPORT;
			break;

		case FT_REPORT:
			tableName = TBL_FT_REPORT;
			break;

		case PAYMENT_HISTORY:
			tableName = TBL_BILL;
			break;

		default: 
			tableName = null;
			break;
		}
		return tableName;
	}
}
