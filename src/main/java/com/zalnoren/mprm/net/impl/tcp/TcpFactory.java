package com.zalnoren.mprm.net.impl.tcp;

import com.zalnoren.mprm.net.impl.Log;
import com.zalnoren.mprm.net.transport.TransportEndPoint;
import com.zalnoren.mprm.net.transport.URLParser;
import com.zalnoren.util.pool.ObjectPool;
import com.zalnoren.util.threadpool.ThreadPoolManager;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connection;

import org.osgi.service.io.ConnectionFactory;

/**
 * The factory class for TCP.
 * Used to create TCP connections and bindings.
 * It also keeps track of all open connections and bindings.
 *
 */
public abstract class TcpFactory implements ConnectionFactory, TimerListener {
	
	/** Unique protocol identifier. */ 
	public static final byte PROTOCOL_ID = (byte) 0xAB;
	/** Current protocol version to use when connecting. */ 
	public static final byte PROTOCOL_PINGPONG_VERSION = 3;
	/** Previous protocol version (known as VER2). */
	public static final byte PROTOCOL_VERSION = 2;
	/** Legacy version (version 1). */
	public static final byte PROTOCOL_LEGACY_VERSION = 1;
	
	/** TCP URL scheme. */
	public static final String PROTOCOL_SCHEME = "tcp";
	/**
	 * The prefix that all nested URLs must have
	 * in order to specify what TCP Connection to use.
	 */
	public static final String URL_START = PROTOCOL_SCHEME + ":";
	
	/**
	 * The parameter name to be used in the current connection URL
	 * for specifying local port to bind before opening the connection. 
	 */
	public static final String URL_PARAM_LOCAL_PORT = "localPort";
		
	/** Default port value. */
	public static final int PORT_DEF = 1502;
	/** Default ping timeout in seconds. */
	public static final int PING_TIMEOUT_DEF = 90;
	/** Smallest allowed ping timeout in seconds. */
	public static final int PING_TIMEOUT_MIN = 1;
	/** Default MTU. */
	public static final int MTU_DEF = 4096;
	/** Smallest allowed MTU. */
	public static final int MTU_MIN = 256;
	/** Largest allowed MTU. */
	public static final int MTU_MAX = 16384;
	/** Default object pool size. */
	public static final int POOL_SIZE_DEF = 8;
	/** Smallest allowed number of pre-allocated objects in the pool. */
	public static final int POOL_SIZE_MIN = 2;
	/** Default TCP_NO_DELAY flag value. */
	public static final boolean TCP_NO_DELAY_DEF = true;
	
	/** Log object that will be used by this factory. */
	public final Log log;
	/** Default port number. */
	public final int defaultPort;
	/** Default MTU. */
	public final int defaultMtu;
	/** Timeout time between Timer ticks. */
	public final int timerTick;
	/** How many inactive milliseconds to wait
	 * until a ping should be sent. */
	public final int pingTimeout;
	/** How many inactive milliseconds to wait
	 * until a connection should be closed. */
	public final int deathTimeout;
	/** If TCP/IP no delay should be set to the new sockets. */
	public final boolean tcpNoDelay;
	/** Pool of objects of type byte[]. */
	public final ObjectPool buffersPool;
	
	/** Collection of bindings represented by TcpBindings. */
	protected Vector bindings;
	/** Collection of TcpConnections. */
	protected Vector connections;
	/** If the factory is closed stop all activity. */
	private volatile boolean closed;
	
	/** Timer used to schedule the ping checks. */
	private volatile Timer timer;
	/** Thread pool used to start jobs. */
	private volatile ThreadPoolManager threadPool;

	
	/**
	 * Creates a factory for TCP connections and bindings.
	 * @param port the default port to use.
	 * @param defaultMTU the default MTU to use.
	 * @param pingTimeout how many inactive milliseconds to wait
	 * 		until a ping should be sent.
	 * @param tcpNoDelay if TCP/IP no delay should be set to the new sockets.
	 * @param buffersPool pool of packet buffers.
	 * @param log the log to use with the factory.
	 */
	public TcpFactory(int port, int defaultMTU, int pingTimeout,
			boolean tcpNoDelay, ObjectPool buffersPool, Log log) {
		defaultPort = port;
		defaultMtu = defaultMTU;
		this.pingTimeout = pingTimeout;
		// A connection is dropped after two ping periods of silence and checked every third of a
		// period; with the default 90000 ms, death comes after 180000 ms and ticks every 30000 ms.
		deathTimeout = 2 * pingTimeout;
		timerTick = (int) (pingTimeout / 3.0);
		this.tcpNoDelay = tcpNoDelay;
		this.buffersPool = buffersPool;
		this.log = log;
		
		// allocate tracking vectors 
		bindings = new Vector(1, 1);
		connections = new Vector(5, 1);
		
		if (log.isDebugOn()) {
			log.debug("Factory opened:" +
					" defaultPort=" + port +
					", defaultMtu=" + defaultMTU +
					", pingTimeout=" + pingTimeout, null);
		}
	}
	
