/*
 * Client side of one connection. The constructor wraps the socket in a blocking reader whose inner
 * handler routes each incoming message by command name to the matching dealXxx method here.
 * Outgoing calls build a NetMessage and send it. The id sent by the server is handed between
 * threads through a lock: getId waits and dealId notifies.
 */
package com.garlatro.nio.core;

import com.garlatro.nio.action.DefaultRequestResponseDealer;
import com.garlatro.nio.action.IRequestResponseDealer;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.Socket;

public class ClientConversaton {
	private BioCommunication communication;
	private Client client;

	private volatile String id;

	private Object lock;
	private IRequestResponseDealer requestResponseDealer;
	

	public ClientConversaton(Client client, Socket socket) throws IOException {
		this.client = client;
		lock = new Object();
		communication = new BioCommunication(socket);
		communication.setCommunication(new Conversation());
		requestResponseDealer = new DefaultRequestResponseDealer();
		// Runs last, so the handler and dealer are in place before the first message can arrive.
		communication.startListening();
	}

	/**
	 * Blocks until dealId stores the server-assigned id. A peer drop also notifies, in which case
	 * this returns null.
	 */
	String getId() {
		synchronized (lock) {
			if (id == null) {
				try {
					lock.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		return id;
	}

	void request(String action, String message) {
		communication.send(new NetMessage().setCommand(EnetCommand.REQUEST)
				.setAction(action).setMessage(message));
	}

	/**
	 * No action is set, so the header carries the " " placeholder.
	 */
	void toOther(String message) {
		communication.send(new NetMessage().setCommand(EnetCommand.TO_OTHER)
				.setMessage(message));
	}

	/**
	 * The target client id travels in the action field.
	 */
	void toOne(String id, String message) {
		communication.send(new NetMessage().setCommand(EnetCommand.TO_ONE)
				.setAction(id).setMessage(message));
	}

	void offline() {
		NetMessage netMessage = new NetMessage();
		netMessage.setCommand(EnetCommand.OFFLINE);
		communication.send(netMessage);
	}

	/**
	 * Reached by reflection when an OFFLINE command arrives.
	 */
	void dealOffline(NetMessage netMessage) {
		communication.close();
	}

	void dealResponse(NetMessage netMessage) {
		String action = netMessage.getAction();
		String result = netMessage.getString();
		try {
			requestResponseDealer.dealResponse(action, result);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	void dealToOther(NetMessage netMessage) {
		String message = netMessage.getString();
		String source = netMessage.getAction();
		client.getClientAction().toOther(source, message);
	}

	void dealToOne(NetMessage netMessage) {
		String message = netMessage.getString();
		String source = netMessage.getAction();
		client.getClientAction().toOne(source, message);
	}

	void dealId(NetMessage netMessage) {
		synchronized (lock) {
			id = netMessage.getAction();
			lock.notify();
		}
	}

	/**
	 * Reflection failures, such as a command with no dealXxx method here, are printed and the
	 * message is dropped.
	 */
	class Conversation implements ICommunication {
		
		@Override
		public void dealMessage(NetMessage netMessage) {
			try {
				NetMessageDealer.dealMessage(ClientConversaton.this, netMessage);
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}		
		
		@Override
		public void peerAbnormalDrop() {
			// Wakes any getId caller so it does not wait forever once the server is gone.
			synchronized(lock){
				lock.notify();
			}
			client.getClientAction().serverAbnormalDrop();			
		}
	}
}
