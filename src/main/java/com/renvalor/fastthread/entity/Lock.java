package com.renvalor.fastthread.entity;

/**
 * A monitor or ownable synchronizer named in a dump: its identity and the class of the object.
 */
public class Lock {

	private final String id;
	private final String className;

	public Lock(String id, String className) {
		this.id = id;
		this.className = className;
	}

	public String getId() {
		return id;
	}

	/**
	 * The class of the locked object, e.g. "java.lang.Object".
	 */
	public String getLockDetails() {
		return className;
	}

	@Override
	public String toString() {
		return "<" + id + "> (a " + className + ")";
	}
}
