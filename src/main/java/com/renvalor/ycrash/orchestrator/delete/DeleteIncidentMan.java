package com.renvalor.ycrash.orchestrator.delete;

import com.renvalor.diamondgc.api.TimeFilterInputParser;
import com.renvalor.diamondgc.entity.TimeFilterInput;
import com.renvalor.diamondgc.entity.TimeUnitType;
import com.renvalor.entity.Org;
import com.renvalor.fastthread.util.ShareURLUtil;
import com.renvalor.framework.connector.HTTPConnector;
import com.renvalor.framework.mock.MockHttpServletRequest;
import com.renvalor.framework.servlet.LCFilter;
import com.renvalor.util.AppOffering;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;
import com.renvalor.util.S3FormBuilder;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.api.BundleUploadServlet;
import com.renvalor.ycrash.dao.YCIncidentsDAO;
import com.renvalor.ycrash.dao.YCIncidentsDAOFactory;
import com.renvalor.ycrash.dao.YCServerDAO;
import com.renvalor.ycrash.dao.delete.YCAdminIncidentDeleteDAO;
import com.renvalor.ycrash.dao.delete.YCDeleteIncidentByServerDAO;
import com.renvalor.ycrash.entity.delete.YCAdminIncidentDelete;
import com.renvalor.ycrash.entity.delete.YCServerIP;
import com.renvalor.ycrash.storage.LocalDiskHandler;
import com.renvalor.ycrash.storage.StoreMan;
import com.renvalor.ycrash.ui.delete.AutoDeleteIncidentsServlet;
import com.renvalor.ycrash.util.YCUtil;

import java.io.File;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

/**
 * Holds only static members. In the cascade methods each folder is deleted inside its own try, so
 * one failing folder is logged and the walk still moves on to the next year, month or day.
 */
public class DeleteIncidentMan {
    private static final Logger s_logger = LogManager.getLogger(DeleteIncidentMan.class);

    /**
     * Marks an "HH:mm" time-of-day setting; cronJobTriggerTime tells that form apart from a
     * "<n>min" interval by whether this character is present.
     */
    public static final String COLON = ":";

    /**
     * Period handed to Timer.scheduleAtFixedRate for every setting that is not a minute count, so
     * those jobs repeat once a day.
     */
    public static final long DEFAULT_INTERVAL = 86400000L; // one day in milliseconds

    /**
     * Suffix of an interval setting such as "45min". getCalendar splits on it to get the minute
     * count, and cronJobTriggerTime returns it as the label for settings without a colon.
     */
    public static final String MINUTES = "min";

    /**
     * Label cronJobTriggerTime returns for a time-of-day setting, one that contains a colon.
     */
    public static final String HOURS = "hrs";

    /**
     * Label for an absent setting; the schedulers log it as a daily run at 23:59, matching
     * DEFAULT_HOUR and DEFAULT_MINUTE.
     */
    public static final String TWENTY_FOURS_FORMAT = "24hr";

    /**
     * Marker file name. startCRONJob skips scheduling while the file at its storageDir exists. The
     * same name is used for the per-day JSON run records in preserveDeletedIncidentsDir and for
     * the server list that isServerActive and createYcAUtoDeleteFile read from the entity folder.
     */
    public static final String YC_AUTO_DELETE_FILE = "yc-auto-delete-in-progress.txt";

    /**
     * Fallback clock time in getCalendar, used when the setting is absent or cannot be parsed,
     * which gives a first run at 23:59.
     */
    private static final int DEFAULT_HOUR = 23;

    private static final int DEFAULT_MINUTE = 59;

    /*  =================================================================================================
     Create, Read, Update and Delete (CRUD) YC Auto Delete In progress File - BEGIN
    ================================================================================================= */
    public static void createYCAutoDeleteInProgressFile(String hostPort, HttpServletRequest request,
                                                        String storageDir, StoreMan storeMan) {
        // Appends hostPort as one line to the file at storageDir, on the Enterprise offering only;
        // unlike the overload below it does not check hostPort before writing.
        try {
            if(AppOffering.isEnterprise()){
                s_logger.info("creating a " + YC_AUTO_DELETE_FILE + " file for the " + hostPort);
                storeMan.createOrAppend(storageDir, Arrays.asList(hostPort));
                s_logger.info("created a " + YC_AUTO_DELETE_FILE + " file for the " + hostPort);
            }
        } catch (Exception e) {
            // Storage errors are logged at info level and not rethrown, so the caller carries on
            // as if the write had succeeded.
            s_logger.info("Failed to store the yCrash serverIP: " + ExceptionUtil.getDetails(e));
        }
    }

