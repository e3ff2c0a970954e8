/*
 * Stand-in for the maker's util library, which can not be had: the Timer service interface.
 */
package com.zalnoren.util.timer;

public interface Timer {
	/**
	 * Calls listener.timer(event) once, after the given time; a pending call for the same
	 * listener and event is replaced.
	 */
	void notifyAfterMillis(TimerListener listener, long millis, int event);

	/**
	 * Drops the pending call for the listener and event.
	 */
	void removeListener(TimerListener listener, int event);
}
