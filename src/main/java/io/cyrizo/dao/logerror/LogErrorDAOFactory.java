/*
 * Picks the LogErrorDAO implementation on each call. Enterprise offerings get the remote MSSQL DAO
 * when its config is present and the resident DB DAO otherwise. Every other offering gets
 * LogErrorDBDAO.
 */
package io.cyrizo.dao.logerror;

import com.renvalor.framework.db.MSSQLDBCreater;
import com.renvalor.util.AppOffering;

public class LogErrorDAOFactory {
    public static LogErrorDAO getLogErrorDAO() {
        if (AppOffering.isEnterprise()) {
            return MSSQLDBCreater.getInstance().isConfigPresent() ? new LogErrorRemoteMSSQLDAO() : new LogErrorResidentDBDAO();
        } else {
            return new LogErrorDBDAO();
        }
    }
}
