package com.zalnoren.mprm.net.transport;

import java.io.IOException;

/**
 * A packet's payload window over a byte array. Writing or reading moves the
 * consumed position; finishing an outgoing buffer sends it.
 */
public interface Buffer {
	/** Returns the whole byte array, header included. */
	byte[] packet();

	/** Returns how many payload bytes were written or read. */
	int consumed();

	/** Returns how many payload bytes are left to write or read. */
	int remaining();

	/** Appends payload bytes; what does not fit makes finish() fail with overflow. */
	void write(byte[] data, int off, int len);

	/** Copies up to len payload bytes and returns how many, or -1 when none are left. */
	int read(byte[] data, int off, int len);

	/**
	 * Returns whether finish has been called or the buffer was handed over by replace.
	 */
	boolean finished();

	/**
	 * Marks the buffer finished.
	 * @throws IOException on overflow: more was written than the buffer holds.
	 */
	void finish() throws IOException;

	/** Hands this buffer's array and contents over to the target; this one is finished. */
	void replace(Buffer target) throws IOException;

	/** Releases the buffer, finishing it first if needed. */
	void dispose() throws IOException;
}
