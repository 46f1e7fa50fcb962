package com.renvalor.common.pagination.entity;

import java.util.List;

/**
 * One page asked for by a DataTables table that pages on the server: the user's active reports of
 * one type in the module's table, the search text, the ordering column and direction, and the
 * page's first row and length.
 */
public class DataTableRequest {

	private final PaginationTable module;
	private final int userId;
	private final String reportType;
	private final Search search;
	private final List<Order> orders;
	private final List<Column> columns;
	private final int start;
	private final int length;

	public DataTableRequest(PaginationTable module, int userId, String reportType, Search search, List<Order> orders,
			List<Column> columns, int start, int length) {
		this.module = module;
		this.userId = userId;
		this.reportType = reportType;
		this.search = search;
		this.orders = orders;
		this.columns = columns;
		this.start = start;
		this.length = length;
	}

	public PaginationTable getModule() {
		return module;
	}

	public int getUserId() {
		return userId;
	}

	public String getReportType() {
		return reportType;
	}

	public Search getSearch() {
		return search;
	}

	public List<Order> getOrders() {
		return orders;
	}

	public List<Column> getColumns() {
		return columns;
	}

	public int getStart() {
		return start;
	}

	public int getLength() {
		return length;
	}

	public record Search(String value) {
		public String getValue() {
			return value;
		}
	}

	/** The index of the column to order by, in the columns list, and "asc" or "desc". */
	public record Order(int column, String dir) {
		public int getColumn() {
			return column;
		}

		public String getDir() {
			return dir;
		}
	}

	/** A table column, by the name of its database column. */
	public record Column(String name) {
		public String getName() {
			return name;
		}
	}
}
