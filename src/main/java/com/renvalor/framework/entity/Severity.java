package com.renvalor.framework.entity;

/**
 * How serious a problem found in an analysis is.
 */
public enum Severity {
	NONE, WARNING, DANGER, FATAL;
}
