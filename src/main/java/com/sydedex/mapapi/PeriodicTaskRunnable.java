/*
 * Adds interval to elapsed on each run, and a duration of -1 never expires. With duration 1000 and
 * interval 300, doWork runs at elapsed 300, 600 and 900, and the run at 1200 calls onStop. When
 * GlobalStore.isRunning() is false, the chain halts without onStop.
 */
package com.sydedex.mapapi;

final class PeriodicTaskRunnable implements Runnable {
	private PeriodicTask periodicTask;

	PeriodicTaskRunnable(PeriodicTask task) {
		this.periodicTask = task;
	}

	@Override
	public final void run() {
		this.periodicTask.elapsed += this.periodicTask.interval;
		if (this.periodicTask.duration != -1
				&& this.periodicTask.elapsed > this.periodicTask.duration) {
			this.periodicTask.running = false;
		}

		if (this.periodicTask.isRunning() == false) {
			this.periodicTask.handler.removeCallbacks(this);
			this.periodicTask.handler = null;
			this.periodicTask.onStop();
			
		} 
		else 
		{
			if(GlobalStore.isRunning())
			{
				this.periodicTask.handler.postDelayed(this, this.periodicTask.interval);
				this.periodicTask.doWork();
			}
			
		}
	}
}
