/*
 * Declares the storage operations for log error records: counting matches within a time window,
 * inserting a record only when absent, and deleting.
 */
package io.cyrizo.dao.logerror;

import com.renvalor.ycrash.entity.applog.LogError;

import java.time.LocalDateTime;

public interface LogErrorDAO {
    int selectCount(String org, String app, String logFile, String matchPattern, LocalDateTime startTime, LocalDateTime endTime);

    void insertIfNotExist(LogError pattern);

    void delete();
}
