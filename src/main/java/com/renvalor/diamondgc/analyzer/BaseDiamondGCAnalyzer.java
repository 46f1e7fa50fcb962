package com.renvalor.diamondgc.analyzer;

import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.util.ExceptionUtil;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * One step of the GC log analysis.
 */
public abstract class BaseDiamondGCAnalyzer {

	protected static final Logger s_logger = LogManager.getLogger(BaseDiamondGCAnalyzer.class);

	/**
	 * Runs the step; a failure is logged with the step's name and passed on.
	 */
	public Object analyze(GCLog gcLog, HttpServletRequest request) {
		try {
			return doAnalyze(gcLog, request);
		} catch (RuntimeException e) {
			s_logger.error(getClass().getSimpleName() + " failed: " + ExceptionUtil.getDetails(e));
			throw e;
		}
	}

	public abstract Object doAnalyze(GCLog gcLog, HttpServletRequest request);
}
