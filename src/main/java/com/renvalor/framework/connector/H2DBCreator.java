/*
 * Builds and migrates the application's relational schema on H2, either an embedded file under the
 * upload directory or a server described by h2-connector.xml. A lazily made singleton holds the
 * credentials that initCredentials sets, and getConnection builds one static HikariCP pool on
 * first use from them, falling back to the embedded defaults. The schema methods borrow a pooled
 * connection and hand it back through try-with-resources. The create methods use CREATE TABLE IF
 * NOT EXISTS, and most ALTERs first look the column up in INFORMATION_SCHEMA.COLUMNS, so running
 * the whole set again leaves existing tables as they are. Foreign keys need an order: user_ee
 * before yc_analysis_limit, that before org, and both user_ee and org before user_org,
 * licensee_org and idp_group_mapper; yb_conversations before yb_messages, and both before
 * yb_documents and yb_message_report_metadata.
 */
package com.renvalor.framework.connector;

import com.renvalor.dao.RoleDAO;
import com.renvalor.dao.RoleDAOFactory;
import com.renvalor.dao.RoleResidentDAO;
import com.renvalor.entity.Role;
import com.renvalor.framework.entity.RoleEnum;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;
import com.renvalor.util.StringUtil;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;
import com.zaxxer.hikari.HikariPoolMXBean;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.h2.Driver;

/**
 * One instance per run, reached through getInstance; the pool and the credentials it reads are
 * static, so they are shared no matter how many instances reset and getInstance produce.
 */
public class H2DBCreator extends EnterpriseDBCreater {

	private static final Logger s_logger = LogManager.getLogger(H2DBCreator.class);
	/**
	 * Handed to HikariCP as a class name so the pool loads the H2 driver by name.
	 */
	private static final String DB_DRIVER = Driver.class.getName();
	/**
	 * Computed once when the class loads, so a later change to the upload directory does not move
	 * the embedded database. DATABASE_TO_UPPER=false keeps unquoted identifiers in the case they
	 * are written, which is why the INFORMATION_SCHEMA lookups below can match lowercase names
	 * such as 'user_org'. CASE_INSENSITIVE_IDENTIFIERS=TRUE lets SQL name a table in any case, as
	 * framework.db.H2DBCreator does on this same file (whichever opens it first sets these for the
	 * run, so both URLs carry them). AUTO_SERVER=TRUE lets a second process open the same database
	 * file through a server H2 starts on its own.
	 */
	private static final String DB_URL = "jdbc:h2:" + H2DBCreator.dbFilePath() + ";DATABASE_TO_UPPER=false;CASE_INSENSITIVE_IDENTIFIERS=TRUE;AUTO_SERVER=TRUE";
	/**
	 * Embedded-mode defaults, used by initCredentials when no connector file exists and by
	 * credentialOrDefault, getUserName and getDBURL whenever a loaded value fails
	 * StringUtil.isValid.
	 */
	private static final String DB_USER = "username";
	private static final String DB_PASSWORD = "password";
	private static final String CONNECTOR_PROPERTIES_LOCATION = "h2-connector.xml";
	private static final String H2_URL="H2_URL";
	private static final String H2_USER="H2_USER";
	private static final String H2_PASSWORD="H2_PASSWORD";
	/**
	 * Written by initCredentials and read only when the pool is built, so changing them after the
	 * first getConnection has no effect until closeDataSource drops the pool.
	 */
	private static String dbURL;
	private static String dbUser;
	private static String dbPassword;
	
	/**
	 * Volatile so that a thread passing the unlocked null check in getInstance sees a fully
	 * constructed instance, not one whose constructor is still running.
	 */
	private static volatile H2DBCreator h2DBCreator = null;
	
	/**
	 * Private so instances come only from getInstance; the inherited init() runs once per instance
	 * made.
	 */
	private H2DBCreator() {
		init();
	}
	
	/**
	 * Double-checked locking: the outer check avoids the lock once the instance exists, and the
	 * inner check stops two threads that both saw null from each building one.
	 */
	public static H2DBCreator getInstance() {
		s_logger.info("H2DBCreator - " + h2DBCreator);
		if(h2DBCreator == null) {
			synchronized (H2DBCreator.class) {
				if(h2DBCreator == null) {
					h2DBCreator = new H2DBCreator();
				}	
			}
		}
		return h2DBCreator;
	}
	
	/**
	 * Clears only the singleton reference, so the next getInstance builds a new instance and runs
	 * init() again; the pool in residentDBDataSource is left open and keeps its credentials.
	 */
	public static void reset() {
		h2DBCreator = null;
	}
	
	/**
	 * Also runs during class loading to build DB_URL, so it must not depend on instance state.
	 */
	public static String dbFilePath() {
		String uploadDirectory = FileUtil.getUploadDirAbsFilePath();
		
		// An upload directory that fails StringUtil.isValid falls back to the working directory,
		// giving ./database/yc-db with a "/" separator.
		String uploadDir = (StringUtil.isValid(uploadDirectory))? uploadDirectory : ".";
		
		// Adds a separator only when one is missing, for example "/srv/up" and "/srv/up/" both
		// give "/srv/up/database/yc-db".
		return new StringBuilder(uploadDir)
				.append((uploadDir.endsWith(File.separator) ? "" : File.separatorChar))
				.append("database")
				.append(File.separator)
				.append("yc-db")
				.toString();
	}

