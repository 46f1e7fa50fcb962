/*
 * Checks paging, counting and searching of one user's report rows on MariaDB. setUp deletes that
 * user's rows and inserts a fixed set before each test. Each test builds a request for the WEB
 * type through the request helper, with the sort order and column list always the same, and
 * compares the file names and counts that PaginationTable returns.
 */
package com.renvalor.common.pagination;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renvalor.common.pagination.entity.DataTableRequest;
import com.renvalor.common.pagination.entity.DataTableRequest.Column;
import com.renvalor.common.pagination.entity.DataTableRequest.Order;
import com.renvalor.common.pagination.entity.DataTableRequest.Search;
import com.renvalor.common.pagination.entity.PaginationTable;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.test.TestDatabases;

import java.sql.Connection;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Pages of a user's reports from the paging SQL on MariaDB.
 */
class PaginationTableTest {

	/**
	 * Every delete and insert in setUp is scoped to this id, so rows of other users in the same
	 * tables never reach the counts.
	 */
	private static final int USER_ID = 7013;

	@BeforeEach
	void setUp() throws Exception {
		TestDatabases.reset();
		TestDatabases.useMariaDB();
		try (Connection conn = JDBCConnector.getConnection()) {
			// Deleting before inserting keeps rows left by an earlier run from doubling the
			// expected counts.
			conn.createStatement().execute("DELETE FROM gc_report WHERE user_id = " + USER_ID);
			conn.createStatement().execute("DELETE FROM ft_report WHERE user_id = " + USER_ID);
			// Only a, b and c are active WEB rows; d is inactive and e is of type API, and the
			// assertions count neither.
			conn.createStatement().execute("INSERT INTO gc_report (user_id, o_file_name, report_type, tags, report_active, uploaded_date) VALUES "
					+ "(7013, 'a.log', 'WEB', 'prod', TRUE, '2024-05-01'), (7013, 'b.log', 'WEB', 'test', TRUE, '2024-05-02'), "
					+ "(7013, 'c.log', 'WEB', 'prod', TRUE, '2024-05-03'), (7013, 'd.log', 'WEB', 'prod', FALSE, '2024-05-04'), "
					+ "(7013, 'e.log', 'API', 'prod', TRUE, '2024-05-05')");
			// The single ft_report row is what FT_REPORT counts, apart from the gc_report rows.
			conn.createStatement().execute("INSERT INTO ft_report (user_id, o_file_name, report_type, uploaded_date) VALUES (7013, 'f.txt', 'WEB', '2024-05-06')");
		}
	}

	@AfterEach
	void tearDown() throws Exception {
		TestDatabases.reset();
	}

	@Test
	void pagesTheUsersActiveReportsOfTheType() {
		// Sorted descending, the three active WEB rows run c, b, a, so start 1 and length 2 skip c
		// and return b then a.
		DataTableRequest newestFirst = request(PaginationTable.GC_REPORT, "", 1, 2);

		// The total stays 3 whatever the page bounds are.
		assertEquals(3, PaginationTable.GC_REPORT.selectAllRecords(newestFirst));
		assertEquals(List.of("b.log", "a.log"), fileNames(PaginationTable.selectFilteredRecords(newestFirst)));
		assertEquals(3, PaginationTable.getFilteredRecordCount(newestFirst));
		// The same helper pointed at FT_REPORT counts only the one row of its own table.
		assertEquals(1, PaginationTable.FT_REPORT.selectAllRecords(request(PaginationTable.FT_REPORT, "", 0, 10)));
	}

	@Test
	void searchesThePageWithQuotesKeptInTheLiteral() {
		DataTableRequest prod = request(PaginationTable.GC_REPORT, "prod", 0, 10);
		// Among the active WEB rows only a and c carry the prod tag, so b drops out.
		assertEquals(List.of("c.log", "a.log"), fileNames(PaginationTable.selectFilteredRecords(prod)));
		assertEquals(2, PaginationTable.getFilteredRecordCount(prod));
		// A search text with double quotes, an OR, an equals test and a trailing backslash finds
		// nothing, which shows the text is matched as a literal and does not widen the query.
		assertEquals(0, PaginationTable.getFilteredRecordCount(request(PaginationTable.GC_REPORT, "x\" OR \"1\"=\"1\\", 0, 10)));
	}

	private static DataTableRequest request(PaginationTable module, String search, int start, int length) {
		return new DataTableRequest(module, USER_ID, "WEB", new Search(search), List.of(new Order(1, "desc")),
				List.of(new Column("o_file_name"), new Column("uploaded_date")), start, length);
	}

	private static List<String> fileNames(List<? extends Object> records) {
		// Each record is cast to JSONObject, so a record of another type fails the test with a
		// ClassCastException.
		return records.stream().map(record -> ((JSONObject) record).getString("o_file_name")).collect(Collectors.toList());
	}
}
