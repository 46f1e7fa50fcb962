package com.renvalor.ycrash.orchestrator.delete;

import java.util.TimerTask;

/**
 * The scheduled deletion of what this server keeps on its local disk past its retention.
 */
public class AutoDeleteIncidentsLocalStorage extends TimerTask {

	private final AutoDeleteSettingsData data;
	private final String hostPort;

	public AutoDeleteIncidentsLocalStorage(AutoDeleteSettingsData data, String hostPort) {
		this.data = data;
		this.hostPort = hostPort;
	}

	@Override
	public void run() {
		DeleteIncidentMan.deleteLocalFiles(data, hostPort);
	}
}
