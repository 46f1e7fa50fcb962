package com.eat.api;

import org.eclipse.mat.snapshot.ISnapshot;

/**
 * Stand-in for the heap analyser EAT's application, which no Maven registry serves: disposes of
 * snapshots.
 */
public class EATApplication {

	public void disposeSnapshot(ISnapshot snapshot) {
		if (snapshot != null) {
			snapshot.dispose();
		}
	}
}
