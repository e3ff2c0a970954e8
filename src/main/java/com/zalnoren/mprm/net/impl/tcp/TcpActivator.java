package com.zalnoren.mprm.net.impl.tcp;

import com.zalnoren.mprm.net.impl.Log;
import com.zalnoren.util.pool.ObjectCreator;
import com.zalnoren.util.pool.ObjectPool;
import com.zalnoren.util.threadpool.ThreadPoolManager;
import com.zalnoren.util.timer.Timer;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

/**
 * Bundle activator for the TCP protocol. Manages the TCP factory.
 *
 */
public abstract class TcpActivator implements BundleActivator, ServiceListener {
	/** Log category used to log protocol messages. */
	public static final String LOG_CATEGORY = "GM.NET.TCP";
	/** Log name used to log protocol messages. */
	public static final String LOG_NAME = "tcp";
	
	/** Property that specifies the port number. */
	public static final String PORT_PROP = "mprm.tcp.port";
	/** Property that specifies the maximum packet size to receive. */
	public static final String MTU_PROP = "mprm.tcp.mtu";
	/** Property that specifies how many objects should be pooled. */
	public static final String POOL_SIZE_PROP = "mprm.tcp.poolsize";
	/** Property that specifies the time limit upon which a ping should be sent. */
	public static final String PING_TIMEOUT_PROP = "gw.net.timeout";
	/** Property that specifies if Nagle over the connection should be turned off. */
	public static final String TCP_NO_DELAY = "mprm.tcp.nodelay";

    /**
     * Matches a service registered under either the Timer or the ThreadPoolManager interface, so
     * serviceChanged only receives events for those two types and anything that is not a Timer is
     * treated as the thread pool.
     */
    private static final String TRACKED_SERVICES_FILTER = 
    		"(|(objectClass=" + timerClass().getName() + ")"
			+ "(" + org.osgi.framework.Constants.OBJECTCLASS + "=" + threadPoolManagerClass().getName() + "))";
	
	/** The bundle context. */
	protected BundleContext bc;
	/** The factory used to receive and open TCP connections. */
	protected TcpFactory factory;
	/** The factory registration. */
	protected ServiceRegistration factoryReg;
	/** Log object that will be used this protocol's package. */
	protected Log log;
	
	/** Reference to the Timer service. */
	protected ServiceReference timerRef;
	/** Reference to the ThreadPoolManager service. */
	protected ServiceReference threadPoolRef;
	
	/**
	 * Starts the bundle. Retrieves from properties the values
	 * for the port number, the MTU, the ping timeout,
	 * the object pool size and the no delay flag. Creates and registers a TCP factory
	 * in the Service Registry.
	 */
	public void start(BundleContext bc) throws Exception{
		this.bc = bc;
		// The log comes first, because setUpInteger warns through it.
		log = getLog();

		// Each value comes from a system property, falls back to the TcpFactory default when the
		// property is missing or not a number, and is clamped to the given range with a warning.
		int defaultPort = setUpInteger("Port", PORT_PROP, TcpFactory.PORT_DEF, 0, Integer.MAX_VALUE);
		int defaultMtu = setUpInteger("MTU", MTU_PROP, TcpFactory.MTU_DEF,
				TcpFactory.MTU_MIN, TcpFactory.MTU_MAX);
		// The property is given in seconds and the factory works in milliseconds, so the default
		// of 90 becomes 90000; the maximum keeps the milliseconds within an int.
		int pingTimeout = 1000 * setUpInteger("Ping timeout", PING_TIMEOUT_PROP,
				TcpFactory.PING_TIMEOUT_DEF, TcpFactory.PING_TIMEOUT_MIN, Integer.MAX_VALUE / 1000);
		// Unlike the debug flag of the log, these values are read only from system properties, not
		// from framework properties.
		int poolSize = setUpInteger("Object pool size", POOL_SIZE_PROP, TcpFactory.POOL_SIZE_DEF,
				TcpFactory.POOL_SIZE_MIN, Integer.MAX_VALUE);
		boolean tcpNoDelay = setUpBoolean(TCP_NO_DELAY, TcpFactory.TCP_NO_DELAY_DEF);
		
		// The pool buffers are sized by the MTU, so the MTU must be settled before the pool is
		// created.
		ObjectPool pool = createObjectPool(poolSize, defaultMtu);
		// The factory has to exist before getTimer and getThreadPool run, because both hand the
		// service straight to it.
		factory = createTcpFactory(defaultPort, defaultMtu, pingTimeout, tcpNoDelay, pool, log);
		// bc.registerService below is the last step of start, so a non-null factoryReg means start
		// completed.
		ServiceReference ref = null;
	    // The listener is added first, so that a service registered during the lookups below is
	    // not missed; one seen twice is taken once.
	    bc.addServiceListener(this, TRACKED_SERVICES_FILTER);
	    // A service that is already registered raises no REGISTERED event, so it is looked up once
	    // here; a null reference is ignored and the listener picks the service up later.
	    ref = bc.getServiceReference(timerClass().getName());
	    getTimer(ref);
	    ref = bc.getServiceReference(threadPoolManagerClass().getName());
	    getThreadPool(ref);
	    
		// register the connection factory
		Dictionary props = new Hashtable(1);
		// Publishes the scheme this factory serves so that a connector lookup by scheme finds it.
		props.put("io.scheme", new String[] {factory.getProtocolScheme()});
		
		// Registered only after the Timer and thread pool lookups, so the factory is published
		// with whichever of the two were already present.
		factoryReg = bc.registerService(
				connectionFactoryClass().getName(),
				factory, props);
	}
	
