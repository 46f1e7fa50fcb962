package com.renvalor.diamondgc.analyzer;

/**
 * Pause, concurrent and per-phase figures of Shenandoah logs.
 */
public class ShenandoahStatsComputer extends CollectorStatsComputer {
}
