/*
 * Frames a NetMessage on a data stream. The send side writes the text header with writeUTF, then
 * the body in chunks of at most bufferSize bytes. The receive side reads the header, uses its
 * length to read exactly that many body bytes, and restores the body with the header's type.
 */
package com.garlatro.nio.core;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

public class MessageTransfor {
	public static final int DEFAULT_BUFFER_SIZE = 32768;
	private int bufferSize = DEFAULT_BUFFER_SIZE;
	
	void setBufferSize(int bufferSize) {
		this.bufferSize = bufferSize;
	}

	public void send(DataOutputStream dos, NetMessage mess) throws IOException {
		dos.writeUTF(mess.toString());
		byte[] buffer = mess.getBytes();
		// A message without a body has length 0, so nothing follows the header.
		if (buffer == null) {
			buffer = new byte[0];
		}
		int length = mess.getLength();
		int offset = 0;
		int len = 0;
		while (length > 0) {
			// With the default 32768-byte buffer, a 70000-byte body goes out as 32768, 32768 and
			// 4464 bytes.
			len = length > bufferSize ?  bufferSize: length;
			dos.write(buffer, offset, len);
			offset += len;
			length -= len;
		}
	}

	public NetMessage receive(DataInputStream dis) throws IOException {
		String message = dis.readUTF();
		NetMessage netMessage = new NetMessage(message);
		int length = netMessage.getLength();
		if (length < 0) {
			throw new IOException("invalid message length: " + length);
		}
		// A length of 0 gives a zero-size chunk, skips the loop and yields an empty body.
		int chunkSize = length > bufferSize ? bufferSize : length;
		byte[] chunk = new byte[chunkSize];
		ByteArrayOutputStream body = new ByteArrayOutputStream(chunkSize);
		int len = 0;
		while (length > 0) {
			len = length > bufferSize ?  bufferSize : length;
			// read may return fewer bytes than asked, so the loop subtracts what actually arrived
			// until the declared length is met.
			len = dis.read(chunk, 0, len);
			// stream closed before the whole body arrived
			if (len < 0) {
				throw new EOFException();
			}
			body.write(chunk, 0, len);
			length -= len;
		}
		byte[] buffer = body.toByteArray();
		netMessage.setMessage(buffer, netMessage.getType());
		return netMessage;
	}
}
