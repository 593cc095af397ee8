/*
 * Keeps the server's live conversations as one process-wide instance: a map from id to
 * conversation plus a PollingList of the same ids, changed together under a single static lock.
 * ClientSocketPool adds conversations, DeathNodeChecker walks them with hasNext and next and
 * removes dead ones, and the polling worker calls polling, which drives the PollingList whose
 * PollingAction lets each live conversation check its messages. Server's send methods look
 * conversations up by id, and reset replaces the instance when the server starts.
 */
package com.garlatro.nio.core;

import com.garlatro.util.list.IPollingAction;
import com.garlatro.util.list.PollingList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 描述:NIO服务端连接池
 */
public class ServerConversationPool {

	/**
	 * 描述:轮询处理操作
	 */
	class PollingAction implements IPollingAction<String>{
		
		public void pollingAction(String e) {
			// Runs under the lock held by polling; only live conversations are asked to read their
			// pending messages.
			ServerConversation serverConversation = me.serverConversationPool.get(e);
			if (serverConversation.isAlive()) {
				serverConversation.check();
			}
		}
		
	}
	
	//数据池
	private Map<String, ServerConversation> serverConversationPool = new HashMap<String, ServerConversation>();
	//索引列表
	private PollingList<String> serverConversationList = new PollingList<String>();
	//单例模式
	private static volatile ServerConversationPool me;
	/**
	 * One static lock guards both the map and the id list, for every instance and across reset.
	 */
	private static Object lock = new Object();

	/**
	 * <p>Title: ServerConversationPool</p>
	 * <p>Description: 构造函数</p>
	 */
	public ServerConversationPool() {
		serverConversationList.setPollingListAction(new PollingAction());
	}

	/**
	 * 描述:返回当前连接池的单例
	 * @return
	 */
	static ServerConversationPool getInstance() {
		// Double-checked: the volatile field makes a built instance visible to other threads
		// without taking the lock on every call.
		if (me == null) {
			synchronized (lock) {
				if (me == null) {
					me = new ServerConversationPool();
				}
			}
		}
		return me;
	}

	/**
	 * 描述:获取列表中下一个服务端连接
	 * @return
	 */
	static ServerConversation next() {
		// Static and reads me directly, so getInstance or reset must have run first. The id and
		// its conversation are read under one lock, so a concurrent remove cannot come between
		// them.
		ServerConversation conversation;
		synchronized (lock) {
			String netId = me.serverConversationList.next();
			conversation = me.serverConversationPool.get(netId);
		}
		return conversation;
	}

	/**
	 * 描述:判断列表中是否还有下一个服务端连接
	 * @return
	 */
	static boolean hasNext() {
		// Reads without the lock; DeathNodeChecker pairs it with next.
		return me.serverConversationList.hasNext();
	}

	/**
	 * 描述:添加服务端NIO连接至连接池
	 * @param serverConversation
	 */
	void addServerConversation(ServerConversation serverConversation) {
		// Instance methods act on me, the current singleton, not on this; the id goes into the
		// polling list and the map together.
		synchronized (lock) {
			String serverConversationId = serverConversation.getId();
			me.serverConversationList.add(serverConversationId);
			me.serverConversationPool.put(serverConversationId, serverConversation);
			System.out.println("客户端会话已添加！");
		}
	}

	/**
	 * 描述:删除连接池中添加的这个服务端连接并返回
	 * @param serverConversation
	 * @return
	 */
	ServerConversation removeServerConversation(ServerConversation serverConversation) {
		ServerConversation conversation;
		synchronized (lock) {
			String serverConversationId = serverConversation.getId();
			// Returns the removed conversation, or null if its id was not registered.
			me.serverConversationList.remove(serverConversationId);
			conversation = me.serverConversationPool.remove(serverConversationId);
		}
		return conversation;
	}

	/**
	 * 描述:通过ID获取一个服务端连接
	 * @param id
	 * @return
	 */
	ServerConversation getServerConversation(String id) {
		ServerConversation conversation;
		synchronized (lock) {
			conversation = me.serverConversationPool.get(id);
		}
		return conversation;
	}
	
	/**
	 * 描述:返回所有NIO连接列表
	 * @return
	 */
	List<ServerConversation> getServerConversationAll(){
		return getServerConversationList(null);
	}

	/**
	 * 描述:返回除待排除的客户端外的所有客户端
	 * @param id
	 * @return
	 */
	List<ServerConversation> getServerConversationList(String id){
		synchronized (lock) {
			List<String> idList = me.serverConversationList.getElementList();
			// The given id is taken out before lookup; ids are built as address@hash and are never
			// null, so a null id matches nothing and every conversation is returned.
			if (idList.contains(id)) {
				idList.remove(id);
			}
			List<ServerConversation> serverConversations = new ArrayList<>();
			for (String serverConversationId : idList) {
				ServerConversation serverConversation = me.serverConversationPool.get(serverConversationId);
				serverConversations.add(serverConversation);
			}
			return serverConversations;
		}
	}
	
	/**
	 * 描述:初始化连接池
	 */
	public static void reset() {
		// Replaces the singleton without the lock and without closing the old conversations;
		// Server.startUp calls it before its workers start.
		me =new ServerConversationPool();
	}
	
	/**
	 * 描述:轮询
	 */
	void polling() {
		// Holding the lock for the whole pass makes add, remove, next and lookups wait until it
		// finishes.
		synchronized (lock) {
			me.serverConversationList.polling();
		}
	}
	
}
