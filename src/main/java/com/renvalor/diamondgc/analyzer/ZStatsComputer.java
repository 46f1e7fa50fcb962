package com.renvalor.diamondgc.analyzer;

/**
 * Pause, concurrent and per-phase figures of ZGC logs.
 */
public class ZStatsComputer extends CollectorStatsComputer {
}
