package com.renvalor.fastthread.entity;

/**
 * What a thread was talking to when the dump was taken, and which kind of party that is.
 */
public class CallOrigin {

	public enum Type {
		Frontend, Backend, DAO, userCode
	}

	private final String source;
	private final Type originType;

	public CallOrigin(String source, Type originType) {
		this.source = source;
		this.originType = originType;
	}

	public String getSource() {
		return source;
	}

	public Type getOriginType() {
		return originType;
	}
}