	/**
	 * Stops the bundle.
	 */
	public void stop(BundleContext bc) {
		// A null registration means start failed before registering, and then the factory is not
		// closed here either.
		if (factoryReg != null) {
			factory.close();
			factoryReg.unregister();
		}
		// The log is closed last because closing the factory still logs debug and error messages.
		log.close();		
	}
	
	/**
	 * Returns the Log object to be used by this protocol.
	 */
	protected Log getLog() throws Exception {
		// A subclass can override this to supply another log; it runs before any setting is read.
		return Log.getLog(bc, LOG_CATEGORY, LOG_NAME);
	}

	/*
	 * Tracks the Timer and ThreadPoolManager services.
	 */
	public synchronized void serviceChanged(ServiceEvent event) {
		// Synchronized on the same monitor as getTimer and getThreadPool, so events and the
		// lookups in start do not interleave.
		ServiceReference ref = event.getServiceReference();
		// Only the first Timer and the first ThreadPoolManager are kept, because getTimer and
		// getThreadPool ignore later ones.
		switch (event.getType()) {
		case ServiceEvent.REGISTERED:
			// A service registered under both interfaces is taken only as the Timer.
			if (hasInterface(ref, timerClass())) {
				getTimer(ref);
			} else {
				getThreadPool(ref);
			}
			break;
		// Unregistering a Timer or pool that was not taken changes nothing.
		case ServiceEvent.UNREGISTERING:
			// Only the held service's going unsets it; the next one registered is taken up.
			if (ref.equals(timerRef)) {
				factory.unsetTimer();
				timerRef = null;
			} else if (ref.equals(threadPoolRef)) {
				factory.unsetThreadPool();
				threadPoolRef = null;
			}
			break;
		}
	}
	
	/**
	 * Gets the factory to use with received and opened TCP connections.
	 * @param defaultPort the default port to use.
	 * @param defaultMTU the default MTU to use.
	 * @param pingTimeout how many inactive milliseconds to wait
	 * 		until a ping should be sent.
	 * @param tcpNoDelay if TCP/IP no delay should be set to the new sockets.
	 * @param buffersPool pool of packet buffers.
	 * @param log the log to use with the factory.
	 * @return factory for TCP ends.
	 */
	protected abstract TcpFactory createTcpFactory(int defaultPort,
			int defaultMTU, int pingTimeout, boolean tcpNoDelay,
			ObjectPool buffersPool, Log log) throws Exception;

	/**
	 * Creates an ObjectPool for packet buffers.
	 * @param poolSize how many byte[] packet to pre-allocate.
	 * @param defaultMtu the defaultMTU to use, i.e. the length of the byte[] objects.
	 * @return the newly created byte[] ObjectPool.
	 */
	protected ObjectPool createObjectPool(final int poolSize,
			final int defaultMtu) {
		// Every buffer has the start-up MTU as its length, for example 4096 bytes with the
		// defaults; poolSize is passed for all three pool size arguments.
		return new ObjectPool(new ObjectCreator() {
			public Object getInstance() throws Exception {
				// Each pooled object is a fresh array; its length stays the start-up MTU even if a
				// connection later agrees on another.
				return new byte[defaultMtu];
			}
		}, poolSize, poolSize, poolSize);
	}

	/**
	 * Sets the Timer if it is not already set.
	 * @param ref service reference to use to get the Timer.
	 */
	private synchronized void getTimer(ServiceReference ref) {
		// Null when no such service is registered yet.
		if (ref == null) {
			return;
		}
		// Keeps the first service obtained; setting a second Timer would schedule a second series
		// of ping checks.
		if (timerRef != null) {
			return;
		}
		// The reference is stored first, so UNREGISTERING can match it with equals.
		timerRef = ref;
		Timer res = (Timer) bc.getService(timerRef);
		factory.setTimer(res);
	}

