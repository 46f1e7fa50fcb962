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
	uploaded_date DATETIME,
	tags VARCHAR(1250),
	report_active BOOLEAN DEFAULT TRUE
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
	uploaded_date DATETIME,
	tags VARCHAR(1250),
	report_active BOOLEAN DEFAULT TRUE
);

-- fm: the follow-up mails sent (FMDAO)
CREATE TABLE IF NOT EXISTS fm (
	id INT AUTO_INCREMENT PRIMARY KEY,
	user_id INT,
	email_content TEXT,
	status VARCHAR(50),
	last_updated DATETIME
);

-- distributed_lock: the JVM that runs the follow-up mails, one row taken at each run, stale after 5 minutes (DistributedLockDAO)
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

-- user: the accounts (UserDAO)
CREATE TABLE IF NOT EXISTS user (
	user_id INT AUTO_INCREMENT PRIMARY KEY,
	name VARCHAR(250),
	email VARCHAR(250) NOT NULL UNIQUE,
	password VARCHAR(255),
	enterprise VARCHAR(250),
	phone_num VARCHAR(50),
	user_type VARCHAR(30),
	ft_user_type VARCHAR(30),
	hh_user_type VARCHAR(30),
	gc_cloud_limit INT NOT NULL DEFAULT 0,
	ft_cloud_limit INT NOT NULL DEFAULT 0,
	default_org_id INT NOT NULL DEFAULT 0,
	last_visited_org_id INT NOT NULL DEFAULT 0,
	is_verified BOOLEAN NOT NULL DEFAULT FALSE,
	fm_subscribe BOOLEAN NOT NULL DEFAULT TRUE,
	cookie_id VARCHAR(100),
	created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);

-- api_access: each user's API key and its call limit, max_count calls per time_period hours (APIAccessDAO)
CREATE TABLE IF NOT EXISTS api_access (
	api_access_id INT AUTO_INCREMENT PRIMARY KEY,
	user_id INT NOT NULL,
	api_key VARCHAR(100) NOT NULL UNIQUE,
	max_count INT,
	time_period INT,
	ip_address VARCHAR(100),
	last_updated TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);

-- gc_threshold: a user's GC limits, pause in seconds and throughput in percent (GCThresholdDAO)
CREATE TABLE IF NOT EXISTS gc_threshold (
	gc_threshold_id INT AUTO_INCREMENT PRIMARY KEY,
	user_id INT NOT NULL UNIQUE,
	max_pause_time FLOAT,
	throughput_percentage FLOAT,
	last_updated TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);

-- org: the teams of the root cause analyser cloud (UserOrgDAO)
CREATE TABLE IF NOT EXISTS org (
	org_id INT AUTO_INCREMENT PRIMARY KEY,
	org_name VARCHAR(100) NOT NULL,
	created_by INT NOT NULL,
	last_updated TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);

-- user_org: the members of each org (UserOrgDAO)
CREATE TABLE IF NOT EXISTS user_org (
	user_org_id INT AUTO_INCREMENT PRIMARY KEY,
	user_id INT NOT NULL,
	org_id INT NOT NULL,
	is_org_admin BOOLEAN NOT NULL DEFAULT FALSE,
	invitation_status VARCHAR(30),
	last_updated TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);

-- trial: product trials (TrialDAO)
CREATE TABLE IF NOT EXISTS trial (
	trial_id INT AUTO_INCREMENT PRIMARY KEY,
	user_id INT NOT NULL,
	product VARCHAR(50) NOT NULL,
	license_path VARCHAR(500),
	download_count INT,
	trial_start TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
	duration INT,
	ip_address VARCHAR(100),
	trial_api_key VARCHAR(100),
	country VARCHAR(100),
	job_title VARCHAR(250),
	utm_source VARCHAR(250),
	utm_medium VARCHAR(250),
	utm_term VARCHAR(250)
);

