/*
 * Byte-array buffer whose payload window starts at payloadOffset and spans maxSize bytes; one
 * consumed counter serves both writing and reading, and an overflow is reported only when finish
 * runs.
 */
package com.zalnoren.mprm.net.transport;

import java.io.IOException;

/**
 * Buffer over a byte array whose payload starts at payloadOffset and holds at most maxSize bytes.
 */
public class BasicBuffer implements Buffer {
	/** The array; null once it was given back. */
	protected byte[] packet;
	protected int payloadOffset;
	protected int maxSize;
	private int consumed;
	private boolean finished;

	public BasicBuffer(byte[] packet, int payloadOffset, int maxSize) {
		this.packet = packet;
		this.payloadOffset = payloadOffset;
		this.maxSize = maxSize;
	}

	public byte[] packet() {
		return packet;
	}

	public int consumed() {
		return consumed;
	}

	public int remaining() {
		return maxSize - consumed;
	}

	public void write(byte[] data, int off, int len) {
		// Copies only what fits but counts all of len: with maxSize 4 and consumed 3, writing 5
		// bytes copies 1 byte and sets consumed to 8, so finish then fails with "8 bytes written,
		// 4 fit".
		System.arraycopy(data, off, packet, payloadOffset + consumed, Math.max(0, Math.min(len, remaining())));
		consumed += len;
	}

	public int read(byte[] data, int off, int len) {
		int n = Math.min(len, remaining());
		// After an overflowing write, remaining is negative, which also yields -1 here.
		if (n <= 0) {
			return -1;
		}
		System.arraycopy(packet, payloadOffset + consumed, data, off, n);
		consumed += n;
		return n;
	}

	public boolean finished() {
		return finished;
	}

	public void finish() throws IOException {
		finished = true;
		if (consumed > maxSize) {
			throw new IOException("Buffer overflow: " + consumed + " bytes written, " + maxSize + " fit");
		}
	}

	public void replace(Buffer target) throws IOException {
		BasicBuffer other = (BasicBuffer) target;
		other.packet = packet;
		other.payloadOffset = payloadOffset;
		other.maxSize = maxSize;
		other.consumed = consumed;
		other.finished = false;
		// The array now belongs to the target, and this buffer keeps no reference to it.
		packet = null;
		finished = true;
	}

	public void dispose() throws IOException {
		if (!finished) {
			finish();
		}
		packet = null;
	}
}
