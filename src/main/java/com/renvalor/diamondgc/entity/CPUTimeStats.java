package com.renvalor.diamondgc.entity;

/**
 * User, sys and real time (seconds) summed over the GCs that logged them.
 */
public class CPUTimeStats {

	private float userTime;
	private float sysTime;
	private float realTime;

	public void add(float user, float sys, float real) {
		userTime += user;
		sysTime += sys;
		realTime += real;
	}
}
