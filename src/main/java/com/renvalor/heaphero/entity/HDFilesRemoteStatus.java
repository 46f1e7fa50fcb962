package com.renvalor.heaphero.entity;

import com.renvalor.entity.LocalStoragePosition;
import com.renvalor.entity.RemoteStoragePosition;

/**
 * Where a heap dump's leak suspect file is to be kept, and how far storing it has come.
 */
public class HDFilesRemoteStatus {

	private UploadPosition isLeakSuspectStoredRemotely;
	private LocalStoragePosition storeLeakSuspectLocally = LocalStoragePosition.KEEP;
	private RemoteStoragePosition storeLeakSuspectRemotely = RemoteStoragePosition.UPLOAD;

	public UploadPosition getIsLeakSuspectStoredRemotely() {
		return isLeakSuspectStoredRemotely;
	}

	public void setIsLeakSuspectStoredRemotely(UploadPosition isLeakSuspectStoredRemotely) {
		this.isLeakSuspectStoredRemotely = isLeakSuspectStoredRemotely;
	}

	public LocalStoragePosition getStoreLeakSuspectLocally() {
		return storeLeakSuspectLocally;
	}

	public RemoteStoragePosition getStoreLeakSuspectRemotely() {
		return storeLeakSuspectRemotely;
	}
}
