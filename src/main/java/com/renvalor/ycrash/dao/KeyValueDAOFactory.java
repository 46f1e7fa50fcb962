package com.renvalor.ycrash.dao;

import com.renvalor.framework.db.MSSQLDBCreater;
import com.renvalor.util.AppOffering;

public class KeyValueDAOFactory {

	/**
	 * Non-enterprise offerings always get the remote DAO. Enterprise uses MS SQL when it is
	 * configured, and the resident DAO otherwise.
	 */
	public static KeyValueDAO getDAOInstance() {

		if (!AppOffering.isEnterprise()) {
			return new KeyValueRemoteDAO();
		}
		if (MSSQLDBCreater.isMSSQLConfigured()) { // Its YC with MS
													// SQL driver
													// configured
			return new KeyValueRemoteMSSQLDAO();
		} else {// Its YC without any driver configured
			return new KeyValueResidentDAO();
		}
	}
}
