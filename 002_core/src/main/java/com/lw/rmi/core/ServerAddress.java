/*
 * Immutable host and port that RmiClient reads from the supplier given to setServerAddress.
 */
package com.lw.rmi.core;

/**
 * <p>Description:RMI服务器地址</p>
 */
public class ServerAddress {
	private String ip;
	private int port;

	public ServerAddress(String ip, int port) {
		this.ip = ip;
		this.port = port;
	}

	public String getIp() {
		return ip;
	}

	public int getPort() {
		return port;
	}
}
