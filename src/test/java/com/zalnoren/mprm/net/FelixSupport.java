package com.zalnoren.mprm.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.zalnoren.mprm.net.example.Example;
import com.zalnoren.mprm.net.transport.Buffer;
import com.zalnoren.mprm.net.transport.TransportBinding;
import com.zalnoren.mprm.net.transport.TransportEndPoint;
import com.zalnoren.mprm.net.transport.TransportListener;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.launch.Framework;
import org.osgi.service.io.ConnectorService;

/**
 * Felix with the transport bundles, started as the start command starts it, and a listener
 * that queues what arrives.
 */
public class FelixSupport implements TransportListener {
	public final Framework framework;
	public final BundleContext bc;
	/**
	 * Holds payload Strings and the IOExceptions of finish. Both queues are shared by every end
	 * point opened here, so tests must take in the order things arrive.
	 */
	public final BlockingQueue received = new LinkedBlockingQueue();
	public final BlockingQueue accepted = new LinkedBlockingQueue();

	public FelixSupport() throws Exception {
		framework = Example.startFramework();
		bc = framework.getBundleContext();
	}

	public void stop() throws Exception {
		framework.stop();
		// Waits at most 10 s for the framework to stop.
		framework.waitForStop(10000);
	}

	/** Returns the installed bundle of the given symbolic name. */
	public Bundle bundle(String symbolicName) {
		Bundle[] bundles = bc.getBundles();
		for (int i = 0; i < bundles.length; i++) {
			if (symbolicName.equals(bundles[i].getSymbolicName())) {
				return bundles[i];
			}
		}
		// Null when no installed bundle has that symbolic name.
		return null;
	}

	/** Creates and starts an end point through the ConnectionFactory of the URL's scheme. */
	public TransportEndPoint open(String url) throws Exception {
		TransportEndPoint endPoint = (TransportEndPoint) Example.getFactory(bc, url)
				.createConnection(url, ConnectorService.READ_WRITE, false);
		// Starting with this listener sends every packet and accepted connection of the end point
		// to the shared queues.
		endPoint.start(this);
		return endPoint;
	}

	public void packetReceived(TransportEndPoint from, Buffer packet) {
		byte[] data = new byte[packet.remaining()];
		packet.read(data, 0, data.length);
		received.add(new String(data));
		try {
			// Finishing gives the buffer back. A failure is queued, so a take sees it and fails
			// there instead of the error being lost on the receiving thread.
			packet.finish();
		} catch (IOException e) {
			received.add(e);
		}
	}

	public void connectionAccepted(TransportBinding binding, TransportEndPoint connection) {
		accepted.add(connection);
	}

	public static Object take(BlockingQueue queue) throws InterruptedException {
		// Gives up after 5 s; poll returns null on timeout.
		Object res = queue.poll(5, TimeUnit.SECONDS);
		if (res == null) {
			fail("nothing arrived");
		}
		return res;
	}

	public static void send(TransportEndPoint connection, String payload) throws IOException {
		Buffer buffer = connection.getOutgoingBuffer();
		// length() counts chars, which equals the byte count only for one byte per char, so
		// payloads must be ASCII.
		buffer.write(payload.getBytes(), 0, payload.length());
		buffer.finish();
	}

	/** Sends a packet each way between two connected end points and checks that both arrive. */
	public void assertExchange(TransportEndPoint client, TransportEndPoint server) throws Exception {
		// Both packets land in the one received queue, so each must be taken before the next is
		// sent.
		send(client, "to server");
		assertEquals("to server", take(received));
		send(server, "to client");
		assertEquals("to client", take(received));
	}

	/** Waits until the end point is closed: it then gives no buffer. */
	public static void assertClosed(TransportEndPoint endPoint) throws InterruptedException {
		// 100 tries 50 ms apart, about 5 s. Taking a buffer and disposing it probes the end point
		// without sending anything.
		for (int i = 0; i < 100; i++) {
			try {
				endPoint.getOutgoingBuffer().dispose();
			} catch (IOException closed) {
				return;
			}
			Thread.sleep(50);
		}
		fail(endPoint.url() + " stays open");
	}

	/** Sends the handshake of a raw peer: id, version and MTU. */
	public static void handshake(Socket peer, int id, int version, int mtu) throws IOException {
		// The MTU goes high byte first, so 4096 is sent as 0x10, 0x00.
		peer.getOutputStream().write(new byte[] {(byte) id, (byte) version, (byte) (mtu >> 8), (byte) mtu});
	}

	/** Reads the rest of a raw peer's input and asserts that the other side closed it. */
	public static void assertEndOfStream(Socket peer) throws IOException {
		// A read that times out after 5 s means the other side has not closed.
		peer.setSoTimeout(5000);
		DataInputStream in = new DataInputStream(peer.getInputStream());
		try {
			while (in.read() != -1) {
			}
		} catch (SocketTimeoutException open) {
			fail("the peer stays connected");
		} catch (IOException reset) {
			// a reset closes it too
		}
	}
}