	/**
	 * Initializing H2 DB credentials from *-connector.xml
	 */
	@Override
	public void initCredentials() {
		// The file's presence alone picks server mode, and the properties are then read from that
		// same location.
		if(isConfigPresent()) {
			s_logger.info("Initializing H2 DB server credentials");
			//User is expected to have *-connector.xml file in case of H2 
			Properties h2Properties = FileUtil.loadProperties(CONNECTOR_PROPERTIES_LOCATION);
			// String.valueOf on an absent key gives the four-letter text "null", not a Java null,
			// and that text is what credentialOrDefault later tests with StringUtil.isValid.
			dbURL = String.valueOf(h2Properties.get(H2_URL));
			dbUser = String.valueOf(h2Properties.get(H2_USER));
			dbPassword = String.valueOf(h2Properties.get(H2_PASSWORD));
		}else {
			s_logger.info("Initializing embedded H2 DB credentials");
			// With no connector file the fixed embedded URL and account are used, pointing at the
			// yc-db file computed when the class loaded.
			dbURL = DB_URL;
			dbUser = DB_USER;
			dbPassword = DB_PASSWORD;
		}
	}

	/**
	 * Volatile and set under a lock so only the first startMonitoring call schedules a timer;
	 * later calls, even with another data source, return at once.
	 */
	private static volatile boolean monitorStarted = Boolean.FALSE;

