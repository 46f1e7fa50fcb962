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

-- ycc_threshold: an org's alert thresholds, org-wide (app_name NULL) or for one app (YCThresholdDAO)
CREATE TABLE IF NOT EXISTS ycc_threshold (
	ycc_threshold_id INT AUTO_INCREMENT PRIMARY KEY,
	org_id INT NOT NULL,
	app_name VARCHAR(255),
	gc_pause_time VARCHAR(255),
	gc_throughput VARCHAR(255),
	cpu_percentage VARCHAR(255),
	memory_percentage VARCHAR(255),
	disk_percentage VARCHAR(255),
	thread_cpu_percenatge VARCHAR(255),
	socket_read_threads_size VARCHAR(255),
	system_cpu_percentage VARCHAR(255),
	system_memory_percentage VARCHAR(255),
	genric_error BOOLEAN,
	last_updated DATETIME
);

-- yc_app_settings: one row of app settings per org (YCAppSettingsDAO)
CREATE TABLE IF NOT EXISTS yc_app_settings (
	yc_app_settings_id INT AUTO_INCREMENT PRIMARY KEY,
	org_id INT NOT NULL UNIQUE,
	mask_heap_data BOOLEAN,
	mask_heap_text VARCHAR(255),
	headline_status BOOLEAN,
	headline_text VARCHAR(1250),
	download_dump BOOLEAN,
	delete_report_status BOOLEAN,
	delete_access VARCHAR(255),
	parallel_processing BOOLEAN,
	only_trouble_shoot BOOLEAN,
	only_performance_report BOOLEAN,
	last_updated DATETIME
);

-- yc_app_settings_history: a copy of an org's app settings each time a user saves them (YCAppSettingsHistoryDAO)
CREATE TABLE IF NOT EXISTS yc_app_settings_history (
	history_id INT AUTO_INCREMENT PRIMARY KEY,
	yc_app_settings_id INT NOT NULL,
	org_id INT,
	mask_heap_data BOOLEAN,
	mask_heap_text VARCHAR(255),
	headline_status BOOLEAN,
	headline_text VARCHAR(1250),
	download_dump BOOLEAN,
	delete_report_status BOOLEAN,
	delete_access VARCHAR(255),
	parallel_processing BOOLEAN,
	only_trouble_shoot BOOLEAN,
	only_performance_report BOOLEAN,
	user_id INT,
	action VARCHAR(16),
	changed_at DATETIME
);
