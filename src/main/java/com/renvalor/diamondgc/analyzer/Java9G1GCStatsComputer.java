package com.renvalor.diamondgc.analyzer;

/**
 * Pause, concurrent and per-phase figures of G1 logs written with -Xlog:gc*.
 */
public class Java9G1GCStatsComputer extends CollectorStatsComputer {
}