	/**
	 * Prints descriptive information about the current state
	 * of the factory.
	 */
	public String toString() {
		return "TcpFactory[ binds=" + bindings.size() + ", conns="
		+ connections.size() + " ]";
	}
		
	/**
	 * Creates a new client connection or binding within this factory.
	 * @param url connect/bind target address.
	 * @param mode ignored.
	 * @param timeouts ignored.
	 */
	public Connection createConnection(String url, int mode, boolean timeouts)
			throws IOException {
		checkURL(url);
		
		String host = URLParser.getHost(url);
		int remotePort = URLParser.getIntPort(url, defaultPort);
		// A localPort of -1 means no local port was requested.
		int localPort  = URLParser.getIntParameter(url, URL_PARAM_LOCAL_PORT, -1);
		// A URL with no host, such as "tcp::1502", opens a server binding on that port, and one
		// with a host opens a client connection.
		if (host != null) {
			// actual client
			return createTcpConnection(host, remotePort, localPort);
		} else {
			// server
			return createTcpBinding(remotePort);
		}
	}

	/**
	 * Timer handler to check all our connections for PING purposes.
	 */
	public void timer(int event) {
		// After close the timer is not rescheduled, so the ping checks stop for good.
		if (closed) {
			return;
		}
		long currentTime = System.currentTimeMillis();
		
		// Send ping for all inactive connctions
		TcpConnection[] snapshot = null;
		// Connections may close and remove themselves during this loop, so the loop works on a
		// copy of the vector.
		synchronized (connections) {
			snapshot = new TcpConnection[connections.size()];
			connections.copyInto(snapshot);
		}
		for (int i = 0; i < snapshot.length; i++) {
			TcpConnection conn = snapshot[i];
			// skip connections that are still opening or already closed
			if (conn.state == 0 || conn.state == 5) {
				continue;
			}
			long inactivity = currentTime - conn.latestProofOfLife;
			// Only version 3 peers answer pings, so older peers are never closed for being idle;
			// they are only sent pings.
			if (inactivity > deathTimeout
					&& conn.getVersion() == PROTOCOL_PINGPONG_VERSION) {
				log.warning("Closing " + conn + " due to inactivity of "
						+ inactivity + " millis.", null);
				conn.close(2, "Connection inactivity");
			} else if (inactivity > pingTimeout) {
				// Pings are sent only in state 4; connections in other intermediate states wait
				// for the next tick.
				if (conn.state == 4) {
					try {
						conn.sendPing();
					} catch (IOException ioe) {
						log.error("Error sendnig PING over " + conn + ". Closing.", ioe);
						conn.close(2, ioe.getMessage());
					}
				}
			} else if (log.isDebugOn()) {
				log.debug("Ignoring ping on " + conn
						+ " because inactivity " + inactivity
						+ " is less than the ping time " + pingTimeout);
			}
		}
		
		// reschedule
		if (timer != null) {
			// The timer fires once per call, so each tick schedules the next one.
			timer.notifyAfterMillis(this, timerTick, 0);
		}
	}
	
	/**
	 * Closes this factory and all objects that it instantiated,
	 * meaning all connections and bindings.
	 */
	public final void close() {
		if (closed) {
			return;
		}
		// close connections
		closeEndPoints(bindings);
		closeEndPoints(connections);
		doClose();
		
		// closed is set only after the end points are closed, because closeEndPoints returns at
		// once when closed is true.
		closed = true;
		if (log.isDebugOn()) {
			log.debug("Factory closed.", null);
		}
	}
	
	/**
	 * Determines if this factory was closed.
	 * Retuns <code>true</code> if the close() method was
	 * called or <code>false</code> otherwise.
	 */
	public final boolean isClosed() {
		return closed;
	}
	
