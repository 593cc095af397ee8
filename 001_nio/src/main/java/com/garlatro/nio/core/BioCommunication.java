/*
 * Blocking reader for one socket. A dedicated thread reads messages in a loop until stopped, skips
 * ARE_YOU_OK heartbeats and passes every other message to the communication handler. It reports a
 * lost peer once, when a read fails while the loop is still meant to run.
 */
package com.garlatro.nio.core;

import java.io.IOException;
import java.net.Socket;

public class BioCommunication extends Communication implements Runnable {
	private Object lock = new Object();

	private volatile boolean goon;
	
	public BioCommunication(Socket socket) throws IOException {
		super(socket);
		goon = false;
	}

	public void startListening(){
		synchronized (lock) {
			goon = true;
			new Thread(this).start();
			try {
				// Releases the lock while waiting; run can only notify after taking it, so this
				// returns once the reader thread is running.
				lock.wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void run() {
		synchronized (lock) {
			lock.notify();
		}
		while (goon) {
			try {
				NetMessage mess = mtransfor.receive(dis);
				EnetCommand command = mess.getCommand();
				if (command.equals(EnetCommand.ARE_YOU_OK)) {
					continue;
				} else {
					communication.dealMessage(mess);
				}
			} catch (IOException e) {
				// A read failure after close() has cleared goon is not reported as a drop.
				if (goon) {
					System.out.println("异常！");
					goon = false;
					communication.peerAbnormalDrop();
				}
			}
		}
	}
	public void close() {
		super.close();
		goon = false;
	}
}
