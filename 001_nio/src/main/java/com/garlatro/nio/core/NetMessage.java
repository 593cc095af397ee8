/*
 * One protocol message: a command, a body type (STRING or BINARY), an optional action string and a
 * byte body. toString builds the header "COMMAND:type:action:length", and the String constructor
 * parses it back. The setMessage variants keep length equal to the body's byte count.
 */
package com.garlatro.nio.core;

public class NetMessage {
	public static final int STRING = 0;
	public static final int BINARY = 1;

	private EnetCommand command;
	private int type;
	private int length;
	private String action;
	private byte[] message;

	NetMessage() {
		length = 0;
	}

	NetMessage(String mess) {
		// The header is split on ':' into exactly four fields, so an action containing ':' would
		// shift them.
		String[] str = mess.split(":");
		command = EnetCommand.valueOf(str[0]);
		type = Integer.valueOf(str[1]);
		action = str[2];
		length = Integer.valueOf(str[3]);
		// " " is the placeholder toString writes for a null or empty action, so it decodes back to
		// null.
		action = action.equals(" ") ? null : action;
	}

	EnetCommand getCommand() {
		return command;
	}

	NetMessage setCommand(EnetCommand command) {
		this.command = command;
		return this;
	}

	int getType() {
		return type;
	}

	/**
	 * @return the length
	 */
	int getLength() {
		return length;
	}

	NetMessage setLength(int length) {
		this.length = length;
		return this;
	}

	String getAction() {
		return action;
	}

	NetMessage setAction(String action) {
		this.action = action;
		return this;
	}

	byte[] getBytes() {
		return message;
	}

	String getString() {
		if (type == STRING) {
			// Decodes with the platform default charset, matching String.getBytes() in
			// setMessage(String). BINARY bodies give null.
			return new String(message);
		}
		return null;
	}

	NetMessage setMessage(byte[] message, int type) {
		this.type = type;
		this.message = message;
		this.length = this.message.length;
		return this;
	}

	NetMessage setMessage(byte[] message) {
		this.type = BINARY;
		this.message = message;
		this.length = this.message.length;
		return this;
	}

	NetMessage setMessage(String message) {
		this.type = STRING;
		this.message = message.getBytes();
		this.length = this.message.length;
		return this;
	}
	
	/**
	 * For example, a REQUEST with action "login*login" and body "hi" gives
	 * "REQUEST:0:login*login:2".
	 */
	public String toString(){
		StringBuffer mess = new StringBuffer();
		mess.append(command)
			.append(':')
			.append(type)
			.append(':')
			.append(action != null && action.length() > 0? action : " ")
			.append(':')
			.append(length);
		return mess.toString();
	}
}
