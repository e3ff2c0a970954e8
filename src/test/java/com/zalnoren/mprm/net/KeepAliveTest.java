/*
 * Checks the TCP bundle's keep-alive pings. A connection whose peer never answers is closed after
 * a period of silence, while an answering pair stays open. Pings stop when the Timer in use goes
 * away and resume when another is registered. Raw sockets act as peers, speaking the 4-byte
 * handshake and the single-byte ping (2) and pong (3) frames.
 */
package com.zalnoren.mprm.net;

import static com.zalnoren.mprm.net.FelixSupport.assertEndOfStream;
import static com.zalnoren.mprm.net.FelixSupport.handshake;
import static com.zalnoren.mprm.net.FelixSupport.take;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.zalnoren.mprm.net.example.Example;
import com.zalnoren.mprm.net.transport.TransportEndPoint;
import com.zalnoren.util.timer.SimpleTimer;
import com.zalnoren.util.timer.Timer;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.ServiceRegistration;

/** Pings with gw.net.timeout=1, a Timer registered after the bundles start. */
public class KeepAliveTest {
	static FelixSupport felix;
	static ServiceRegistration timer;

	@BeforeClass
	public static void start() throws Exception {
		// The property is in force only while the bundles start and is gone afterwards.
		System.setProperty("gw.net.timeout", "1");
		try {
			felix = new FelixSupport();
			Example.startBundles(felix.bc);
		} finally {
			System.clearProperty("gw.net.timeout");
		}
		// Registered after startBundles, so the bundles must pick up a Timer that appears later.
		timer = felix.bc.registerService(Timer.class.getName(), new SimpleTimer(), null);
	}

	@AfterClass
	public static void stop() throws Exception {
		felix.stop();
	}

	/** Connects a raw peer that answers each ping with a pong and queues the pings. */
	static Socket pingingPeer(int port, final BlockingQueue pings) throws IOException {
		final Socket peer = new Socket("localhost", port);
		handshake(peer, 0xAB, 3, 4096);
		new Thread() {
			public void run() {
				try {
					DataInputStream in = new DataInputStream(peer.getInputStream());
					// Skips the other side's handshake, four bytes long like the one sent above.
					in.readInt();
					// The loop ends on end of stream (-1) or on any byte that is neither a ping
					// nor a pong.
					for (int type = in.read(); type == 2 || type == 3; type = in.read()) {
						if (type == 2) {
							pings.add(new Long(System.currentTimeMillis()));
							peer.getOutputStream().write(3);
						}
					}
				} catch (IOException closed) {
				}
			}
		}.start();
		return peer;
	}

	@Test
	public void quietPairStaysOpenWhileASilentPeerIsClosed() throws Exception {
		TransportEndPoint binding = felix.open("tcp::15041");
		TransportEndPoint client = felix.open("tcp:localhost:15041");
		TransportEndPoint server = (TransportEndPoint) take(felix.accepted);
		Socket silent = new Socket("localhost", 15041);
		handshake(silent, 0xAB, 3, 4096);
		// This second accept is the silent peer's connection, which never answers a ping.
		take(felix.accepted);

		long start = System.currentTimeMillis();
		assertEndOfStream(silent);
		long silence = System.currentTimeMillis() - start;
		// A close within a second would mean the peer was dropped for something other than its
		// silence.
		if (silence < 1000) {
			throw new AssertionError("closed after " + silence + " ms, not for inactivity");
		}
		felix.assertExchange(client, server);
		binding.close();
	}

	@Test
	public void pingsFollowTheHeldTimerAndResumeWithANewOne() throws Exception {
		TransportEndPoint binding = felix.open("tcp::15042");
		BlockingQueue pings = new LinkedBlockingQueue();
		Socket peer = pingingPeer(15042, pings);
		take(felix.accepted);
		take(pings);

		// A second Timer that comes and goes must not disturb the one already held, so pings keep
		// arriving.
		felix.bc.registerService(Timer.class.getName(), new SimpleTimer(), null).unregister();
		pings.clear();
		take(pings);

		timer.unregister();
		// Gives a ping that is already under way time to arrive before the queue is cleared.
		Thread.sleep(500);
		pings.clear();
		assertNull(pings.poll(2500, TimeUnit.MILLISECONDS));
		// the peer's own ping is answered and keeps the connection alive until pings resume
		peer.getOutputStream().write(2);
		timer = felix.bc.registerService(Timer.class.getName(), new SimpleTimer(), null);
		take(pings);
		binding.close();
	}
}
