package com.renvalor.framework.api;

/**
 * The format in which an API request wants its answer.
 */
public enum AcceptType {
	JSON,
	XML
}
