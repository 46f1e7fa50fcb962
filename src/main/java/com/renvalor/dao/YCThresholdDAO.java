/*
 * Stores and reads per-organisation alert thresholds in the ycc_threshold table, one row per org
 * id and app name. Each method opens its own connection from JDBCConnector, binds parameters into
 * one of the static SQL strings, runs it, and closes both connection and statement through
 * try-with-resources. Most failures are logged and rethrown as IllegalStateException with a
 * generic message; selectGenericErrorByOrgId instead logs and returns false. Rows whose app_name
 * is NULL are queried with IS rather than = by the global variants. The only state shared is the
 * logger and the SQL strings, so no call order is needed between methods.
 */
package com.renvalor.dao;

import com.renvalor.entity.YCThreshold;
import com.renvalor.entity.threshold.Threshold;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.util.DBDeleteUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class YCThresholdDAO {

	public static final Logger s_logger = LogManager.getLogger(YCThresholdDAO.class);

	/**
	 * Column labels used by map and mapAll to read results; each must match the column name in the
	 * SQL exactly, including the spelling of thread_cpu_percenatge and genric_error, or getString
	 * and getBoolean fail on lookup.
	 */
	public static final String ORG_ID = "org_id";
	public static final String APP_NAME = "app_name";
	public static final String GC_PAUSE_TIME = "gc_pause_time";
	public static final String GC_THROUGHPUT = "gc_throughput";
	public static final String CPU_PERCENTAGE = "cpu_percentage";
	public static final String DISK_PERCENTAGE = "disk_percentage";
	public static final String MEMORY_PERCENTAGE = "memory_percentage";
	public static final String THREAD_CPU_PERCENTAGE = "thread_cpu_percenatge";
	public static final String SOCKET_THREADS_SIZE = "socket_read_threads_size";
	public static final String GENERIC_ERROR = "genric_error";
    public static final String SYSTEM_CPU_PERCENTAGE = "system_cpu_percentage";
    public static final String SYSTEM_MEMORY_PERCENTAGE = "system_memory_percentage";

	/**
	 * Twelve placeholders in the same order as the column list; last_updated is not bound but
	 * filled by the database's now() at insert time.
	 */
	private static String INSERT_THRESHOLD_DATA_SQL = 
			"INSERT INTO ycc_threshold (org_id, app_name, gc_pause_time, gc_throughput, cpu_percentage, memory_percentage, disk_percentage, thread_cpu_percenatge, socket_read_threads_size,  system_cpu_percentage, system_memory_percentage, genric_error, last_updated) " +
					"VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, now())";



	/**
	 * Inserts one threshold row and returns the affected row count from executeUpdate. Threshold
	 * values are passed through as strings without parsing, so null or malformed values reach the
	 * table as they are.
	 */
	public int insert(int orgId, String appName, String gcPauseTime, String gcThroughput, String cpuPercentage, String memoryPercentage, String diskPercentage, String threadCPU, String socketThreadsSize, String systemCpuPercentage, String systemMemoryPercentage, boolean genericError)
	{
		// Zero is accepted; only negative ids are rejected, and this check runs before any
		// connection is opened.
		if (orgId < 0) {
			throw new IllegalStateException("Org Id can not be less than 0");
		}

		try (
				Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(YCThresholdDAO.INSERT_THRESHOLD_DATA_SQL);
				) {

			statement.setInt(1, orgId);
			statement.setString(2, appName);
			statement.setString(3, gcPauseTime);
			statement.setString(4, gcThroughput);
			statement.setString(5, cpuPercentage);
			statement.setString(6, memoryPercentage);
			statement.setString(7, diskPercentage);
			statement.setString(8, threadCPU);
			statement.setString(9, socketThreadsSize);
			statement.setString(10, systemCpuPercentage);
			statement.setString(11, systemMemoryPercentage);
			// Bound last to match genric_error's position as the twelfth column in the insert
			// list, after the two system percentages.
			statement.setBoolean(12, genericError);
			return statement.executeUpdate();

		} catch (Exception e) {

			// Only the org id and the two GC values are logged; the cause is reduced to text by
			// ExceptionUtil and is not attached to the thrown exception.
			s_logger.error("Failed to insert threshold data. : " + orgId + ", " + gcPauseTime + ", " + gcThroughput + ", because of: " + ExceptionUtil.getDetails(e));

			throw new IllegalStateException("Sorry, couldn't insert the threshold data");
		}
	}

	private static String SELECT_THRESHOLD_SQL = "SELECT * from ycc_threshold WHERE org_id = ? AND app_name = ?";

	/**
	 * Fetches the row for one org and app through map, so it returns null when nothing matches and
	 * the last row read when several match. With = in the SQL, a null appName matches no row.
	 */
	public YCThreshold selectByOrgId(int orgId, String appName) {

		try (Connection ctx = JDBCConnector.getConnection()) {

			try (PreparedStatement statement = ctx.prepareStatement(YCThresholdDAO.SELECT_THRESHOLD_SQL)) {

				statement.setInt(1, orgId);
				statement.setString(2, appName);

				ResultSet resultSet = statement.executeQuery();

				return YCThresholdDAO.map(resultSet);
			}
		} catch (Exception e) {
			s_logger.error("Failed to select records " +  ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't retrieve threshold data.");
		}
	}
	
	private static String SELECT_THRESHOLD_SQL_Global = "SELECT * from ycc_threshold WHERE org_id = ? AND app_name IS ?";
	/**
	 * Same as selectByOrgId but compares app_name with IS, the form SQL uses for null comparisons,
	 * so this is the variant used for the org-wide row.
	 */
	public YCThreshold selectByOrgIdForGlobal(int orgId, String appName) {

		try (Connection ctx = JDBCConnector.getConnection()) {

			try (PreparedStatement statement = ctx.prepareStatement(YCThresholdDAO.SELECT_THRESHOLD_SQL_Global)) {

				statement.setInt(1, orgId);
				statement.setString(2, appName);

				ResultSet resultSet = statement.executeQuery();

				return YCThresholdDAO.map(resultSet);
			}
		} catch (Exception e) {
			s_logger.error("Failed to select records " +  ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't retrieve threshold data.");
		}
	}
	
	private static String SELECT_GENERIC_ERROR_SQL = "SELECT genric_error from ycc_threshold WHERE org_id = ? AND app_name IS NULL";

	/**
	 * Reads the genric_error flag from the org-wide row only, the one with app_name NULL. Only the
	 * first result row is read.
	 */
	public Boolean selectGenericErrorByOrgId(int orgId) {

		try (Connection ctx = JDBCConnector.getConnection()) {

			try (PreparedStatement statement = ctx.prepareStatement(YCThresholdDAO.SELECT_GENERIC_ERROR_SQL)) {

				statement.setInt(1, orgId);

				ResultSet resultSet = statement.executeQuery();

				if (!resultSet.next()) {
					// A missing org-wide row is reported as false rather than null, so callers
					// cannot tell it from a stored false.
					return Boolean.FALSE;
				}
				
				// getBoolean yields false for a SQL NULL, so a row with no flag set also reads as
				// false.
				return resultSet.getBoolean(GENERIC_ERROR);
			}
		} catch (Exception e) {
			s_logger.error("Failed to select records " +  ExceptionUtil.getDetails(e));
			// Unlike the other readers, a database failure here is swallowed after logging and
			// also reported as false.
			return Boolean.FALSE;
		}
	}
	private static String SELECT_ALL_THRESHOLD_SQL = "SELECT * from ycc_threshold WHERE org_id = ?";

	/**
	 * Returns every row for the org, both the app-specific rows and the org-wide one, as an empty
	 * list when none exist.
	 */
	public static List<YCThreshold> select(int orgId) {

		try (Connection ctx = JDBCConnector.getConnection()) {

			try (PreparedStatement statement = ctx.prepareStatement(YCThresholdDAO.SELECT_ALL_THRESHOLD_SQL)) {

				statement.setInt(1, orgId);

				ResultSet resultSet = statement.executeQuery();

				return YCThresholdDAO.mapAll(resultSet);
			}
		} catch (Exception e) {
			s_logger.error("Failed to select all threshold records " +  ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't retrieve all threshold data.");
		}
	}
	/**
	 * Builds one YCThreshold per remaining row, in the order the result set returns them; it
	 * advances the cursor to the end, so the same result set cannot be mapped again.
	 */
	public static List<YCThreshold> mapAll(ResultSet resultSet) throws SQLException {

		List<YCThreshold> thresholdList = new ArrayList<>();

		while (resultSet.next()) {

			YCThreshold threshold = new YCThreshold();

			threshold.setOrgId(resultSet.getInt(ORG_ID));
			threshold.setAppName(resultSet.getString(APP_NAME));
			threshold.setGcPauseTimeLimit(resultSet.getString(GC_PAUSE_TIME));
			threshold.setGcThroughputLimit(resultSet.getString(GC_THROUGHPUT));
			threshold.setCpuPercentageLimit(resultSet.getString(CPU_PERCENTAGE));
			threshold.setMemoryPercentageLimit(resultSet.getString(MEMORY_PERCENTAGE));
			threshold.setDiskPercentageLimit(resultSet.getString(DISK_PERCENTAGE));
			threshold.setThreadCpuPercentage(resultSet.getString(THREAD_CPU_PERCENTAGE));
			threshold.setSocketThreadsSize(resultSet.getString(SOCKET_THREADS_SIZE));
			threshold.setGenericError(resultSet.getBoolean(GENERIC_ERROR));
			threshold.setSystemCpuPercentage(resultSet.getString(SYSTEM_CPU_PERCENTAGE));
			threshold.setSystemMemoryPercentage(resultSet.getString(SYSTEM_MEMORY_PERCENTAGE));
			thresholdList.add(threshold);
		}

		return thresholdList;
	}

	/**
	 * Returns null for an empty result. Each row overwrites the same object, so if two rows match,
	 * the fields of the second row are returned and the first is lost.
	 */
	public static YCThreshold map(ResultSet resultSet) throws SQLException {

		YCThreshold threshold = new YCThreshold();

		// Tracks whether next() ever succeeded; the YCThreshold object alone cannot show this
		// because it is created before the loop.
		boolean isDataPresent = Boolean.FALSE;

		while (resultSet.next()) {

			isDataPresent = Boolean.TRUE;
			threshold.setOrgId(resultSet.getInt(ORG_ID));
			threshold.setAppName(resultSet.getString(APP_NAME));
			threshold.setGcPauseTimeLimit(resultSet.getString(GC_PAUSE_TIME));
			threshold.setGcThroughputLimit(resultSet.getString(GC_THROUGHPUT));
			threshold.setCpuPercentageLimit(resultSet.getString(CPU_PERCENTAGE));
			threshold.setMemoryPercentageLimit(resultSet.getString(MEMORY_PERCENTAGE));
			threshold.setDiskPercentageLimit(resultSet.getString(DISK_PERCENTAGE));
			threshold.setThreadCpuPercentage(resultSet.getString(THREAD_CPU_PERCENTAGE));
			threshold.setSocketThreadsSize(resultSet.getString(SOCKET_THREADS_SIZE));
			threshold.setSystemCpuPercentage(resultSet.getString(SYSTEM_CPU_PERCENTAGE));
			threshold.setSystemMemoryPercentage(resultSet.getString(SYSTEM_MEMORY_PERCENTAGE));
			threshold.setGenericError(resultSet.getBoolean(GENERIC_ERROR));
			
		}

		if (isDataPresent)
			return threshold;
		else
			return null;
	}


	/**
	 * Overwrites all nine threshold columns at once; values passed as null clear their column, and
	 * the row must already exist since nothing is inserted.
	 */
	private static String UPDATE_THRESHOLD_DATA_SQL = "UPDATE ycc_threshold set gc_pause_time = ?, gc_throughput = ?, cpu_percentage = ?, memory_percentage = ?, disk_percentage = ? , thread_cpu_percenatge = ? , socket_read_threads_size = ? , system_cpu_percentage =? , system_memory_percentage = ? WHERE org_id = ? and app_name = ?";
	
	/**
	 * Single-column clears selected by getSoftDeleteQuery; each sets one threshold to null and
	 * keeps the row, keyed by org id then app name.
	 */
	public static final String UPDATE_GC_PAUSE = "UPDATE `ycc_threshold` SET `gc_pause_time` = null WHERE (`org_id` = ? and `app_name` = ?)";
	public static final String UPDATE_GC_THROUGHPUT = "UPDATE `ycc_threshold` SET `gc_throughput` = null WHERE (`org_id` = ? and `app_name` = ?)";
	public static final String UPDATE_DISK = "UPDATE `ycc_threshold` SET `disk_percentage` = null WHERE (`org_id` = ? and `app_name` = ?)";
	public static final String UPDATE_CPU = "UPDATE `ycc_threshold` SET `cpu_percentage` = null WHERE (`org_id` = ? and `app_name` = ?)";
	public static final String UPDATE_MEMORY = "UPDATE `ycc_threshold` SET `memory_percentage` = null WHERE (`org_id` = ? and `app_name` = ?)";
	public static final String UPDATE_THREAD_CPU = "UPDATE `ycc_threshold` SET thread_cpu_percenatge = null WHERE (`org_id` = ? and `app_name` = ?)";
	public static final String UPDATE_SOCKET_THREADS_SIZE = "UPDATE `ycc_threshold` SET socket_read_threads_size = null WHERE (`org_id` = ? and `app_name` = ?)";
	public static final String UPDATE_SYSTEM_CPU_PERCENTAGE = "UPDATE `ycc_threshold` SET system_cpu_percentage = null WHERE (`org_id` = ? and `app_name` = ?)";
	public static final String UPDATE_SYSTEM_MEMORY_PERCENTAGE = "UPDATE `ycc_threshold` SET system_memory_percentage = null WHERE (`org_id` = ? and `app_name` = ?)";
	/**
	 * Parameters arrive as pauseTime, throughput, disk, memory, cpu but are bound in the SQL
	 * column order cpu, memory, disk, so callers must match arguments by name rather than
	 * position. Returns the number of rows changed, 0 when no row has this org and app.
	 */
	public int updateByOrgId(String pauseTime, String throughput, String disk, String memory, String cpu, String threadCPU, String socketThreadsSize, String sysCPU, 
			String sysMemory, int orgId, String appname) {

		try (Connection ctx = JDBCConnector.getConnection();)
		{

			try (PreparedStatement statement = ctx.prepareStatement(YCThresholdDAO.UPDATE_THRESHOLD_DATA_SQL)) {

				statement.setString(1, pauseTime);
				statement.setString(2, throughput);
				statement.setString(3, cpu);
				statement.setString(4, memory);
				statement.setString(5, disk);
				statement.setString(6, threadCPU);
				statement.setString(7, socketThreadsSize);
				statement.setString(8, sysCPU);
				statement.setString(9, sysMemory);

				// With = in the WHERE clause, a null appname matches nothing, so this cannot
				// update the org-wide row; updateByOrgIdGlobal covers that case.
				statement.setInt(10, orgId);
				statement.setString(11, appname);

				return statement.executeUpdate();
			}
		} catch (Exception e) {

			s_logger.error("Failed to update threshold data");
			throw new IllegalStateException("Sorry, couldn't update the threshold data");
		}
	}

	/**
	 * Clears one threshold column for one app and returns the number of rows changed.
	 */
	public int updateAppSettingsRows(int orgId, String appname, String thresholdSettingType) {

		// Resolved before the try block, so an unrecognised type makes Threshold.valueOf throw
		// IllegalArgumentException (or NullPointerException for null) without being logged or
		// wrapped.
		String softDeleteQuery = this.getSoftDeleteQuery(thresholdSettingType);

		try (Connection ctx = JDBCConnector.getConnection();)
		{

			try (PreparedStatement statement = ctx.prepareStatement(softDeleteQuery)) {

				statement.setInt(1, orgId);
				statement.setString(2, appname);

				return statement.executeUpdate();
			}
		} catch (Exception e) {

			s_logger.error("Failed to update threshold data");
			throw new IllegalStateException("Sorry, couldn't update the threshold data");
		}
	}

	// Maps a threshold type to the query that clears its column for one app
	public String getSoftDeleteQuery(String thresholdSettingType)
	{
		switch(Threshold.valueOf(thresholdSettingType))
		{
			case APP_CPU_PERCENTAGE:
				return UPDATE_CPU;

			case APP_MEMORY_PERCENTAGE:
				return UPDATE_MEMORY;

			case GC_MAX_PAUSE_TIME:
				return UPDATE_GC_PAUSE;

			case GC_THROUGHPUT_PERCENTAGE:
				return UPDATE_GC_THROUGHPUT;

			case THREAD_CONSISTENT_CPU_PERCENTAGE:
				return UPDATE_THREAD_CPU;

			case SOCKET_THREADS_SIZE:
				return UPDATE_SOCKET_THREADS_SIZE;
                
            case SYSTEM_CPU_PERCENTAGE:
				return UPDATE_SYSTEM_CPU_PERCENTAGE;
                
            case SYSTEM_MEMORY_PERCENTAGE:
				return UPDATE_SYSTEM_MEMORY_PERCENTAGE;

			default:
				return null;
		}
	}

	private static String UPDATE_THRESHOLD_DATA_SQL_GLOBAL = "UPDATE ycc_threshold set gc_pause_time = ?, gc_throughput = ?, cpu_percentage = ?, memory_percentage = ?, disk_percentage = ?, thread_cpu_percenatge = ?, socket_read_threads_size = ?, system_cpu_percentage= ?, system_memory_percentage =? WHERE (org_id = ? and app_name IS ?)";

	/**
	 * Unlike updateByOrgId, the signature order here is cpu, memory, disk, which matches the bind
	 * order, and the WHERE clause uses IS for app_name so it targets the org-wide row.
	 */
	public int updateByOrgIdGlobal(String pauseTime, String throughput, String cpu, String memory, String disk, String threadCPU, String socketThreadsSize, String systemCpuPercentage,
			String systemMemoryPercentage, int orgId, String appname) {

		try (Connection ctx = JDBCConnector.getConnection();)
		{

			try (PreparedStatement statement = ctx.prepareStatement(YCThresholdDAO.UPDATE_THRESHOLD_DATA_SQL_GLOBAL)) {

				statement.setString(1, pauseTime);
				statement.setString(2, throughput);
				statement.setString(3, cpu);
				statement.setString(4, memory);
				statement.setString(5, disk);
				statement.setString(6, threadCPU);
				statement.setString(7, socketThreadsSize);
				statement.setString(8, systemCpuPercentage);
				statement.setString(9, systemMemoryPercentage);

				statement.setInt(10, orgId);
				statement.setString(11, appname);

				return statement.executeUpdate();
			}
		} catch (Exception e) {

			s_logger.error("Failed to update threshold data");
			throw new IllegalStateException("Sorry, couldn't update the threshold data");
		}
	}
	
	private static String DELETE_THRESHOLD_DATA_SQL = "DELETE FROM ycc_threshold";

	/**
	 * Removes every row in the table, since the SQL has no WHERE clause.
	 */
	public void delete() {
		// Called before any connection is opened; whatever it returns is not checked here.
		DBDeleteUtil.canDelete();
		try (Connection ctx = JDBCConnector.getConnection();) {

			try (PreparedStatement statement = ctx.prepareStatement(YCThresholdDAO.DELETE_THRESHOLD_DATA_SQL)) {

				statement.execute();
			}
		} catch (Exception e) {

			s_logger.error("Failed to delete threshold data");

			throw new IllegalStateException("Sorry, couldn't delete the threshold data");
		}
	}
	private static String DELETE_THRESHOLD_DATA_BY_ORG_ID_SQL = "DELETE FROM ycc_threshold WHERE org_id = ?";

	/**
	 * Removes all rows for the org, the org-wide row included, and reports no count.
	 */
	public void deleteByOrgId(int orgId){

		try (Connection ctx = JDBCConnector.getConnection();) {

			try (PreparedStatement statement = ctx.prepareStatement(YCThresholdDAO.DELETE_THRESHOLD_DATA_BY_ORG_ID_SQL)) {

				statement.setInt(1, orgId);

				statement.execute();
			}
		} catch (Exception e) {

			s_logger.error("Failed to delete threshold data by org id");

			throw new IllegalStateException("Sorry, couldn't delete the threshold data by org id");
		}
	}
	private static String DELETE_THRESHOLD_DATA_BY_ORG_ID_SQL_APPNAME = "DELETE FROM ycc_threshold WHERE (org_id = ? and app_name = ?)";

	/**
	 * Removes one app's row and returns the count; under SQL's = semantics a null appname matches
	 * no row, so the org-wide row is kept.
	 */
	public int deleteByOrgId(int orgId, String appname){

		try (Connection ctx = JDBCConnector.getConnection();) {

			try (PreparedStatement statement = ctx.prepareStatement(YCThresholdDAO.DELETE_THRESHOLD_DATA_BY_ORG_ID_SQL_APPNAME)) {

				statement.setInt(1, orgId);
				statement.setString(2, appname);

				return statement.executeUpdate();
			}
		} catch (Exception e) {

			s_logger.error("Failed to delete threshold data by org id");

			throw new IllegalStateException("Sorry, couldn't delete the threshold data by org id");
		}
	}
    
    /**
     * Collects app names from every row of the org via select, in result order; duplicates are not
     * removed.
     */
    public static List<String> getAppNamesYCThreshold(int orgid) {
		List<String> appNames = new ArrayList<String>();
		try {
			List<YCThreshold> selectAll = select(orgid);
			for (YCThreshold ycThreshold : selectAll) {
				// Rows whose app name StringUtil.isValid rejects, such as the org-wide row, are
				// left out of the list.
				if (StringUtil.isValid(ycThreshold.getAppName())) {
					appNames.add(ycThreshold.getAppName());
				}
			}
		} catch (Exception e) {
			// Any failure from select, already wrapped there, is logged again and replaced by a
			// new IllegalStateException.
			s_logger.error("Failed to delete threshold data by org id");

			throw new IllegalStateException("Sorry, couldn't delete the threshold data by org id");
		}
		return appNames;
	}

}