	/**
	 * Sets the ThreadPoolManager if it is not already set.
	 * @param ref service reference to use to get the ThreadPoolManager.
	 */
	private synchronized void getThreadPool(ServiceReference ref) {
		if (ref == null) {
			return;
		}
		// Keeps the first pool obtained, like getTimer.
		if (threadPoolRef != null) {
			return;
		}
		threadPoolRef = ref;
		ThreadPoolManager res = (ThreadPoolManager)
				bc.getService(threadPoolRef);
		factory.setThreadPool(res);
	}

	/**
	 * Check if a service is registered under the given interface.
	 * @param ref reference to the service which to check for interface.
	 * @param clazz interface to check against.
	 * @return <code>true</code> if the specified interface is among
	 *         the service interfaces; false otherwise.
	 */
	private boolean hasInterface(ServiceReference ref, Class clazz) {
		// With a null reference or class the service counts as not matching, and serviceChanged
		// then hands it to getThreadPool.
		if (ref == null || clazz == null) {
			return false;
		}
		// OBJECTCLASS is always a String array in OSGi, so no null check is made on it.
		String[] classes = (String[])
			ref.getProperty(org.osgi.framework.Constants.OBJECTCLASS);
		String needed = clazz.getName();
		for (int i = 0; i < classes.length; i++) {
			if (needed.equals(classes[i])) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Utility method that reads the specified property,
	 * parses it as integer, checks it against the minimum and maximum
	 * and returns appropriate values.
	 * @param name name of the property to display on warnings, human readable.
	 * @param property the property where to look for the integer value.
	 * @param def default value, to be used when the property is missing or invalid.
	 * @param min minimum allowed value for the integer.
	 * @param max maximum allowed value for the integer.
	 * @return appropriate integer.
	 */
	protected int setUpInteger(String name, String property,
			int def, int min, int max) {
		// Integer.getInteger returns def when the property is missing or cannot be parsed.
		int res = Integer.getInteger(property, def).intValue();
		// The minimum is checked first, so it wins when min is larger than max.
		if (res < min) {
			log.warning(name + " " + res
					+ " is smaller than the allowed minimum of "
					+ min + ". Using allowed minimum instead.", null);
			return min;
		}
		if (res > max) {
			log.warning(name + " " + res
					+ " is larger than the allowed maximum of "
					+ max + ". Using allowed maximum instead.", null);
			return max;
		}
		return res;
	}
	
	/**
	 * Utility method that reads the specified property,
	 * parses it as boolean and returns it or the default if missing.
	 * @param property the property where to look for the boolean value.
	 * @param def default value, to be used when the property is missing.
	 * @return appropriate boolean.
	 */
	protected boolean setUpBoolean(String property, boolean def) {
		// Read from system properties only.
		String temp = System.getProperty(property);
		// Any text other than "true", ignoring case, gives false rather than the default.
		return temp != null ? new Boolean(temp).booleanValue() : def;
	}
	
	/*
	 * Lazy ThreadPoolManager class.
	 */
	static Class threadPoolManagerClass;
	/**
	 * The field has no initializer, so it keeps the class set while TRACKED_SERVICES_FILTER was
	 * built earlier in the static initializer.
	 */
	private static Class threadPoolManagerClass() {
		// Loading by name on first use keeps class literals out of the static initializer;
		// unsynchronized, so two threads may both load, with the same result.
		return (threadPoolManagerClass == null ?
				(threadPoolManagerClass = loadClass("com.zalnoren.util.threadpool.ThreadPoolManager"))
				: threadPoolManagerClass);
	}
	
	/*
	 * Lazy Timer class.
	 */
	static Class timerClass;
	/**
	 * @return <code>java.lang.Class</code> for the Timer
	 */
	private static Class timerClass() {
		// Same lazy loading as threadPoolManagerClass; first loaded while the filter is built.
		return (timerClass == null ?
				(timerClass = loadClass("com.zalnoren.util.timer.Timer"))
				: timerClass);
	}
	
	/*
	 * Lazy ConnectionFactory class.
	 */
	static Class connectionFactoryClass;
	/**
	 * @return Class for ConnectionFactory.
	 */
	private Class connectionFactoryClass() {
		// Loaded on first registration, from start.
		return (connectionFactoryClass == null ?
				(connectionFactoryClass =
					loadClass("org.osgi.service.io.ConnectionFactory"))
				: connectionFactoryClass);
	}
	
	/**
	 * Loads a class.
	 * @param className fully qualified class name.
	 * @return loaded class or <code>NoClassDefFoundError</code>.
	 */
	static Class loadClass(String className) {
		try {
			// Class.forName uses this class's loader, so the class must be visible to this bundle.
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			// A missing class is reported as an Error, which aborts start with that error.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
