package com.eat.model.common;

/**
 * Stand-in for the heap analyser EAT's answer, which no Maven registry serves: whether it
 * succeeded, and its result.
 */
public class Response<T> {

	private final boolean status;
	private final T result;

	public Response(boolean status, T result) {
		this.status = status;
		this.result = result;
	}

	public boolean getStatus() {
		return status;
	}

	public T getResult() {
		return result;
	}
}
