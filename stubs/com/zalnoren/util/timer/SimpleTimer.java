/*
 * Stand-in for the platform's Timer service, which the start command and the tests register:
 * runs the calls on one daemon java.util.Timer thread.
 */
package com.zalnoren.util.timer;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

public class SimpleTimer implements Timer {
	private final java.util.Timer thread = new java.util.Timer("Timer", true);
	private final Map pending = new HashMap();

	public synchronized void notifyAfterMillis(final TimerListener listener, long millis, final int event) {
		final List key = Arrays.asList(new Object[] {listener, new Integer(event)});
		TimerTask task = new TimerTask() {
			public void run() {
				synchronized (SimpleTimer.this) {
					if (pending.get(key) != this) {
						return;
					}
					pending.remove(key);
				}
				listener.timer(event);
			}
		};
		removeListener(listener, event);
		pending.put(key, task);
		thread.schedule(task, millis);
	}

	public synchronized void removeListener(TimerListener listener, int event) {
		TimerTask task = (TimerTask) pending.remove(Arrays.asList(new Object[] {listener, new Integer(event)}));
		if (task != null) {
			task.cancel();
		}
	}

	/** Stops the timer thread. */
	public void cancel() {
		thread.cancel();
	}
}