    public static void createYCAutoDeleteInProgressFile(String hostPort, String storageDir, StoreMan storeMan) {
        try {
            // Returns before any storage call when StringUtil.isValid rejects hostPort, so nothing
            // is appended for a blank host.
            if(!StringUtil.isValid(hostPort)){
                s_logger.info("Invalid yCrash server IP");
                return ;
            }
            if(AppOffering.isEnterprise()){
                s_logger.info("creating a " + YC_AUTO_DELETE_FILE + " file for the " + hostPort);
                storeMan.createOrAppend(storageDir, Arrays.asList(hostPort));
                s_logger.info("created a " + YC_AUTO_DELETE_FILE + " file for the " + hostPort);
            }
        } catch (Exception e) {
            s_logger.info("Failed to store the yCrash serverIP: " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Records one auto-delete run. Dedicated instances (neither dashboard nor receiver) append a
     * JSON line to a per-day file in storage; dashboard and receiver instances insert a row
     * through YCDeleteIncidentByServerDAO instead. deletedDir is the comma-separated path list
     * built by the cascade methods.
     */
    public static void preserveDeletedIncidentsDir(StoreMan storeMan, StringBuilder deletedDir, String serverIP) {
        if (!CloudUtil.isDashboardInstance() && !CloudUtil.isReceiverInstance()) {
            //Save the ycAutoDeleteInProgress data in the yCrash
            String ts = BundleUploadServlet.getTimeStamp();
            JSONObject obj = new JSONObject();
            // The recorded server is this node's own LCFilter.getHostPort().
            obj.put("server_IP", LCFilter.getHostPort());
            obj.put("last_executed", ts);
            obj.put("status", true);
            obj.put("deleted_incidents", deletedDir);

            // Path is rootDir/defaultOU/<year>/<month>/<day>/yc-auto-delete-in-progress.txt. The
            // part of ts before "T" has its hyphens replaced by the storage separator, so a
            // timestamp beginning Y-MM-DD yields Y/MM/DD when the separator is "/".
            String storageDir = new StringBuilder(storeMan.rootDir()).append(storeMan.separator())
                    .append(storeMan.defaultOU(null)).append(storeMan.separator())
                    .append(ts.split("T")[0].replace("-", storeMan.separator())).append(storeMan.separator())
                    .append(YC_AUTO_DELETE_FILE).toString();
            storeMan.createOrAppend(storageDir, Arrays.asList(obj.toString()));
        } else {
            //Insert the ycAutoDeleteInProgress data in the DB
            YCDeleteIncidentByServerDAO serverDAO = new YCDeleteIncidentByServerDAO();
            // The database row stores this host, a fresh timestamp, the joined folder list as a
            // string, and a status of true.
            serverDAO.insert(LCFilter.getHostPort(), BundleUploadServlet.getTimeStamp(), deletedDir.toString(), true);
        }
    }
    /*  =================================================================================================
     Create, Read, Update and Delete (CRUD) YC Auto Delete In progress File - END
    ================================================================================================= */

    public static boolean deleteLocalFilesFromAllServers(String startDate, String endDate, String requestScheme) {
        // Asks every known yCrash server to delete its local files between startDate and endDate
        // by posting to its /delete endpoint. It returns TRUE even when some posts fail, because
        // deleteLocalFiles logs and swallows those errors; it returns FALSE only when reading the
        // server list itself throws.
        try {
            // Dedicated servers keep the peer list in a storage file. Dashboard and receiver
            // instances read it from the YCServerDAO table instead.
            if (!CloudUtil.isDashboardInstance() && !CloudUtil.isReceiverInstance()) {
                // In yCrash Server fetch the serverIP's from storage.
                //patch method in all the servers
                StoreMan storeMan = StoreMan.getInstance(null);
                Org org = CloudUtil.getOrg(null);
                // Path is rootDir/defaultOU(org)/entity/yc-server.txt; each line is read as host
                // or host-port.
                String storageDir = new StringBuilder(storeMan.rootDir()).append(storeMan.separator())
                        .append(storeMan.defaultOU(org)).append(storeMan.separator()).append("entity")
                        .append(storeMan.separator()).append("yc-server.txt").toString();
                List<String> serverIPPorts = storeMan.read(storageDir);
                // A missing or empty list contacts no one but still leads to TRUE below.
                if (serverIPPorts != null && !serverIPPorts.isEmpty()) {
                    for (String serverIPPort : serverIPPorts) {
                        // Splitting on "-" gives the host and, when present, the port for
                        // buildURL. Servers are contacted one after another in list order, and
                        // each post finishes before the next one starts.
                        deleteLocalFiles(startDate, endDate, serverIPPort.split("-"), requestScheme);
                    }
                }
            } else {
                //Fetch from DB
                // In yCrash Dashboard Fetch all the servers from the db.
                //patch method in all the servers
                YCServerDAO ycServerDAO = new YCServerDAO();
                List<YCServerIP> serverIP = ycServerDAO.selectAll();
                if (serverIP != null && !serverIP.isEmpty()) {
                    for (YCServerIP ycServerIP : serverIP) {
                        // Database entries use the same host-port form as the storage file, so
                        // both branches build URLs the same way.
                        String[] serverIPPort = ycServerIP.getServerIP().split("-");
                        deleteLocalFiles(startDate, endDate, serverIPPort, requestScheme);
                    }
                }
            }
            return Boolean.TRUE;
        } catch (Exception e) {
            s_logger.error("Failed to store the yCrash serverIP: " + ExceptionUtil.getDetails(e));
            return Boolean.FALSE;
        }
    }

    /**
     * Posts {"startDate","endDate"} as JSON to the server's URL prefix with "/delete" appended.
     * Errors from building the URL or from the HTTP call are caught here, so the caller's loop
     * moves on to the next server.
     */
    private static void deleteLocalFiles(String startDate, String endDate, String[] serverIPPort, String requestScheme)
            throws Exception {

        try {
            // For the parts ["hostA","8080"], the prefix comes from ShareURLUtil.urlPrefix for
            // host hostA on port 8080, and "/delete" is added after it.
            StringBuilder url = new StringBuilder(buildURL(serverIPPort, requestScheme)).append("/delete");
            JSONObject req = new JSONObject();
            req.put("startDate", startDate);
            req.put("endDate", endDate);
            s_logger.info("Started deleting files from local storage: " + url);
            HTTPConnector.postRequest(url.toString(), req.toString(), "application/json");
        } catch (Exception e) {
            s_logger.error("Failed to delete at deleteLocalFiles() on http calls " + ExceptionUtil.getDetails(e));
        }
    }


    /**
     * Turns a retention setting into an absolute cutoff. The parsed period and unit are normalized
     * to seconds and subtracted from now, so a result of 604,800 seconds gives now minus seven
     * days. The cast to long drops any fraction of a second. Any parse failure is logged and null
     * is returned, and callers must handle that null.
     */
    public static LocalDateTime createTimeRetentionPeriod(String time) {
        try {
            TimeFilterInput timeFormat = TimeFilterInputParser.parseBeforeEndTime(time);
            int timePeriod = timeFormat.getTimePeriod();
            TimeUnitType timeUnit = timeFormat.getTimeUnit();
            double normalizeSeconds = TimeUnitType.normalizeToSeconds(timePeriod, timeUnit);
            // Uses the system default zone through LocalDateTime.now(), the same zone the
            // file-date checks below use for last-modified times.
            return LocalDateTime.now().minusSeconds((long) normalizeSeconds);
        } catch (Exception e) {
            s_logger.error("Failed to convert into day, months , years in delete incidents: "+ ExceptionUtil.getBriefDetails(e));
        }
        return null;
    }

    /**
     * Deletes dated folders under dir from the start date up to, but not including, endDate,
     * coarsest level first: whole years, then months of the end year, then days of the end month,
     * then any remaining days for the M3 layout. Worked case: a start of March 1 in year Y and an
     * end of May 10 in year Y+2 deletes years Y and Y+1, months 1 to 4 of Y+2, and days 1 to 9 of
     * May.
     */
    public static void deleteIncidentsFromStorage(LocalDateTime localStartDateTime, LocalDate endDate, Org org,
                                                  StringBuilder incidentsDirs, StoreMan storeMan, String dir, String hostPort, Boolean isYcrashM3) {
        try {
            // A null start, as returned when no dated folder was found, means there is nothing to
            // delete.
            if (localStartDateTime == null) {
                return;
            }
            // Only the date part is used; the start's time of day plays no part in this method.
            LocalDate startDate = localStartDateTime.toLocalDate();

            s_logger.info("deleteIncidentsFromStorage invoked");
            /* deleting list of years */
            while (startDate.getYear() < endDate.getYear() && startDate.isBefore(endDate)) {
                // Each year is deleted inside its own try, so a failure is logged and the loop
                // still advances to the next year.
                try {
                    String storagePath = null;
                    // The M3 layout puts a defaultOU(org) folder between dir and the year; the
                    // other layout puts the year directly under dir, as the archived and shared
                    // trees use.
                    if (isYcrashM3) {
                        StringBuilder subDir = new StringBuilder().append(storeMan.separator())
                                .append(storeMan.defaultOU(org)).append(storeMan.separator())
                                .append(startDate.getYear()).append(storeMan.separator());
                        storagePath = new StringBuilder(dir).append(subDir).toString();
                    } else {
                        storagePath = new StringBuilder(dir).append(storeMan.separator()).append(startDate.getYear()).toString();
                    }
                    // A folder that storage does not report as existing is skipped without any log
                    // line, so gaps in the range cost only an existence check.
                    if (StringUtil.isValid(storagePath) && storeMan.getStorageHandler().doesFolderExist(storagePath)) {
                        s_logger.info("Started deleting yearly data from remote stroage" + storagePath + " on server " + hostPort);
                        storeMan.deleteFolder(storagePath);
                        // incidentsDirs gets every deleted path followed by a comma; two deletions
                        // produce "a,b,".
                        incidentsDirs.append(storagePath).append(",");
                        s_logger.info("Deleted yearly data from remote storage " + storagePath + " on server " + hostPort);
                    }
                } catch (Exception e) {
                    s_logger.info("Failed to delete yearly data from remote storage on server " + hostPort + ", due to "
                            +ExceptionUtil.getDetails(e));
                }
                // Jumps to January 1 of the next year so the next pass names the next year folder.
                // When the year reaches endDate's year, the month loop takes over from January.
                startDate = startDate.plusYears(1).withMonth(1).withDayOfMonth(1);
            }
            /* deleting list of months */
            while (startDate.getMonthValue() < endDate.getMonthValue() && startDate.isBefore(endDate)) {
                // Months are deleted only while they are below endDate's month, so the end month
                // is never removed as a whole.
                try {
                    String storagePath = null;

                    // The month goes through YCUtil.getObsoluteValue, the same form the later
                    // steps use when they build day paths inside it.
                    if (isYcrashM3) {
                        StringBuilder subDir = new StringBuilder().append(storeMan.separator())
                                .append(storeMan.defaultOU(org)).append(storeMan.separator())
                                .append(startDate.getYear()).append(storeMan.separator())
                                .append(YCUtil.getObsoluteValue(startDate.getMonthValue())).append(storeMan.separator());
                        storagePath = new StringBuilder(dir).append(subDir).toString();
                    } else {
                        storagePath = new StringBuilder(dir).append(storeMan.separator()).append(startDate.getYear())
                                .append(storeMan.separator()).append(YCUtil.getObsoluteValue(startDate.getMonthValue())).toString();
                    }
                    if (StringUtil.isValid(storagePath) && storeMan.getStorageHandler().doesFolderExist(storagePath)) {
                        s_logger.info("Started deleting monthly data from remote storage " + storagePath + " on server "
                                + hostPort);
                        storeMan.deleteFolder(storagePath);
                        incidentsDirs.append(storagePath).append(",");
                        s_logger.info("Deleted monthly data from remote storage " + storagePath + " on server " + hostPort);
                    }
                } catch (Exception e) {
                    s_logger.info("Failed to delete monthly data from remote storage on server " + hostPort + ", due to "
                            + ExceptionUtil.getDetails(e));
                }
                // Moves to the first of the next month. After the last pass, startDate sits on day
                // 1 of endDate's month.
                startDate = startDate.plusMonths(1).withDayOfMonth(1);
            }
            /* deleting list of days */
            String subDir = storeMan.separator() + storeMan.defaultOU(org) + storeMan.separator()
                    + startDate.getYear() + storeMan.separator()
                    + YCUtil.getObsoluteValue(startDate.getMonthValue());
            // The M3 prefix above is built once, from the year and month that startDate holds at
            // this point, and reused for every day below. This loop only counts days up to
            // endDate's day, so it stays inside that one month.
            while (startDate.getDayOfMonth() < endDate.getDayOfMonth() && startDate.isBefore(endDate)) {
                try {
                    String storagePath = null;
                    if (isYcrashM3) {
                        String innerDir = subDir + new StringBuilder().append(storeMan.separator())
                                .append(YCUtil.getObsoluteValue(startDate.getDayOfMonth()))
                                .append(storeMan.separator()).toString();
                        // The day is passed through YCUtil.getObsoluteValue for M3 paths and
                        // joined to the fixed year-and-month prefix.
                        storagePath = new StringBuilder(dir).append(innerDir).toString();
                    } else {
                        // The non-M3 path writes the day as a plain int, for example 7, and ends
                        // with a separator.
                        storagePath = new StringBuilder(dir).append(storeMan.separator()).append(startDate.getYear())
                                .append(storeMan.separator()).append(YCUtil.getObsoluteValue(startDate.getMonthValue()))
                                .append(storeMan.separator()).append(startDate.getDayOfMonth()).append(storeMan.separator()).toString();
                    }
                    if (StringUtil.isValid(storagePath) && storeMan.getStorageHandler().doesFolderExist(storagePath)) {
                        s_logger.info("Started deleting day data from remote storage" + storagePath + " on server " + storagePath);
                        storeMan.deleteFolder(storagePath);
                        incidentsDirs.append(storagePath).append(",");
                        s_logger.info("Deleted day data from remote storage " + storagePath + " on server " + hostPort);
                    }
                } catch (Exception e) {
                    s_logger.info("Failed to delete day data from local storage on server " + hostPort + ", due to "
                            + ExceptionUtil.getDetails(e));
                }
                startDate = startDate.plusDays(1);
            }
            /* deleting list of hours */
            if(isYcrashM3){
                // Runs only for the M3 layout. It deletes whole day folders for each date still
                // before endDate, with the month and day padded to two digits by the ternaries, so
                // 3 becomes "03".
                while (startDate.isBefore(endDate)) {
                    try {
                        StringBuilder subDirYcrashM3 = new StringBuilder().append(storeMan.separator())
                                .append(storeMan.defaultOU(org)).append(storeMan.separator())
                                .append(startDate.getYear()).append(storeMan.separator())
                                .append(startDate.getMonthValue() < 10 ? "0"+startDate.getMonthValue() : startDate.getMonthValue())
                                .append(storeMan.separator())
                                .append(startDate.getDayOfMonth() < 10 ? "0"+startDate.getDayOfMonth() : startDate.getDayOfMonth())
                                .append(storeMan.separator());
                        String storagePath = new StringBuilder(dir).append(subDirYcrashM3).toString();
                        if (StringUtil.isValid(storagePath) && storeMan.getStorageHandler().doesFolderExist(storagePath)) {
                            s_logger.info("Started deleting hourly data from remote storage " + storagePath + " on server "
                                    + hostPort);
                            storeMan.deleteFolder(storagePath);
                            incidentsDirs.append(storagePath).append(",");
                            s_logger.info("Deleted hourly data from remote storage" + storagePath + " on server " + storagePath);
                        }
                    }catch (Exception e) {
                        s_logger.error("Failed to delete hourly data from local storage on server " + hostPort + ", due to "
                                + ExceptionUtil.getDetails(e));
                    }
                    startDate =  startDate.plusDays(1);
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed to delete data in the local storage on server " + hostPort + ", due to "
                    + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Local-disk version of the cascade with a finer final step. It first deletes years, months,
     * and days of endDate's month as whole folders under dirPath/defaultOU(org). It then steps
     * through the remaining time one second at a time up to endDate, and for every host folder of
     * that day it deletes the host/yc/<hour>-<minute>-<second> folder for the current second. A
     * null endDate throws at the first comparison and is caught by the outer handler.
     */
    public static void deleteIncidentsOnLocalStorage(LocalDateTime startDate, LocalDateTime endDate,
            Org org, StringBuilder incidentsDirs, StoreMan storeMan, String dirPath, String hostPort) {

        try {
            if (startDate == null) {
                return;
            }

            s_logger.info("deleteIncidentsOnLocalStorage invoked");
            /* deleting list of years */
            while (startDate.getYear() < endDate.getYear() && startDate.isBefore(endDate)) {
                // Unlike deleteIncidentsFromStorage, every level here uses the
                // dirPath/defaultOU(org)/year layout, with no flag to choose between layouts.
                try {
                    StringBuilder subDir = new StringBuilder().append(storeMan.separator())
                            .append(storeMan.defaultOU(org)).append(storeMan.separator())
                            .append(startDate.getYear()).append(storeMan.separator());
                    String storagePath = new StringBuilder(dirPath).append(subDir).toString();
                    if (StringUtil.isValid(storagePath) && storeMan.getStorageHandler().doesFolderExist(storagePath)) {
                        s_logger.info("Started deleting yearly data from local storage " + storagePath + " on server "
                                + hostPort);
                        storeMan.deleteFolder(storagePath);
                        incidentsDirs.append(storagePath).append(",");
                        s_logger.info("Deleted yearly data from local storage " + storagePath + " on server " + hostPort);
                    }
                } catch (Exception e) {
                    s_logger.info("Failed to delete year data from local storage on server " + hostPort + ", due to "
                            + ExceptionUtil.getDetails(e));
                }
                // The jumps keep the time of day. The callers shown pass midnight, so the
                // per-second walk below starts at 00:00:00 of the day it reaches.
                startDate = startDate.plusYears(1).withMonth(1).withDayOfMonth(1);
            }
            /* deleting list of months */
            while (startDate.getMonthValue() < endDate.getMonthValue() && startDate.isBefore(endDate)) {
                try {
                    // The month folder name is written through YCUtil.getObsoluteValue so that it
                    // matches the paths used by the day and per-second steps.
                    StringBuilder subDir = new StringBuilder().append(storeMan.separator())
                            .append(storeMan.defaultOU(org)).append(storeMan.separator())
                            .append(startDate.getYear()).append(storeMan.separator())
                            .append(YCUtil.getObsoluteValue(startDate.getMonthValue())).append(storeMan.separator());
                    String storagePath = new StringBuilder(dirPath).append(subDir).toString();
                    if (StringUtil.isValid(storagePath) && storeMan.getStorageHandler().doesFolderExist(storagePath)) {
                        s_logger.info("Started deleting monthly data from local storage " + storagePath + " on server "
                                + hostPort);
                        storeMan.deleteFolder(storagePath);
                        incidentsDirs.append(storagePath).append(",");
                        s_logger.info("Deleted monthly data from local storage " + storagePath + " on server " + hostPort);
                    }
                } catch (Exception e) {
                    s_logger.info("Failed to delete monthly data from local storage on server " + hostPort + ", due to "
                            + ExceptionUtil.getDetails(e));
                }
                startDate = startDate.plusMonths(1).withDayOfMonth(1);
            }
            /* deleting list of days */
            while (startDate.getDayOfMonth() < endDate.getDayOfMonth() && startDate.isBefore(endDate)) {
                try {
                    // Both the month and the day go through YCUtil.getObsoluteValue here, in the
                    // same form the per-second step lists.
                    StringBuilder subDir = new StringBuilder().append(storeMan.separator())
                            .append(storeMan.defaultOU(org)).append(storeMan.separator())
                            .append(startDate.getYear()).append(storeMan.separator())
                            .append(YCUtil.getObsoluteValue(startDate.getMonthValue()))
                            .append(storeMan.separator())
                            .append(YCUtil.getObsoluteValue(startDate.getDayOfMonth()))
                            .append(storeMan.separator());
                    String storagePath = new StringBuilder(dirPath).append(subDir).toString();
                    if (StringUtil.isValid(storagePath) && storeMan.getStorageHandler().doesFolderExist(storagePath)) {
                        s_logger.info("Started deleting day data from local storage " + storagePath + " on server " + storagePath);
                        storeMan.deleteFolder(storagePath);
                        incidentsDirs.append(storagePath).append(",");
                        s_logger.info("Deleted day data from from local storage " + storagePath + " on server " + storagePath);
                    }
                } catch (Exception e) {
                    s_logger.info("Failed to delete day data from local storage on server " + hostPort + ", due to "
                            + ExceptionUtil.getDetails(e));
                }
                startDate = startDate.plusDays(1);
            }
            /* deleting list of hours */
            while (startDate.isBefore(endDate)) {
                // Runs once per second of the remaining time: with an end time of 14:30:00 on the
                // day reached, this loop runs 52,200 times and lists the day folder on every pass.
                try {
                    StringBuilder subDir = new StringBuilder().append(storeMan.separator())
                            .append(storeMan.defaultOU(org)).append(storeMan.separator())
                            .append(startDate.getYear()).append(storeMan.separator())
                            .append(YCUtil.getObsoluteValue(startDate.getMonthValue())).append(storeMan.separator())
                            .append(YCUtil.getObsoluteValue(startDate.getDayOfMonth())).append(storeMan.separator());
                    String filePath = dirPath + subDir.toString();
                    File file = new File(filePath);
                    // listFiles returns null when the day folder is missing or is not a directory,
                    // and that pass is skipped.
                    File[] listFiles = file.listFiles();
                    if (listFiles != null) {
                        for (File files : listFiles) {
                            // Every subdirectory of the day folder is treated as a host folder,
                            // and plain files are ignored.
                            if (files.isDirectory()) {
                                String host = files.getName();
                                // The host folder name is used whole, so "myhost-8080" gives
                                // myhost-8080/yc/.
                                String ycDir = host + storeMan.separator() + "yc"
                                        + storeMan.separator();
                                // The folder name is built from startDate's hour, minute and
                                // second joined with "-", so only a folder whose name matches the
                                // current step exactly is found.
                                String innerDir = ycDir + new StringBuilder()
                                        .append(YCUtil.getObsoluteValue(startDate.getHour())).append("-")
                                        .append(YCUtil.getObsoluteValue(startDate.getMinute())).append("-")
                                        .append(YCUtil.getObsoluteValue(startDate.getSecond()))
                                        .append(storeMan.separator());
                                String storagePath = dirPath + subDir + innerDir;
                                if (StringUtil.isValid(storagePath)
                                        && storeMan.getStorageHandler().doesFolderExist(storagePath)) {
                                    s_logger.info("Started deleting hourly data from local storage " + storagePath
                                            + " on server " + host);
                                    storeMan.deleteFolder(storagePath);
                                    // Paths deleted at this level are added to incidentsDirs like
                                    // the coarser ones.
                                    incidentsDirs.append(storagePath).append(",");
                                    s_logger.info("Deleted hourly data from local storage " + storagePath + " on server "
                                            + host);
                                    // After a deletion, deleteEmptyFolders climbs upward from
                                    // host/yc, removing folders that are now empty, until it
                                    // reaches the defaultOU level.
                                    deleteEmptyFolders(storeMan, dirPath + subDir.toString() + ycDir);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    s_logger.error("Failed to delete hour data from local storage, due to: " + ExceptionUtil.getDetails(e));
                }
                // Stepping by one second makes the loop stop exactly at endDate, so a folder for
                // endDate's own second is never matched.
                startDate = startDate.plusSeconds(1);
            }
        } catch (Exception e) {
            s_logger.error("Failed to delete data in the local storage on server " + hostPort + ", due to "
                    + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Deletes deletepath when it has no children or cannot be listed, then repeats on its parent,
     * and stops once the path ends with defaultOU(null). A folder that is not empty is kept, but
     * the climb still continues past it. A path ending in a separator first loses only that
     * separator in removeLastPathComponent, so the same folder is checked twice before the climb
     * moves up.
     */
    public static void deleteEmptyFolders(StoreMan storeMan, String deletepath) {
        s_logger.info("Attempting to delete the empty folders on local Storage:"+deletepath);
        File emptyFiles =  new File(deletepath);
        File[] listOfEmptyFolders = emptyFiles.listFiles();
        if(listOfEmptyFolders == null || listOfEmptyFolders.length == 0){
            storeMan.delete(deletepath);
        }
        if(!deletepath.endsWith(storeMan.defaultOU(null))){
            deleteEmptyFolders(storeMan,removeLastPathComponent(deletepath));
        }
    }

    /**
     * Cuts path at its last File.separator, so "root/ou/Y" becomes "root/ou" on a system that uses
     * "/". A path with no separator comes back unchanged, and one that StringUtil.isValid rejects
     * gives null.
     */
    public static String removeLastPathComponent(String path) {
        String deletePath = null;
        if(StringUtil.isValid(path)){
            int lastIndexOfSlash = path.lastIndexOf(File.separator);
            if (lastIndexOfSlash != -1) {
                deletePath = path.substring(0, lastIndexOfSlash);
            } else {
                deletePath = path;
            }
        }
        return deletePath;
    }

    /**
     * Runs the same year, month and day cascade as the seven-argument overload, but handles the
     * final partial day in one pass. For each host folder it parses every entry under host/yc as
     * an HH-mm-ss time and deletes the entries earlier than endDate's time of day. Entries whose
     * names do not parse throw an exception, which is logged, and they stay in place.
     */
    public static void deleteIncidentsOnLocalStorage(LocalDateTime startDate, LocalDateTime endDate, Org org,
                                                     StringBuilder incidentsDirs, StoreMan storeMan, String dirPath, String hostPort,
                                                     String request) {
        try {
            if (startDate == null) {
                return;
            }

            s_logger.info("deleteIncidentsOnLocalStorage invoked");
            /* deleting list of years */
            while (startDate.getYear() < endDate.getYear() && startDate.isBefore(endDate)) {
                try {
                    StringBuilder subDir = new StringBuilder().append(storeMan.separator())
                            .append(storeMan.defaultOU(org)).append(storeMan.separator())
                            .append(startDate.getYear()).append(storeMan.separator());
                    String storagePath = new StringBuilder(dirPath).append(subDir).toString();
                    if (StringUtil.isValid(storagePath) && storeMan.getStorageHandler().doesFolderExist(storagePath)) {
                        s_logger.info("Started deleting year data from " + storagePath + " on server " + hostPort);
                        storeMan.deleteFolder(storagePath);
                        incidentsDirs.append(storagePath).append(",");
                        s_logger.info("Deleted data from " + storagePath + " on server " + hostPort);
                    }
                } catch (Exception e) {
                    s_logger.info("Failed to delete year data from local storage on server " + hostPort + ", due to "
                            + ExceptionUtil.getDetails(e));
                }
                // The time of day carries through the jumps, but the final step below compares
                // only folder names against endDate's time.
                startDate = startDate.plusYears(1).withMonth(1).withDayOfMonth(1);
            }
            /* deleting list of months */
            while (startDate.getMonthValue() < endDate.getMonthValue() && startDate.isBefore(endDate)) {
                try {
                    StringBuilder subDir = new StringBuilder().append(storeMan.separator())
                            .append(storeMan.defaultOU(org)).append(storeMan.separator())
                            .append(startDate.getYear()).append(storeMan.separator())
                            .append(YCUtil.getObsoluteValue(startDate.getMonthValue())).append(storeMan.separator());
                    String storagePath = new StringBuilder(dirPath).append(subDir).toString();
                    if (StringUtil.isValid(storagePath) && storeMan.getStorageHandler().doesFolderExist(storagePath)) {
                        s_logger.info("Started deleting month data from " + storagePath + " on server " + hostPort);
                        storeMan.deleteFolder(storagePath);
                        incidentsDirs.append(storagePath).append(",");
                        s_logger.info("Deleted month data from " + storagePath + " on server " + hostPort);
                    }
                } catch (Exception e) {
                    s_logger.info("Failed to delete month data from local storage on server " + hostPort + ", due to "
                            + ExceptionUtil.getDetails(e));
                }
                startDate = startDate.plusMonths(1).withDayOfMonth(1);
            }
            /* deleting list of days */
            while (startDate.getDayOfMonth() < endDate.getDayOfMonth() && startDate.isBefore(endDate)) {
                try {
                    StringBuilder subDir = new StringBuilder().append(storeMan.separator())
                            .append(storeMan.defaultOU(org)).append(storeMan.separator())
                            .append(startDate.getYear()).append(storeMan.separator())
                            .append(YCUtil.getObsoluteValue(startDate.getMonthValue()))
                            .append(storeMan.separator())
                            .append(YCUtil.getObsoluteValue(startDate.getDayOfMonth()))
                            .append(storeMan.separator());
                    String storagePath = new StringBuilder(dirPath).append(subDir).toString();
                    if (StringUtil.isValid(storagePath) && storeMan.getStorageHandler().doesFolderExist(storagePath)) {
                        s_logger.info("Started deleting day data from " + storagePath + " on server " + storagePath);
                        storeMan.deleteFolder(storagePath);
                        incidentsDirs.append(storagePath).append(",");
                        s_logger.info("Deleted day data from " + storagePath + " on server " + storagePath);
                    }
                } catch (Exception e) {
                    s_logger.info("Failed to delete day data from local storage on server " + hostPort + ", due to "
                            + ExceptionUtil.getDetails(e));
                }
                startDate = startDate.plusDays(1);
            }
            // The single pass runs only when the day loop left startDate before endDate, which
            // means part of a final day is left to trim.
            if (startDate.isBefore(endDate)) {
                try {
                    StringBuilder subDir = new StringBuilder().append(storeMan.separator())
                            .append(storeMan.defaultOU(org)).append(storeMan.separator())
                            .append(startDate.getYear()).append(storeMan.separator())
                            .append(YCUtil.getObsoluteValue(startDate.getMonthValue())).append(storeMan.separator())
                            .append(YCUtil.getObsoluteValue(startDate.getDayOfMonth())).append(storeMan.separator());
                    // The day path uses the year, month and day that startDate holds after the
                    // cascade, normally endDate's date.
                    File file = new File(dirPath + subDir.toString());
                    File[] listFiles = file.listFiles();
                    if (listFiles != null) {
                        for (File files : listFiles) {
                            if (files.isDirectory()) {
                                String host = files.getName();
                                StringBuilder ycFolderPath = new StringBuilder().append(host)
                                        .append(storeMan.separator()).append("yc");
                                // Lists host/yc under the day folder; a host without a yc folder
                                // returns null and is skipped.
                                File ycListFiles = new File(dirPath + subDir.toString() + ycFolderPath);
                                File[] listofYcFiles = ycListFiles.listFiles();
                                if (listofYcFiles != null) {
                                    for (File ycInnerFiles : listofYcFiles) {
                                        String name = ycInnerFiles.getName();
                                        try {
                                            // A name such as "14-05-30" parses to 14:05:30. A name
                                            // such as "tmp" throws DateTimeParseException, which
                                            // is caught just below, and that entry is left alone.
                                            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("HH-mm-ss");
                                            LocalTime folderTime = LocalTime.parse(name, formatter);
                                            // The comparison is strict, so a folder whose time
                                            // equals endDate's time of day is kept.
                                            if(folderTime.isBefore(endDate.toLocalTime())){
                                                String deletePath = dirPath + subDir.toString() + ycFolderPath + storeMan.separator()+name;
                                                s_logger.info("Deleting the data on hourly basis on local storage "+deletePath);
                                                storeMan.delete(deletePath);
                                                s_logger.info("Deleted the data on hourly basis on local storage"+deletePath);
                                                // After each removal, deleteEmptyFolders tidies
                                                // host/yc and its parents if they are now empty.
                                                deleteEmptyFolders(storeMan, dirPath + subDir.toString() + ycFolderPath);
                                            }
                                        } catch (Exception e) {
                                            s_logger.error("Exception happens while deleting the "+dirPath + subDir.toString() + ycFolderPath + storeMan.separator()+name,
                                                    " on local storage due to"+ExceptionUtil.getBriefDetails(e));
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    s_logger.error("Failed to delete hour data from local storage, due to: " + ExceptionUtil.getDetails(e));
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed to delete data in the local storage on server " + hostPort + ", due to "
                    + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Deletes at most one rotated log file for startDate's day,
     * logDir/logs/<year>-<month>/yc-<month>-<day>-<year>-1.log.gz, if storage reports that it
     * exists. If the logDir system property is unset, StringBuilder(null) throws and the catch
     * logs the error.
     */
    public static void deleteLogsFromOtherFolders(LocalDate startDate, Org org,StoreMan storeMan, LocalDate endDate) {
        try {
            String logsDir = new StringBuilder(System.getProperty("logDir"))
                    .append(storeMan.separator()).append("logs").append(storeMan.separator())
                    .append(startDate.getYear()).append("-").append(YCUtil.getObsoluteValue(startDate.getMonthValue()))
                    .append(storeMan.separator()).append("yc-").append(YCUtil.getObsoluteValue(startDate.getMonthValue()))
                    .append("-").append(YCUtil.getObsoluteValue(startDate.getDayOfMonth())).append("-")
                    .append(startDate.getYear()).append("-").append("1").append(".log.gz").toString();
            if (storeMan.getStorageHandler().doesFolderExist(logsDir)) {
                s_logger.info("Deleting logs logsDir: " + logsDir);
                storeMan.delete(logsDir);
                s_logger.info("Deleted logs logsDir: " + logsDir);
            }
        } catch (Exception e) {
            s_logger.error("Failed to delete the files from the archived and shared folders in remote storage" + ExceptionUtil.getBriefDetails(e));
        }
    }

    /**
     * Remote-storage cascade over rootDir/year, rootDir/year/month and rootDir/year/month/day
     * folders from startDate up to endDate. It narrows from years to months to days in the same
     * way as deleteIncidentsFromStorage. Unlike the other cascades it does not record the deleted
     * paths anywhere.
     */
    public static void deleteArchivedSharedFoldersRemote(String rootDir, StoreMan storeMan, LocalDate startDate,
                                                         LocalDate endDate, String hostPort) {
        try {
            s_logger.info("deleteArchivedSharedFoldersRemote is invoked for the rootDir " + rootDir);
            while (startDate.getYear() < endDate.getYear() && startDate.isBefore(endDate)) {
                try {
                    String yearFolder = new StringBuilder(rootDir).append(storeMan.separator()).append(startDate.getYear()).toString();
                    s_logger.info("Storage path for yearly delete from remoteStroage  " + rootDir + " on server " + hostPort);
                    // Absent folders are skipped; only the path-building log line above is written
                    // for them.
                    if (storeMan.getStorageHandler().doesFolderExist(yearFolder)) {
                        s_logger.info("Started deleting year data from remote Storage  " + rootDir + " on server " + hostPort);
                        storeMan.deleteFolder(yearFolder);
                        s_logger.info("Deleted data from " + rootDir + " on server " + hostPort);
                    }
                } catch (Exception e) {
                    s_logger.info("Failed to delete yearly data from remote storage on " + rootDir + " server " + hostPort + ", due to " + ExceptionUtil.getDetails(e));
                }
                // Moves to January 1 of the next year, so the month loop begins at January of
                // endDate's year.
                startDate = startDate.plusYears(1).withMonth(1).withDayOfMonth(1);
            }
            while (startDate.getMonthValue() < endDate.getMonthValue() && startDate.isBefore(endDate)) {
                try {
                    String monthFolder = new StringBuilder(rootDir).append(storeMan.separator()).append(startDate.getYear())
                            .append(storeMan.separator()).append(YCUtil.getObsoluteValue(startDate.getMonthValue()))
                            .toString();
                    s_logger.info("Storage path to delete month data from remote storage" + rootDir + " on server " + hostPort);
                    if (storeMan.getStorageHandler().doesFolderExist(monthFolder)) {
                        s_logger.info("Started deleting year data from remote Storage  " + rootDir + " on server " + hostPort);
                        storeMan.deleteFolder(monthFolder);
                        s_logger.info("Deleted yearly data from remote storage  " + rootDir + " on server " + hostPort);
                    }
                } catch (Exception e) {
                    s_logger.info("Failed to delete monthly data from remote storage on " + rootDir + " server " + hostPort + ", due to " + ExceptionUtil.getDetails(e));
                }
                // Moves to the first of the next month, so the day loop begins at day 1 of
                // endDate's month.
                startDate = startDate.plusMonths(1).withDayOfMonth(1);
            }

            // Reaches only days before endDate's day in that month, so endDate's own day folder is
            // never removed here.
            while (startDate.getDayOfMonth() < endDate.getDayOfMonth() && startDate.isBefore(endDate)
            ) {
                try {
                    // The day is appended as a plain int, for example 7 rather than 07, and the
                    // path ends with a separator.
                    String dayFolder = new StringBuilder(rootDir).append(storeMan.separator()).append(startDate.getYear()).append(storeMan.separator())
                            .append(YCUtil.getObsoluteValue(startDate.getMonthValue())).append(storeMan.separator())
                            .append(startDate.getDayOfMonth()).append(storeMan.separator()).toString();
                    s_logger.info("Storage path for monthly delete from remoteStroage  " + rootDir + " on server " + hostPort);

                    if (storeMan.getStorageHandler().doesFolderExist(dayFolder)) {
                        s_logger.info("Started deleting day data from remote Storage  " + rootDir + " on server " + hostPort);
                        storeMan.deleteFolder(dayFolder);
                        s_logger.info("Started deleted day data from remote storage  " + rootDir + " on server " + hostPort);
                    }
                } catch (Exception e) {
                    s_logger.info("Failed to delete day data from remote storage on " + rootDir + " server " + hostPort + ", due to " + ExceptionUtil.getDetails(e));
                }
                startDate = startDate.plusDays(1);
            }
        } catch (Exception e) {
            s_logger.error("Failed to delete data in the remote storage on server " + hostPort + ", due to "
                    + ExceptionUtil.getDetails(e));
        }

    }

    /**
     * Cleans a folder of per-day subfolders named year-month-day. For each subfolder dated on or
     * before endDate's date, it deletes the entries last modified before endDate, then removes the
     * subfolder if nothing is left. Each subfolder is handled in its own try, so a badly named one
     * is logged and skipped.
     */
    public static void deleteArchivedSharedFolders(String path, LocalDateTime endDate, StoreMan storeMan, String hostPort) {
        try {
            s_logger.info("Attempting to delete data from " + path + " in local storage on server " + hostPort);
            File file = new File(path);
            File[] listFiles = file.listFiles();
            // An empty, missing or unreadable folder ends the call after one log line.
            if (listFiles == null || listFiles.length == 0) {
                s_logger.info("Couldn't find folders/files on " + path + " in local storage on server " + hostPort);
                return;
            }

            for (File folder : listFiles) {
                String name = folder.getName();
                try {
                    // The date pattern is chosen for each name from the digit counts: month 5 with
                    // day 17 gives month < 10, so "M", and day >= 10, so "dd", making the pattern
                    // yyyy-M-dd. A name with fewer than three hyphen-separated parts throws
                    // ArrayIndexOutOfBoundsException, and a non-numeric part throws
                    // NumberFormatException; both are caught below.
                    String[] date = name.split("-");
                    int month = Integer.parseInt(date[1]);
                    int day = Integer.parseInt(date[2]);
                    String monthValue = month < 10 ? "M" : "MM";
                    String dateValue = day < 10 ? "d" : "dd";
                    DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-" + monthValue + "-" + dateValue + "");
                    LocalDate localDate = LocalDate.parse(name, formatter);

                    // Folders dated on endDate's own day are included, but inside them only
                    // entries modified before endDate's exact time are removed.
                    if (localDate.isBefore(endDate.toLocalDate()) || localDate.isEqual(endDate.toLocalDate())) {
                        File innerFiles = new File(path + File.separator + name);
                        File[] listOfInnerFiles = innerFiles.listFiles();
                        if (listOfInnerFiles != null) {
                            for (File dateWiseFiles : listOfInnerFiles) {
                                String dateWiseFile = dateWiseFiles.getName();
                                try {
                                    long lastModified = dateWiseFiles.lastModified();
                                    // Last-modified is read in the system default zone, the zone
                                    // endDate was built in through LocalDateTime.now().
                                    LocalDateTime fileModifiedDate = LocalDateTime.ofInstant(Instant.ofEpochMilli(lastModified), ZoneId.systemDefault());
                                    if (fileModifiedDate.isBefore(endDate)) {
                                        String deletePath = path + File.separator + name + File.separator + dateWiseFile;
                                        s_logger.info("Deleting the File on " + deletePath + " from local storage on server " + hostPort);
                                        storeMan.delete(deletePath);
                                        s_logger.info("Deleted the File on " + deletePath + "  from local storage on server " + hostPort);
                                    }
                                } catch (Exception e) {
                                    s_logger.error("Failed to delete the file on " + path + File.separator + name + File.separator + dateWiseFile + " on server " + hostPort + ", due to" + ExceptionUtil.getBriefDetails(e));
                                }
                            }
                        }
                        // The folder is listed again after the deletions, so it is removed only
                        // when it is empty. A null listing is passed to delete as well.
                        listOfInnerFiles = innerFiles.listFiles();
                        if (listOfInnerFiles == null || listOfInnerFiles.length == 0) {
                            s_logger.info("Deleted the empty folders " + path + File.separator + name + File.separator);
                            storeMan.delete(path + File.separator + name + File.separator);
                        }
                    }
                } catch (Exception e) {
                    s_logger.error("Failed to delete the folder " + name + " from local storage on server " + hostPort + ", due to " + ExceptionUtil.getBriefDetails(e));
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed to delete the data from " + path + " on server " + hostPort + ", due to " + ExceptionUtil.getBriefDetails(e));
        }
    }

    /**
     * Deletes entries in the upload directory's graphs folder whose last-modified time is before
     * endDate. It calls java.io.File.delete instead of going through StoreMan, and that call
     * removes a subdirectory only if the subdirectory is empty.
     */
    public static void deleteCurrentDirectoryGraphs(LocalDateTime endDate, StoreMan storeMan, String hostPort) {
        try {
            String currentDir = FileUtil.getUploadDir() + File.separatorChar + "graphs";
            s_logger.info("Graphs directory in local storage " + currentDir + " on server " + hostPort);
            // Existence is checked through the storage handler, but the listing below reads the
            // local file system directly.
            if (!storeMan.getStorageHandler().doesFolderExist(currentDir)) {
                return;
            }
            File folder = new File(currentDir);
            File[] files = folder.listFiles();
            if (files != null) {
                for (File file : files) {
                    try {
                        long lastModified = file.lastModified();
                        LocalDateTime fileModifiedDate = LocalDateTime.ofInstant(Instant.ofEpochMilli(lastModified), ZoneId.systemDefault());
                        // The comparison is strict, so an entry modified exactly at endDate is
                        // kept.
                        if (fileModifiedDate.isBefore(endDate)) {
                            s_logger.info("Deleting the graph " + file.getName() +  " " + fileModifiedDate.getYear() + "-" + fileModifiedDate.getMonthValue() + "-" + fileModifiedDate.getDayOfMonth() + "day before deleting");
                            file.delete();
                            s_logger.info("Deleted the current folder image graph from the " + fileModifiedDate.getYear() + "-" + fileModifiedDate.getMonthValue() + "-" + fileModifiedDate.getDayOfMonth() + "day before deleting");
                        }
                    } catch (Exception e) {
                        s_logger.error("Failed to delete the current graphs from the local storage" + ExceptionUtil.getBriefDetails(e));
                    }
                }
                s_logger.info("Deleted current folder from the local storage on server " + hostPort);
            } else {
                s_logger.info("Graphs are not present in " + currentDir + " on server " + hostPort);
            }
        } catch (Exception e) {
            s_logger.error("Failed to delete data from the current folder from local storage on server " + hostPort + ", due to " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Returns TRUE only when startDate is strictly before endDate. Equal dates give FALSE, and so
     * does a null argument, whose exception is caught.
     */
    public static Boolean isEqualOrBeforeGraphs(LocalDate startDate, LocalDate endDate) {
        try {
            s_logger.info("startdate of the graphs" + startDate.getDayOfMonth() + "-" + startDate.getMonthValue() + "-" + startDate.getYear());
            s_logger.info("end of the graphs" + endDate.getDayOfMonth() + "-" + endDate.getMonthValue() + "-" + endDate.getYear());
            if (startDate.isBefore(endDate)) {
                return Boolean.TRUE;
            }
        } catch (Exception e) {
            s_logger.error("Failed to delete at isEqualOrBeforeGraphs: " + ExceptionUtil.getDetails(e));
        }
        return Boolean.FALSE;
    }

    /**
     * Builds rootDir/<year>-<month>-<day> with the month unpadded and the day padded to two
     * digits, so month 5 and day 7 give rootDir/Y-5-07.
     */
    public static String getLocalDiskDir(String rootDir, LocalDate startDate, StoreMan storeMan) {
        String dayValue = startDate.getDayOfMonth() < 10 ? "0" + startDate.getDayOfMonth() : String.valueOf(startDate.getDayOfMonth());
        return new StringBuilder(rootDir).append(storeMan.separator()).append(startDate.getYear()).append("-")
                .append(startDate.getMonthValue())
                .append("-").append(dayValue).toString();
    }

    /**
     * Slash-separated form of the same date, so month 5 and day 7 give rootDir/Y/5/07/, with a
     * trailing separator.
     */
    public static String getRemoteDir(String rootDir, LocalDate startDate, StoreMan storeMan) {
        String dayValue = startDate.getDayOfMonth() < 10 ? "0" + startDate.getDayOfMonth() : String.valueOf(startDate.getDayOfMonth());
        return new StringBuilder(rootDir).append(storeMan.separator()).append(startDate.getYear())
                .append(storeMan.separator()).append(startDate.getMonthValue()).append(storeMan.separator())
                .append(dayValue).append(storeMan.separator()).toString();
    }

    /**
     * Returns midnight of the first day of the oldest stored month that startLocalDate finds, or
     * null when it finds none.
     */
    public static LocalDateTime startDate(Org org, StoreMan storeMan, String rootDir, int folderLength, Boolean isYcrashM3Path) {
        LocalDate localDate = startLocalDate(org, storeMan, rootDir, folderLength, isYcrashM3Path);
        if (localDate == null) {
            return null;
        }
        return localDate.atTime(0, 0, 0);
    }

    /**
     * Finds the oldest data month. It asks StoreMan.minFolderName for the smallest year folder
     * under the directory, then for the smallest month folder inside that year. The result is
     * always day 1 of that month. With M3 paths the search starts under defaultOU(org).
     * folderLength is passed unchanged to both calls.
     */
    public static LocalDate startLocalDate(Org org, StoreMan storeMan, String rootDir, int folderLength,
                                           Boolean isYcrashM3Path) {
        try {
            StringBuilder dir = (isYcrashM3Path)
                    ? new StringBuilder().append(rootDir).append(storeMan.separator()).append(storeMan.defaultOU(org)) // ycm3
                    : new StringBuilder().append(rootDir);
            int year = storeMan.minFolderName(dir.toString(), folderLength);
            // dir is changed in place by append here, so the month lookup runs on <dir>/<year>.
            // This is why the year has to be looked up first.
            int month = storeMan.minFolderName(dir.append(storeMan.separator()).append(year).toString(), folderLength);
            // Both lookups returning 0 means no data and gives null. A zero in only one of them
            // produces a string that LocalDate.parse rejects, so that case ends in the catch
            // below.
            if (year == 0 && month == 0) {
                return null;
            }
            return LocalDate
                    .parse(new StringBuilder().append(year).append("-").append(YCUtil.getObsoluteValue(month)).append("-").append("01"));
        } catch (Exception e) {
            s_logger.error("Failed to get the startDate - " + ExceptionUtil.getBriefDetails(e));
        }
        // Any failure returns this fixed date instead of null, so the callers' null checks pass
        // and the deletion cascades still run from it.
        return LocalDate.parse("2018-01-01"); //just to avoid NPE
    }

    /**
     * Entry point for remote-storage deletion. On a dashboard, every row from
     * YCAdminIncidentDeleteDAO is applied to its own Org, using a new StoreMan and an empty
     * hostPort. On other instances, the given settings run once against the shared StoreMan
     * instance. Both paths pass the S3 archived and shared folder names.
     */
    public static void deleteIncidents(AutoDeleteSettingsData autoDeleteFreqData, String hostPort) {
        try {
            if (CloudUtil.isDashboardInstance()) {
                YCAdminIncidentDeleteDAO adminDAO = new YCAdminIncidentDeleteDAO();
                List<YCAdminIncidentDelete> frequencies = adminDAO.selectAll();
                // A null list from selectAll throws here and is caught by the outer handler, so no
                // Org is processed.
                for (YCAdminIncidentDelete frequency : frequencies) {
                    Org org = new Org();
                    org.setOrgId(frequency.getOrgId());
                    StoreMan storeMan = new StoreMan(org);
                    // Each Org gets its own path list, so deleted paths from different Orgs are
                    // not mixed together.
                    StringBuilder incidentsDirs = new StringBuilder();
                    deleteIncidentsByFrequency(org, storeMan, incidentsDirs, frequency.getDeleteFrequency(), "",
                            S3FormBuilder.S3_ARCHIVED_DIR, S3FormBuilder.S3_SHARED_DIR);
                }
            } else {
                StoreMan storeMan = StoreMan.getInstance(null);
                StringBuilder incidentsDirs = new StringBuilder();
                s_logger.info("deleteIncidents method is invoked in EE");
                deleteIncidentsByFrequency(null, storeMan, incidentsDirs, autoDeleteFreqData, hostPort, S3FormBuilder.S3_ARCHIVED_DIR,
                        S3FormBuilder.S3_SHARED_DIR);
            }
        } catch (Exception e) {
            s_logger.error("failed to delete at deleteincidents()"+ExceptionUtil.getBriefDetails(e));
        }
    }

    /**
     * Local-disk clean-up run. It computes one cutoff, then removes, in order, the expired
     * incident folders under the root and the M3 root, their database rows, the archived and
     * shared folders, and the graph files.
     */
    public static void deleteLocalFiles(AutoDeleteSettingsData autoDeleteFreqData, String hostPort) {
        try {
            // StoreMan is built over LocalDiskHandler, so every path and deletion below refers to
            // local disk even when the main storage is remote.
            StoreMan storeMan = new StoreMan(LocalDiskHandler.getInstance());
            StringBuilder incidentsDirs = new StringBuilder();
            String localTempRetentionPeriod = autoDeleteFreqData.getLocalTempRetentionPeriod();
            // The local temporary retention period is used when it is valid; otherwise the
            // incident retention period applies.
            String retentionPeriod = StringUtil.isValid(localTempRetentionPeriod)?localTempRetentionPeriod:autoDeleteFreqData.getIncidentRetentionPeriod();
            s_logger.info("Started deleting files from the local storage on server "+hostPort+". Retention period - "+retentionPeriod);
            LocalDateTime endDateTime = createTimeRetentionPeriod(retentionPeriod);
            // If createTimeRetentionPeriod returned null, this line throws and the outer catch
            // ends the run before anything is deleted.
            s_logger.info("CRON job will delete data till "+endDateTime.getDayOfMonth()+"-"+endDateTime.getMonthValue()+  "-"+endDateTime.getYear() + "T"+endDateTime.getHour()+ "-"+endDateTime.getMinute()+"-"+endDateTime.getSecond());
            // folderLength 3 and the M3 flag are passed for both roots, so both are searched under
            // defaultOU(null).
            LocalDateTime startDateTime = startDate(null, storeMan, storeMan.rootDir(), 3, true);
            if (startDateTime != null) {
                s_logger.info("CRON job will start deleting ycrash folder from the local storage "+startDateTime.getDayOfMonth()+"-"+startDateTime.getMonthValue()+ "-"+startDateTime.getYear() +" on server "+hostPort);
                deleteIncidentsOnLocalStorage(startDateTime, endDateTime, null, incidentsDirs, storeMan, storeMan.rootDir(), hostPort);
            }
            LocalDateTime startDateTimeM3 = startDate(null, storeMan, storeMan.m3RootDir(), 3, true);
            if (startDateTimeM3 != null) {
                s_logger.info("CRON job will start deleting ycrash M3 folder from the local storage "+startDateTimeM3.getDayOfMonth()+  "-"+startDateTimeM3.getMonthValue()+"-"+startDateTimeM3.getYear()+" on server "+hostPort);
                deleteIncidentsOnLocalStorage(startDateTimeM3, endDateTime, null, incidentsDirs, storeMan, storeMan.m3RootDir(),
                        hostPort);
            }
            // Database rows are deleted from the earlier of the two start dates up to the full
            // cutoff time, even when only one root had data.
            deleteIncidentInfoDB(null, storeMan, endDateTime, startDateTime, startDateTimeM3);
            s_logger.info("CRON job will start deleting archive folder from the local storage on server "+hostPort);
            // The archived and shared trees are cleaned by the name and modified-time rules of
            // deleteArchivedSharedFolders rather than by the oldest-month search.
            deleteArchivedSharedFolders(FileUtil.getArchivedDir(), endDateTime, storeMan, hostPort);
            s_logger.info("CRON job will start deleting shared folder from the local storage on server "+hostPort);
            deleteArchivedSharedFolders(FileUtil.getSharedDir(), endDateTime, storeMan, hostPort);
            s_logger.info("CRON job will start deleting current folder from the local storage on server "+hostPort);
            deleteCurrentDirectoryGraphs(endDateTime, storeMan, hostPort);
        } catch (Exception e) {
            s_logger.error("Failed to delete data from local storage using CRON job on server "+hostPort+", due to " + ExceptionUtil.getBriefDetails(e));
        }
    }

    /**
     * Remote-storage run for one settings record. It returns early if no incident retention period
     * is set. Otherwise it deletes from the root, the M3 root, and the archived and shared
     * folders, each from its oldest month up to the cutoff date, and then deletes the matching
     * database rows.
     */
    public static void deleteIncidentsByFrequency(Org org, StoreMan storeMan, StringBuilder incidentsDirs,
                                                  AutoDeleteSettingsData selectedFrequency, String hostPort, String archivedDir, String sharedDir) {
        try {
            s_logger.info("deleteIncidentsByFrequency is invoked on server "+hostPort);
            String incidentRetentionPeriod = selectedFrequency.getIncidentRetentionPeriod();
            s_logger.info("Started deleting files from the remote storage on server "+hostPort+". Retention period - "+incidentRetentionPeriod);
            if (incidentRetentionPeriod == null){
                s_logger.info("incident retention period is null so it wont trigger the cron job in remote");
                return;
            }
            // Only the date of the cutoff is kept, so remote folders are removed by whole days and
            // the database delete below uses midnight of that date. A null from
            // createTimeRetentionPeriod throws here and is caught at the end.
            LocalDate endDate = createTimeRetentionPeriod(incidentRetentionPeriod).toLocalDate();
            s_logger.info("CRON job will delete data till from remote storage "+endDate.getDayOfMonth()+"-"+endDate.getMonthValue()+"-"+endDate.getYear());
            // The folder lookups pass a null org even when org is set; org is used only by the
            // database delete.
            LocalDateTime startDate = startDate(null, storeMan, storeMan.rootDir(), 3, true);
            if (startDate != null) {
                s_logger.info("CRON job will start deleting ycrash folder from remote stroage "+startDate.getDayOfMonth()+"-"+startDate.getMonthValue()+"-"+startDate.getYear()+" on server "+hostPort);
                deleteIncidentsFromStorage(startDate, endDate, null, incidentsDirs, storeMan, storeMan.rootDir(),
                        hostPort, true);
            }
            LocalDateTime startDateM3 = startDate(null, storeMan, storeMan.m3RootDir(), 3, true);
            if (startDateM3 != null) {
                s_logger.info("CRON job will start deleting ycrash M3 folder from remote storage"+startDateM3.getDayOfMonth()+"-"+startDateM3.getMonthValue()+"-"+startDateM3.getYear()+ " on server "+hostPort);
                deleteIncidentsFromStorage(startDateM3, endDate, null, incidentsDirs, storeMan, storeMan.m3RootDir(),
                        hostPort, true);
            }
            // The archived and shared trees are searched with folderLength 2 and no defaultOU
            // level, and deleted with the plain year/month/day layout.
            LocalDateTime startDateArchive = startDate(null, storeMan, archivedDir, 2, false);
            if (startDateArchive != null) {
                s_logger.info("CRON job will start deleting archive folder from remote storage"+startDateArchive.getDayOfMonth()+"-"+startDateArchive.getMonthValue()+"-"+startDateArchive.getYear()+" on server "+hostPort);
                deleteIncidentsFromStorage(startDateArchive, endDate, null, incidentsDirs, storeMan, archivedDir, hostPort,
                        false);
            }
            LocalDateTime startDateShared = startDate(null, storeMan, sharedDir, 2, false);
            if (startDateShared != null) {
                s_logger.info("CRON job will start deleting shared folder from remote storage"+startDateShared.getDayOfMonth()+"-"+startDateShared.getMonthValue()+"-"+startDateShared.getYear()+" on server "+hostPort);
                deleteIncidentsFromStorage(startDateShared, endDate, null, incidentsDirs, storeMan, sharedDir, hostPort,
                        false);
            }
            // Only the root and M3 start dates decide the database range; the archived and shared
            // starts do not.
            deleteIncidentInfoDB(org, storeMan, endDate.atStartOfDay(), startDate, startDateM3);
        } catch (Exception e) {
            s_logger.error("Failed to delete data from the remote storage on server "+hostPort+", due to "+ ExceptionUtil.getBriefDetails(e));
        }
    }

    /**
     * Picks the earliest non-null start and deletes incident rows for defaultOU(org) from that
     * start to endDate. Given starts of March 1 in year Y and November 1 in year Y-1, the November
     * one is used. If both are null, nothing is deleted.
     */
    private static void deleteIncidentInfoDB(Org org, StoreMan storeMan, LocalDateTime endDate,
                                             LocalDateTime startDate, LocalDateTime startDateM3) {
        try {
            // Arrays.asList accepts null elements, and the filter removes them before sorting,
            // because comparing a null LocalDateTime would throw.
            List<LocalDateTime> dateTimes = Arrays.asList(startDate, startDateM3);
            List<LocalDateTime> startDateFirst = dateTimes.stream()
                    .filter(dateTime -> dateTime != null).sorted().collect(Collectors.toList());
            if (startDateFirst == null || startDateFirst.size() == 0) {
                return;
            }
            YCIncidentsDAO ycIncidentsDAO = YCIncidentsDAOFactory.getYCIncidentsDAO();
            // The date range and the organisation folder name are the only inputs the DAO
            // receives.
            ycIncidentsDAO.delete(storeMan.defaultOU(org),startDateFirst.get(0),endDate);
            s_logger.info("Data has been deleted from Database from startdate: " + getDateFormat(startDateFirst.get(0))+ "to enddate: " + getDateFormat(endDate));
        }catch(Exception e) {
            s_logger.error("Failed to delete data from the db deleteIncidentInfoDB() "+ExceptionUtil.getBriefDetails(e));
        }
    }
    /**
     * Formats the date as year-month-day, with the month passed through YCUtil.getObsoluteValue
     * and the day left unpadded.
     */
    public static String getDateFormat(LocalDateTime localDateTime) {
        return localDateTime.getYear() + "-" + YCUtil.getObsoluteValue(localDateTime.getMonthValue())
                + "-" + localDateTime.getDayOfMonth();
    }

    /**
     * Decides whether this node is the one that should act. It sends an empty POST to each
     * registered server's URL prefix in turn, and the first server that answers settles the
     * result: TRUE only if that server's entry equals LCFilter.getHostPort() as a string. Servers
     * that fail are logged and skipped. No answer, an empty list, or any other error gives false.
     * With entries "hostA-8080" and "hostB-8080" and hostA up, only the node whose host-port is
     * "hostA-8080" gets TRUE.
     */
    public static boolean isServerActive(String requestScheme) {
        try {
            if (CloudUtil.isDashboardInstance()) {
                YCServerDAO dao = new YCServerDAO();
                List<YCServerIP> serverIPs = dao.selectAll();
                if (serverIPs != null && !serverIPs.isEmpty()) {
                    for (YCServerIP ycServerIP : serverIPs) {
                        String[] serverIPPort = ycServerIP.getServerIP().split("-");
                        // buildURL runs outside the inner try, so a malformed port reaches the
                        // outer catch and the method returns false without trying the remaining
                        // servers.
                        String url = buildURL(serverIPPort, requestScheme);
                        try {
                            HTTPConnector.postRequest(url, null, "application/json");
                            return LCFilter.getHostPort().equals(ycServerIP.getServerIP());
                        } catch (Exception e) {
                            s_logger.error("yc server is not alive: " + ycServerIP);
                        }
                    }
                    return false;
                }
            } else {
                //read from the storage
                StoreMan storeMan = StoreMan.getInstance(null);
                String storageDir = new StringBuilder(storeMan.rootDir()).append(storeMan.separator())
                        .append(storeMan.defaultOU(null)).append(storeMan.separator()).append("entity")
                        .append(storeMan.separator()).append(YC_AUTO_DELETE_FILE).toString();
                List<String> serverIPPorts = storeMan.read(storageDir);
                if (serverIPPorts != null && !serverIPPorts.isEmpty()) {
                    for (String ycServerIP : serverIPPorts) {
                        String[] serverIPPort = ycServerIP.split("-");
                        String url = buildURL(serverIPPort, requestScheme);
                        try {
                            HTTPConnector.postRequest(url, null, "application/json", null);
                            return LCFilter.getHostPort().equals(ycServerIP);
                        } catch (Exception e) {
                            s_logger.error("Failed to make call to " + ycServerIP + ", due to " + ExceptionUtil.getBriefDetails(e));
                            s_logger.error("yc server is not alive: " + ycServerIP);
                        }
                    }
                    return false;
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed to check yc server status: " + ExceptionUtil.getDetails(e));
            return false;
        }
        // Reached when the list is null or empty on either branch.
        return false;
    }

    /**
     * Reads the same entity-folder server list as isServerActive and sends an empty POST to each
     * server's URL prefix in turn; this method writes nothing. Failed calls are logged and the
     * loop continues, but an exception while reading the list or building a URL goes to the
     * caller.
     */
    public static void createYcAUtoDeleteFile(String requestScheme) {
        StoreMan storeMan = StoreMan.getInstance(null);
        String storageDir = new StringBuilder(storeMan.rootDir()).append(storeMan.separator())
                .append(storeMan.defaultOU(null)).append(storeMan.separator()).append("entity")
                .append(storeMan.separator()).append(YC_AUTO_DELETE_FILE).toString();
        List<String> serverIPPorts = storeMan.read(storageDir);
        if (serverIPPorts != null && !serverIPPorts.isEmpty()) {
            for (String ycServerIP : serverIPPorts) {
                String[] serverIPPort = ycServerIP.split("-");
                String url = buildURL(serverIPPort, requestScheme);
                try {
                    HTTPConnector.postRequest(url, null, "application/json", null);
                } catch (Exception e) {
                    s_logger.error("Failed to make call to " + ycServerIP + ", due to " + ExceptionUtil.getBriefDetails(e));
                    s_logger.error("yc server is not alive: " + ycServerIP);
                }
            }
        }
    }

    /**
     * Turns a split host-port entry into a URL prefix through a mock request. ["hostA","8080"]
     * sets port 8080, and ["hostA"] leaves the port unset. Three or more parts also leave the port
     * unset and use only the first part as the host. A non-numeric port throws
     * NumberFormatException to the caller.
     */
    private static String buildURL(String[] serverIPPort, String requestScheme) {
        MockHttpServletRequest childRequest = new MockHttpServletRequest();
        childRequest.setServerName(serverIPPort[0]);
        childRequest.setScheme(requestScheme);

        if (serverIPPort.length == 2) {
            childRequest.setServerPort(Integer.valueOf(serverIPPort[1]));
        }
        return ShareURLUtil.urlPrefix(childRequest);
    }

    /**
     * Process-wide latch. startCRONJob sets it before reading the settings, so after the first
     * call every later call returns early, even when that first call scheduled nothing.
     */
    private static boolean isCRONJobLaunched = Boolean.FALSE;

    /**
     * Schedules the delete timers at most once per process. Only dedicated instances go on to
     * schedule, and only while the marker file at storageDir is absent; dashboard and receiver
     * instances just set the latch.
     */
    public static synchronized void startCRONJob(String hostPort, String storageDir, StoreMan storeMan) {
        s_logger.info(hostPort+" attempting to schedule the delete CRON job.");
        if (isCRONJobLaunched) {
            s_logger.info("CRON Job already launched. Short-circuiting the operation! "+hostPort);
            return;
        }
        isCRONJobLaunched = Boolean.TRUE;
        // The settings come from AutoDeleteIncidentsServlet. A null value means they could not be
        // read, and no job is scheduled for the rest of the process.
        AutoDeleteSettingsData autoDeleteSettingsData = AutoDeleteIncidentsServlet.getAutoDeleteSettingsData();
        if(autoDeleteSettingsData == null){
            s_logger.info("auto-delete-settings.json is not valid or didn't passed "+hostPort);
            return ;
        }
        if (!CloudUtil.isDashboardInstance() && !CloudUtil.isReceiverInstance()) {
            // Handle CRON for Dedicated instance
            if (storeMan.doesFileExist(storageDir)) {
                s_logger.info("yc-auto-delete-in-progress.txt file is exists. Delete CRON job will be skipped for  "+hostPort);
                return;
            }
            cronJobLocalAndRemote(autoDeleteSettingsData, storageDir, storeMan, hostPort);
        }
    }

    /**
     * Chooses which timers to start from the settings. The local job uses the local temporary run
     * time when it is set, otherwise the general run time, otherwise a daily 23:59 default. The
     * remote job starts only when remote storage is configured and uses the general run time or
     * the same default. A successful call starts one local timer, plus one remote timer when
     * storage is remote, because each is tried again only while its flag is still false.
     */
    public static void cronJobLocalAndRemote(AutoDeleteSettingsData data, String storageDir, StoreMan storeMan, String hostPort) {
        try {
            boolean isIncidentRetentionPeriodConfigured = StringUtil.isValid(data.getIncidentRetentionPeriod());
            boolean isIncidentLocalTempRetentionPeriodConfigured =  StringUtil.isValid(data.getLocalTempRetentionPeriod());

            // When neither retention period is set, no timer is started at all.
            if (!isIncidentRetentionPeriodConfigured && !isIncidentLocalTempRetentionPeriodConfigured){
                s_logger.info("Skipping delete CRON job. Configured invalid isIncidentRetentionPeriodConfigured and isIncidentLocalTempRetentionPeriodConfigured properties...");
                return;
            }

            boolean isRunJobAtConfigured = StringUtil.isValid(data.getRunJobAt());
            boolean isRunLocalTempJobAtConfigured =  StringUtil.isValid(data.getRunLocalTempJobAt());

            s_logger.info("isIncidentRetentionPeriodConfigured - "+isIncidentRetentionPeriodConfigured+", isIncidentLocalTempRetentionPeriodConfigured -"+isIncidentLocalTempRetentionPeriodConfigured+
                    ",isRunJobAtConfigured - "+isRunJobAtConfigured+", isRunLocalTempJobAtConfigured -"+isRunLocalTempJobAtConfigured);

            // One clock reading is shared by every schedule call below, so minute-based jobs
            // started together have the same first run time.
            LocalTime currentTime = LocalTime.now();
            boolean isLocalJobTrigger = false;
            boolean isRemoteJobTrigger = false;

            if (isIncidentLocalTempRetentionPeriodConfigured) {
                if(isRunLocalTempJobAtConfigured) {
                    s_logger.info("isIncidentLocalTempRetentionPeriodConfigured && isRunLocalTempJobAtConfigured");
                    // Example: with a local temporary retention period, runLocalTempJobAt "01:00"
                    // and runJobAt "03:00", the local job is scheduled here at 01:00, and the
                    // branch below is skipped.
                    isLocalJobTrigger = scheduleLocalTask(currentTime, data, hostPort, true);
                }
                // Reached when the local run time is blank or its scheduling failed.
                // scheduleLocalTask then falls back to runJobAt for the interval.
                if (isRunJobAtConfigured && !isLocalJobTrigger) {
                    s_logger.info("isIncidentLocalTempRetentionPeriodConfigured && isRunJobAtConfigured && !isLocalJobTrigger");
                    isLocalJobTrigger = scheduleLocalTask(currentTime, data, hostPort, true);
                }
            }

            // Example: with only the incident retention period and runJobAt "02:30" set, the first
            // block is skipped. This block schedules the remote and local jobs, both at 02:30, and
            // the method returns at the remote check below.
            if (isIncidentRetentionPeriodConfigured && isRunJobAtConfigured) {
                s_logger.info("isIncidentRetentionPeriodConfigured && isRunJobAtConfigured");
                isRemoteJobTrigger = scheduleRemoteTask(data, currentTime, storageDir, storeMan, hostPort);
                if (!isLocalJobTrigger) {
                    s_logger.info("isIncidentRetentionPeriodConfigured && isRunJobAtConfigured && !isLocalJobTrigger");
                    isLocalJobTrigger = scheduleLocalTask(currentTime, data, hostPort, true);
                }
            }

            // Fallback local timer with no interval, which getCalendar turns into a daily run at
            // 23:59.
            if (!isLocalJobTrigger) {
                s_logger.info("!isLocalJobTrigger");
                scheduleLocalTask(currentTime, data, hostPort, false);
            }

            if (isRemoteJobTrigger) {
                return;
            }

            // Reached when no remote timer started above, for example when runJobAt is blank; the
            // remote job then runs daily at 23:59.
            if (storeMan.isRemoteStorage()) {
                s_logger.info("!isRemoteJobTrigger");
                scheduleRemoteTask(data, currentTime, storageDir, storeMan, hostPort);
            }
        } catch (Exception e) {
            s_logger.error("Failed to schedule CRON job on server "+hostPort+", due to " + ExceptionUtil.getBriefDetails(e));
        }
    }

    /**
     * Starts a new java.util.Timer that runs AutoDeleteIncidentsRemoteStorage at a fixed rate. It
     * returns FALSE without scheduling when storage is not remote, and FALSE after logging on any
     * error. Each successful call creates its own Timer thread.
     */
    private static boolean scheduleRemoteTask(AutoDeleteSettingsData data, LocalTime currentTime, String storageDir,
                                              StoreMan storeMan, String hostPort) {
        try {
            if (!storeMan.isRemoteStorage()) {
                s_logger.info("CRON job for remote storage will not be scheduled because the remote storage is not configured");
                return Boolean.FALSE;
            }
            s_logger.info("Initiated scheduling delete CRON job for remote storage on server "+hostPort);

            String interval = data.getRunJobAt();
            String cronJobTriggerTime = cronJobTriggerTime(interval);
            s_logger.info(cronJobTriggerTime.equals(TWENTY_FOURS_FORMAT) ? "Scheduling delete CRON job to run everyday at 23:59 in remote storage" : cronJobTriggerTime.equals(HOURS) ? "Scheduling delete CRON job to run everyday at "+interval+" in remote storage" : "Scheduling delete CRON job to run every "+interval+ " in remote storage");
            // A null Time from getTime makes the scheduling call below throw, and the catch turns
            // that into FALSE.
            Time time = getTime(interval, currentTime);
            Timer timer = new Timer();
            // Under Timer.scheduleAtFixedRate, a first time that has already passed today makes
            // the task run at once, and any missed periods since then are caught up immediately.
            timer.scheduleAtFixedRate(new AutoDeleteIncidentsRemoteStorage(data, storageDir, storeMan, hostPort),
                    time.getCalendar().getTime(), time.getInterval());
            s_logger.info("Remote storage delete CRON job is scheduled to run at "+time.getCalendar().getTime()+" on server "+hostPort);
            return Boolean.TRUE;
        } catch (Exception e) {
            s_logger.error("Failed to schedule the CRON job at remote stroage on server "+hostPort+", due to"+ExceptionUtil.getBriefDetails(e));
        }
        return Boolean.FALSE;
    }

    /**
     * Starts a Timer that runs AutoDeleteIncidentsLocalStorage. With isRunLocalPresent false the
     * interval is null and the job runs daily at 23:59. With true it uses runLocalTempJobAt when
     * that is valid, otherwise runJobAt.
     */
    private static boolean scheduleLocalTask(LocalTime currentTime, AutoDeleteSettingsData data, String hostPort, Boolean isRunLocalPresent) {
        try {
            s_logger.info("Initiated scheduling delete CRON job for local storage on server "+hostPort);
            String interval = isRunLocalPresent ? (StringUtil.isValid(data.getRunLocalTempJobAt()) ? data.getRunLocalTempJobAt() : data.getRunJobAt()) : null;
            String cronJobTriggerTime = cronJobTriggerTime(interval);
            s_logger.info( cronJobTriggerTime.equals(TWENTY_FOURS_FORMAT) ? "Scheduling delete CRON job to run everyday at 23:59"
                    : cronJobTriggerTime.equals(HOURS) ? "Scheduling delete CRON job to run everyday at "+interval
                    : "Scheduling delete CRON job to run every "+interval );
            Time time = getTime(interval, currentTime);
            Timer timer = new Timer();
            // The first run and the period come from the same Time object, so a "<n>min" setting
            // first fires n minutes from now and then every n minutes.
            timer.scheduleAtFixedRate(new AutoDeleteIncidentsLocalStorage(data, hostPort), time.getCalendar().getTime(), time.getInterval());
            s_logger.info("Local storage delete CRON job is scheduled to run at " + time.getCalendar().getTime() +" on server "+hostPort);
            return Boolean.TRUE;
        } catch (Exception e) {
            s_logger.error("Failed to schedule delete CRON job for local storage on server "+hostPort+", due to " + ExceptionUtil.getBriefDetails(e));
        }
        return Boolean.FALSE;
    }

    /**
     * Classifies a run setting for logging: null gives "24hr"; a string without ":", such as
     * "45min" or an empty string, gives "min"; and "02:30" gives "hrs".
     */
    public static String cronJobTriggerTime(String time) {
        try {
            if(time == null){
                return TWENTY_FOURS_FORMAT;
            }
            if(!time.contains(COLON)){
                return MINUTES;
            }
            return  HOURS;
        }catch(Exception e) {
            s_logger.error("Failed to convert into time at cronJobTriggerTime():" + ExceptionUtil.getBriefDetails(e));
        }
        return null;
    }

    /**
     * Treats a setting that StringUtil.isValid rejects as absent before building the schedule. It
     * returns null only if getCalendar throws.
     */
    public static Time getTime(String time, LocalTime currentTime) {
        try {
            time = StringUtil.isValid(time) ? time : null;
            return getCalendar(time, currentTime);
        } catch (Exception e) {
            s_logger.error("Failed to convert the time:" + ExceptionUtil.getBriefDetails(e));
        }

        return null;
    }

    /**
     * Turns a setting into a first run time today and a period. "HH:mm" sets that clock time with
     * a one-day period. "<n>min" sets now plus n minutes with an n-minute period. Anything else,
     * including null, keeps 23:59 and one day. Seconds are set to zero, but milliseconds keep
     * their current value.
     */
    public static Time getCalendar(String interval, LocalTime currentTime) {
        Calendar cal = Calendar.getInstance();
        int hr = DEFAULT_HOUR;
        int min = DEFAULT_MINUTE;
        long defaultInterval = DEFAULT_INTERVAL;
        try {
            if (StringUtil.isValid(interval) && interval.contains(":")) {
                // Only exactly two parts are used; "1:2:3" splits into three and keeps the
                // defaults.
                String[] split = interval.split(":");
                if (split.length != 0) {
                    if (split.length == 2) {
                        hr = Integer.parseInt(split[0]);
                        min = Integer.parseInt(split[1]);
                    }
                }
            }
            // A null interval throws here, and the catch keeps the defaults. "02:30" splits into
            // one part that is not an integer, so the minute branch is skipped.
            String[] time = interval.split(MINUTES);
            // A bare number such as "10" passes this test but does not contain "min", so it keeps
            // the defaults.
            if(isInteger(time[0])){
                if (interval.contains(MINUTES)) {
                    // The current hour and minute come from the currentTime argument, not from the
                    // Calendar, so every job in one scheduling call counts from the same moment.
                    hr = Integer.parseInt(currentTime.format(DateTimeFormatter.ofPattern("HH")));
                    min = Integer.parseInt(currentTime.format(DateTimeFormatter.ofPattern("mm")));
                    // Worked case at 10:30 with "90min": 90 minutes is 1 hour and 30 minutes,
                    // giving 11:60, which the step below normalizes to 12:00.
                    int totalMinutes = Integer.parseInt(time[0]);
                    int hours = totalMinutes / 60;
                    int remainingMinutes = totalMinutes % 60;
                    // Add the hours to the existing hours
                    hr += hours;
                    min +=remainingMinutes;
                    if (min >= 60) {
                        hr += min / 60;
                        min = min % 60;
                    }
                    // The period is in milliseconds, and 90 minutes gives 90*60*1000 = 5,400,000.
                    // The multiplication is done in long, so it does not overflow for any minute
                    // count that fit in the int parse above.
                    defaultInterval = Long.parseLong(time[0])*60*1000;
                }
            }
        } catch (Exception e) {
            s_logger.error(
                    "Failed to get th actual time of the  auto delete incident job, thus using default time. Job will be triggered at 12:00 AM everyday.");
        }
        // An hour of 24 or more, such as 23:50 plus 20 minutes giving hr 24 and min 10, rolls over
        // in the default lenient Calendar to 00:10 the next day.
        cal.set(Calendar.HOUR_OF_DAY, hr);
        cal.set(Calendar.MINUTE, min);
        cal.set(Calendar.SECOND, 0);
        return new Time(cal, defaultInterval);
    }

    /**
     * Returns true when str parses as a base-10 int. Null, an empty string, a lone sign, or a
     * value outside the int range gives false.
     */
    public static boolean isInteger(String str) {
        try {
            Integer.parseInt(str);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
