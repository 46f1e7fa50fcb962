package com.renvalor.framework.db;

import com.renvalor.util.AppOfferingEnum;
import com.renvalor.util.ExceptionUtil;

import java.sql.SQLException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Base of the creators in this package (H2 and MSSQL), which keep the log-error, incident and
 * key-value tables. They run through the same init() as the enterprise schema creators; the steps
 * of the enterprise schema are empty here. Their own tables are created in the enterprise edition
 * whether or not the enterprise schema lives in PostgreSQL.
 */
public abstract class EnterpriseDBCreater extends com.renvalor.framework.connector.EnterpriseDBCreater {

	private static final Logger s_logger = LogManager.getLogger(EnterpriseDBCreater.class);

	@Override
	public void createDB() {
		try {
			if (AppOfferingEnum.isEnterprise()) {
				this.createLogErrorTable();
				this.createYCIncidentsInfoTable();
				this.createKeyValueTable();
				this.alterYCIncidentsInfoTable();
			}
		} catch (Exception e) {
			s_logger.error("Failed to create DB: " + ExceptionUtil.getDetails(e));
		}
	}

	@Override
	public void createUserTable() {}

	@Override
	public void createSeatLicenseTrackerTable() {}

	@Override
	public void createYCAnalysisLimitTable() {}

	@Override
	public void createOrgTable() {}

	@Override
	public void createUserOrgTable() {}

	@Override
	public void createIdpGroupMapperTable() {}

	@Override
	public void createLicenseeOrgTable() {}

	@Override
	public void createM3MetricsTables() {}

	@Override
	public void createRole() {}

	@Override
	public void insertRoles() {}

	@Override
	public void updateUserOrg() {}

	@Override
	public void createIndex(String indexName, String createQuery) {}

	@Override
	public void createAppLogMyPatternTable() {}

	@Override
	public void alterYcApplogMyPatternTable() throws SQLException {}

	@Override
	public void alterYCIncidentsInfoTableSummaryColumn() throws SQLException {}

	@Override
	public void updateOrg() {}

	@Override
	public void createConversationsTable() {}

	@Override
	public void ybConversationsTableUpdates() {}

	@Override
	public void createMessagesTable() {}

	@Override
	public void ybMessagesTableUpdates() {}

	@Override
	public void createDocumentTable() {}

	@Override
	public void updateYbDocumentTable() {}

	@Override
	public void createYbMessageReportMetaDataTable() {}

	@Override
	public void ybMessagesTableUpdatesForRCA() {}

	@Override
	public void createLLMUsageTable() throws SQLException {}

	@Override
	public void createLLMUsageIndex() throws SQLException {}
}
