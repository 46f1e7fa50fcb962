package com.eat.model.leaksuspect;

import java.util.List;

/**
 * Stand-in for the heap analyser EAT's leak suspect report, which no Maven registry serves: the
 * problems found, a text each.
 */
public class LeakSuspect {

	private final List<String> problems;

	public LeakSuspect(List<String> problems) {
		this.problems = problems;
	}

	public List<String> getProblems() {
		return problems;
	}

	public int getTotalProblems() {
		return problems.size();
	}

	public boolean hasProblem() {
		return problems != null && !problems.isEmpty();
	}
}
