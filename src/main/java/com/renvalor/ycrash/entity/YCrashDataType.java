/*
 * Maps each kind of diagnostic artifact to three names: a short type code, a storage file name and
 * the file name the agent sends. The two static lookups turn an incoming type code or agent file
 * name into a constant and return null when nothing matches. Each constant also chooses its
 * device-report analyzer and says whether it counts as a device log, either from the constant
 * itself or from a stored file path.
 */
package com.renvalor.ycrash.entity;

import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.orchestrator.DeviceReportAnalyzer;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

public enum YCrashDataType {
	GC("gc", "gc-api-response.json", "gc.log"),
	THREAD_DUMP("td", "td-api-response.json","threaddump.out"),
	HEAP_DUMP("hd", "hd-api-response.json","heap_dump.zip"),
	HDSUB("hdsub", "hdsub.txt","hdsub.out"), 
	VMSTAT("vmstat", "vmstat.txt","vmstat.out"), 
	TOP("top", "top.txt","top.out"),
	TOP_H("toph", "top-h.txt","topdashH.out"),
	DF("df", "df.txt", "disk.out"), 
	CPU("cpu", "cpu.txt","cpu.out"),
	PS("ps", "ps.txt","ps.out"),

	META_DATA("meta", "metadata.txt","meta-info.txt"),

	NETSTAT("ns", "netstat.txt", "netstat.out"), PING("ping", "ping.txt", "ping.out"),
	DMESG("dmesg", "dmesg.txt", "dmesg.out"), KERNEL("kernel", "kernel.txt", "kernel.out"),

	APP_LOG("applog", "applog.txt", "applog.out"),
	AGENT_LOG("agentlog", "agentlog.txt", "agentlog.out"),
	ACCESS_LOG("accessLog", "accesslog.txt", "accesslog.out"),

	NOTES("note", "notes.txt","notes.txt"),
	
	RCA("", "device-rca.txt","");	
	
	/**
	 * Linear scan comparing the exact, case-sensitive type code, so "GC" finds nothing while "gc"
	 * gives GC; input rejected by StringUtil.isValid returns null before the scan.
	 */
	public static YCrashDataType fromText(String text) {
		if(!StringUtil.isValid(text)) {
			return null;
		}
		for (YCrashDataType dataType : YCrashDataType.values()) {
			if (text.equals(dataType.text)) {
				return dataType;
			}
		}
		return null;
	}

	public static YCrashDataType fromAgentFileName(String fileName) {
		if(!StringUtil.isValid(fileName)) {
			return null;
		}

		// Checked before the exact-name loop, so any name holding ".appLogs.", such as
		// "app.appLogs.1", maps to APP_LOG even though it differs from APP_LOG's own agent file
		// name.
		if( fileName.contains(".appLogs.")) {
			return YCrashDataType.APP_LOG;
		}

		// Exact match only, so "topdashH.out" gives TOP_H and "top.out" gives TOP; the first
		// constant in declaration order wins if two ever share a name.
		for (YCrashDataType dataType : YCrashDataType.values()) {
			if (fileName.equals(dataType.agentFileName)) {
				return dataType;
			}
		}
		return null;
	}

	/**
	 * Only TOP, DF, PING and DMESG hand the raw lines and request to DeviceReportAnalyzer; every
	 * other constant, RCA included, returns null, so callers must handle a null result.
	 */
	public YCrashResult processDeviceArtifacts(List<String> rawDumpLines, HttpServletRequest request) {
		switch(this) {
		case GC:
			return null;
		case THREAD_DUMP:
			return null;

		case TOP:
			return DeviceReportAnalyzer.analyzeTop(rawDumpLines,request);
		case DF:
			return DeviceReportAnalyzer.analyzeDF(rawDumpLines,request);
		case NETSTAT:
			return null;
		case PING:
			return DeviceReportAnalyzer.analyzePing(rawDumpLines,request);
		case VMSTAT:
			return null;

		case DMESG:
			return DeviceReportAnalyzer.analyzeDmesg(rawDumpLines,request);

		case KERNEL:
			return null;

		case ACCESS_LOG:
			return null;

		case APP_LOG:
			return null;

		case AGENT_LOG:
			return null;
		case PS:
			return null;
		default:
			return null;
		}
	}
	

	/**
	 * Substring test on the stored file name for the same seven types the instance method accepts;
	 * "host/df.txt" returns true, while "top-h.txt" does not contain "top.txt" and returns false.
	 * A null file throws NullPointerException.
	 */
	public static boolean isDeviceLogs( String file) {		
		if (file.contains(TOP.fileName())) {
			return Boolean.TRUE;
		}else if (file.contains(DF.fileName())) {
			return Boolean.TRUE;
		} else if (file.contains(NETSTAT.fileName())) {
			return Boolean.TRUE;
		} else if (file.contains(PING.fileName())) {
			return Boolean.TRUE;
		} else if (file.contains(VMSTAT.fileName())) {
			return Boolean.TRUE;
		} else if (file.contains(DMESG.fileName())) {
			return Boolean.TRUE;
		} else if (file.contains(KERNEL.fileName())) {
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}
	
	/**
	 * True for TOP, DF, NETSTAT, PING, VMSTAT, DMESG and KERNEL; the other constants return false.
	 */
	public boolean isDeviceLogs() {
		
		if (this.equals(YCrashDataType.TOP)) {
			return Boolean.TRUE;
		}else if (this.equals(YCrashDataType.DF)) {
			return Boolean.TRUE;
		} else if (this.equals(YCrashDataType.NETSTAT)) {
			return Boolean.TRUE;
		} else if (this.equals(YCrashDataType.PING)) {
			return Boolean.TRUE;
		} else if (this.equals(YCrashDataType.VMSTAT)) {
			return Boolean.TRUE;
		} else if (this.equals(YCrashDataType.DMESG)) {
			return Boolean.TRUE;
		} else if (this.equals(YCrashDataType.KERNEL)) {
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}
	

	private String text;

	private String fileName;
	private String agentFileName;

	/**
	 * Values are fixed per constant; fromText, fromAgentFileName and isDeviceLogs(String) all read
	 * these fields, so renaming one changes which inputs resolve.
	 */
	YCrashDataType(String text, String fileName,String agentFileName) {
		this.text = text;
		this.fileName = fileName;
		this.agentFileName = agentFileName;
	}

	public String getText() {
		return this.text;
	}

	public String fileName() {
		return this.fileName;
	}

	public String agentFileName() {
		return this.agentFileName;
	}
}
