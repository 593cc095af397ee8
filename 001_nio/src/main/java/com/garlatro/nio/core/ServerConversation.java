/*
 * Represents one connected client on the server side: it wraps the socket in an NIOCommunication
 * whose callback is the inner Conversation, which hands each incoming NetMessage to
 * NetMessageDealer together with this conversation. The deal methods act on client commands,
 * answering requests through the server's IRequestResponseDealer or forwarding text through
 * Server.toOther and Server.toOne, while the to and send methods write outgoing NetMessages. The
 * id, host address plus hashCode, is the key under which ServerConversationPool stores it.
 */
package com.garlatro.nio.core;

import com.garlatro.nio.action.IRequestResponseDealer;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.Socket;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * 描述:客户端会话（母版）
 */
public class ServerConversation {

	/**
	 * One shared message instance, sent unchanged by every conversation's areYouOK.
	 */
	private static NetMessage ARE_YOU_OK = new NetMessage().setCommand(EnetCommand.ARE_YOU_OK);
	private String id;
	private NIOCommunication communication;
	private Socket socket;
	private Server server;

	
	/**
	 * <p>Title: ServerConversation</p>
	 * <p>Description: 构造函数</p>
	 * @param server
	 * @param socket
	 * @param threadPoolExecutor
	 * @throws IOException
	 */
	public ServerConversation(Server server,Socket socket,ThreadPoolExecutor threadPoolExecutor)throws IOException {
		this.socket = socket;
		this.server = server;
		// The inner Conversation is the callback for this link: incoming messages and abnormal
		// drops reach it.
		communication = new NIOCommunication(this.socket, threadPoolExecutor);
		communication.setCommunication(new Conversation());
		String ip = socket.getInetAddress().getHostAddress();
		// hashCode comes from the socket, so with a socket hash of 5 the id is the host address
		// followed by "@36" (31 * 1 + 5).
		id = ip+"@"+hashCode();
	}

	public ICommunication getCommunication() {
		return communication.communication;
	}

	/**
	 * 描述:处理客户端发来的请求
	 * @param netMessage
	 */
	void dealRequest(NetMessage netMessage) {
		String action = netMessage.getAction();
		if (action == null) {
			return;
		}
		// Action must look like request*response, split at the first asterisk: "login*loginOK"
		// calls the dealer with "login" and replies under "loginOK", and "a*b*c" gives "a" and
		// "b*c". With no action or no asterisk nothing is done and no reply is sent.
		int index = action.indexOf("*");
		if (index < 0) {
			return;
		}
		String requestAction = action.substring(0, index);
		String responseAction = action.substring(index+1);
		String argument = netMessage.getString();
		try {
			IRequestResponseDealer dealer = server.getRequestResponseDealer();
			String strResult = dealer.dealRequest(requestAction,argument);
			// A null result means no reply. Exceptions from the dealer or from sending are printed
			// and swallowed, so one bad request does not end the conversation.
			if (strResult!=null) {
				communication.send(new NetMessage().setCommand(EnetCommand.RESPONSE).setAction(responseAction).setMessage(strResult));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 描述:发送给其他所有在线连接客户端
	 * @param netMessage
	 */
	void dealToOther(NetMessage netMessage) {
		String message = netMessage.getString();
		// The server sends to every registered conversation except this one, tagged with this id.
		server.toOther(id, message);
	}

	/**
	 * 描述:发送给指定在线连接的客户端
	 * @param netMessage
	 */
	void dealToOne(NetMessage netMessage) {
		// For this command the action field carries the target's id, not a request name.
		String target = netMessage.getAction();
		String message = netMessage.getString();
		server.toOne(id, target, message);
	}

	/**
	 * 描述:处理客户端下线的消息
	 * @param netMessage
	 */
	void dealOffline(NetMessage netMessage) {
		// Only answers with OFFLINE; nothing here removes the conversation, which is left to
		// DeathNodeChecker once isAlive is false.
		communication.send(new NetMessage().setCommand(EnetCommand.OFFLINE));
	}

	/**
	 * 描述:发送ID给客户端
	 */
	void sendId() {
		communication.send(new NetMessage().setCommand(EnetCommand.ID).setAction(id));
	}

	/**
	 * 描述:接服务器发送给当前客户端
	 * @param source
	 * @param message
	 */
	void toOne(String source,String message) {
		// The source travels in the action field so the receiver knows who sent the text.
		communication.send(new NetMessage().setCommand(EnetCommand.TO_ONE).setAction(source).setMessage(message));
	}
	
	/**
	 * 描述:接收服务器转发给当前客户端
	 * @param source
	 * @param message
	 */
	void toOther(String source,String message) {
		communication.send(new NetMessage().setCommand(EnetCommand.TO_OTHER).setAction(source).setMessage(message));
	}

	/**
	 * 描述:服务器检查客户端的状态
	 */
	void areYouOK() {
		communication.send(ARE_YOU_OK);
	}

	/**
	 * 描述:返回会话ID
	 * @return
	 */
	String getId() {
		return id;
	}
	
	/**
	 * 描述:设置缓冲区大小
	 * @param bufferSize
	 */
	void setBufferSize(int bufferSize) {
		communication.setBufferSize(bufferSize);
	}

	/**
	 * 描述:设置通信连接套接字
	 * @param communication
	 */
	void setCommunication(NIOCommunication communication) {
		this.communication = communication;
	}

	/**
	 * 描述:服务器检测客户端发来的消息
	 */
	void check() {
		communication.checkMessage();
	}

	/**
	 * 描述:连接是否存活
	 * @return
	 */
	boolean isAlive() {
		return communication.isAlive();
	}
	
	/**
	 * 描述:检测是否是客户端异常掉线
	 * @return
	 */
	boolean isAbnormalDrop() {
		return communication.isPeerAbnormalDrop();
	}
	
	
	class Conversation implements ICommunication{

		/**
		 * Reflection errors from dispatch are printed and the message is dropped; the link stays
		 * open.
		 */
		public void dealMessage(NetMessage netMessage) {
			try {
				NetMessageDealer.dealMessage(ServerConversation.this, netMessage);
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
			// Reports the drop with this conversation's id only when a server action has been set.
			IServerAction serverAction = server.getServerAction();
			if(serverAction!=null) {
				serverAction.clientAbnormalDrop(id);
			}
		}
		
	}



	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((socket == null) ? 0 : socket.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ServerConversation other = (ServerConversation) obj;
		if (socket == null) {
			if (other.socket != null)
				return false;
		} else if (!socket.equals(other.socket))
			return false;
		return true;
	}
	
	
}
