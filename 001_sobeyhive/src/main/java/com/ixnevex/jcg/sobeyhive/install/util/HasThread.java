package com.ixnevex.jcg.sobeyhive.install.util;

/**
 * 持有一个线程的 Runnable,子类实现 run(),通过 start() 在内部线程中执行。
 * setDaemon / setName 返回自身,便于链式调用: new Xxx().setDaemon(true).setName("xxx").start();
 */
public abstract class HasThread implements Runnable {

	private final Thread thread;

	public HasThread() {
		this.thread = new Thread(this);
	}

	public HasThread(String name) {
		this.thread = new Thread(this, name);
	}

	public Thread getThread() {
		return thread;
	}

	@Override
	public abstract void run();

	public HasThread start() {
		thread.start();
		return this;
	}

	/**
	 * 结束线程:中断内部线程(Thread.stop 在新版本 JDK 中已不可用)
	 */
	public void stop() {
		thread.interrupt();
	}

	public void interrupt() {
		thread.interrupt();
	}

	public boolean isInterrupted() {
		return thread.isInterrupted();
	}

	public boolean isAlive() {
		return thread.isAlive();
	}

	public String getName() {
		return thread.getName();
	}

	public HasThread setName(String name) {
		thread.setName(name);
		return this;
	}

	public HasThread setDaemon(boolean on) {
		thread.setDaemon(on);
		return this;
	}

	public void setPriority(int newPriority) {
		thread.setPriority(newPriority);
	}
}
