package com.renvalor.framework.entity;

/**
 * Who sent an API request; the regression-test servlets take nothing from it.
 */
public class AuthData {
}
