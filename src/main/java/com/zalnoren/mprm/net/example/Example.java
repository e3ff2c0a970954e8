/*
 * Example caller of the TCP transport, and the start command: starts Apache Felix with the
 * stand-in Timer and ThreadPoolManager services and the transport bundles, opens each URL given
 * (tcp::port binds, tcp:host:port connects), prints what arrives, sends each line of standard
 * input as one packet over every open connection and stops the framework at the end of input.
 */
package com.zalnoren.mprm.net.example;

import com.zalnoren.mprm.net.transport.Buffer;
import com.zalnoren.mprm.net.transport.TransportBinding;
import com.zalnoren.mprm.net.transport.TransportEndPoint;
import com.zalnoren.mprm.net.transport.TransportListener;
import com.zalnoren.util.threadpool.SimpleThreadPoolManager;
import com.zalnoren.util.threadpool.ThreadPoolManager;
import com.zalnoren.util.timer.SimpleTimer;
import com.zalnoren.util.timer.Timer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.apache.felix.framework.FrameworkFactory;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.service.io.ConnectionFactory;
import org.osgi.service.io.ConnectorService;

/**
 * Demo launcher that wires the transport bundles into a fresh Felix instance and relays standard
 * input to every open connection.
 */
public class Example {
	/** Packages that the launcher's class path shares with the bundles. */
	static final String SHARED_PACKAGES = "org.osgi.service.io;version=1.0.0, javax.microedition.io,"
			+ " com.zalnoren.mprm.net.transport, com.zalnoren.util.pool, com.zalnoren.util.timer,"
			+ " com.zalnoren.util.threadpool";

	/** Starts Felix with a new cache. */
	public static Framework startFramework() throws Exception {
		Map config = new HashMap();
		// The system bundle exports these packages, so the launcher and the bundles share one copy
		// of Timer, ThreadPoolManager and the transport types; otherwise the services registered
		// below could not be cast to them inside the bundles.
		config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, SHARED_PACKAGES);
		// A new temporary cache every run, so bundles installed in an earlier run are not brought
		// back from the cache.
		config.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("felix").toString());
		Framework framework = new FrameworkFactory().newFramework(config);
		framework.start();
		return framework;
	}

	/** Installs and starts the bundles that the property mprm.bundles lists. */
	public static void startBundles(BundleContext bc) throws Exception {
		// The property must be set; its value is split at commas and each part is installed as a
		// file: URL, in the order given.
		String[] paths = System.getProperty("mprm.bundles").split(",");
		for (int i = 0; i < paths.length; i++) {
			bc.installBundle("file:" + paths[i]).start();
		}
	}

	/** Returns the ConnectionFactory registered for the URL's scheme. */
	public static ConnectionFactory getFactory(BundleContext bc, String url) throws Exception {
		// The scheme is the text before the first colon, e.g. "tcp" for "tcp::1502"; a URL without
		// a colon cannot be looked up.
		String filter = "(io.scheme=" + url.substring(0, url.indexOf(':')) + ")";
		return (ConnectionFactory) bc.getService(bc.getServiceReferences(
				ConnectionFactory.class.getName(), filter)[0]);
	}

	public static void main(String[] args) throws Exception {
		Framework framework = startFramework();
		BundleContext bc = framework.getBundleContext();
		// Registered before the bundles start, so the activator finds both services in its first
		// lookup.
		bc.registerService(Timer.class.getName(), new SimpleTimer(), null);
		bc.registerService(ThreadPoolManager.class.getName(), new SimpleThreadPoolManager(), null);
		startBundles(bc);

		// A Vector, because accept jobs add connections from their own threads while the main
		// thread sends.
		final Vector connections = new Vector();
		TransportListener listener = new TransportListener() {
			public void packetReceived(TransportEndPoint from, Buffer packet) {
				byte[] data = new byte[packet.remaining()];
				packet.read(data, 0, data.length);
				System.out.println("received from " + from.url() + ": " + new String(data));
				try {
					// The received packet is finished once its payload has been read.
					packet.finish();
				} catch (IOException e) {
					System.out.println(e);
				}
			}

			public void connectionAccepted(TransportBinding binding, TransportEndPoint connection) {
				System.out.println("accepted " + connection.url() + " on " + binding.url());
				connections.addElement(connection);
			}
		};
		try {
			for (int i = 0; i < args.length; i++) {
				TransportEndPoint endPoint = (TransportEndPoint) getFactory(bc, args[i])
						.createConnection(args[i], ConnectorService.READ_WRITE, false);
				endPoint.start(listener);
				System.out.println("opened " + endPoint.url());
				// A binding sends nothing, so only connections are kept; the connections it
				// accepts are added by connectionAccepted.
				if (!(endPoint instanceof TransportBinding)) {
					connections.addElement(endPoint);
				}
			}

			BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
			String line;
			while ((line = in.readLine()) != null) {
				// Encoded in the platform default charset, as the receiving side decodes it.
				byte[] data = line.getBytes();
				// Sends go over a copy, so connections accepted or removed meanwhile do not
				// disturb the loop.
				Object[] snapshot = connections.toArray();
				for (int i = 0; i < snapshot.length; i++) {
					TransportEndPoint connection = (TransportEndPoint) snapshot[i];
					try {
						Buffer buffer = connection.getOutgoingBuffer();
						buffer.write(data, 0, data.length);
						buffer.finish();
					} catch (IOException e) {
						System.out.println("not sent to " + connection.url() + ": " + e.getMessage());
						// A connection that failed once gets no further lines.
						connections.removeElement(connection);
					}
				}
			}
		} finally {
			framework.stop();
			// A timeout of 0 waits until the framework has fully stopped.
			framework.waitForStop(0);
		}
	}
}
