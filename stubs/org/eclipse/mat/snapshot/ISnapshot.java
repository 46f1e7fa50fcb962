package org.eclipse.mat.snapshot;

import java.util.List;

/**
 * Stand-in for Eclipse MAT's ISnapshot (an opened heap dump), which no Maven registry serves: it
 * holds the leak problems it is given, which HDAnalyzerImpl reports, and can be disposed.
 */
public class ISnapshot {

	private final List<String> problems;
	private boolean disposed;

	public ISnapshot(List<String> problems) {
		this.problems = problems;
	}

	public List<String> getProblems() {
		return problems;
	}

	public void dispose() {
		disposed = true;
	}

	public boolean isDisposed() {
		return disposed;
	}
}
