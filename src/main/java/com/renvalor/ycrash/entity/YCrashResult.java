package com.renvalor.ycrash.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * What the analysis of one of an incident's artifacts found: a text per problem.
 */
public class YCrashResult {

	private final List<String> problems = new ArrayList<>();

	public void addProblem(String problem) {
		problems.add(problem);
	}

	public List<String> getProblems() {
		return problems;
	}
}
