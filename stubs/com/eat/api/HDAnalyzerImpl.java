package com.eat.api;

import com.eat.model.common.Response;
import com.eat.model.leaksuspect.LeakSuspect;

import org.eclipse.mat.snapshot.ISnapshot;

/**
 * Stand-in for the heap analyser EAT's analyser, which no Maven registry serves: it analyses
 * nothing, the leak suspect holds the problems that the snapshot stand-in was given.
 */
public class HDAnalyzerImpl implements HDAnalyzer {

	@Override
	public Response<LeakSuspect> getLeakSuspect(ISnapshot snapshot, int offset, int limit) {
		return new Response<>(true, new LeakSuspect(snapshot.getProblems()));
	}
}
