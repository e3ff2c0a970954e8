package com.zalnoren.mprm.net.impl.tcp;

import com.zalnoren.mprm.net.transport.Buffer;
import com.zalnoren.mprm.net.transport.TransportEndPoint;
import com.zalnoren.mprm.net.transport.TransportListener;

import java.io.IOException;

/**
 * Base of TCP connections and bindings. States: 0 opening, 1 connecting, 2 accepted,
 * 3 binding, 4 open, 5 closed.
 */
public abstract class TcpEndPoint implements TransportEndPoint {
	/**
	 * Indexed by state, so the order must match the numbers 0 to 5.
	 */
	private static final String[] STATE_NAMES = {
		"opening", "connecting", "accepted", "binding", "open", "closed"
	};

	/** The factory that created this end point. */
	public final TcpFactory factory;
	/** The URL of this end point. */
	public final String url;
	/** The local port of a binding, the remote port of a connection. */
	public final int port;
	/** The current state. */
	protected volatile byte state;
	/** Receives what this end point receives or accepts. */
	protected volatile TransportListener listener;

	protected TcpEndPoint(TcpFactory factory, String url, int port, byte state) {
		this.factory = factory;
		this.url = url;
		this.port = port;
		this.state = state;
	}

	public String url() {
		return url;
	}

	/**
	 * Starts the end point: tracks it in the factory, runs doSetup and opens it (state 4).
	 */
	public void start(TransportListener listener) throws IOException {
		// Set before doSetup, because a binding's accept thread and its setup jobs read the
		// listener.
		this.listener = listener;
		factory.addEndPoint(this);
		try {
			doSetup();
		} catch (IOException ioe) {
			// Closing on a failed setup also drops the end point from the factory it was just
			// added to.
			close();
			throw ioe;
		}
		// A close from another thread during setup leaves state 5; start then fails instead of
		// reopening.
		synchronized (getStateLock()) {
			if (state == 5) {
				throw new IOException(url + " closed during setup");
			}
			state = 4;
		}
	}

	/**
	 * Bindings keep this; connections override it.
	 */
	public Buffer getOutgoingBuffer() throws IOException {
		throw new IOException(url + " sends no packets");
	}

	/**
	 * Opens the resources of this end point.
	 */
	protected abstract void doSetup() throws IOException;

	/**
	 * Subclasses may return another object, but close and start must lock the same one.
	 */
	protected Object getStateLock() {
		return this;
	}

	public String getStateName() {
		return STATE_NAMES[state];
	}
}
