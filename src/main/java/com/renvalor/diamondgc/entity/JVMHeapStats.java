package com.renvalor.diamondgc.entity;

/**
 * Sizes of the JVM's memory areas, in KB.
 */
public class JVMHeapStats {

	private long heapSize;
	private long heapUsed;
	private long metaspaceSize;
	private long metaspaceUsed;

	public long getHeapSize() {
		return heapSize;
	}

	public void setHeapSize(long heapSize) {
		this.heapSize = heapSize;
	}

	public long getHeapUsed() {
		return heapUsed;
	}

	public void setHeapUsed(long heapUsed) {
		this.heapUsed = heapUsed;
	}

	public long getMetaspaceSize() {
		return metaspaceSize;
	}

	public void setMetaspaceSize(long metaspaceSize) {
		this.metaspaceSize = metaspaceSize;
	}

	public long getMetaspaceUsed() {
		return metaspaceUsed;
	}

	public void setMetaspaceUsed(long metaspaceUsed) {
		this.metaspaceUsed = metaspaceUsed;
	}
}
