/*
 * Front end for the socket server. It holds a RmiServerListener for the port, passes it the thread
 * pool on startUp, and reports each state change as a text message to the registered listeners.
 * The pool must be set with setThreadPoolExecutor before startUp. The port can be changed through
 * setPort or a properties file while the server is stopped.
 */
package com.lw.rmi.core;

import com.garlatro.util.IListener;
import com.garlatro.util.ISpeaker;
import com.garlatro.util.PropertiesParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

public class RmiServer implements ISpeaker{
	public static final int DEFAULT_RMI_PORT = 54189;
	
	/**
	 * serverListener:RMI服务监听器
	 */
	private RmiServerListener serverListener;
	
	/**
	 * threadPoolExecutor:线程池对象
	 */
	private ThreadPoolExecutor threadPoolExecutor;
	
	//轮询所有的监听器 朝外部传输消息
	private List<IListener> listenerList;
	
	/**
	 * <p>Description:构造函数</p>
	 * 
	 */
	public RmiServer() {
		this(DEFAULT_RMI_PORT);
	}
	
	/**
	 * <p>Description:构造函数</p>
	 * 
	 */
	public RmiServer(int port) {
		serverListener = new RmiServerListener(port);
		this.listenerList = new ArrayList<IListener>();
	}

	/**
	 * <p>Title:startUp</p>
	 * <p>Description: 开启RMI服务器  只有将线程池设置完成后才能开启服务器</p>
	 * @throws IOException
	 * void
	 */
	public void startUp() throws IOException{
		if (serverListener.isStartup()) {
			speakOut("RMI服务器已开启！");
			return;
		}
		
		// Without a pool, the listener's execute call throws; the listener then closes its socket
		// and the exception reaches this caller.
		serverListener.setThreadPool(this.threadPoolExecutor);
		speakOut("RMI服务器正在开启......");
		serverListener.startUp();
		speakOut("RMI服务器开启成功！");
	}
	
	/**
	 * <p>Title:shutDown</p>
	 * <p>Description: RMI服务器宕机</p>
	 * void
	 */
	public void shutDown(){
		if (!serverListener.isStartup()) {
			speakOut("RMI服务器未开启！无需宕机");
			return;
		}

		// A shut-down pool accepts no new tasks, so a restart needs a new pool; otherwise execute
		// is rejected and startUp throws after releasing the port.
		threadPoolExecutor.shutdown();
		serverListener.shutDown();
		speakOut("RMI服务器已宕机！");
	}
	
	/**
	 * <p>Title:isStart</p>
	 * <p>Description: RMI服务器是否已经开启</p>
	 * @return
	 * boolean
	 */
	public boolean isStart() {
		return serverListener.isStartup();
	}
	
	/**
	 * <p>Title:setPort</p>
	 * <p>Description: 设置端口号 关闭状态下可设</p>
	 * @param port
	 * void
	 */
	public void setPort(int port) {
		serverListener.setPort(port);
	}
	
	public void setThreadPoolExecutor(ThreadPoolExecutor threadPoolExecutor) {
		this.threadPoolExecutor = threadPoolExecutor;
	}
	
	public void loadRmiServerConfig(String propertiesPath) {
		PropertiesParser.load(propertiesPath);
		
		int intValue = 0;
		try {
			intValue = (int) PropertiesParser.get("port",int.class);
			// Only a positive port is applied; on any failure the stack trace is printed and the
			// current port is kept.
			if (intValue > 0) {
				serverListener.setPort(intValue);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void addListener(IListener listener) {
		if (listenerList.contains(listener)) {
			speakOut("客户端："+listener.toString()+"已在列表中");
			return;
		}
		listenerList.add(listener);
	}

	@Override
	public void removeListener(IListener listener) {
		if (!listenerList.contains(listener)) {
			speakOut("客户端："+listener.toString()+"未在列表中");
		}
		// remove is still called when the listener is absent, and in that case it does nothing.
		listenerList.remove(listener);
	}

	@Override
	public void speakOut(String message) {
		// With no listener registered, messages are dropped.
		if (!listenerList.isEmpty()) {
			for (IListener listener : listenerList) {
				listener.dealMessage(message);
			}
			return;
		}
	}
}
