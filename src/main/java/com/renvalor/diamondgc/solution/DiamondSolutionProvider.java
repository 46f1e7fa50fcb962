package com.renvalor.diamondgc.solution;

import com.renvalor.diamondgc.entity.GCLog;

import java.util.List;

/**
 * Gives the solutions to a problem found in a GC log.
 */
public interface DiamondSolutionProvider {

	/**
	 * What to do about the GCs of one cause.
	 */
	public static class Solution {

		private final String cause;
		private final String text;

		public Solution(String cause, String text) {
			this.cause = cause;
			this.text = text;
		}
	}

	List<Solution> solution(GCLog gcLog);
}
