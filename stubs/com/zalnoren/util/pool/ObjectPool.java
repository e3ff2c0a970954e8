/*
 * Stand-in for the maker's util library, which can not be had: a pool of objects that an
 * ObjectCreator makes.
 */
package com.zalnoren.util.pool;

import java.util.Vector;

public class ObjectPool {
	private final ObjectCreator creator;
	private final int maxSize;
	private final int increment;
	private final Vector free = new Vector();

	/**
	 * @param creator makes the objects.
	 * @param initialSize how many objects are made at once.
	 * @param maxSize how many released objects are kept at most.
	 * @param increment how many objects are made when the pool is empty.
	 */
	public ObjectPool(ObjectCreator creator, int initialSize, int maxSize, int increment) {
		this.creator = creator;
		this.maxSize = maxSize;
		this.increment = Math.max(1, increment);
		grow(initialSize);
	}

	/**
	 * Returns a free object, making new ones when none is free.
	 */
	public synchronized Object getObject() {
		if (free.isEmpty()) {
			grow(increment);
		}
		return free.remove(free.size() - 1);
	}

	/**
	 * Gives an object back; it is dropped when the pool already keeps maxSize objects.
	 */
	public synchronized void releaseObject(Object object) {
		if (object != null && free.size() < maxSize) {
			free.addElement(object);
		}
	}

	public synchronized void clear() {
		free.removeAllElements();
	}

	private void grow(int count) {
		try {
			for (int i = 0; i < count; i++) {
				free.addElement(creator.getInstance());
			}
		} catch (Exception e) {
			throw new RuntimeException("Can not create pooled object: " + e);
		}
	}
}
