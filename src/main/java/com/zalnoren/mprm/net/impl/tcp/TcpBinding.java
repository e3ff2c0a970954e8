package com.zalnoren.mprm.net.impl.tcp;

import com.zalnoren.mprm.net.transport.TransportBinding;

import java.util.Vector;

/**
 * Represents a TCP port upon which it waits for connections.
 *
 */
public abstract class TcpBinding extends TcpEndPoint implements TransportBinding {
	/**
	 * Vector used to track created connections, in order to close them
	 * when this binding is closed.
	 */
	public Vector connections;
	
	/**
	 * Creates a TcpBinding upon the specified port with the specified factory.
	 * @param port the port that this binding will be upon.
	 * @param factory the factory used to create this object.
	 */
	protected TcpBinding(TcpFactory factory, int port) {
		// The URL has no host, for example "tcp::1502"; the byte is the initial state passed to
		// TcpEndPoint.
		super(factory, factory.getProtocolScheme() + "::" + port, port, (byte) 3);
		connections = new Vector(1, 1);
	}

	/**
	 * Prints the representation of this object.
	 */
	public String toString() {
		return "TcpBinding[ url=" + url + ", state=" + getStateName() + " ]";
	}
	
	/**
	 * Creates and returns the client URL to access
	 * this TransportBinding. For example, when the url returned by the
	 * <code>url()</code> was <code>"gw::3456"</code>, this will
	 * return <code>"gw:192.168.0.2:3456"</code> if the specified localHostAddress
	 * was <code>"192.168.0.2"</code>.
	 * 
	 * @param localHostAddress IP address of the local host.
	 * @return client URL to access this TransportBinding.
	 */
	public final String getClientURL(String localHostAddress) {
		return factory.getProtocolScheme() + ":" + localHostAddress + ":" + port;
	}

	/**
	 * Casues all worker threads to stop running ASAP
	 * and frees all socket resources.
	 * Closes all TcpConnections instantiated by this binding.
	 * Removes (forgets) this binding from the factory.
	 */
	public final void close() {
		// protect against concurrent Binding.close() calls
		synchronized (getStateLock()) {
			// State 5 is the closed state; checking and setting it under the state lock lets only
			// the first caller go on to close.
			if (state == 5) {
				return;
			}
			state = 5;
		}
		
		// close sub-connections
		TcpConnection[] snapshot = null;
		// Connections close by calling removeConnection on this binding, so they are closed from a
		// copy and not while the vector is locked.
		synchronized (connections) {
			snapshot = new TcpConnection[connections.size()];
			connections.copyInto(snapshot);
		}
		for (int i = 0; i < snapshot.length; i++) {
			snapshot[i].close();
		}
		
		// close self
		doClose();
		
		// unregister
		factory.removeEndPoint(this);
		
		if (factory.log.isDebugOn()) {
			factory.log.debug("Closed " + url , null);
		}
	}
	
	/**
	 * Closes all resources that this binding has.
	 */
	protected abstract void doClose();
	
	/**
	 * Adds newly opened TcpConnection to this binding.
	 * @param conn newly opened connection.
	 */
	void addConnection(TcpConnection conn) {
		connections.addElement(conn);
	}
	
	/**
	 * Removes closed TcpConnection from this binding.
	 * @param conn closed connection.
	 */
	void removeConnection(TcpConnection conn) {
		connections.removeElement(conn);
	}

}
