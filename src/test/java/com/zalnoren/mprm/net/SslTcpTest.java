/*
 * Tests the ssltcp transport over keystores that keytool makes at class start. One trusted store
 * supplies both the key manager and the trust manager, registered as services before the bundles
 * start. A stranger store supplies a server that the client must refuse. Further tests restart the
 * bundle to use the JVM default key manager, and start a second framework with hostname
 * verification on.
 */
package com.zalnoren.mprm.net;

import static com.zalnoren.mprm.net.FelixSupport.send;
import static com.zalnoren.mprm.net.FelixSupport.take;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.zalnoren.mprm.net.example.Example;
import com.zalnoren.mprm.net.transport.TransportEndPoint;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Hashtable;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.Bundle;

/** ssltcp with key and trust managers from the registry, made from keystores for CN localhost. */
public class SslTcpTest {
	static FelixSupport felix;
	static File trustedFile;
	static KeyStore trusted;
	static KeyStore stranger;

	@BeforeClass
	public static void start() throws Exception {
		trustedFile = keyStoreFile("trusted");
		trusted = load(trustedFile);
		stranger = load(keyStoreFile("stranger"));
		felix = startWithManagers();
	}

	@AfterClass
	public static void stop() throws Exception {
		felix.stop();
	}

	/** Makes a keystore with one key pair for CN=localhost, SAN dns:*.0.1 and dns:localhost. */
	static File keyStoreFile(String name) throws Exception {
		File file = new File(Files.createTempDirectory("ssltcp").toFile(), name + ".p12");
		// Uses the keytool of the running JDK, so no other tool is needed; a nonzero exit fails
		// the class setup.
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
				"-genkeypair", "-keystore", file.getPath(), "-storetype", "PKCS12", "-storepass", "secret",
				"-alias", name, "-keyalg", "EC", "-dname", "CN=localhost", "-ext", "SAN=dns:*.0.1,dns:localhost")
				.inheritIO().start();
		assertEquals(0, keytool.waitFor());
		return file;
	}

	static KeyStore load(File file) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(new FileInputStream(file), "secret".toCharArray());
		return ks;
	}

	static KeyManagerFactory keyManagers(KeyStore ks) throws Exception {
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "secret".toCharArray());
		return kmf;
	}

	/** Starts Felix with the bundles and the trusted managers registered as the platform would. */
	static FelixSupport startWithManagers() throws Exception {
		FelixSupport res = new FelixSupport();
		Hashtable server = new Hashtable();
		server.put("foundation.certmanexp.domain", "mPRM TLS Server");
		// Key and trust managers both come from the trusted store, so the client accepts the
		// certificate that the binding presents.
		res.bc.registerService(X509KeyManager.class.getName(), keyManagers(trusted).getKeyManagers()[0], server);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trusted);
		Hashtable client = new Hashtable();
		client.put("mPRM TLS Client", "CV");
		res.bc.registerService(X509TrustManager.class.getName(), tmf.getTrustManagers()[0], client);
		// The bundles start only after both managers are registered.
		Example.startBundles(res.bc);
		return res;
	}

	static void assertRefused(FelixSupport felix, String url) throws Exception {
		try {
			felix.open(url);
			// The AssertionError from fail is no IOException, so the catch below does not swallow
			// it; any other exception type also fails the test.
			fail(url + " opened");
		} catch (IOException expected) {
		}
	}

	@Test
	public void packetsGoBothWays() throws Exception {
		TransportEndPoint binding = felix.open("ssltcp::15051");
		TransportEndPoint client = felix.open("ssltcp:localhost:15051");
		TransportEndPoint server = (TransportEndPoint) take(felix.accepted);
		felix.assertExchange(client, server);
		binding.close();
	}

	@Test
	public void serverTakesTheJvmKeyManagerWhenAsked() throws Exception {
		Bundle bundle = felix.bundle("com.zalnoren.mprm.net.ssltcp");
		// The bundle is restarted so that it starts while these properties are set; they are
		// cleared right after.
		System.setProperty("mbs.ssltcp.server.useDefaultKeyManager", "true");
		// The JVM key store is the trusted file, so the client still trusts the server.
		System.setProperty("javax.net.ssl.keyStore", trustedFile.getPath());
		System.setProperty("javax.net.ssl.keyStorePassword", "secret");
		try {
			bundle.stop();
			bundle.start();
		} finally {
			System.clearProperty("mbs.ssltcp.server.useDefaultKeyManager");
			System.clearProperty("javax.net.ssl.keyStore");
			System.clearProperty("javax.net.ssl.keyStorePassword");
		}
		TransportEndPoint binding = felix.open("ssltcp::15053");
		felix.open("ssltcp:localhost:15053");
		// The server side sends, so the packet arrives over the client opened on the line above.
		send((TransportEndPoint) take(felix.accepted), "JVM key");
		assertEquals("JVM key", take(felix.received));
		binding.close();
		// Restarts again with the properties cleared, as the other tests expect.
		bundle.stop();
		bundle.start();
	}

	@Test
	public void untrustedServerIsRefused() throws Exception {
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(keyManagers(stranger).getKeyManagers(), null, null);
		// Port 0 lets the system choose a free port, and the stranger's certificate is in no
		// trusted store.
		final SSLServerSocket server = (SSLServerSocket) ctx.getServerSocketFactory().createServerSocket(0);
		new Thread() {
			public void run() {
				try {
					// Accepting and reading drives the server's side of the handshake, which the
					// client must break off.
					server.accept().getInputStream().read();
				} catch (IOException e) {
				}
			}
		}.start();
		assertRefused(felix, "ssltcp:localhost:" + server.getLocalPort());
		server.close();
	}

	@Test
	public void hostnameVerificationPassesTheSecondNameAndKeepsTheWildcardInOneLabel() throws Exception {
		System.setProperty("mbs.ssltcp.hostnameVerification", "true");
		FelixSupport verifying;
		try {
			// A second framework, started while the verification property is set; the shared
			// framework was started without it.
			verifying = startWithManagers();
		} finally {
			System.clearProperty("mbs.ssltcp.hostnameVerification");
		}
		try {
			verifying.open("ssltcp::15052");
			send(verifying.open("ssltcp:localhost:15052"), "verified");
			assertEquals("verified", take(verifying.received));
			assertRefused(verifying, "ssltcp:127.0.0.1:15052");
		} finally {
			verifying.stop();
		}
	}
}
