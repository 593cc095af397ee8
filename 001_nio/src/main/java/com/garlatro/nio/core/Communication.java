/*
 * Wraps a connected socket in data streams and hands each message to a MessageTransfor for
 * writing. The streams, the transfor and the callback for received messages and abnormal drops are
 * kept as protected fields.
 */
package com.garlatro.nio.core;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * 描述:通信层基类，持有套接字上的输入输出流
 */
public class Communication {
	private Socket socket;
	protected DataInputStream dis;
	protected DataOutputStream dos;
	protected MessageTransfor mtransfor;
	//收到消息和对端异常掉线时的回调
	protected ICommunication communication;

	public Communication(Socket socket) throws IOException {
		this.socket = socket;
		dis = new DataInputStream(socket.getInputStream());
		dos = new DataOutputStream(socket.getOutputStream());
		mtransfor = new MessageTransfor();
	}

	public void setCommunication(ICommunication communication) {
		this.communication = communication;
	}

	public void setBufferSize(int bufferSize) {
		mtransfor.setBufferSize(bufferSize);
	}

	/**
	 * 描述:发送消息，写出失败时返回false
	 */
	boolean send(NetMessage mess) {
		// A failed write becomes false, so the caller learns of a broken connection without
		// catching an exception.
		try {
			mtransfor.send(dos, mess);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public void close() {
		try {
			socket.close();
		} catch (IOException e) {
		}
	}
}
