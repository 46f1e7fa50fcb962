package com.renvalor.entity;

/**
 * Two values carried together.
 */
public class Pair<T0, T1> {

	public final T0 el0;
	public final T1 el1;

	public Pair(T0 el0, T1 el1) {
		this.el0 = el0;
		this.el1 = el1;
	}
}
