package com.renvalor.fastthread.entity;

/**
 * JVM threads whose work the analysis tells apart, by their names.
 */
public enum JVMThreadType {
	COMPILER("C1 CompilerThread", "C2 CompilerThread"),
	FINALIZER("Finalizer");

	private final String[] namePrefixes;

	JVMThreadType(String... namePrefixes) {
		this.namePrefixes = namePrefixes;
	}

	/**
	 * Null for a thread of none of these types.
	 */
	public static JVMThreadType of(FThread thread) {
		for (JVMThreadType type : values()) {
			for (String prefix : type.namePrefixes) {
				if (thread.getName() != null && thread.getName().startsWith(prefix)) {
					return type;
				}
			}
		}
		return null;
	}

	public static boolean isCompilerThread(FThread thread) {
		return of(thread) == COMPILER;
	}
}
