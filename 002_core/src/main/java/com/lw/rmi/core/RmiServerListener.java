package com.lw.rmi.core;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ThreadPoolExecutor;

public class RmiServerListener implements Runnable {
	/**
	 * port:监听端口
	 */
	private int port;
	/**
	 * server:RMI服务的套接字引用
	 */
	private ServerSocket server;
	
	/**
	 * goon:将该字段作为是否需要继续执行的标识  由外部通过设置
	 */
	private volatile boolean goon;
	/*
	 *lock:引入锁对象 用于主线程与旗下的监听器线程之间的同步
	 */
	private volatile Object lock;
	/**
	 * threadPool:线程池引用
	 */
	private ThreadPoolExecutor threadPool;

	/**
	 * <p>Description:构造函数</p>
	 * @param port
	 */
	public RmiServerListener(int port) {
		this.port = port;
		goon = false;
		lock = new Object();
	}

	void setThreadPool(ThreadPoolExecutor threadPool) {
		this.threadPool = threadPool;
	}

	/**
	 * <p>Title:setPort</p>
	 * <p>Description: 设置端口号 关闭状态下可设</p>
	 * @param port
	 * void
	 */
	public void setPort(int port) {
		this.port = port;
	}

	/**
	 * <p>Title:isStartup</p>
	 * <p>Description: 开启标识 用于判断RMI服务器的状态</p>
	 * @return boolean
	 */
	public boolean isStartup() {
		return goon;
	}

	/**
	 * <p>Title:startUp</p>
	 * <p>Description: 开启方法</p>
	 * @throws IOException
	 * void
	 */
	void startUp() throws IOException{
		server = new ServerSocket(port);
		
		//将服务标识置位
		goon = true;
		synchronized (lock) {
			try {
				threadPool.execute(this);
				lock.wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (RuntimeException e) {
				//线程池无法执行（如宕机时已关闭）则释放端口并复位标识
				shutDown();
				throw e;
			}
		}
	}
	
	/**
	 * <p>Title:run</p>
	 * <p>Description: run方法 异步监听 异步处理</p>
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		synchronized (lock) {
			lock.notify();
		}
		
		//获取监听成功后的套接字
		while (goon) {
			Socket rmiClient;
			try {
				rmiClient = server.accept();
				threadPool.execute(new RmiServerAction(rmiClient));
			} catch (IOException e) {
				//即使是异常 也要注意有可能同时使goon置为false
				goon = false;
			}
		}
		
	}

	/**
	 * <p>Title:shutDown</p>
	 * <p>Description: shutDown方法 RMI服务器宕机方法</p>
	 * void
	 */
	void shutDown() {
		goon = false;
		if (server != null && !server.isClosed()) {
			try {
				server.close();
			} catch (IOException e) {
			}
		}
		server = null;
	}
}
