package com.renvalor.ycrash.entity.delete;

/**
 * A server of a cloud deployment, as host-port ("127.0.0.1-8080").
 */
public class YCServerIP {

	private final String serverIP;

	public YCServerIP(String serverIP) {
		this.serverIP = serverIP;
	}

	public String getServerIP() {
		return serverIP;
	}
}
