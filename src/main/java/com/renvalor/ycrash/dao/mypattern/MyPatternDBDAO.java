package com.renvalor.ycrash.dao.mypattern;

/**
 * Main-database DAO of an organisation's own application-log patterns. So far only its class is
 * used: LogErrorDBDAO names its logger after it.
 */
public class MyPatternDBDAO {
}
