/*
 * Repeats doWork on a Handler every interval milliseconds until duration is passed or stop is
 * called, then calls onStop; PeriodicTaskRunnable does the timing. start builds the Handler on the
 * calling thread, which needs a Looper.
 */
package com.sydedex.mapapi;

import android.os.Handler;

/**
 * The base class for periodic thread.
 * 
 *
 */
abstract class PeriodicTask {

	public PeriodicTask(int duration, int interval) {
		this.duration = duration;
		this.interval = interval;
	}

	/**
	 * starts it.
	 */
	public final void start() {
		if (running == false) {
			handler = new Handler();
			this.running = true;
			elapsed = 0;
		}
		scheduleNext();
	}

	/**
	 * Stops the periodic task
	 */
	public final void stop() {
		this.running = false; 
		// Runs the task at once so that it sees running as false and tears down.
		if (handler != null)
			task.run();
	}

	public final boolean isRunning() {
		return running;
	}

	protected int duration;
	protected int interval;
	protected final void scheduleNext() {
		handler.post(task);
	}

	/**
	 * It will be called periodically.
	 */
	protected abstract void doWork();

	protected abstract void onStop();

	Handler handler = null;
	int elapsed = 0;
	boolean running = false;
	private Runnable task = new PeriodicTaskRunnable(this);
}
