package com.zalnoren.mprm.net.transport;

/**
 * Receives what a started TransportEndPoint receives or accepts.
 */
public interface TransportListener {
	/**
	 * A packet arrived. The listener reads it and finishes it, which gives its buffer back.
	 */
	void packetReceived(TransportEndPoint from, Buffer packet);

	/**
	 * A binding accepted a connection and opened it.
	 */
	void connectionAccepted(TransportBinding binding, TransportEndPoint connection);
}
