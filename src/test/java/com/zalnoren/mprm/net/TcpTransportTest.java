/*
 * Tests the TCP transport bundle inside an embedded Felix framework, where a static FelixSupport
 * is shared by all tests and set up once with Timer and ThreadPoolManager services. Some tests
 * pair a binding with a client end point; others play the remote side by hand through a raw
 * ServerSocket or Socket using FelixSupport.handshake. They cover the handshake rules, frame
 * layout, MTU limits, property clamping, and bundle stop.
 */
package com.zalnoren.mprm.net;

import static com.zalnoren.mprm.net.FelixSupport.assertClosed;
import static com.zalnoren.mprm.net.FelixSupport.assertEndOfStream;
import static com.zalnoren.mprm.net.FelixSupport.handshake;
import static com.zalnoren.mprm.net.FelixSupport.send;
import static com.zalnoren.mprm.net.FelixSupport.take;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.zalnoren.mprm.net.example.Example;
import com.zalnoren.mprm.net.transport.Buffer;
import com.zalnoren.mprm.net.transport.TransportEndPoint;
import com.zalnoren.util.threadpool.SimpleThreadPoolManager;
import com.zalnoren.util.threadpool.ThreadPoolManager;
import com.zalnoren.util.timer.SimpleTimer;
import com.zalnoren.util.timer.Timer;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.service.io.ConnectionFactory;

public class TcpTransportTest {
	static FelixSupport felix;

	@BeforeClass
	public static void start() throws Exception {
		felix = new FelixSupport();
		// Both services are registered before Example.startBundles, so they exist when the bundles
		// start.
		felix.bc.registerService(Timer.class.getName(), new SimpleTimer(), null);
		felix.bc.registerService(ThreadPoolManager.class.getName(), new SimpleThreadPoolManager(), null);
		Example.startBundles(felix.bc);
	}

	@AfterClass
	public static void stop() throws Exception {
		felix.stop();
	}

	/** Connects a client end point to a raw server socket and returns the raw peer's socket. */
	static Socket rawServerFor(ServerSocket server, TransportEndPoint[] client) throws Exception {
		// The end point is only created here, not started; the caller writes the peer's handshake
		// before calling start.
		client[0] = (TransportEndPoint) Example.getFactory(felix.bc, "tcp:")
				.createConnection("tcp:localhost:" + server.getLocalPort(), 3, false);
		return server.accept();
	}

	@Test
	public void packetsGoBothWaysBetweenBindingAndClient() throws Exception {
		TransportEndPoint binding = felix.open("tcp::15031");
		TransportEndPoint client = felix.open("tcp:localhost:15031;localPort=40031");
		TransportEndPoint server = (TransportEndPoint) take(felix.accepted);
		// The accepted end point's url carries the numeric address and the client's fixed
		// localPort.
		assertEquals("tcp:127.0.0.1:40031", server.url());

		felix.assertExchange(client, server);

		// Closing only the binding is expected to close both the accepted end point and the
		// client.
		binding.close();
		assertClosed(server);
		assertClosed(client);
	}

	@Test
	public void handshakeSettlesOnTheSmallerMtuAndFramesData() throws Exception {
		ServerSocket server = new ServerSocket(0);
		TransportEndPoint[] client = new TransportEndPoint[1];
		Socket peer = rawServerFor(server, client);
		handshake(peer, 0xAB, 3, 300);
		client[0].start(felix);
		DataInputStream in = new DataInputStream(peer.getInputStream());
		// The first reply short joins the id byte 0xAB with the version byte 3.
		assertEquals(0xAB03, in.readUnsignedShort());
		assertEquals(4096, in.readUnsignedShort());

		Buffer buffer = client[0].getOutgoingBuffer();
		// The peer offered an MTU of 300 against the client's 4096, so 300 is used; a frame header
		// of one type byte plus a two-byte length leaves 300 - 3 = 297 bytes of payload.
		assertEquals(297, buffer.remaining());
		buffer.finish();
		send(client[0], "xy");
		// Each frame is a type byte of 1, then a length of 2, then the bytes x and y.
		assertEquals(1, in.read());
		assertEquals(2, in.readUnsignedShort());
		assertEquals('x', in.read());
		assertEquals('y', in.read());

		Buffer overflow = client[0].getOutgoingBuffer();
		// 298 bytes is one more than the 297 that fit, so finish must throw.
		overflow.write(new byte[298], 0, 298);
		try {
			overflow.finish();
			fail("an overflowing buffer was sent");
		} catch (IOException expected) {
			overflow.dispose();
		}
		peer.close();
		assertClosed(client[0]);
		server.close();
	}

	@Test
	public void wrongIdVersionOrMtuClosesTheConnection() throws Exception {
		// Each row differs from a good handshake in one value: the id, the version, or an MTU of
		// 255 where 256 is accepted elsewhere.
		int[][] handshakes = {{0xAC, 3, 4096}, {0xAB, 2, 4096}, {0xAB, 3, 255}};
		ServerSocket server = new ServerSocket(0);
		for (int i = 0; i < handshakes.length; i++) {
			TransportEndPoint[] client = new TransportEndPoint[1];
			Socket peer = rawServerFor(server, client);
			handshake(peer, handshakes[i][0], handshakes[i][1], handshakes[i][2]);
			try {
				client[0].start(felix);
				fail("opened after handshake " + i);
			} catch (IOException expected) {
			}
			assertEndOfStream(peer);
		}
		server.close();
	}

	@Test
	public void frameLongerThanTheMtuClosesTheConnection() throws Exception {
		TransportEndPoint binding = felix.open("tcp::15032");
		Socket peer = new Socket("localhost", 15032);
		handshake(peer, 0xAB, 3, 256);
		// The bytes read as type 1 with length 0x0101 = 257, which is more than a 256-byte MTU can
		// carry.
		peer.getOutputStream().write(new byte[] {1, 1, 1});
		assertEndOfStream(peer);
		binding.close();
	}

	@Test
	public void propertiesAreClampedAndStopClosesAllAndUnregisters() throws Exception {
		System.setProperty("mprm.tcp.mtu", "100");
		System.setProperty("mprm.tcp.port", "15033");
		System.setProperty("gw.net.timeout", "3000000");
		Bundle bundle = felix.bundle("com.zalnoren.mprm.net.tcp");
		try {
			bundle.stop();
			bundle.start();
		} finally {
			System.clearProperty("mprm.tcp.mtu");
			System.clearProperty("mprm.tcp.port");
			System.clearProperty("gw.net.timeout");
		}
		Object factory = Example.getFactory(felix.bc, "tcp:");
		// Reflection needs a public pingTimeout field; the timeout property of 3000000 shows up
		// here as 2147483000.
		assertEquals(2147483000, factory.getClass().getField("pingTimeout").getInt(factory));
		felix.open("tcp::");
		Socket peer = new Socket("localhost", 15033);
		handshake(peer, 0xAB, 3, 4096);
		DataInputStream in = new DataInputStream(peer.getInputStream());
		assertEquals(0xAB03, in.readUnsignedShort());
		// The MTU property of 100 is raised to 256 in the handshake reply.
		assertEquals(256, in.readUnsignedShort());
		TransportEndPoint accepted = (TransportEndPoint) take(felix.accepted);

		bundle.stop();
		assertEndOfStream(peer);
		assertClosed(accepted);
		assertNull(felix.bc.getServiceReferences(ConnectionFactory.class.getName(), "(io.scheme=tcp)"));
		// Starting the bundle again brings back the tcp factory for any test that runs after this
		// one.
		bundle.start();
	}
}
