-- Schema of the main database (MariaDB / MySQL), applied by JDBCConnector when its pool is built.
-- One CREATE TABLE IF NOT EXISTS per table, each after a one-line comment. Statements end with
-- a semicolon, so comments hold none.

-- yc_incidents_info: one row per incident (YCIncidentsRemoteDAO)
CREATE TABLE IF NOT EXISTS yc_incidents_info (
	incident_id INT AUTO_INCREMENT PRIMARY KEY,
	ou VARCHAR(255),
	incident_year_month VARCHAR(255),
	timestamp VARCHAR(255),
	appname VARCHAR(1250),
	hostname VARCHAR(1250),
	tags VARCHAR(1250),
	hide_incident BOOLEAN,
	filepath VARCHAR(255),
	summary VARCHAR(2550),
	created_at DATETIME,
	timezone VARCHAR(255),
	is_problematic_incident BOOLEAN,
	CONSTRAINT uc_timestamp_createdat UNIQUE (timestamp, created_at)
);

-- key_value: whether an OU's incidents on the file system are all in the database (KeyValueRemoteDAO)
CREATE TABLE IF NOT EXISTS key_value (
	id INT AUTO_INCREMENT PRIMARY KEY,
	ou VARCHAR(255),
	is_db_sync_with_fs BOOLEAN
);

-- ycc_log_error: application-log lines that matched an error rule (LogErrorDBDAO)
CREATE TABLE IF NOT EXISTS ycc_log_error (
	log_error_id INT AUTO_INCREMENT PRIMARY KEY,
	org_name VARCHAR(255),
	app_name VARCHAR(255),
	log_file VARCHAR(255),
	match_pattern VARCHAR(1250),
	raw_log_line VARCHAR(1250),
	occurence_at DATETIME,
	last_updated DATETIME
);

-- gc_report: one row per analysed GC log, problems as their display texts (GCReportDAO)
CREATE TABLE IF NOT EXISTS gc_report (
	id INT AUTO_INCREMENT PRIMARY KEY,
	user_id INT,
	o_file_name VARCHAR(255),
	report_type VARCHAR(50),
	problems VARCHAR(1250),
	is_fm BOOLEAN,
	uploaded_date DATETIME
);

-- ft_report: one row per analysed thread dump, problems as a count (FMFTManager)
CREATE TABLE IF NOT EXISTS ft_report (
	id INT AUTO_INCREMENT PRIMARY KEY,
	user_id INT,
	o_file_name VARCHAR(255),
	file_path VARCHAR(1250),
	report_type VARCHAR(50),
	problems INT,
	side_effects VARCHAR(2550),
	is_fm BOOLEAN,
	uploaded_date DATETIME
);

-- fm: the follow-up mails sent (FMDAO)
CREATE TABLE IF NOT EXISTS fm (
	id INT AUTO_INCREMENT PRIMARY KEY,
	user_id INT,
	email_content TEXT,
	status VARCHAR(50),
	last_updated DATETIME
);

-- distributed_lock: the JVM that runs the follow-up mails, one row while it runs (DistributedLockDAO)
CREATE TABLE IF NOT EXISTS distributed_lock (
	id INT PRIMARY KEY,
	lock_name VARCHAR(255),
	locked_by VARCHAR(255),
	locked_at DATETIME
);

-- quote: quote requests, NEW until a daily sales report carries them (QuoteDAO)
CREATE TABLE IF NOT EXISTS quote (
	id INT AUTO_INCREMENT PRIMARY KEY,
	name VARCHAR(255),
	email VARCHAR(255),
	country VARCHAR(255),
	comments VARCHAR(2550),
	product VARCHAR(255),
	status VARCHAR(50),
	uploaded_date DATETIME,
	last_updated DATETIME,
	phone_num VARCHAR(255),
	company_name VARCHAR(255),
	user_count INT,
	rest_api_count INT
);
