package com.zalnoren.mprm.net.impl.tcp;

import com.zalnoren.mprm.net.transport.BasicBuffer;
import com.zalnoren.mprm.net.transport.Buffer;

import java.io.IOException;

/**
 * Buffer holder during transport operation.
 *
 */
public class TcpPacket extends BasicBuffer {
	
	/** The length of the TYPE field in the packet. */
	public static final int HEADER_TYPE_LEN = 1;
	/** The first byte of a packet is it's type, next 4 (2 for VER2)
	 * bytes are it's length. */
	public static final int HEADER_LENGTH_OFFSET = HEADER_TYPE_LEN;
	/** The length of the LENGTH field in the packet - as used in VER1 of the protocol. */
	public static final int HEADER_LENGTH_LEN_V1 = 4;
	/** The length of the LENGTH field in the packet - as used in VER2 of the protocol. */
	public static final int HEADER_LENGTH_LEN_V2 = 2;
	/** Default length of the header used in VER1 of the protocol. */
	public static final int HEADER_LEN_V1 = HEADER_TYPE_LEN + HEADER_LENGTH_LEN_V1;
	/** Default length of the header used in VER2 of the protocol. */
	public static final int HEADER_LEN_V2 = HEADER_TYPE_LEN + HEADER_LENGTH_LEN_V2;

	/** Packet's TYPE for data packet. */
	public static final byte TYPE_DATA = 1;
	/** Packet's TYPE for ping packet. */
	public static final byte TYPE_PING = 2;
	/** Packet's TYPE for pong packet. */
	public static final byte TYPE_PONG = 3;
	
	public final boolean outgoing;
	public final TcpConnection connection;
	
	/**
	 * Creates a new TcpPacket for transport purposes.
	 * @param packet The byte array on which it will work.
	 * @param maxSize The maximum number of bytes to write into this packet.
	 * @param connection The connection that this packet belongs to.
	 * @param outgoing If the packet is outging (sent by this host)
	 * 		or incoming (received by this host).
	 */
	public TcpPacket(byte[] packet, int maxSize,
			TcpConnection connection, boolean outgoing) {
		this(packet, 0, maxSize, connection, outgoing);
	}

	
	/**
	 * Creates a new TcpPacket for transport purposes.
	 * @param packet The byte array on which it will work.
	 * @param payloadOffset The position in the packet array where the
	 * 		payload data starts.
	 * @param maxSize The maximum number of bytes to write into this packet.
	 * @param connection The connection that this packet belongs to.
	 * @param outgoing If the packet is outging (sent by this host)
	 * 		or incoming (received by this host).
	 */
	public TcpPacket(byte[] packet, int payloadOffset, int maxSize,
			TcpConnection connection, boolean outgoing) {
		super(packet, payloadOffset, maxSize);
		
		this.connection = connection;
		this.outgoing = outgoing;
	}
	
	/**
	 * By finishing an outgoing TcpPacket the packet is sent to the appropriate
	 * TransportEndPoint. Incoming packets are just
	 * unlocked. An packet can be finished only once.
	 * @throws IOException on overflow or underflow.
	 * If an exception is thrown by this method,
	 * it is disposed the same way it is disposed
	 * when an exception is thrown from the finish
	 * method of the transport end point.
	 */
	public void finish() throws IOException {
		// Only the mark as finished is locked; sending happens outside the lock so that a slow
		// socket does not block other calls on this packet.
		synchronized (this) {
			if (finished()) {
				return;
			}
			super.finish();
		}
		// An outgoing packet with no payload is not sent, and its buffer goes straight back to the
		// pool.
		if (outgoing && consumed() > 0) {
			try {
				connection.sendData(this);
			} catch (IOException ioe) {
				// If an exception is thrown by this method,
				// it is disposed the same way it is disposed
				// when an exception is thrown from the finish
				// method of the transport end point.
				releaseByteBuffer();
				throw ioe;
			}
		} else {
			releaseByteBuffer();
		}
	}
	
	public synchronized void replace(Buffer target) throws IOException {
		if (finished()) {
			return;
		}
		TcpPacket other = (TcpPacket) target;
		if (outgoing != other.outgoing) {
			throw new IllegalArgumentException(
					"Incompatible target: must be "
					+ (outgoing ? "outgoing" : "incoming"));
		}
		// The target's buffer is returned to the pool before its contents are taken over; packets
		// of opposite direction are rejected.
		other.releaseByteBuffer();
		super.replace(other);		
	}

	/**
	 * Forces the packet buffer
	 * to be released to the packet pool.
	 * This can cause IllegalAccessError or some other error
	 * if there are threads still using the buffer.
	 */
	public synchronized void dispose() throws IOException {
		// prevent NullPointerException when
		// finishing after disposal
		if (packet == null) {
			return;
		}
		
		try {
			if (!finished()) {
				super.finish();
			}
		} finally {
			releaseByteBuffer();
		}
	}
		
	/**
	 * Releases the buffer holden by this packet.
	 */
	protected void releaseByteBuffer() {
		connection.factory.buffersPool.releaseObject(packet);			
		// Clearing the field marks the buffer as returned, so the packet can no longer use it.
		packet = null;		
	}
		
	public static String typeToString(int typeByte) {
		switch (typeByte) {
		case TYPE_DATA:
			return "data";
		case TYPE_PING:
			return "ping";
		case TYPE_PONG:
			return "PONG";
		}
		return "unknown";
	}

}
