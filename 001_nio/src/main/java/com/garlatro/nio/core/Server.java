/*
 * Runs a TCP server that accepts clients on a port and turns each one into a ServerConversation
 * kept in the shared ServerConversationPool. startUp binds the socket and then starts, in order,
 * the ClientSocketPool worker (which wraps queued sockets into conversations and registers them),
 * the ClientPolling worker (which calls polling on the pool in a loop), the Didadida timer running
 * DeathNodeChecker (which pings conversations and removes dead ones), and last the accept loop in
 * run. Each worker starts through a wait/notify handshake, so startUp returns only once every one
 * of these threads is running. Status text reaches registered listeners through speakOut, and
 * shutDown stops the parts and closes the socket.
 */
package com.garlatro.nio.core;

import com.garlatro.nio.action.DefaultRequestResponseDealer;
import com.garlatro.nio.action.IRequestResponseDealer;
import com.garlatro.util.IListener;
import com.garlatro.util.ISpeaker;
import com.garlatro.util.PropertiesParser;
import com.garlatro.util.time.Didadida;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * 描述:基本的NION服务器
 */
public class Server implements ISpeaker, IListener, Runnable {

	/**
	 * Port bound by startUp when neither setPort nor a nonzero "port" read by loadConfig has
	 * replaced it.
	 */
	public static final int DEFAULT_PART = 54188;
	//客户端死点间隔查询时间
	private static final long DEFAULT_DELAY_TIME = 10*1000;
	//客户端连接socket数据接口
	private ServerSocket server;
	//程序执行控制
	private volatile boolean goon = false;
	//服务器端口
	private int port = DEFAULT_PART;
	//客户端死点间隔查询时间
	private long delayTime = DEFAULT_DELAY_TIME;
	//临时连接池
	private ClientSocketPool clientSocketPool;
	//消息监听者列表
	private List<IListener> listenerList = new ArrayList<>();
	//客户端连接轮询
	private ClientPolling clientPolling;
	//定时器，定时查询创客户端死点
	private Didadida deathChecker = new Didadida(DEFAULT_DELAY_TIME);
	//客户端业务处理接口
	private IRequestResponseDealer requestResponseDealer;
	//线程池
	private ThreadPoolExecutor threadPoolExecutor;
	//服务器某一事件操作接口
	private IServerAction serverAction;

	
	/**
	 * <p>Title: Server</p>
	 * <p>Description: 构造函数</p>
	 */
	public Server() {
		// The checker task is attached once, here; startUp only sets its interval and starts it.
		// Each ServerConversation fetches this dealer through getRequestResponseDealer on every
		// request.
		deathChecker.setTask(new DeathNodeChecker());
		requestResponseDealer = new DefaultRequestResponseDealer();
	}

	/**
	 * 描述:返回请求响应处理钩子
	 * @return
	 */
	IRequestResponseDealer getRequestResponseDealer() {
		return requestResponseDealer;
	}

	/**
	 * 描述:返回服务器动作接口
	 * @return
	 */
	IServerAction getServerAction() {
		return serverAction;
	}

	/**
	 * 描述:设置当前线程池
	 * @param threadPoolExecutor
	 */
	public void setThreadPoolExecutor(ThreadPoolExecutor threadPoolExecutor) {
		this.threadPoolExecutor = threadPoolExecutor;
	}

	/**
	 * 描述:设置服务器动作接口
	 * @param serverAction
	 */
	public void setServerAction(IServerAction serverAction) {
		this.serverAction = serverAction;
	}

	/**
	 * 描述:设置端口
	 * @param port
	 */
	public void setPort(int port) {
		this.port = port;
	}
	
	/**
	 * 描述:设置服务器死点检测器的间隔时间
	 * @param delayTime
	 */
	public void setDidadidaDelayTime(long delayTime) {
		// Only startUp reads this, so a change made while the server runs applies at the next
		// startUp.
		this.delayTime = delayTime;
	}
	
	public boolean isStartUp() {
		return goon;
	}
	
