package com.renvalor.fastthread.entity;

import java.util.ArrayList;

/**
 * The analyses of the dumps of one file, in file order, for the comparative report.
 */
public class MultiDumpAnalysisResult extends ArrayList<AnalysisResult> {
}
