/*
 * Client side of a socket session, built on a BioCommunication. The request, toOther, toOne and
 * offline methods each build a NetMessage tagged with an EnetCommand and send it. Incoming
 * messages go through the inner Conversation to NetMessageDealer along with this object, and the
 * deal methods react to them. The session id arrives asynchronously through dealId, and getId
 * blocks on lock until it arrives or the peer drops.
 */
package com.garlatro.nio.core;

import com.garlatro.nio.action.DefaultRequestResponseDealer;
import com.garlatro.nio.action.IRequestResponseDealer;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.Socket;

public class ClientConversation {

	private Client client;

	private BioCommunication communication;

	private IRequestResponseDealer requestResponseDealer;

	private volatile String id;

	/**
	 * Monitor for id. dealId sets the id and notifies, getId waits on it, and peerAbnormalDrop
	 * notifies so a waiting getId wakes.
	 */
	private Object lock;

	public ClientConversation(Client client, Socket socket) throws IOException {
		lock = new Object();
		this.requestResponseDealer = new DefaultRequestResponseDealer();
		this.client = client;
		this.communication = new BioCommunication(socket);
		// The handler is attached before listening starts, so the first incoming message already
		// has a receiver.
		this.communication.setCommunication(new Conversation());
		this.communication.startListening();
	}

	/**
	 * 发送请求
	 * 
	 * @param action
	 * @param argument
	 */
	void request(String action, String argument) {
		communication.send(new NetMessage().setCommand(EnetCommand.REQUEST).setAction(action).setMessage(argument));
	};

	/**
	 * 发送给其他会话
	 * 
	 * @param message
	 */
	void toOther(String message) {
		communication.send(new NetMessage().setCommand(EnetCommand.TO_OTHER).setMessage(message));
	}

	/**
	 * 发送给指定会话
	 * 
	 * @param target
	 * @param message
	 */
	void toOne(String target, String message) {
		// The target id travels in the action field, and dealToOne reads the sender from that same
		// field.
		communication.send(new NetMessage().setCommand(EnetCommand.TO_ONE).setAction(target).setMessage(message));
	}

	void offline() {
		communication.send(new NetMessage().setCommand(EnetCommand.OFFLINE));
	}

	/**
	 * 会话的id
	 * 
	 * @return
	 */
	String getId() {
		synchronized (lock) {
			// The wait is guarded by an if, not a loop, so after a drop notification or an
			// interrupt id can still be null and is returned as null.
			if (id == null) {
				try {
					lock.wait();
				} catch (InterruptedException e) {
				}
			}
		}
		return id;
	}

	void dealResponse(NetMessage netMessage) {
		String action = netMessage.getAction();
		String argument = netMessage.getString();
		try {
			// Exceptions from the dealer are printed and not rethrown.
			requestResponseDealer.dealResponse(action, argument);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	void dealToOther(NetMessage netMessage) {
		String source = netMessage.getAction();
		String message = netMessage.getString();
		client.getClientAction().toOther(source, message);
	}

	void dealToOne(NetMessage netMessage) {
		String source = netMessage.getAction();
		String message = netMessage.getString();
		client.getClientAction().toOne(source, message);
	}

	void dealOffline(NetMessage message) {
		// A server-sent OFFLINE only closes the communication; no IClientAction callback runs
		// here.
		communication.close();
	}

	void dealId(NetMessage netMessage) {
		synchronized (lock) {
			// The server puts the assigned id in the action field.
			id = netMessage.getAction();
			lock.notify();
		}
	}

	class Conversation implements ICommunication {

		@Override
		public void dealMessage(NetMessage netMessage) {
			try {
				// Reflection errors during dispatch are printed, and that message is dropped.
				NetMessageDealer.dealMessage(ClientConversation.this, netMessage);
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void peerAbnormalDrop() {
			// Wakes any thread blocked in getId, which then returns null if no id has arrived.
			synchronized (lock) {
				lock.notify();
			}
			client.getClientAction().serverAbnormalDrop();
		}
	}

}
