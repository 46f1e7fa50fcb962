package com.renvalor.ycrash.dao;

import com.renvalor.framework.db.MSSQLDBCreater;
import com.renvalor.util.AppOffering;

public class YCIncidentsDAOFactory {

	/**
	 * Non-enterprise offerings always get the remote DAO. Enterprise uses MS SQL when it is
	 * configured, and the resident DAO otherwise.
	 */
	public static YCIncidentsDAO getYCIncidentsDAO() {

		if (!AppOffering.isEnterprise()) {
			return new YCIncidentsRemoteDAO();
		}
		if (MSSQLDBCreater.isMSSQLConfigured()) { // Its YC with MS
													// SQL
													// driver
													// configured
			return new YCIncidentsRemoteMSSQLDAO();
		} else {// Its YC without any driver configured
			return new YCIncidentsResidentDAO();
		}
	}

}
