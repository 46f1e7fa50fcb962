/*
 * Describes one log error rule: the patterns to match, the MatchCriteria mode for them, and an
 * optional count and time window text. A positive count makes it a trending rule. The window text
 * is turned into seconds on the first request and cached.
 */
package io.cyrizo.entity.rule;

import com.renvalor.diamondgc.api.TimeFilterInputParser;
import com.renvalor.diamondgc.entity.TimeFilterInput;
import com.renvalor.diamondgc.entity.TimeUnitType;
import com.renvalor.util.StringUtil;

import io.cyrizo.search.MatchCriteria;

import java.util.List;
import java.util.Objects;

public class LogErrorRule {
	
	private List<String> matchPatterns;
	private MatchCriteria matchCriteria;
	private int count;
	private String timeWindow;
	/**
	 * -1 means not yet computed, so set the window before the first getTimeWindowInSeconds call,
	 * because a later setTimeWindow does not reset the cached value.
	 */
	private long timeWindowInSeconds = -1L;
	
	public LogErrorRule() {
	}
	
	public LogErrorRule(List<String> matchPatterns, MatchCriteria matchCriteria) {
		super();
		this.matchPatterns = matchPatterns;
		this.matchCriteria = matchCriteria;
	}

	public long getTimeWindowInSeconds() {
		if (this.timeWindowInSeconds == -1) {
			this.timeWindowInSeconds = computeTimeWindowInSeconds();
		}
		return timeWindowInSeconds;
	}

	/**
	 * A missing or invalid window gives 0 seconds; otherwise the text is parsed as a period and
	 * unit and converted to seconds.
	 */
	private long computeTimeWindowInSeconds() {
		if (!StringUtil.isValid(timeWindow)) {
			return 0L;
		}
		TimeFilterInput tfInput = TimeFilterInputParser.parseBeforeEndTime(timeWindow);
		return (long)TimeUnitType.normalizeToSeconds(tfInput.getTimePeriod(), tfInput.getTimeUnit());
	}

	/**
	 * A count of zero or less means a plain, non-trending rule.
	 */
	public boolean isTrendingRule() {
		return count > 0;
	}
	
	public List<String> getMatchPatterns() {
		return matchPatterns;
	}
	public void setMatchPatterns(List<String> matchPatterns) {
		this.matchPatterns = matchPatterns;
	}
	public MatchCriteria getMatchCriteria() {
		return matchCriteria;
	}
	public void setMatchCriteria(MatchCriteria matchCriteria) {
		this.matchCriteria = matchCriteria;
	}
	public int getCount() {
		return count;
	}
	public void setCount(int count) {
		this.count = count;
	}
	public String getTimeWindow() {
		return timeWindow;
	}
	public void setTimeWindow(String timeWindow) {
		this.timeWindow = timeWindow;
	}
	@Override
	public int hashCode() {
		// The cached seconds value is left out, so equality does not depend on whether it has been
		// computed.
		return Objects.hash(count, matchCriteria, matchPatterns, timeWindow);
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		LogErrorRule other = (LogErrorRule) obj;
		return count == other.count && matchCriteria == other.matchCriteria
				&& Objects.equals(matchPatterns, other.matchPatterns) && Objects.equals(timeWindow, other.timeWindow);
	}
}
