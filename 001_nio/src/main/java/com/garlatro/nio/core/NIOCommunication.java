/*
 * Non-blocking-style connection driven by polling. Each checkMessage call checks whether bytes are
 * waiting and, if no read is in progress, schedules run on the pool or on a new thread. run reads
 * one whole message and passes it to the handler. Sends and read failures share the alive and
 * peerAbnormalDrop flags, so the connection closes and the drop is reported at most once.
 */
package com.garlatro.nio.core;

import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.ThreadPoolExecutor;

public class NIOCommunication extends Communication implements Runnable {
	private ThreadPoolExecutor threadPoolExecutor;
	private volatile boolean alive;
	private volatile boolean busy;
	private volatile boolean peerAbnormalDrop;

	NIOCommunication(Socket socket, ThreadPoolExecutor threadPoolExecutor)
			throws IOException {
		super(socket);
		this.alive = true;
		this.busy = false;
		this.peerAbnormalDrop = false;
		this.threadPoolExecutor = threadPoolExecutor;
	}

	public void setThreadPoolExecutor(ThreadPoolExecutor threadPoolExecutor) {
		this.threadPoolExecutor = threadPoolExecutor;
	}

	boolean send(NetMessage mess) {
		boolean sent = false;
		// Locking on the output stream keeps concurrent sends from interleaving. Once alive is
		// false, sends are skipped and return false.
		synchronized (dos) {
			if (alive) {
				sent = super.send(mess);
				if (sent) {
					// A delivered OFFLINE ends the connection as a normal close, so no drop is
					// reported.
					if (mess.getCommand().equals(EnetCommand.OFFLINE)) {
						this.alive = false;
						peerAbnormalDrop = false;
						close();
					}
				} else {
					clientAbnormalDrop();
				}
			}
		}
		return sent;
	}
	
	/**
	 * Double-checked under a class-wide lock, which is shared by every instance, so
	 * peerAbnormalDrop fires at most once per connection.
	 */
	private void clientAbnormalDrop(){
		if(!peerAbnormalDrop){
			synchronized(NIOCommunication.class){
				if(!peerAbnormalDrop){
					peerAbnormalDrop = true;
					alive = false;
					close();
					communication.peerAbnormalDrop();
				}
			}
		}
	}

	boolean isAlive() {
		return alive;
	}

	void setAlive(boolean alive) {
		this.alive = alive;
	}
	
	boolean isPeerAbnormalDrop(){
		return peerAbnormalDrop;
	}
	
	void setPeerAbnormalDrop(boolean peerAbnormalDrop){
		this.peerAbnormalDrop = peerAbnormalDrop;
	}
	
	void checkMessage() {
		try {
			// busy stops a second reader being scheduled while one is mid-message. An IOException
			// from available() is ignored, and the next poll tries again.
			if (!busy && dis.available() > 0) {
				busy = true;
				if (threadPoolExecutor != null) {
					threadPoolExecutor.execute(this);
				} else {
					new Thread(this).start();
				}
			}
		} catch (IOException e) {
		}
	}

	@Override
	public void run() {
		try {
			NetMessage message = mtransfor.receive(dis);
			// Cleared before handling, so the next message can be scheduled while this one is
			// still being processed.
			busy = false;
			communication.dealMessage(message);
		} catch (IOException e) {
			System.out.println("接收端发现死点");
			alive = false;
			clientAbnormalDrop();
		} catch (Exception e) {
			e.printStackTrace();
		}
	};
}