-- ycc_threshold: an org's thresholds, app_name NULL for the org-wide row (YCThresholdDAO)
CREATE TABLE IF NOT EXISTS ycc_threshold (
	ycc_threshold_id INT AUTO_INCREMENT PRIMARY KEY,
	org_id INT NOT NULL,
	app_name VARCHAR(255),
	gc_pause_time VARCHAR(30),
	gc_throughput VARCHAR(30),
	cpu_percentage VARCHAR(30),
	memory_percentage VARCHAR(30),
	disk_percentage VARCHAR(30),
	thread_cpu_percenatge VARCHAR(30),
	socket_read_threads_size VARCHAR(30),
	system_cpu_percentage VARCHAR(30),
	system_memory_percentage VARCHAR(30),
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

-- payment_trail: each step of a user's plan changes (PaymentTrailDAO)
CREATE TABLE IF NOT EXISTS payment_trail (
	payment_trail_id INT AUTO_INCREMENT PRIMARY KEY,
	user_id INT NOT NULL,
	email VARCHAR(250),
	activity VARCHAR(50),
	product VARCHAR(50),
	subscription_type VARCHAR(30),
	created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);

-- stripe_subscription_status_trail: each change of a user's plan in a product (StripeSubscriptionStatusTrailDAO)
CREATE TABLE IF NOT EXISTS stripe_subscription_status_trail (
	status_trail_id INT AUTO_INCREMENT PRIMARY KEY,
	user_id INT NOT NULL,
	product VARCHAR(50),
	prev_user_type VARCHAR(30),
	current_user_type VARCHAR(30),
	created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);

-- report_upload_tracker: a user's upload counts, web and API, and when each last changed (ReportUploadTrackerDAO)
CREATE TABLE IF NOT EXISTS report_upload_tracker (
	report_upload_tracker_id INT AUTO_INCREMENT PRIMARY KEY,
	user_id INT NOT NULL UNIQUE,
	gc_web_upload_count INT NOT NULL DEFAULT 0,
	gc_api_upload_count INT NOT NULL DEFAULT 0,
	ft_web_upload_count INT NOT NULL DEFAULT 0,
	ft_api_upload_count INT NOT NULL DEFAULT 0,
	gc_web_last_updated DATETIME,
	gc_api_last_updated DATETIME,
	ft_web_last_updated DATETIME,
	ft_api_last_updated DATETIME
);

-- bill: a user's bills of a product, status PAID once paid (UserLimitPE, GCReportDAO, FTReportDAO)
CREATE TABLE IF NOT EXISTS bill (
	bill_id INT AUTO_INCREMENT PRIMARY KEY,
	user_id INT NOT NULL,
	product VARCHAR(50),
	status VARCHAR(30),
	billing_date DATETIME
);

-- stripe_events_trail: the Stripe notices received about a user, only its user column used here (RTDeleteUserServlet deletes them)
CREATE TABLE IF NOT EXISTS stripe_events_trail (id INT AUTO_INCREMENT PRIMARY KEY, user_id INT);

-- reset_password: a user's password-reset requests, only its user column used here (RTDeleteUserServlet deletes them)
CREATE TABLE IF NOT EXISTS reset_password (id INT AUTO_INCREMENT PRIMARY KEY, user_id INT);

-- user_touch: the mails and calls made to a user, only its user column used here (RTDeleteUserServlet deletes them)
CREATE TABLE IF NOT EXISTS user_touch (id INT AUTO_INCREMENT PRIMARY KEY, user_id INT);

-- yc_answer: a user's answers in the questions forum, only its user column used here (RTDeleteUserServlet deletes them)
CREATE TABLE IF NOT EXISTS yc_answer (id INT AUTO_INCREMENT PRIMARY KEY, user_id INT);

-- yc_comment: a user's comments in the questions forum, only its user column used here (RTDeleteUserServlet deletes them)
CREATE TABLE IF NOT EXISTS yc_comment (id INT AUTO_INCREMENT PRIMARY KEY, user_id INT);

-- yc_question: a user's questions in the questions forum, only its user column used here (RTDeleteUserServlet deletes them)
CREATE TABLE IF NOT EXISTS yc_question (id INT AUTO_INCREMENT PRIMARY KEY, user_id INT);

-- yc_reaction: a user's reactions in the questions forum, only its user column used here (RTDeleteUserServlet deletes them)
CREATE TABLE IF NOT EXISTS yc_reaction (id INT AUTO_INCREMENT PRIMARY KEY, user_id INT);

-- yc_user_profile: a user's profile in the questions forum, only its user column used here (RTDeleteUserServlet deletes them)
CREATE TABLE IF NOT EXISTS yc_user_profile (id INT AUTO_INCREMENT PRIMARY KEY, user_id INT);

-- ycc_app_settings_history: app settings changes, by the user who made them, only its user column used here (RTDeleteUserServlet deletes them)
CREATE TABLE IF NOT EXISTS ycc_app_settings_history (id INT AUTO_INCREMENT PRIMARY KEY, last_updated_user INT);

-- ac_course_tracker: a user's progress in the academy's courses, only its user column used here (RTDeleteUserServlet deletes them)
CREATE TABLE IF NOT EXISTS ac_course_tracker (id INT AUTO_INCREMENT PRIMARY KEY, user_id INT);

-- ac_payment: a user's academy payments, only its user column used here (RTDeleteUserServlet deletes them)
CREATE TABLE IF NOT EXISTS ac_payment (id INT AUTO_INCREMENT PRIMARY KEY, user_id INT);

-- ac_user_course: a user's academy courses, only its user column used here (RTDeleteUserServlet deletes them)
CREATE TABLE IF NOT EXISTS ac_user_course (id INT AUTO_INCREMENT PRIMARY KEY, user_id INT);

-- ac_answer: a user's academy answers, only its user column used here (RTDeleteUserServlet deletes them)
CREATE TABLE IF NOT EXISTS ac_answer (id INT AUTO_INCREMENT PRIMARY KEY, user_id INT);

-- ac_question: a user's academy questions, only its user column used here (RTDeleteUserServlet deletes them)
CREATE TABLE IF NOT EXISTS ac_question (id INT AUTO_INCREMENT PRIMARY KEY, user_id INT);

-- ac_content: a user's academy content, only its user column used here (RTDeleteUserServlet deletes them)
CREATE TABLE IF NOT EXISTS ac_content (id INT AUTO_INCREMENT PRIMARY KEY, user_id INT);

-- yc_report: a row per upload of the root cause analyser's users (YCReportDAO)
CREATE TABLE IF NOT EXISTS yc_report (
	id INT AUTO_INCREMENT PRIMARY KEY,
	user_id INT,
	ou VARCHAR(255),
	app_name VARCHAR(255),
	host_name VARCHAR(255),
	ts VARCHAR(255),
	uploaded_date TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);

-- yc_server: the servers of a cloud deployment, as host-port (YCServerDAO)
CREATE TABLE IF NOT EXISTS yc_server (
	id INT AUTO_INCREMENT PRIMARY KEY,
	server_ip VARCHAR(255) NOT NULL
);

-- yc_admin_incident_delete: each org's incident retention, as the JSON of auto-delete-settings.json (YCAdminIncidentDeleteDAO)
CREATE TABLE IF NOT EXISTS yc_admin_incident_delete (
	id INT AUTO_INCREMENT PRIMARY KEY,
	org_id INT NOT NULL,
	delete_frequency VARCHAR(1250)
);

-- yc_delete_incident_by_server: the incident deletion runs of a cloud deployment's servers (YCDeleteIncidentByServerDAO)
CREATE TABLE IF NOT EXISTS yc_delete_incident_by_server (
	id INT AUTO_INCREMENT PRIMARY KEY,
	server_ip VARCHAR(255),
	last_executed VARCHAR(255),
	deleted_incidents TEXT,
	status BOOLEAN
);
