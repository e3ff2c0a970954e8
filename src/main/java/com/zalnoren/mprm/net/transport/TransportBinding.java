package com.zalnoren.mprm.net.transport;

/**
 * A TransportEndPoint that waits for connections on a local port.
 */
public interface TransportBinding extends TransportEndPoint {
	/**
	 * Returns the client URL that reaches this binding on the given host address.
	 */
	String getClientURL(String localHostAddress);
}
