package com.eat.util.entity;

/**
 * Stand-in for the heap analyser EAT's sort order of a table, which no Maven registry serves; the
 * program only passes it on.
 */
public class Order {
}