	/**
	 * Prints pool counters for the given data source to standard output, not through the logger,
	 * starting at once and then every 10,000 ms, that is every 10 seconds.
	 */
	public static void startMonitoring(HikariDataSource dataSource) {
		// The check and the set happen inside one lock, so two threads calling together cannot
		// both see false and start two timers.
		synchronized (JDBCConnector.class) {
			if (monitorStarted) return;
			monitorStarted = true;
		}

		// A daemon timer thread does not keep the JVM alive at shutdown.
		Timer timer = new Timer("H2-HikariCP-Monitor", true); // daemon = true
		// scheduleAtFixedRate keeps a 10-second cadence measured from the start, so a slow run is
		// followed by catch-up runs rather than a drifting schedule.
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				// Every exception is caught inside run, because an exception escaping a TimerTask
				// ends the Timer's thread and stops all further reports.
				try {
					HikariPoolMXBean poolBean = dataSource.getHikariPoolMXBean();
					System.out.printf(
							"H2 HikariCP - Pool: %s | Total: %d | Active: %d | Idle: %d | Awaiting: %d%n",
							dataSource.getPoolName(),
							poolBean.getTotalConnections(),
							poolBean.getActiveConnections(),
							poolBean.getIdleConnections(),
							poolBean.getThreadsAwaitingConnection()
					);
				} catch (Exception e) {
					System.err.println("Failed to log HikariCP metrics: " + e.getMessage());
				}
			}
		}, 0, 10_000); // every 10 seconds
	}
	
	/**
	 * Volatile for the double-checked build in initDataSource; it is null before the first
	 * connection and again after closeDataSource.
	 */
	private static volatile HikariDataSource residentDBDataSource = null;
	/**
	 * Each call borrows a pooled connection, and the first call also builds the pool; callers must
	 * close the connection to return it to the pool.
	 */
	@Override
	public Connection getConnection() throws SQLException {
		return initDataSource().getConnection();
	}

	/**
	 * Same double-checked pattern as getInstance, locked on the class, so one pool is built even
	 * when many threads ask for their first connection together.
	 */
	private static HikariDataSource initDataSource() {
		if(residentDBDataSource == null) {
			synchronized (H2DBCreator.class) {
				if(residentDBDataSource == null) {
					residentDBDataSource = buildDataSource();
					s_logger.info("H2: Initialized the connection pool - " + residentDBDataSource.getPoolName() );
				}
			}
		}
		return residentDBDataSource;
	}

	/**
	 * Reads the static credentials at this moment; credentials set later are not seen by this
	 * pool.
	 */
	private static HikariDataSource buildDataSource() {
		HikariConfig config = new HikariConfig();
		// System.nanoTime gives each rebuilt pool a distinct name, which keeps the MBeans that
		// HikariCP registers under the pool name from colliding after closeDataSource and a
		// rebuild.
		config.setPoolName("H2-Pool-" + System.nanoTime());
		config.setDriverClassName(DB_DRIVER);
		// Each setting falls back on its own, so a file with a valid URL but an invalid user gets
		// the file's URL with the embedded user name.
		config.setJdbcUrl(credentialOrDefault(dbURL, DB_URL));
		config.setUsername(credentialOrDefault(dbUser, DB_USER));
		config.setPassword(credentialOrDefault(dbPassword, DB_PASSWORD));

		// Tune as needed:
		config.setMaximumPoolSize(10);
		// At most 10 connections, with HikariCP trying to keep 5 idle; a getConnection that waits
		// 10 seconds without a free connection fails with SQLException.
		config.setMinimumIdle(5);
		// Idle connections above the minimum of 5 are retired after 30,000 ms, that is 30 seconds.
		config.setIdleTimeout(30000);
		config.setConnectionTimeout(10000);
		// 30 * 60 * 1000 = 1,800,000 ms, so each connection is replaced after at most 30 minutes.
		config.setMaxLifetime(30 * 60 * 1000);
		// A connection held out of the pool for more than 5,000 ms is logged by HikariCP as a
		// possible leak; it is not closed.
		config.setLeakDetectionThreshold(5000);
		// Exposes the pool bean, which the monitor reads through getHikariPoolMXBean.
		config.setRegisterMbeans(Boolean.TRUE); // optional
		return new HikariDataSource(config);
	}

	/**
	 * Returns the first argument when valid, else the second.
	 */
	public static String credentialOrDefault(String actual, String alternative) {
		if(StringUtil.isValid(actual)) {
			return actual;
		}else {
			return alternative;
		}
	}

	/**
	 * Uses the same fallback rule as buildDataSource, so it reports the user the pool was or would
	 * be built with, unless the credentials changed after the build.
	 */
	public static String getUserName() {
		return (StringUtil.isValid(dbUser)) ? dbUser : DB_USER;
	}

	/**
	 * Uses the same fallback as buildDataSource, reporting the embedded URL when no valid URL was
	 * loaded.
	 */
	public static String getDBURL() {
		return (StringUtil.isValid(dbURL)) ? dbURL : DB_URL;
	}
	
	/**
	 * Takes the same lock as initDataSource, so a close cannot interleave with a build; the next
	 * getConnection then builds a new pool from the current credentials.
	 */
	public static void closeDataSource() {
		synchronized (H2DBCreator.class) {
			if (residentDBDataSource != null) {
				residentDBDataSource.close();
				residentDBDataSource = null;
			}
		}
	}
	
	/**
	 * The result decides between server and embedded credentials in initCredentials.
	 */
	@Override
	public boolean isConfigPresent() {
		//User is expected to have *-connector.xml file in case of H2 
		return FileUtil.exists(CONNECTOR_PROPERTIES_LOCATION);
	}
	
    /**
     * Needs yb_llm_usage to exist, so createLLMUsageTable must run first; unlike most methods
     * here, failures reach the caller as SQLException.
     */
    @Override
    public void createLLMUsageIndex() throws SQLException {
    	// One composite index on (user_id, created_at) serves lookups by user alone as well as by
    	// user and time range.
    	try(Connection connection = getConnection();
    			Statement statement = connection.createStatement()) {

    		StringBuilder query = new StringBuilder();
    		query.append("CREATE INDEX IF NOT EXISTS idx_llm_usage_user_created ")
    		.append("ON yb_llm_usage(user_id, created_at)");

    		statement.executeUpdate(query.toString());
    		s_logger.info("createLLMUsageIndex created successfully.");
    	}
    }
	
    /**
     * Throws SQLException to the caller rather than logging, and must run before
     * createLLMUsageIndex.
     */
    @Override
    public void createLLMUsageTable() throws SQLException {
    	try(Connection connection = getConnection();
    			Statement statement = connection.createStatement()) {

    		StringBuilder query = new StringBuilder();
    		// Has no foreign keys, so it can be created in any order; the three token counts
    		// default to 0 when an insert omits them.
    		query.append("CREATE TABLE IF NOT EXISTS yb_llm_usage (")
    		.append("id BIGINT AUTO_INCREMENT PRIMARY KEY, ")
    		.append("user_id INT NULL, ")
    		.append("conversation_id BIGINT NOT NULL, ")
    		.append("message_id BIGINT NULL, ")
    		.append("input_tokens BIGINT NOT NULL DEFAULT 0, ")
    		.append("output_tokens BIGINT NOT NULL DEFAULT 0, ")
    		.append("total_tokens BIGINT NOT NULL DEFAULT 0, ")
    		.append("llm_provider VARCHAR(64) NOT NULL, ")
    		.append("llm_model VARCHAR(128) NULL, ")
    		.append("created_at TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP")
    		.append(")");

    		statement.executeUpdate(query.toString());
    		s_logger.info("createLLMUsageTable created successfully.");
    	}
    }
    
    /**
     * Other tables reference user_ee.user_id, so this must run before them; failures are only
     * logged.
     */
    @Override
    public void createUserTable() {
		try(Connection connection = getConnection();
				Statement statement = connection.createStatement()){
			// New users count as verified unless an insert sets is_verified to FALSE.
			String createUserTable = "CREATE TABLE IF NOT EXISTS user_ee (user_id INT AUTO_INCREMENT PRIMARY KEY, email VARCHAR(100), name VARCHAR(250), is_verified BOOLEAN NOT NULL DEFAULT TRUE, last_visited_org_id INT, default_org_id INT, last_updated TIMESTAMP DEFAULT CURRENT_TIMESTAMP)";
			statement.executeUpdate(createUserTable);
			s_logger.info("user table created successfully.");
		}catch(Exception e) {
			s_logger.error("Failed to create user table in DB: "+ExceptionUtil.getDetails(e));
		}
    	
    }
    
    /**
     * References user_ee, so run createUserTable first; if it is missing the error is logged and
     * the table is not made.
     */
    @Override
    public void createYCAnalysisLimitTable() {
		try(Connection connection = getConnection();
				Statement statement = connection.createStatement()){
			// The foreign key rejects a user_id absent from user_ee.
			String createYCAnalysisLimitTable = "CREATE TABLE IF NOT EXISTS yc_analysis_limit (yc_analysis_limit_id INT AUTO_INCREMENT PRIMARY KEY, user_id INT NOT NULL, ac_monthly_limit INT, ic_monthly_limit INT, last_updated TIMESTAMP DEFAULT CURRENT_TIMESTAMP, FOREIGN KEY (user_id) REFERENCES user_ee (user_id))";
			statement.executeUpdate(createYCAnalysisLimitTable);
			s_logger.info("yc_analysis_limit table created successfully.");
		}catch(Exception e) {
			s_logger.error("Failed to create yc_analysis_limit table in DB: "+ExceptionUtil.getDetails(e));
		}
    	
    }
    
    /**
     * Must follow createYCAnalysisLimitTable because of its foreign key, and must precede
     * user_org, licensee_org and idp_group_mapper, which reference org.
     */
    @Override
    public void createOrgTable() {
		try(Connection connection = getConnection();
				Statement statement = connection.createStatement()){
			// is_idp_group is already in this statement; updateOrg adds it only to org tables made
			// without it.
			String createOrgTable = "CREATE TABLE IF NOT EXISTS org (org_id INT AUTO_INCREMENT PRIMARY KEY, org_name VARCHAR (100) NOT NULL, yc_analysis_limit_id INT, is_idp_group boolean not null default false, created_by INT NOT NULL, last_updated TIMESTAMP DEFAULT CURRENT_TIMESTAMP, FOREIGN KEY (yc_analysis_limit_id) REFERENCES yc_analysis_limit (yc_analysis_limit_id))";
			statement.executeUpdate(createOrgTable);
			s_logger.info("org table created successfully.");
		}catch(Exception e) {
			s_logger.error("Failed to create org table in DB: "+ExceptionUtil.getDetails(e));
		}
    	
    }
    
    /**
     * Needs both user_ee and org to exist first; role_id is not in this statement and is added by
     * updateUserOrg.
     */
    @Override
    public void createUserOrgTable() {
		try(Connection connection = getConnection();
				Statement statement = connection.createStatement()){
			// A user_id and org_id pair can appear more than once, since no unique constraint
			// covers them.
			String createUserOrgTable = "CREATE TABLE IF NOT EXISTS user_org (user_org_id INT AUTO_INCREMENT PRIMARY KEY, user_id INT NOT NULL, org_id INT NOT NULL, is_org_admin boolean not null default false, invitation_status VARCHAR(30), last_updated TIMESTAMP DEFAULT CURRENT_TIMESTAMP, FOREIGN KEY (user_id) REFERENCES user_ee (user_id), FOREIGN KEY (org_id) REFERENCES org (org_id))";
			statement.executeUpdate(createUserOrgTable);
			s_logger.info("user_org table created successfully.");
		}catch(Exception e) {
			s_logger.error("Failed to create user_org table in DB: "+ExceptionUtil.getDetails(e));
		}
    	
    }
    
    /**
     * Depends on org through its foreign key.
     */
    @Override
    public void createLicenseeOrgTable() {
		try(Connection connection = getConnection();
				Statement statement = connection.createStatement()){
			String createLicenseeOrgTable = "CREATE TABLE IF NOT EXISTS licensee_org (licensee_org_id INT AUTO_INCREMENT PRIMARY KEY, org_id INT NOT NULL, licensee_name VARCHAR(100) NOT NULL, last_updated TIMESTAMP DEFAULT CURRENT_TIMESTAMP, FOREIGN KEY (org_id) REFERENCES org (org_id))";
			statement.executeUpdate(createLicenseeOrgTable);
			s_logger.info("licensee_org table created successfully.");
		}catch(Exception e) {
			s_logger.error("Failed to create licensee_org table in DB: "+ExceptionUtil.getDetails(e));
		}
    	
    }
 
    /**
     * The role table must exist before insertRoles and updateUserOrg, which read and fill it.
     */
    @Override
    public void createRole() {
		try(Connection connection = getConnection();
				Statement statement = connection.createStatement()){
			String createRoleTable = "CREATE TABLE IF NOT EXISTS role (role_id INT AUTO_INCREMENT PRIMARY KEY, role VARCHAR(30) NOT NULL )";
			statement.executeUpdate(createRoleTable);
			s_logger.info("role table created successfully.");
		}catch(Exception e) {
			s_logger.error("Failed to create role table in DB: "+ExceptionUtil.getDetails(e));
		}
    	
    }
    
    /**
     * Needs user_org, role and the three role rows, so it belongs after createUserOrgTable and
     * insertRoles; all errors are logged and swallowed.
     */
    @Override
    public void updateUserOrg() {
    	try(Connection connection = getConnection();
    			Statement statement = connection.createStatement()){
    		// Adding role_id only when the lookup finds no row lets this method run on every start
    		// without failing on an existing column.
    		String query="SELECT 1 FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME = 'user_org' AND COLUMN_NAME = 'role_id' LIMIT 1";
    		try(ResultSet rs = statement.executeQuery(query)) {
    			if (rs.next()) {
    				s_logger.info("Column 'role_id' already exists.");
    			} else {
    				String addRoleColumn = "ALTER TABLE user_org ADD COLUMN role_id INT";
    				statement.executeUpdate(addRoleColumn);
    				s_logger.info("role_id column added successfully.");
    			}
    			rs.close();
    		}
    		
    		// Query to select a record from the role table with role 'SUPER_ADMIN'
    	    String superAdminQuery = "SELECT * FROM role WHERE role = 'SUPER_ADMIN'";
    	    String adminQuery = "SELECT * FROM role WHERE role = 'ADMIN'";
    	    String memberQuery = "SELECT * FROM role WHERE role = 'MEMBER'";
    	    // The ids start at 0 and keep that value only if a lookup below is skipped, which then
    	    // feeds 0 into the UPDATE.
    	    int superAdminRoleId = 0;
    	    int adminRoleId = 0;
    	    int memberRoleId = 0;
    	    // Each query on this shared Statement is read before the next runs, since executing a
    	    // Statement again closes its previous ResultSet.
    	    try(ResultSet rs1 = statement.executeQuery(superAdminQuery)){
    	    	Role role1 = RoleResidentDAO.map(rs1);
    	    	superAdminRoleId = role1.getRoleId();
    	    	rs1.close();
    	    }
    	    try(ResultSet rs2 = statement.executeQuery(adminQuery)){
    	    	Role role2 = RoleResidentDAO.map(rs2);
    	    	adminRoleId = role2.getRoleId();
    	    	rs2.close();
    	    }
    	    try(ResultSet rs3 = statement.executeQuery(memberQuery)){
    	    	Role role3 = RoleResidentDAO.map(rs3);
    	    	memberRoleId = role3.getRoleId();
    	    	rs3.close();
    	    }
    	    
    	    // Old records have a NULL role_id, which a plain <> comparison would skip
    	    String insertRoleColumn = "UPDATE user_org SET role_id = CASE WHEN is_org_admin THEN " + adminRoleId + " ELSE " + memberRoleId + " END WHERE role_id IS NULL OR role_id <> " + superAdminRoleId;
    	    // With ids, say, MEMBER 1, ADMIN 2, SUPER_ADMIN 3, a row with is_org_admin true and
    	    // role_id NULL becomes 2, one with false becomes 1, and a row already at 3 is
    	    // untouched; the UPDATE runs on every call, so any role other than SUPER_ADMIN is
    	    // recomputed from is_org_admin each time.
    	    statement.executeUpdate(insertRoleColumn);
    		s_logger.info("Updated roles in user_org for old records successfully.");
    	}catch(Exception e) {
    		s_logger.error("Failed to update user_org table in DB: "+ExceptionUtil.getDetails(e));
    	}
	}

    /**
     * Empty for H2, as are the four overrides that follow: a call returns at once without touching
     * the database.
     */
    @Override
    public void createLogErrorTable() {}
    
    @Override
    public void createYCIncidentsInfoTable() {}
    
    @Override
    public void createKeyValueTable() {}
    
    @Override
    public void alterYCIncidentsInfoTable() {}
    
    @Override
    public void createM3MetricsTables() {}
    
    /**
     * Has no foreign keys, so it can run at any point in the setup.
     */
    @Override
    public void createSeatLicenseTrackerTable() {
		try(Connection connection = getConnection();
				Statement statement = connection.createStatement()){
			String createSeatLicenseTrackerTable = "CREATE TABLE IF NOT EXISTS seat_license_tracker (seat_license_tracker_id INT AUTO_INCREMENT PRIMARY KEY, user_count INT NOT NULL, last_updated TIMESTAMP DEFAULT CURRENT_TIMESTAMP )";
			statement.executeUpdate(createSeatLicenseTrackerTable);
			s_logger.info("seat_license_tracker table created successfully.");
		}catch(Exception e) {
			s_logger.error("Failed to create seat_license_tracker table in DB: "+ExceptionUtil.getDetails(e));
		}
    	
    }
    
    /**
     * Inserts the three roles only when the role table is empty; if any role already exists, none
     * is added.
     */
    @Override
    public void insertRoles() {
    	try {
	    	// Goes through RoleDAOFactory, not this class's pool, so the role table must already
	    	// exist through createRole.
	    	List<Role> roles = RoleDAOFactory.getRoleDAO().selectAll();
	    	if(roles == null || roles.size()==0) {
	    		s_logger.info("Inserting roles");
	    		RoleDAO dao = RoleDAOFactory.getRoleDAO();
	    		// One Role object is reused and only its name changes between the three inserts,
	    		// in the order MEMBER, ADMIN, SUPER_ADMIN.
	    		Role role = new Role();
	    		role.setRole(RoleEnum.MEMBER.name());
	    		dao.insert(role);
	    		role.setRole(RoleEnum.ADMIN.name());
	    		dao.insert(role);
	    		role.setRole(RoleEnum.SUPER_ADMIN.name());
	    		dao.insert(role);
	    		s_logger.info("Inserted roles");
	    	}
    	}catch(Exception e) {
    		s_logger.error("Failed to insert roles - "+ExceptionUtil.getDetails(e));
    	}
    }
    
    /**
     * References both org and user_ee, so createOrgTable and createUserTable must run first.
     */
    @Override
    public void createIdpGroupMapperTable() {
		try(Connection connection = getConnection();
				Statement statement = connection.createStatement()){
			String createIdpGroupMapperTable = "CREATE TABLE IF NOT EXISTS idp_group_mapper (idp_group_mapper_id INT AUTO_INCREMENT PRIMARY KEY, idp_group_name VARCHAR (100) NOT NULL, org_id INT, modified_by INT, modified_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP, FOREIGN KEY (org_id) REFERENCES org (org_id), FOREIGN KEY (modified_by) REFERENCES user_ee (user_id))";
			statement.executeUpdate(createIdpGroupMapperTable);
			s_logger.info("idp_group_mapper table created successfully.");
		}catch(Exception e) {
			s_logger.error("Failed to create idp_group_mapper table in DB: "+ExceptionUtil.getDetails(e));
		}
    	
    }
    
    /**
     * CHECK_INDEX_QUERY is inherited and takes the index name as its single parameter, and the DDL
     * in query runs only when that count is 0.
     */
    @Override
    public void createIndex(String indexName, String query) {
    	try(Connection connection = getConnection();
				PreparedStatement pstmt = connection.prepareStatement(CHECK_INDEX_QUERY)){
			pstmt.setString(1, indexName);
			try(ResultSet rs = pstmt.executeQuery()) {
				// A lookup that returns no row goes to the else branch and is logged as an
				// existing index, so the DDL runs only on a first column of exactly 0.
				if (rs.next() && rs.getInt(1) == 0) {
					try(Statement stmt = connection.createStatement()){
						stmt.execute(query);
						s_logger.info("Created index "+indexName+".");
					}
				} else {
					s_logger.info("Index "+indexName+" already exists.");
				}
			} 
		} catch (Exception e) {
			s_logger.error("Failed to create index "+indexName+" due to " + ExceptionUtil.getDetails(e));
		}

    }
    
    /**
     * Has no foreign key on org_id, so it can run in any order; alterYcApplogMyPatternTable
     * adjusts it afterwards.
     */
    @Override
    public void createAppLogMyPatternTable() {
		try(Connection connection = getConnection();
				Statement statement = connection.createStatement()){
			// pattern starts as varchar(250) here and is widened to TEXT by
			// alterYcApplogMyPatternTable.
			String createAppLogMyPatternTable = new StringBuilder()
					.append("CREATE TABLE IF NOT EXISTS yc_applog_my_pattern (")
					.append("    applog_my_pattern_id INT PRIMARY KEY AUTO_INCREMENT, ")
					.append("    org_id INT NOT NULL, ")
					.append("    pattern varchar(250) NOT NULL, ")
					.append("    last_updated TIMESTAMP DEFAULT CURRENT_TIMESTAMP")
					.append(");").toString();
			statement.executeUpdate(createAppLogMyPatternTable);
			s_logger.info("applog_my_pattern table created successfully.");
		}catch(Exception e) {
			s_logger.error("Failed to create applog_my_pattern table in DB: "+ExceptionUtil.getDetails(e));
		}
    	
    }
    
    @Override
    public void alterYCIncidentsInfoTableSummaryColumn() throws SQLException {}
    
    /**
     * Two independent steps in one try, so a failure in the type change skips the api_key check;
     * errors are logged, not thrown, despite the throws clause.
     */
    @Override
    public void alterYcApplogMyPatternTable() throws SQLException {
        final String tableName = "yc_applog_my_pattern";
        final String patternCol = "pattern";
        final String apiKeyCol = "api_key";

        try (Connection connection = getConnection();
                Statement statement = connection.createStatement()) {

            // Step 1: Handle 'pattern' column type change
            String checkPatternType =
                "SELECT DATA_TYPE FROM INFORMATION_SCHEMA.COLUMNS " +
                "WHERE TABLE_NAME = '" + tableName + "' AND COLUMN_NAME = '" + patternCol + "'";

            // No row means the table or column is absent, and step 1 then does nothing without an
            // error.
            try (ResultSet rs = statement.executeQuery(checkPatternType)) {
                if (rs.next()) {
                    String currentType = rs.getString("DATA_TYPE");
                    // Any reported type other than TEXT, compared ignoring case, triggers the
                    // ALTER, so it also runs when the type is reported under another name.
                    if (!"TEXT".equalsIgnoreCase(currentType)) {
                        // Change pattern column type to TEXT
                        String alterTable = "ALTER TABLE yc_applog_my_pattern ALTER COLUMN pattern TEXT";
                        statement.executeUpdate(alterTable);
                        s_logger.info("alterYcApplogMyPatternTable: pattern column altered to TEXT successfully.");
                    } else {
                        s_logger.info("alterYcApplogMyPatternTable: pattern column already TEXT. No need to alter.");
                    }
                }
            }

            // Step 2: Check if api_key column exists
            String checkApiKey =
                "SELECT 1 FROM INFORMATION_SCHEMA.COLUMNS " +
                "WHERE TABLE_NAME = '" + tableName + "' AND COLUMN_NAME = '" + apiKeyCol + "'";

            // Adding api_key only when the lookup finds nothing lets this run on every start.
            try (ResultSet rs = statement.executeQuery(checkApiKey)) {
                if (rs.next()) {
                    s_logger.info("alterYcApplogMyPatternTable: api_key column already exists. No need to add.");
                } else {
                    // Add api_key column
                    String addApiKey = "ALTER TABLE yc_applog_my_pattern ADD COLUMN api_key VARCHAR(255)";
                    statement.executeUpdate(addApiKey);
                    s_logger.info("alterYcApplogMyPatternTable: api_key column added successfully.");
                }
            }

        } catch (Exception e) {
            s_logger.error("Failed to alter alterYcApplogMyPatternTable() : " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Adds is_idp_group to an org table that lacks it; NOT NULL with DEFAULT false gives existing
     * rows the value false.
     */
    @Override
    public void updateOrg() {
    	try(Connection connection = getConnection();
    			Statement statement = connection.createStatement()){
    		// The lowercase table name matches only because identifiers are stored as written; see
    		// DB_URL.
    		String query="SELECT 1 FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME = 'org' AND COLUMN_NAME = 'is_idp_group' LIMIT 1";
    		try(ResultSet rs = statement.executeQuery(query)) {
    			if (rs.next()) {
    				s_logger.info("Column 'is_idp_group' already exists.");
    			} else {
    				String addIdpGroupColumn = "ALTER TABLE org ADD COLUMN is_idp_group boolean not null default false";
    				statement.executeUpdate(addIdpGroupColumn);
    				s_logger.info("is_idp_group column added successfully.");
    			}
    			rs.close();
    		}
    		
    		
    	}catch(Exception e) {
    		s_logger.error("Failed to update user_org table in DB: "+ExceptionUtil.getDetails(e));
    	}
	}
    
    /**
     * References user_ee with ON DELETE CASCADE, so deleting a user deletes that user's
     * conversations.
     */
    @Override
    public void createConversationsTable() {
    	try(Connection connection = getConnection();
				Statement statement = connection.createStatement()){
			String createConversationsTable = "CREATE TABLE IF NOT EXISTS yb_conversations (conversation_id BIGINT AUTO_INCREMENT PRIMARY KEY, user_id INT NOT NULL, title VARCHAR (500) NOT NULL, created_at TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP, updated_at TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP, FOREIGN KEY (user_id) REFERENCES user_ee (user_id) ON DELETE CASCADE)";
			statement.executeUpdate(createConversationsTable);
			s_logger.info("yb_conversations table created successfully.");
		}catch(Exception e) {
			s_logger.error("Failed to create yb_conversations table in DB: "+ExceptionUtil.getDetails(e));
		}
    }

    /**
     * Adds five columns, each behind its own lookup, and drops NOT NULL on user_id without a
     * lookup on every call; everything runs in one try, so an error at any step skips the steps
     * after it.
     */
    @Override
    public void ybConversationsTableUpdates() {
    	try(Connection connection = getConnection();
    			Statement statement = connection.createStatement()){

    		// 1) Add report_name if missing
    		String q1 = "SELECT 1 FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME = 'yb_conversations' AND COLUMN_NAME = 'report_name'";
    		// Each ResultSet is read before the next statement call on the shared Statement, which
    		// would close it.
    		try(ResultSet rs = statement.executeQuery(q1)) {
    			if (rs.next()) {
    				s_logger.info("Column 'report_name' already exists in yb_conversations.");
    			} else {
    				statement.executeUpdate("ALTER TABLE yb_conversations ADD COLUMN report_name VARCHAR(300)");
    				s_logger.info("Column 'report_name' added to yb_conversations.");
    			}
    		}

    		// 2) Add app_name if missing
    		String q2 = "SELECT 1 FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME = 'yb_conversations' AND COLUMN_NAME = 'app_name'";
    		try(ResultSet rs = statement.executeQuery(q2)) {
    			if (rs.next()) {
    				s_logger.info("Column 'app_name' already exists in yb_conversations.");
    			} else {
    				statement.executeUpdate("ALTER TABLE yb_conversations ADD COLUMN app_name VARCHAR(30)");
    				s_logger.info("Column 'app_name' added to yb_conversations.");
    			}
    		}

    		// 3) Add ctx_id if missing
    		String q3 = "SELECT 1 FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME = 'yb_conversations' AND COLUMN_NAME = 'ctx_id'";
    		try(ResultSet rs = statement.executeQuery(q3)) {
    			if (rs.next()) {
    				s_logger.info("Column 'ctx_id' already exists in yb_conversations.");
    			} else {
    				statement.executeUpdate("ALTER TABLE yb_conversations ADD COLUMN ctx_id VARCHAR(100)");
    				s_logger.info("Column 'ctx_id' added to yb_conversations.");
    			}
    		}

    		// 4) Add ctx_type if missing
    		String q4 = "SELECT 1 FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME = 'yb_conversations' AND COLUMN_NAME = 'ctx_type'";
    		try(ResultSet rs = statement.executeQuery(q4)) {
    			if (rs.next()) {
    				s_logger.info("Column 'ctx_type' already exists in yb_conversations.");
    			} else {
    				statement.executeUpdate("ALTER TABLE yb_conversations ADD COLUMN ctx_type VARCHAR(50)");
    				s_logger.info("Column 'ctx_type' added to yb_conversations.");
    			}
    		}

    		// 5) Make user_id nullable
    		statement.executeUpdate("ALTER TABLE yb_conversations ALTER COLUMN user_id DROP NOT NULL");
    		// The DROP NOT NULL above runs on every call, not only when user_id is still NOT NULL.
    		s_logger.info("Column 'user_id' made nullable in yb_conversations.");

    		// 6) Add file_analysis_cache if missing
    		String q6 = "SELECT 1 FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME = 'yb_conversations' AND COLUMN_NAME = 'file_analysis_cache'";
    		try(ResultSet rs = statement.executeQuery(q6)) {
    			if (rs.next()) {
    				s_logger.info("Column 'file_analysis_cache' already exists in yb_conversations.");
    			} else {
    				statement.executeUpdate("ALTER TABLE yb_conversations ADD COLUMN file_analysis_cache LONGTEXT NULL");
    				s_logger.info("Column 'file_analysis_cache' added to yb_conversations.");
    			}
    		}

    	}catch(Exception e) {
    		s_logger.error("Failed to update yb_conversations schema in DB: "+ExceptionUtil.getDetails(e));
    	}
    }
    
    /**
     * Needs yb_conversations and user_ee first; deleting either parent row cascades to its
     * messages.
     */
    @Override
    public void createMessagesTable() {
    	try(Connection connection = getConnection();
				Statement statement = connection.createStatement()){
			// user_id starts NOT NULL here and is relaxed later by ybMessagesTableUpdates.
			String createMessagesTable = "CREATE TABLE IF NOT EXISTS yb_messages (message_id BIGINT AUTO_INCREMENT PRIMARY KEY, conversation_id BIGINT NOT NULL, user_id INT NOT NULL, role VARCHAR(20) NOT NULL,content TEXT NOT NULL,created_at TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP, FOREIGN KEY (conversation_id) REFERENCES yb_conversations(conversation_id) ON DELETE CASCADE, FOREIGN KEY (user_id) REFERENCES user_ee (user_id) ON DELETE CASCADE)";
			statement.executeUpdate(createMessagesTable);
			s_logger.info("messages table created successfully.");
		}catch(Exception e) {
			s_logger.error("Failed to create messages table in DB: "+ExceptionUtil.getDetails(e));
		}
    }
    
    /**
     * Runs its single ALTER without checking the column first, so it repeats on every call.
     */
    @Override
    public void ybMessagesTableUpdates() {
    	try(Connection connection = getConnection();
    			Statement statement = connection.createStatement()){
    		statement.executeUpdate("ALTER TABLE yb_messages ALTER COLUMN user_id DROP NOT NULL");
    		s_logger.info("Column 'user_id' made nullable in yb_messages.");
    	}catch(Exception e) {
    		s_logger.error("Failed to update yb_messages schema in DB: "+ExceptionUtil.getDetails(e));
    	}
    }
    
    /**
     * Needs yb_conversations and yb_messages; deleting either parent row removes its documents
     * through the cascades.
     */
    @Override
    public void createDocumentTable() {
    	try(Connection connection = getConnection();
				Statement statement = connection.createStatement()){
			// content_type is already in this statement, so updateYbDocumentTable adds it only to
			// tables that lack it.
			String createDocumentsTable = "CREATE TABLE IF NOT EXISTS yb_documents (document_id BIGINT AUTO_INCREMENT PRIMARY KEY, conversation_id BIGINT NOT NULL,message_id BIGINT NOT NULL, filename VARCHAR(255) NOT NULL,content_type VARCHAR(127),size_bytes BIGINT NOT NULL,sha256 CHAR(64) NOT NULL,storage_type VARCHAR(16) NOT NULL,doc_path TEXT NOT NULL,created_at TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,created_by INT,FOREIGN KEY (conversation_id) REFERENCES yb_conversations(conversation_id) ON DELETE CASCADE,FOREIGN KEY (message_id) REFERENCES yb_messages(message_id) ON DELETE CASCADE)";
			statement.executeUpdate(createDocumentsTable);
			s_logger.info("documents table created successfully.");
		}catch(Exception e) {
			s_logger.error("Failed to create documents table in DB: "+ExceptionUtil.getDetails(e));
		}
    }
    
    /**
     * Both columns are added behind their own lookups, in one try, so a failure on log_type skips
     * the content_type check.
     */
    @Override
    public void updateYbDocumentTable() {
    	try(Connection connection = getConnection(); Statement statement = connection.createStatement()) {
		    // 1) Add log_type if missing
		    String q1 = "SELECT 1 FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME = 'yb_documents' AND COLUMN_NAME = 'log_type'";
		    try(ResultSet rs = statement.executeQuery(q1)) {
		        if (rs.next()) {
		            s_logger.info("Column 'log_type' already exists in yb_documents.");
		        } else {
		            statement.executeUpdate("ALTER TABLE yb_documents ADD COLUMN log_type VARCHAR(32)");
		            s_logger.info("Column 'log_type' added to yb_documents.");
		        }
		    }

		    // 2) Add content_type if missing
		    String q2 = "SELECT 1 FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME = 'yb_documents' AND COLUMN_NAME = 'content_type'";
		    try(ResultSet rs = statement.executeQuery(q2)) {
		        if (rs.next()) {
		            s_logger.info("Column 'content_type' already exists in yb_documents.");
		        } else {
		            statement.executeUpdate("ALTER TABLE yb_documents ADD COLUMN content_type VARCHAR(127)");
		            s_logger.info("Column 'content_type' added to yb_documents.");
		        }
		    }

		} catch (Exception e) {
		    s_logger.error("Failed to alter yb_documents table: " + ExceptionUtil.getDetails(e));
		}
    }
    
    /**
     * References yb_conversations and yb_messages with cascading deletes, so it must follow
     * createMessagesTable.
     */
    @Override
    public void createYbMessageReportMetaDataTable() {
		try(Connection connection = getConnection();
				Statement statement = connection.createStatement()){
			// report_type holds at most 3 characters and report_url at most 650; longer values
			// fail on insert.
			String createTable = "CREATE TABLE IF NOT EXISTS yb_message_report_metadata (yb_message_report_metadata_id BIGINT AUTO_INCREMENT PRIMARY KEY, conversation_id BIGINT NOT NULL, message_id BIGINT NOT NULL, app_name VARCHAR(30), report_type VARCHAR(3), report_id INT, report_url VARCHAR(650), report_name VARCHAR(255), created_at TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP, FOREIGN KEY (conversation_id) REFERENCES yb_conversations(conversation_id) ON DELETE CASCADE, FOREIGN KEY (message_id) REFERENCES yb_messages(message_id) ON DELETE CASCADE)";
			statement.executeUpdate(createTable);
			s_logger.info("yb_message_report_metadata table created successfully.");
		}catch(Exception e) {
			s_logger.error("Failed to create yb_message_report_metadata table in DB: "+ExceptionUtil.getDetails(e));
		}
    }
    
    /**
     * Adds hide_from_ui with DEFAULT FALSE, so existing messages stay visible; NOT NULL is
     * possible because the default fills every existing row.
     */
    @Override
    public void ybMessagesTableUpdatesForRCA() {
    	try(Connection connection = getConnection();
    			Statement statement = connection.createStatement()){

    		// 1) Add hide_from_ui if missing, default FALSE, NOT NULL
    		String q1 = "SELECT 1 FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME = 'yb_messages' AND COLUMN_NAME = 'hide_from_ui'";
    		try(ResultSet rs = statement.executeQuery(q1)) {
    			if (rs.next()) {
    				s_logger.info("Column 'hide_from_ui' already exists in yb_messages.");
    			} else {
    				// IF NOT EXISTS in the DDL repeats the lookup above, so this ALTER does not
    				// fail even if the column appears between the check and the change.
    				statement.executeUpdate("ALTER TABLE yb_messages ADD COLUMN IF NOT EXISTS hide_from_ui BOOLEAN NOT NULL DEFAULT FALSE");
    				s_logger.info("Column 'hide_from_ui' added to yb_messages.");
    			}
    		}

    	}catch(Exception e) {
    		s_logger.error("Failed to create index in yb_messages table: "+ExceptionUtil.getDetails(e));
    	}
    }
}
