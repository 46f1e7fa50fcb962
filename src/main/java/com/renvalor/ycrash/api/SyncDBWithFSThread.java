/*
 * Background thread that back-fills the incidents table from incident directories in storage, once
 * per OU. run resolves the OU from the request's org and skips all work when the key-value flag
 * for that OU is already true. Otherwise it coordinates through a progress file under rootDir/ou
 * that holds the host-port of each server that started syncing, walks the leaf directories,
 * inserts one incident row per directory whose metadata and notes both read, then sets the flag to
 * true and deletes the progress file. The three static helpers build the same progress file path.
 */
package com.renvalor.ycrash.api;

import com.renvalor.entity.Org;
import com.renvalor.framework.servlet.LCFilter;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.dao.KeyValueDAO;
import com.renvalor.ycrash.dao.KeyValueDAOFactory;
import com.renvalor.ycrash.dao.YCIncidentsDAO;
import com.renvalor.ycrash.dao.YCIncidentsDAOFactory;
import com.renvalor.ycrash.entity.YCIncidentInfo;
import com.renvalor.ycrash.entity.metadata.MetaData;
import com.renvalor.ycrash.entity.notes.Notes;
import com.renvalor.ycrash.entity.storage.WhereWhenWho;
import com.renvalor.ycrash.storage.StoreMan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SyncDBWithFSThread extends Thread {
    private static final Logger s_logger = LogManager.getLogger(SyncDBWithFSThread.class);
    /**
     * Kept so run can resolve StoreMan and the org on this thread; those lookups happen in run,
     * after start, not in the constructor.
     */
    private HttpServletRequest request;
    public static final String SYNC_DB_WITH_FS_PROGRESS_FILE = "sync-db-with-fs-progress.txt";

    public SyncDBWithFSThread(HttpServletRequest request){
        this.request = request;
    }

    public void run() {
        try {
            StoreMan storeMan =  StoreMan.getInstance(request);
            Org org = CloudUtil.getOrg(request);
            String ou = storeMan.defaultOU(org);
            KeyValueDAO dao = KeyValueDAOFactory.getDAOInstance();
            Boolean isDBSyncWithFS = dao.selectByOU(ou);
            s_logger.debug("Is DB sync with FS: " + isDBSyncWithFS);
            // Flag to indicate if all incidents are preserved in DB
            if (isDBSyncWithFS == null || !isDBSyncWithFS) {
                s_logger.debug("Still DB is not sync. Started syncing process: " + isDBSyncWithFS);
                List<String> filePaths = new ArrayList<>();
                String rootDir = storeMan.rootDir();
                // Checked before this server writes its own entry, so a file containing only this
                // server's host-port does not block it.
                if(isSyncDBWithFSInProgress(rootDir, ou, storeMan)) {
                    return;
                }
                createSyncDBWithFSProgressFile(rootDir, ou, storeMan);
                // Fills filePaths with the leaf directories under rootDir.
                storeMan.getLeafDirectories(rootDir, filePaths);
                if(filePaths.isEmpty()) {
                    s_logger.debug("No previous incidents exists. Insert true in Key_Value table.");
                    dao.insert(ou, true);
                    // Returns without deleting the progress file; other servers then read the true
                    // flag and stop before looking at the file.
                    return;
                }
                try {
                    YCIncidentsDAO ycIncidentsDAO = YCIncidentsDAOFactory.getYCIncidentsDAO();
                    s_logger.debug("Sync process started...");
                    filePaths.stream()
                            .filter(path -> !(path.contains("/hd/") || path.contains("\\hd\\") || path.endsWith("logs")))
                            .forEach(filePath -> {
                                try {
                                    WhereWhenWho www = storeMan.generateWWW(filePath, false);
                                    MetaData metadata = storeMan.readMetaData(filePath);
                                    Notes notes = storeMan.readNotes(filePath);
                                    // Check if metadata and notes are valid for current incident in loop
                                    if(metadata != null && notes != null) {
                                        s_logger.debug("Preserved incident filePath: " + filePath);
                                        // The month key is yy-mm and colons in the timestamp
                                        // become hyphens, e.g. 10:15:30 turns into 10-15-30; the
                                        // stored path gets a trailing separator.
                                        YCIncidentInfo ycIncidentInfo = new YCIncidentInfo(storeMan.defaultOU(null), www.yy + "-" + www.mm, www.dateTime.toString().replace(":", "-"),
                                                metadata.getAppName(), metadata.getHostName(), notes.getTags(), notes.isHideIncident(), filePath + storeMan.separator(), "",
                                                www.dateTime, metadata.getTimeZone(), notes.isAppError());

                                        ycIncidentsDAO.insertIncidentInfo(ycIncidentInfo);
                                    }
                                } catch (Exception exp){
                                    s_logger.error("Failed adding incident: " + filePath + ": " + ExceptionUtil.getDetails(exp));
                                }
                            });

                    // Reached only if the stream completes; a failure obtaining the incidents DAO
                    // skips this, leaving the flag false so a later run tries again.
                    dao.insert(ou, true); // now all incidents are preserved in DB

                } catch (Exception e) {
                    s_logger.error("Failed to get all incidents: " + ExceptionUtil.getDetails(e));
                }
                // Runs after both success and the inner catch, so a failed sync still lets other
                // servers start one.
                deleteSyncDBWithFSProgressFile(rootDir, ou, storeMan);
            } // end if

            if(Boolean.TRUE.equals(isDBSyncWithFS))
                return;

        } catch (Exception e){
            s_logger.error("Failed in run() to store all incidents into DB: " + ExceptionUtil.getDetails(e));
        }
    }

    public static boolean isSyncDBWithFSInProgress(String rootDir, String ou, StoreMan storeMan){
        // We're checking if a progress file (SYNC_DB_WITH_FS_PROGRESS_FILE) exists in the root directory (rootDir + separator + ou).
        // If another server wrote it, we return true, indicating that the synchronization process is already in progress.
        // A server syncs once, when it starts, so a file with its own host-port is left from before it restarted.
        List<String> servers = storeMan.read(new StringBuilder(rootDir).append(storeMan.separator()).append(ou)
                .append(storeMan.separator()).append(SYNC_DB_WITH_FS_PROGRESS_FILE).toString());
        // True only when the file was read and lists no entry equal to this server's host-port; a
        // null read means no sync is in progress.
        return servers != null && !servers.contains(String.valueOf(LCFilter.getHostPort()));

    }

    public static void createSyncDBWithFSProgressFile(String rootDir, String ou, StoreMan storeMan){
        String progressFile = new StringBuilder(rootDir).append(storeMan.separator()).append(ou)
                .append(storeMan.separator()).append(SYNC_DB_WITH_FS_PROGRESS_FILE).toString();
        // Appends rather than overwrites, so entries from several servers can build up in one file
        // until it is deleted.
        storeMan.createOrAppend(progressFile, Arrays.asList(LCFilter.getHostPort()));
    }

    public static void deleteSyncDBWithFSProgressFile(String rootDir, String ou, StoreMan storeMan){
        storeMan.delete(new StringBuilder(rootDir).append(storeMan.separator()).append(ou)
                .append(storeMan.separator()).append(SYNC_DB_WITH_FS_PROGRESS_FILE).toString());
    }
}
