package uk.ac.ic.doc.automed.util.thread;

import uk.ac.ic.doc.automed.AutoMedException;

/**
 * A daemon thread that runs an action, then waits the period, again and again until stopped. A
 * period of 0 or less waits one millisecond.
 */
public class TimedThread implements Runnable {

	private final String name;
	private final int period;
	private final Threadable action;
	private Thread thread;
	private volatile boolean running;

	/**
	 * @param start	the thread starts at once
	 */
	public TimedThread(String name, int period, Threadable action, boolean start) {
		this.name = name;
		this.period = Math.max(period, 1);
		this.action = action;
		if (start)
			startThread();
	}

	/**
	 * Starts the thread, unless it runs already
	 */
	public synchronized void startThread() {
		if (running)
			return;
		running = true;
		thread = new Thread(this, name);
		thread.setDaemon(true);
		thread.start();
	}

	public synchronized void stopThread() {
		running = false;
		if (thread != null)
			thread.interrupt();
	}

	public void restartThread() {
		stopThread();
		startThread();
	}

	public void run() {
		Thread me = Thread.currentThread();
		while (running && thread == me) {
			try {
				action.runAction();
			} catch (AutoMedException e) {
				action.handleAction();
			}
			try {
				Thread.sleep(period);
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}
