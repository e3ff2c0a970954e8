package com.zalnoren.mprm.net.impl.tcp;

import com.zalnoren.mprm.net.transport.Buffer;

import java.io.IOException;
import java.net.Socket;

/**
 * A TCP connection, opened by this host or accepted by a TcpBinding.
 */
public abstract class TcpConnection extends TcpEndPoint {
	/** The connected socket. */
	public final Socket socket;
	/** The binding that accepted this connection, or <code>null</code>. */
	public final TcpBinding binding;
	/** The largest frame agreed with the peer. */
	protected int mtu;
	/** When the peer was last heard from, in milliseconds. */
	protected volatile long latestProofOfLife;

	/**
	 * @param url the URL, or <code>null</code> to make it from the socket's peer address.
	 * @param binding the binding that accepted the socket, or <code>null</code>.
	 * @param state 1 for an outgoing connection, 2 for an accepted one.
	 */
	protected TcpConnection(TcpFactory factory, String url, Socket socket,
			TcpBinding binding, byte state) {
		super(factory, url != null ? url : factory.getProtocolScheme() + ":"
				+ socket.getInetAddress().getHostAddress() + ":" + socket.getPort(),
				socket.getPort(), state);
		this.socket = socket;
		this.binding = binding;
		// Starts at the factory default; the value may change once it is agreed with the peer.
		mtu = factory.defaultMtu;
		// Counts as heard from at creation, so silence is measured from the moment the connection
		// exists.
		latestProofOfLife = System.currentTimeMillis();
		if (binding != null) {
			// An accepted connection joins its binding already in the constructor, before start;
			// close takes it out again.
			binding.addConnection(this);
		}
	}

	public String toString() {
		return "TcpConnection[ url=" + url + ", state=" + getStateName() + " ]";
	}

	/** Returns the protocol version spoken with the peer. */
	public abstract int getVersion();

	public Buffer getOutgoingBuffer() throws IOException {
		if (state == 5) {
			throw new IOException(url + " is closed");
		}
		return createOutgoingPacket();
	}

	public void close() {
		close(1, null);
	}

	/**
	 * Closes the socket and forgets this connection in its binding and factory.
	 * @param type 1 regular close, 2 error, 3 incompatible peer.
	 * @param reason why, or <code>null</code>.
	 */
	public void close(int type, String reason) {
		// Checking and setting state 5 under the lock lets only the first close run the steps
		// below; later calls return at once.
		synchronized (getStateLock()) {
			if (state == 5) {
				return;
			}
			state = 5;
		}
		// The subclass releases its resources while the socket is still open.
		doClose(type);
		try {
			socket.close();
		} catch (IOException ioe) {
			factory.log.debug(this + ": error closing socket", ioe);
		}
		if (binding != null) {
			binding.removeConnection(this);
		}
		factory.removeEndPoint(this);
		// Checked first, so the message is not built when debug is off.
		if (factory.log.isDebugOn()) {
			factory.log.debug("Closed " + url + " (" + type + "): " + reason, null);
		}
	}

	protected abstract void sendPing() throws IOException;

	protected abstract void sendPong() throws IOException;

	protected abstract void sendData(TcpPacket packet) throws IOException;

	protected abstract TcpPacket createIncomingPacket() throws IOException;

	protected abstract TcpPacket createOutgoingPacket() throws IOException;

	/** Releases what the subclass holds when the connection closes. */
	protected abstract void doClose(int type);

	/** Reads a data frame and hands it to the listener. */
	protected void processData() throws IOException {
		TcpPacket packet = createIncomingPacket();
		// Taken after the frame was read and before the listener runs, so a slow listener does not
		// delay it.
		latestProofOfLife = System.currentTimeMillis();
		listener.packetReceived(this, packet);
	}

	/** Answers a ping with a pong. */
	protected void processPing() throws IOException {
		latestProofOfLife = System.currentTimeMillis();
		sendPong();
	}

	protected void processPong() {
		latestProofOfLife = System.currentTimeMillis();
	}

	protected void doSetup() throws IOException {
		// Every TCP connection applies the no-delay setting chosen at bundle start.
		socket.setTcpNoDelay(factory.tcpNoDelay);
	}
}
