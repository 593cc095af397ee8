/*
 * Client entry point. It keeps the server address and the callback object, opens a socket in
 * connect() and forwards requests, broadcasts, direct messages and going offline to the
 * conversation built on that socket. Address settings and the callback must be set before
 * connect(), and the send methods need a completed connect().
 */
package com.garlatro.nio.core;

import com.garlatro.util.PropertiesParser;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;

public class Client {
	public static String DEFAULT_IP = "localhost";
	private String ip = DEFAULT_IP;
	private int port = Server.DEFAULT_PART;
	private IClientAction clientAction;
	private ClientConversation clientConversation;

	public Client() {
		clientAction = new ClientActionAdapter();
	}

	/**
	 * The socket opens here, so setIp, setPort and loadConfig only take effect when called before
	 * this.
	 */
	public void connect() throws UnknownHostException, IOException {
		Socket socket = new Socket(ip, port);
		clientConversation = new ClientConversation(this, socket);
		clientAction.afterConnect();
	}

	public void setClientAction(IClientAction clientAction) {
		this.clientAction = clientAction;
	}

	public String getId() {
		return clientConversation.getId();
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public void setPort(int port) {
		this.port = port;
	}

	/**
	 * Uses the same name for request and reply, e.g. request("login", "x") sends action
	 * "login*login".
	 */
	public void request(String action, String message) {
		request(action, action, message);
	}

	public void request(String requestAction, String responseAction,
			String message) {
		clientConversation.request(requestAction + "*" + responseAction, message);
	}

	public void toOther(String message) {
		clientConversation.toOther(message);
	}

	public void toOne(String targetId, String message) {
		clientConversation.toOne(targetId, message);
	}

	public void offline() {
		// ensureOffline can veto going offline; otherwise beforeOffline, the OFFLINE send and
		// afterOffline run in that order.
		if (clientAction.ensureOffline()) {
			clientAction.beforeOffline();
			clientConversation.offline();
			clientAction.afterOffline();
		}
	}

	IClientAction getClientAction() {
		return clientAction;
	}
	

	/**
	 * 加载配置文件，从中读取端口和ip
	 * 
	 * @param prosPath  配置文件地址
	 */
	public void loadConfig(String prosPath) {
		// Reading stops at the first exception, so a failing port lookup leaves ip unread. A null
		// or 0 port and a null ip keep the current values.
		PropertiesParser.load(prosPath);
		Integer port = null;
		String ip = null;
		try {
			port = (Integer) PropertiesParser.get("port", int.class);
			if (port != null && port != 0) {
				this.port = port;
			}
			ip = (String) PropertiesParser.get("ip", String.class);
			if (ip != null) {
				this.ip = ip;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
