package com.renvalor.diamondgc.analyzer;

/**
 * Pause, concurrent and per-phase figures of CMS logs.
 */
public class CMSGCStatsComputer extends CollectorStatsComputer {
}
