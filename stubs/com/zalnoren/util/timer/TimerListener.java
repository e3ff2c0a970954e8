/*
 * Stand-in for the maker's util library, which can not be had: what a Timer notifies.
 */
package com.zalnoren.util.timer;

public interface TimerListener {
	void timer(int event);
}
