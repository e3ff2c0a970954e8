package com.zalnoren.mprm.net.transport;

import java.io.IOException;

import javax.microedition.io.Connection;

/**
 * A connection or binding of a transport, as returned by its ConnectionFactory.
 * Nothing is read or accepted before the end point is started with a listener.
 */
public interface TransportEndPoint extends Connection {
	/**
	 * Returns the URL of this end point, e.g. <code>"tcp:host:1502"</code>
	 * or <code>"tcp::1502"</code> for a binding.
	 */
	String url();

	/**
	 * Opens the end point and hands what it receives or accepts to the listener.
	 * @throws IOException if the end point could not be opened or closed while opening.
	 */
	void start(TransportListener listener) throws IOException;

	/**
	 * Returns an empty outgoing buffer; finishing it sends its payload.
	 * @throws IOException if this end point can not send.
	 */
	Buffer getOutgoingBuffer() throws IOException;

	/**
	 * Closes the end point and frees its resources.
	 */
	void close();
}
