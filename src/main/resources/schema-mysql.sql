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