	/**
	 * 描述:开启服务器
	 * @throws Exception
	 */
	public void startUp()throws Exception {
		// A second call while running only reports the state and starts nothing.
		if (isStartUp()) {
			speakOut("NIO服务器已开启！");
			return;
		}
		speakOut("NIO服务器正在开启！");
		// Binding can throw, for example when the port is taken; the exception leaves startUp
		// before any worker exists and with goon still false, so startUp can be called again.
		server = new ServerSocket(port);
		speakOut("NIO服务器启动完毕！");
		// Each of these constructors starts its worker thread and returns only after that thread
		// has begun running.
		clientSocketPool = new ClientSocketPool();
		speakOut("NIO客户端连接缓冲池准备完毕！");
		// Reset before ClientPolling and the checker start, so they all work on the fresh instance
		// and not on conversations left from an earlier run.
		ServerConversationPool.reset();
		speakOut("NIO客户端池已重置！");
		clientPolling = new ClientPolling();
		speakOut("NIO服务器已开启轮询！");
		// delayTime stays DEFAULT_DELAY_TIME unless setDidadidaDelayTime or a nonzero "delay_time"
		// in loadConfig set it.
		deathChecker.setDelayTime(delayTime);
		deathChecker.startup();
		speakOut("NIO服务器'死点'查询已开启！");
		synchronized (Server.class) {
			// Set before the accept thread starts, so its while(goon) loop is entered. The
			// thread's notify needs this monitor, which is released only by the wait below, so the
			// wake-up cannot come before the wait.
			goon = true;
			if (threadPoolExecutor != null) {
				threadPoolExecutor.execute(this);
			} else {
				new Thread(this).start();
			}
			try {
				Server.class.wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void run() {
		synchronized (Server.class) {
			// Releases startUp from its wait.
			Server.class.notify();
		}
		speakOut("NIO服务器开始侦听客户端连接请求……");
		while (goon) {
			try {
				// Blocks until a client connects; the socket is only queued, so its conversation
				// is built on the ClientSocketPool thread and not on this one.
				Socket client = server.accept();
				clientSocketPool.inClient(client);
			} catch (IOException e) {
				//仍在运行时accept出错（如调用了close()），由shutDown更新状态至false并关闭全部，退出程序。
				if (goon) {
					shutDown();
				}
			}
		}
	}
	
	/**
	 * 描述:发送给其他连接的客户端
	 * @param source
	 * @param message
	 */
	void toOther(String source,String message) {
		// Each registered conversation except the sender gets the message, tagged with the
		// sender's id as source.
		ServerConversationPool serverConversationPool = ServerConversationPool.getInstance();
		List<ServerConversation> serverConversations = serverConversationPool.getServerConversationList(source);
		for (ServerConversation serverConversation : serverConversations) {
			serverConversation.toOther(source, message);
		}
	}
	
	/**
	 * 描述:发送给某个NIO客户端
	 * @param source
	 * @param target
	 * @param message
	 */
	void toOne(String source,String target,String message) {
		ServerConversationPool serverConversationPool = ServerConversationPool.getInstance();
		ServerConversation client = serverConversationPool.getServerConversation(target);
		// An unknown or already removed target is dropped without telling the sender.
		if (client == null) {
			return;
		}
		client.toOne(source, message);
	}
	
	/**
	 * 描述:关闭服务器
	 */
	public void shutDown() {
		if (!goon) {
			speakOut("NIO服务器已经宕机！");
			return;
		}
		// Cleared first, so when close() below makes accept throw, run sees goon false, skips
		// calling shutDown again and leaves its loop. The parts then stop in order: checker,
		// socket queue worker, polling, listening socket.
		goon = false;
		deathChecker.stop();
		speakOut("NIO服务器'死点查询已关闭'");
		clientSocketPool.close();
		speakOut("NIO客户端临时连接池已关闭！");
		clientPolling.close();
		speakOut("NIO服务器轮询已关闭！");
		close();
		speakOut("NIO服务器已宕机！");
	}
	
	/**
	 * Only port and delayTime are read, and startUp reads both, so this must run before startUp to
	 * take effect.
	 */
	public void loadConfig(String configPath) {
		PropertiesParser.load(configPath);
		// A missing value or one read as 0 keeps the current setting.
		Integer intValue = null;
		Long longValue = null;
		// A value that is no number stops the read. A failure on "port" leaves "delay_time" unread.
		try {
			intValue = (Integer) PropertiesParser.get("port", int.class);
			if (intValue != null && intValue != 0) {
				Server.this.port = intValue;
			}
			longValue = (Long) PropertiesParser.get("delay_time", long.class);
			if (longValue != null && longValue != 0) {
				Server.this.delayTime = longValue;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 描述:轮询检查所有连接的客户端，查找死点
	 */
	class DeathNodeChecker implements Runnable{
		
		/**
		 * Walks the pool with its static hasNext/next pair; each live conversation gets an
		 * ARE_YOU_OK ping.
		 */
		public void run() {
			ServerConversationPool serverConversationPool = ServerConversationPool.getInstance();
			while (serverConversationPool.hasNext()) {
				ServerConversation serverConversation = serverConversationPool.next();
				if (serverConversation.isAlive()) {
					serverConversation.areYouOK();
				}
				// isAlive is read again after the ping, so a conversation that is dead at that
				// point is reported and removed in this same pass.
				if (!serverConversation.isAlive()) {
					String serverConversationId = serverConversation.getId();
					if (serverConversation.isAbnormalDrop()) {
						speakOut("客户端【"+serverConversationId+"】异常掉线！");
					} else {
						speakOut("客户端【"+serverConversationId+"】下线！");
					}
					serverConversationPool.removeServerConversation(serverConversation);
				}
			}
		}
		
	}
	
	/**
	 * 描述:临时连接池，负责客户端socket连接的缓冲存放
	 */
	class ClientSocketPool implements Runnable{
		
		/**
		 * Separate from the server's goon; set by the constructor and cleared by close.
		 */
		private volatile boolean goon = false;
		private Queue<Socket> socketQueue;
		

		ClientSocketPool(){
			socketQueue = new LinkedBlockingQueue<Socket>();
			// Same handshake as startUp: the worker's notify in run needs this monitor, released
			// only by the wait below, and goon is already true when the worker reaches its loop.
			synchronized (socketQueue) {
				if (threadPoolExecutor != null) {
					threadPoolExecutor.execute(this);
				} else {
					new Thread(this).start();
				}
				goon = true;
				try {
					socketQueue.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		
		void inClient(Socket client) {
			synchronized (socketQueue) {
				// Wakes the worker if it is waiting on the empty queue.
				socketQueue.offer(client);
				socketQueue.notify();
			}
		}
		
		@Override
		public void run() {
			synchronized (socketQueue) {
				socketQueue.notify();
			}
			ServerConversationPool serverConversationPool = ServerConversationPool.getInstance();
			speakOut("NIO开始处理客户端连接！");
			while (goon) {
				// A null poll leads back to the goon check, so the wake-up from close() ends the
				// loop. Checked under the lock, so an inClient() or close() just before the wait
				// is not missed.
				synchronized (socketQueue) {
					if (goon && socketQueue.isEmpty()) {
						try {
							socketQueue.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				Socket client = socketQueue.poll();
				if (client == null) {
					continue;
				}
				try {
					// Registered before sendId, so the conversation can already be found by id
					// when the client learns it. If the constructor throws IOException the socket
					// is closed and the loop goes on.
					ServerConversation serverConversation = new ServerConversation(Server.this, client, threadPoolExecutor);
					serverConversationPool.addServerConversation(serverConversation);
					serverConversation.sendId();
					speakOut("客户端【"+serverConversation.getId()+"】已连接服务器！");
				} catch (IOException e) {
					e.printStackTrace();
					try {
						client.close();
					} catch (IOException e1) {
					}
				}
			}
			speakOut("NIO停止处理客户端连接！");
		}
		
		void close() {
			synchronized (socketQueue) {
				// Under the same monitor as the wait in run, so the flag change and wake-up cannot
				// fall between the worker's check and its wait.
				goon = false;
				socketQueue.notify();
			}
		}
		
	}
	
	/**
	 * 描述:客户端连接轮询
	 */
	class ClientPolling implements Runnable{
		
		private volatile boolean goon;
		
		public Object lock = new Object();

		public ClientPolling() {
			// Same start handshake: the worker's notify on lock can only run once this wait has
			// released the monitor.
			synchronized (lock) {
				goon = true;
				if (threadPoolExecutor!=null) {
					threadPoolExecutor.execute(this);
				} else {
					new Thread(this).start();
				}
				try {
					lock.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		public void run() {
			synchronized (lock) {
				lock.notify();
			}
			ServerConversationPool me = ServerConversationPool.getInstance();
			speakOut("NIO开始轮询！");
			while (goon) {
				// Calls polling back to back with no pause; each call holds the pool's lock while
				// it runs.
				me.polling();
			}
			speakOut("NIO结束轮询！");
		}
		
		void close() {
			// Does not interrupt; the loop ends after the current polling call returns.
			goon = false;
		}
		
	}
	
	public void dealMessage(String message) {
		// Lets this server listen to another speaker: each message it receives is passed on to
		// this server's own listeners.
		speakOut(message);
	}
	
	public void addListener(IListener listener) {
		// A listener already present, by equals, is not added again, so it gets each message once.
		if (listenerList.contains(listener)) {
			return;
		}
		listenerList.add(listener);
	}
	
	public void removeListener(IListener listener){
		if (!listenerList.contains(listener)) {
			return;
		}
		listenerList.remove(listener);
	}
	
	public void speakOut(String message) {
		// Called from the accept, queue, polling and checker threads as well as the caller's;
		// listeners run on whichever thread sends.
		for (IListener listener : listenerList) {
			listener.dealMessage(message);
		}
	}
	
	public void close() {
		try {
			// Null or already closed sockets are skipped; the field is cleared in finally even
			// when close throws, so a later call does nothing.
			if (server!=null&&!server.isClosed()) {
				server.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			server = null;
		}
	}

}
