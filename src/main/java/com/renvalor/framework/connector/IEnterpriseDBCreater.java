/*
 * Declares the operations each embedded database creator must supply. EnterpriseDBCreater.createDB
 * calls the table, alter and index steps in a fixed order, and init() calls initCredentials first.
 */
package com.renvalor.framework.connector;

import java.sql.Connection;
import java.sql.SQLException;

public interface IEnterpriseDBCreater {


	/**
	 * The checked exceptions reach the caller; they are not wrapped here.
	 */
	Connection getConnection() throws ClassNotFoundException, SQLException;

	public boolean isConfigPresent();

	void initCredentials();

	void createUserTable();

	void createSeatLicenseTrackerTable();

	void createYCAnalysisLimitTable();

	void createOrgTable();

	void createUserOrgTable();

	void createIdpGroupMapperTable();

	void createLicenseeOrgTable();

	void createLogErrorTable();

	void createYCIncidentsInfoTable();
	
	void createKeyValueTable();
	
	void alterYCIncidentsInfoTable();
	
	void createM3MetricsTables();
	
	void createRole();

	void insertRoles();
	
	void updateUserOrg();

	/**
	 * Receives both the index name and its full CREATE INDEX statement.
	 */
	void createIndex(String indexName, String createQuery);
	
	void createAppLogMyPatternTable();
	
	/**
	 * These steps may throw SQLException; createDB catches any exception and stops the remaining
	 * steps.
	 */
	void alterYcApplogMyPatternTable() throws SQLException;
	
	void alterYCIncidentsInfoTableSummaryColumn() throws SQLException;
	
	void updateOrg();
	
	void createConversationsTable();
	
	void ybConversationsTableUpdates();
	
	void createMessagesTable();
	
	void ybMessagesTableUpdates();
	
	void createDocumentTable();
	
	void updateYbDocumentTable();
	
	void createYbMessageReportMetaDataTable();
	
	void ybMessagesTableUpdatesForRCA();
	
	void createLLMUsageTable() throws SQLException;
	
	void createLLMUsageIndex() throws SQLException;
}
