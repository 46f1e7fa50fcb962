package com.renvalor.ycrash.orchestrator.delete;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.storage.StoreMan;

import java.util.TimerTask;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The scheduled deletion of the incidents in the remote storage past their retention. While it
 * runs, the in-progress file (storageDir) names this server, so that servers starting meanwhile
 * schedule no deletion of their own (DeleteIncidentMan.startCRONJob).
 */
public class AutoDeleteIncidentsRemoteStorage extends TimerTask {

	private static final Logger s_logger = LogManager.getLogger(AutoDeleteIncidentsRemoteStorage.class);

	private final AutoDeleteSettingsData data;
	private final String storageDir;
	private final StoreMan storeMan;
	private final String hostPort;

	public AutoDeleteIncidentsRemoteStorage(AutoDeleteSettingsData data, String storageDir, StoreMan storeMan, String hostPort) {
		this.data = data;
		this.storageDir = storageDir;
		this.storeMan = storeMan;
		this.hostPort = hostPort;
	}

	@Override
	public void run() {
		DeleteIncidentMan.createYCAutoDeleteInProgressFile(hostPort, storageDir, storeMan);
		DeleteIncidentMan.deleteIncidents(data, hostPort);
		try {
			storeMan.delete(storageDir);
		} catch (Exception e) {
			// A throwing task would end its Timer.
			s_logger.error("Failed to delete " + storageDir + ": " + ExceptionUtil.getDetails(e));
		}
	}
}