	/**
	 * Determines if the URL is compatible with this protocol.
	 * @param url the URL to check.
	 */
	protected void checkURL(String url) throws IOException {
		if (!url.startsWith(URL_START)) {
			throw new IOException(
					"TCP can't be stacked on top of other protocols.");
		}
	}
	
	/**
	 * Returns the protocol scheme to use with client URL.
	 */
	protected String getProtocolScheme() {
		return PROTOCOL_SCHEME;
	}
	
	/**
	 * Creates new client TcpConnection.
	 * @param address address to connect to.
	 * @param remotePort the port to connect to.
	 * @param localPort the local port to use when connecting (can be <code>-1</code>).
	 * @return parameterized client TcpConnection.
	 */
	protected abstract TcpConnection createTcpConnection(String address, int remotePort,
			int localPort) throws IOException;

	/**
	 * Creates new TcpBinding (server).
	 * @param port 	the port upon which server is started.
	 * @return parameterized server TcpBinding.
	 */
	protected abstract TcpBinding createTcpBinding(int port) throws IOException;

	/**
	 * This method releases all factory resources.
	 * For example - buffersPool.clear(). 
	 */
	protected void doClose() {
		buffersPool.clear();
	}
	
	/**
	 * Returns a packet buffer from the pool; it goes back when its packet is finished.
	 */
	public byte[] getBuffer() {
		return (byte[]) buffersPool.getObject();
	}

	/**
	 * Start a new thread and pass the passed job to it.
	 * @param job the job that needs to run in its own thread.
	 * @param threadName the name to be used for the new thread.
	 */
	public void startJob(Runnable job, String threadName) {
		if (threadPool != null) {
			threadPool.execute(job, threadName);
		} else {
			log.warning(this + " ThreadPoolManager is not available."
					+ " Creating new thread.", null);
			new Thread(job, threadName).start();
		}
	}
	
	/**
	 * Registers the specified Timer.
	 */
	void setTimer(Timer timer) {
		this.timer = timer;
		// The first ping check is scheduled as soon as a timer arrives; a null timer throws here.
		this.timer.notifyAfterMillis(this, timerTick, 0);
		log.debug("Obtained Timer: " + this.timer, null);
	}

	/**
	 * Unregisters the previously registered Timer.
	 */
	void unsetTimer() {
		if (timer != null) {
			timer.removeListener(this, 0);
			timer = null;
		}
		log.debug("Unobtained Timer.", null);
	}
	
	/**
	 * Registers the specified ThreadPoolManager.
	 */
	void setThreadPool(ThreadPoolManager threadPool) {
		this.threadPool = threadPool;
		log.debug("Obtained ThreadPoolManager: " + this.threadPool, null);
	}

	/**
	 * Unregisters the previously registered ThreadPoolManager.
	 */
	void unsetThreadPool() {
		threadPool = null;
		log.debug("Unobtained ThreadPoolManager.", null);
	}

	/**
	 * Tracks all TransportEndPoints.
	 * @param endPoint end point to track.
	 */
	void addEndPoint(TransportEndPoint endPoint) {
		Vector list = endPoint instanceof TcpConnection ? connections : bindings;
		list.addElement(endPoint);
		
		if (log.isDebugOn()) {
			log.debug("Added " + endPoint, null);
		}
	}
	
	/**
	 * Untrakcs the specified TransportEndPoint.
	 * Assumes that the specified end point is already being tracked.
	 * @param endPoint end point to remove.
	 */
	void removeEndPoint(TransportEndPoint endPoint) {
		Vector list = endPoint instanceof TcpConnection ? connections : bindings;
		list.removeElement(endPoint);
		
		if (log.isDebugOn()) {
			log.debug("Removed " + endPoint, null);
		}
	}
	
	/**
	 * Thread-safely and loudly closes all end points in the specified
	 * collection.
	 * @param list collectionof end points to close.
	 */
	void closeEndPoints(Vector list) {
		if (closed) {
			return;	
		}
		// Copy the vector so that we
		// won't be forced to synchronize.
		// Thus endParts won't enter into a deadlock.
		Vector snapshot = (Vector) list.clone();
		int i = snapshot.size();
		// Closes from the newest end point back to the oldest; a failure on one is logged and the
		// rest are still closed.
		while (--i >= 0) {
			try {
				((TransportEndPoint) snapshot.elementAt(i)).close();
			} catch (Throwable thr) {
				log.error(this + " error while closing end point "
						+ snapshot.elementAt(i), thr);
			}
		}
	}
	
}
