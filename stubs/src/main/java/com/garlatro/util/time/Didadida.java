package com.garlatro.util.time;

/**
 * com.garlatro.util的小型替代实现（原库无法获得）：在自己的线程中每隔delayTime毫秒执行一次任务。
 */
public class Didadida implements Runnable {
	private long delayTime;
	private Runnable task;
	private volatile Thread thread;

	public Didadida(long delayTime) {
		this.delayTime = delayTime;
	}

	public void setTask(Runnable task) {
		this.task = task;
	}

	public void setDelayTime(long delayTime) {
		this.delayTime = delayTime;
	}

	public synchronized void startup() {
		if (thread != null) {
			return;
		}
		thread = new Thread(this);
		thread.start();
	}

	public synchronized void stop() {
		if (thread == null) {
			return;
		}
		thread.interrupt();
		thread = null;
	}

	@Override
	public void run() {
		Thread me = Thread.currentThread();
		while (thread == me) {
			try {
				Thread.sleep(delayTime);
			} catch (InterruptedException e) {
				return;
			}
			task.run();
		}
	}
}
