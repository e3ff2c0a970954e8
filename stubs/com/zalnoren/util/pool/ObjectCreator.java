/*
 * Stand-in for the maker's util library, which can not be had: makes the objects of an ObjectPool.
 */
package com.zalnoren.util.pool;

public interface ObjectCreator {
	Object getInstance() throws Exception;
}
