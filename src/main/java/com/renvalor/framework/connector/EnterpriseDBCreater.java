/*
 * Supplies the shared bootstrap for embedded enterprise databases, while each concrete creator
 * provides the SQL for every step. init() runs initCredentials and then createDB at most once per
 * concrete class until reset() clears the shared set. createDB acts only on an enterprise offering
 * without PostgreSQL configured. It then creates and alters tables in a fixed order, adds indexes
 * after their tables exist, and builds the metrics tables last. Any exception stops the remaining
 * steps and is only logged.
 */
package com.renvalor.framework.connector;

import com.renvalor.util.AppOfferingEnum;
import com.renvalor.util.ExceptionUtil;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class EnterpriseDBCreater implements IEnterpriseDBCreater {

	private static final Logger s_logger = LogManager.getLogger(EnterpriseDBCreater.class);

	/**
	 * The creator classes that have initialized, so each creator (H2, MSSQL, PostgreSQL) loads its
	 * own credentials once, and a creator built again while it initializes does not repeat it.
	 */
	private static final Set<Class<?>> initializedCreators = ConcurrentHashMap.newKeySet();

	/**
	 * Counts indexes with the bound name; the ? is bound to one of the index-name constants below.
	 */
	protected static final String CHECK_INDEX_QUERY = "SELECT COUNT(*) FROM INFORMATION_SCHEMA.INDEXES WHERE INDEX_NAME = ?";

	private static final String INDEX_USER_ORG_USER_ID_ORG_ID = "idx_user_org_user_id_org_id";
	private static final String INDEX_USER_ORG_USER_ID_ORG_ID_QUERY = "CREATE INDEX idx_user_org_user_id_org_id ON user_org(user_id, org_id)";

	private static final String INDEX_USER_EE_USER_ID = "idx_user_ee_user_id";
	private static final String INDEX_USER_EE_USER_ID_QUERY = "CREATE INDEX idx_user_ee_user_id ON user_ee(user_id)";
	
	private static final String IDX_MESSAGE_USER_ID = "idx_messages_user_id";
	/**
	 * Some index statements carry IF NOT EXISTS and others do not; the index name is passed
	 * alongside each statement to createIndex.
	 */
	private static final String IDX_MESSAGE_USER_ID_QUERY = "CREATE INDEX IF NOT EXISTS idx_messages_user_id ON yb_messages(user_id);";
	
	private static final String IDX_MESSAGE_CONVERSATION_ID = "idx_messages_conversation_id";
	private static final String IDX_MESSAGE_CONVERSATION_ID_QUERY = "CREATE INDEX IF NOT EXISTS idx_messages_conversation_id ON yb_messages(conversation_id);";

	private static final String IDX_MESSAGE_CREATED_AT = "idx_messages_created_at";
	private static final String IDX_MESSAGE_CREATED_AT_QUERY = "CREATE INDEX IF NOT EXISTS idx_messages_created_at ON yb_messages(created_at);";

	private static final String IDX_CONVERSATION_USER_ID = "idx_conversations_user_id";
	private static final String IDX_CONVERSATION_USER_ID_QUERY = "CREATE INDEX IF NOT EXISTS idx_conversations_user_id ON yb_conversations(user_id);";

	private static final String IDX_CONVERSATION_UPDATED_AT = "idx_conversations_updated_at";
	private static final String IDX_CONVERSATION_UPDATED_AT_QUERY = "CREATE INDEX IF NOT EXISTS idx_conversations_updated_at ON yb_conversations(updated_at);";

	private static final String IDX_DOCUMENT_CON = "idx_documents_conv";
	private static final String IDX_DOCUMENT_CON_QUERY = "CREATE INDEX " + IDX_DOCUMENT_CON + " ON yb_documents(conversation_id);";

	private static final String IDX_DOCUMENT_MSG = "idx_documents_msg";
	private static final String IDX_DOCUMENT_MSG_QUERY = "CREATE INDEX " + IDX_DOCUMENT_MSG + " ON yb_documents(message_id);";

	private static final String IDX_DOCUMENT_HASH_SIZE = "idx_documents_hash_size";
	private static final String IDX_DOCUMENT_HASH_SIZE_QUERY = "CREATE INDEX " + IDX_DOCUMENT_HASH_SIZE + " ON yb_documents(sha256, size_bytes);";

	private static final String IDX_MESSAGES_CONV_HIDE = "idx_yb_messages_conv_hide";
	private static final String IDX_MESSAGES_CONV_HIDE_QUERY = "CREATE INDEX " + IDX_MESSAGES_CONV_HIDE + " ON yb_messages (conversation_id, hide_from_ui);";

	protected void init() {
		// The log shows whether this concrete class already ran setup before this call.
		s_logger.info("Is enterprise DB initialized - " + initializedCreators.contains(getClass()));
		// Marked before any setup runs. A failure inside initCredentials or createDB is therefore
		// not retried until reset() is called.
		if(initializedCreators.add(getClass())) {
			initCredentials();
			createDB();
		}

	}
	
	/**
	 * Clears the flags so the next init() runs credentials and schema setup again.
	 */
	public static void reset() {
		// Clears every creator class at once, not only the caller's.
		initializedCreators.clear();
	}

	public void createDB() {
		try {
			// Runs only for the enterprise offering when PostgreSQL is not configured; otherwise
			// nothing is created here.
			if(AppOfferingEnum.isEnterprise() && !PostgresDBCreator.isPostGresConfigured()) {
				s_logger.info("Local DB creation started.");
				// The order matters: tables are created before the statements that alter, update
				// or index them.
				this.createUserTable();
				this.createYCAnalysisLimitTable();
				this.createSeatLicenseTrackerTable();
				this.createOrgTable();
				this.createUserOrgTable();
				this.createIdpGroupMapperTable();
				this.createLicenseeOrgTable();
				this.createLogErrorTable();
				this.createYCIncidentsInfoTable();
				this.createKeyValueTable();
				// Alters follow the table creation they depend on, so moving one above its create
				// would fail on a missing table.
				this.alterYCIncidentsInfoTable();
				// The role table has to exist before insertRoles fills it.
				this.createRole();
				this.insertRoles();
				this.updateUserOrg();
				this.createAppLogMyPatternTable();
				this.alterYcApplogMyPatternTable();
				this.alterYCIncidentsInfoTableSummaryColumn();
				this.updateOrg();
				this.createConversationsTable();
				this.ybConversationsTableUpdates();
				this.createMessagesTable();
				this.ybMessagesTableUpdates();
				this.createDocumentTable();
				this.updateYbDocumentTable();
				this.createYbMessageReportMetaDataTable();
				this.ybMessagesTableUpdatesForRCA();
				this.createLLMUsageTable();
				this.createLLMUsageIndex();

				s_logger.info("Local DB created.");

				s_logger.info("Creating index");
				// Indexes are created only after every table they reference exists.
				this.createIndex(INDEX_USER_EE_USER_ID, INDEX_USER_EE_USER_ID_QUERY);
				this.createIndex(INDEX_USER_ORG_USER_ID_ORG_ID, INDEX_USER_ORG_USER_ID_ORG_ID_QUERY);

				this.createIndex(IDX_MESSAGE_USER_ID, IDX_MESSAGE_USER_ID_QUERY);
				this.createIndex(IDX_MESSAGE_CONVERSATION_ID, IDX_MESSAGE_CONVERSATION_ID_QUERY);
				this.createIndex(IDX_MESSAGE_CREATED_AT, IDX_MESSAGE_CREATED_AT_QUERY);

				this.createIndex(IDX_CONVERSATION_USER_ID, IDX_CONVERSATION_USER_ID_QUERY);
				this.createIndex(IDX_CONVERSATION_UPDATED_AT, IDX_CONVERSATION_UPDATED_AT_QUERY);

				this.createIndex(IDX_DOCUMENT_CON, IDX_DOCUMENT_CON_QUERY);
				this.createIndex(IDX_DOCUMENT_MSG, IDX_DOCUMENT_MSG_QUERY);
				this.createIndex(IDX_DOCUMENT_HASH_SIZE, IDX_DOCUMENT_HASH_SIZE_QUERY);

				this.createIndex(IDX_MESSAGES_CONV_HIDE, IDX_MESSAGES_CONV_HIDE_QUERY);

				
				s_logger.info("Created index");

				// Metrics tables come last, so a failure in any earlier step leaves them
				// uncreated.
				this.createM3MetricsTables();
			}

		}catch (Exception e) {
			// The exception is swallowed, so init() returns normally and the class stays marked as
			// initialized.
			s_logger.error("Failed to create DB: " + ExceptionUtil.getDetails(e));
		}
	}

}
