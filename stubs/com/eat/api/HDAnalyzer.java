package com.eat.api;

import com.eat.model.common.Response;
import com.eat.model.leaksuspect.LeakSuspect;

import org.eclipse.mat.snapshot.ISnapshot;

/**
 * Stand-in for the heap analyser EAT's analyser interface, which no Maven registry serves.
 */
public interface HDAnalyzer {

	Response<LeakSuspect> getLeakSuspect(ISnapshot snapshot, int offset, int limit);
}
