package com.renvalor.diamondgc.analyzer;

import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.GCTimeStats;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Time figures of Android (ART) collections. ART logs are not in the unified format, the only one
 * the parser reads, so a parsed log has no Android events and the map is empty.
 */
public class AndroidStatsComputer extends BaseDiamondGCAnalyzer {

	@Override
	public Map<String, GCTimeStats> doAnalyze(GCLog gcLog, HttpServletRequest request) {
		return new HashMap<String, GCTimeStats>();
	}
}
