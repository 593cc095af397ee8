/*
 * Checks the wire format of MessageTransfor by writing messages to a byte array and reading them
 * back. Also checks that the default dealer refuses a class without the annotation and an action
 * nobody registered.
 */
package com.garlatro.nio.core;

import static org.junit.jupiter.api.Assertions.*;

import com.garlatro.nio.action.DefaultRequestResponseDealer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

public class MessageRulesTest {

	/**
	 * The same transfor both writes and reads, so a setting made on it, such as the buffer size,
	 * applies to both sides.
	 */
	private static NetMessage roundTrip(MessageTransfor transfor, NetMessage message) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		transfor.send(new DataOutputStream(out), message);
		return transfor.receive(new DataInputStream(new ByteArrayInputStream(out.toByteArray())));
	}

	@Test
	void headerAndBodyRoundTrip() throws IOException {
		MessageTransfor transfor = new MessageTransfor();
		NetMessage text = roundTrip(transfor, new NetMessage().setCommand(EnetCommand.TO_ONE).setAction("127.0.0.1@5").setMessage("你好 {\"a\":1}"));
		assertEquals(EnetCommand.TO_ONE, text.getCommand());
		assertEquals("127.0.0.1@5", text.getAction());
		assertEquals("你好 {\"a\":1}", text.getString());

		// A buffer of 7 bytes, far below the 100-byte body, checks that a body longer than the
		// buffer still arrives whole.
		transfor.setBufferSize(7);
		byte[] bytes = new byte[100];
		for (int i = 0; i < bytes.length; i++) {
			// i * 3 wraps once it passes 127, so 43 * 3 = 129 is stored as -127 and the body also
			// holds negative bytes.
			bytes[i] = (byte) (i * 3);
		}
		NetMessage binary = roundTrip(transfor, new NetMessage().setCommand(EnetCommand.RESPONSE).setAction("x").setMessage(bytes));
		assertEquals(NetMessage.BINARY, binary.getType());
		assertArrayEquals(bytes, binary.getBytes());
		assertNull(binary.getString());

		// With no action and no body, the message comes back with a null action and an empty
		// string rather than a null one.
		NetMessage empty = roundTrip(transfor, new NetMessage().setCommand(EnetCommand.OFFLINE));
		assertEquals(EnetCommand.OFFLINE, empty.getCommand());
		assertNull(empty.getAction());
		assertEquals("", empty.getString());
	}

	@Test
	void truncatedBodyFails() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new MessageTransfor().send(new DataOutputStream(out), new NetMessage().setCommand(EnetCommand.TO_OTHER).setMessage("abcdef"));
		// Cutting the last 2 bytes off the written message must make receive throw IOException
		// rather than return part of the message.
		byte[] cut = Arrays.copyOf(out.toByteArray(), out.size() - 2);
		assertThrows(IOException.class, () -> new MessageTransfor().receive(new DataInputStream(new ByteArrayInputStream(cut))));
	}

	@Test
	void dealerRejectsUnregisteredClassesAndActions() {
		// String has no @ActionClass, and the second call names an action that was never
		// registered.
		assertThrows(Exception.class, () -> DefaultRequestResponseDealer.addActionClass(String.class));
		assertThrows(Exception.class, () -> new DefaultRequestResponseDealer().dealRequest("no such action", "{}"));
	}
}
