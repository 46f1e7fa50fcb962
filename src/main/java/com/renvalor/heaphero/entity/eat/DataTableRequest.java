/*
 * Holds the inputs of one table-data request as a plain mutable bean: paging, sort order, column,
 * search text, grouping, parent and origin ids, the servlet request itself, and a set of indexes,
 * flags and a package name used when walking a nested result tree. Nothing is validated or
 * derived, so each getter returns exactly what its setter last stored, or the Java default (0,
 * false, 0.0 or null) before that.
 */
package com.renvalor.heaphero.entity.eat;

import com.eat.util.entity.Order;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class DataTableRequest {

	/**
	 * No range is enforced on the paging fields, so a page size or page number of zero or less is
	 * stored as given and the caller must supply sensible values.
	 */
	private int draw;
	private int pageSize;
	private int pageNumber;
	private Order order;

	private String column;
	private String searchText;
	private String groupBy;
	private int parentId;
	private int originId;

	/**
	 * Keeps the servlet request object as passed in, so an instance belongs to that one request.
	 */
	private HttpServletRequest request;

	/**
	 * Ordered ids leading to a node in a result tree; the setter keeps the caller's list itself,
	 * so later changes to that list are visible through the getter.
	 */
	private List<Integer> idPathInResultTree;
	private String type;
	private int rootNodeIndex;
	private int classNodeIndex;
	private int skip;
	private boolean isFirstNonNativeFrame;
	private int stackNodeIndex;
	private boolean isRootNode;
	private String packageName;
	private double parentPercentage;

	public int getDraw() {
		return draw;
	}

	public void setDraw(int draw) {
		this.draw = draw;
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public int getPageNumber() {
		return pageNumber;
	}

	public void setPageNumber(int pageNumber) {
		this.pageNumber = pageNumber;
	}

	public Order getOrder() {
		return order;
	}

	public void setOrder(Order order) {
		this.order = order;
	}

	public String getColumn() {
		return column;
	}

	public void setColumn(String column) {
		this.column = column;
	}

	/**
	 * The value is stored in searchText but exposed as the bean property search, so binding by
	 * property name must use search.
	 */
	public String getSearch() {
		return searchText;
	}

	public void setSearch(String searchText) {
		this.searchText = searchText;
	}

	public String getGroupBy() {
		return groupBy;
	}

	public void setGroupBy(String groupBy) {
		this.groupBy = groupBy;
	}

	public int getParentId() {
		return parentId;
	}

	public void setParentId(int parentId) {
		this.parentId = parentId;
	}

	public HttpServletRequest getRequest() {
		return request;
	}

	public void setRequest(HttpServletRequest request) {
		this.request = request;
	}

	public List<Integer> getIdPathInResultTree() {
		return idPathInResultTree;
	}

	public void setIdPathInResultTree(List<Integer> idPathInResultTree) {
		this.idPathInResultTree = idPathInResultTree;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getRootNodeIndex() {
		return rootNodeIndex;
	}

	public void setRootNodeIndex(int rootNodeIndex) {
		this.rootNodeIndex = rootNodeIndex;
	}

	public int getClassNodeIndex() {
		return classNodeIndex;
	}

	public void setClassNodeIndex(int classNodeIndex) {
		this.classNodeIndex = classNodeIndex;
	}

	public int getOriginId() {
		return originId;
	}

	public void setOriginId(int originId) {
		this.originId = originId;
	}

	public int getSkip() {
		return skip;
	}

	public void setSkip(int skip) {
		this.skip = skip;
	}

	/**
	 * The boolean accessors drop the is prefix of their fields, which gives the bean properties
	 * firstNonNativeFrame and rootNode.
	 */
	public boolean isFirstNonNativeFrame() {
		return isFirstNonNativeFrame;
	}

	public void setFirstNonNativeFrame(boolean isFirstNonNativeFrame) {
		this.isFirstNonNativeFrame = isFirstNonNativeFrame;
	}

	public int getStackNodeIndex() {
		return stackNodeIndex;
	}

	public void setStackNodeIndex(int stackNodeIndex) {
		this.stackNodeIndex = stackNodeIndex;
	}

	public boolean isRootNode() {
		return isRootNode;
	}

	public void setRootNode(boolean isRootNode) {
		this.isRootNode = isRootNode;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public double getParentPercentage() {
		return parentPercentage;
	}

	public void setParentPercentage(double parentPercentage) {
		this.parentPercentage = parentPercentage;
	}
}
