/*
 * Builds SSL contexts and configures sockets for a TCP transport from JVM system properties.
 * Protocols, cipher suites and the client-auth flag are read once at construction, while getSSLCtx
 * reads its manager choices on every call. For each transport and side, getSSLCtx picks either the
 * JVM's own key and trust managers or proxies that forward to managers registered as OSGi
 * services. prepareSocket and prepareServerSocket then apply the stored settings to each socket.
 * Subclasses supply only the Log, through getLog.
 */
package com.zalnoren.mprm.net.impl.tcp.sslutil;

import com.zalnoren.mprm.net.impl.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

import org.osgi.framework.BundleContext;

public abstract class SSLUtil {
    /**
     * Null when the property is unset or holds only separators, in which case the socket keeps its
     * own defaults.
     */
    private final String[] protocols;
    private final String[] cipherSuites;
    private final boolean needClientAuth;

    /**
     * Later changes to these properties have no effect on an instance that already exists.
     */
    public SSLUtil() {
        this.protocols = toStringArray(System.getProperty("mprm.ssltcp.protocols"));
        this.cipherSuites = toStringArray(System.getProperty("mprm.ssltcp.cipherSuites"));
        // Boolean.getBoolean is true only when the property equals "true", ignoring case; unset
        // means false.
        this.needClientAuth = Boolean.getBoolean("mprm.ssltcp.needClientAuth");
    }

    public SSLContext getSSLCtx(String transport, boolean client, BundleContext bc)
    throws KeyManagementException, NoSuchAlgorithmException {
        getLog().debug("getSSLCtx ...");

        SSLContext sslCon = SSLContext.getInstance("SSL");

        // Passed to both proxies to select their OSGi services, e.g. "mPRM TLS Client" for a
        // client context.
        final String domain = "mPRM TLS " + (client ? "Client" : "Server");
        KeyManager[] km;
        // For transport "tcp" on the client side, the property read here is
        // mbs.tcp.client.useDefaultKeyManager.
        if (Boolean.getBoolean("mbs." + transport + "." + (client ? "client" : "server") + ".useDefaultKeyManager")) {
            getLog().debug("  -> using default (JVM) key manager");
            km = defaultKeyManagers();
        } else {
            getLog().debug("  -> using proxy key manager");
            km = new KeyManager[] {
                new X509KeyManagerProxy(domain, getLog(), bc)
            };
        }

        TrustManager[] tm;
        if (Boolean.getBoolean("mbs." + transport + "." + (client ? "client" : "server") + ".useDefaultTrustManager")) {
            getLog().debug("  -> using default (JVM) trust manager");
            // A null trust manager array makes SSLContext.init use the installed default trust
            // managers.
            tm = null;
        } else {
            getLog().debug("  -> using proxy trust manager");
            tm = new TrustManager[] {
                new X509TrustManagerProxy(domain, getLog(), bc)
            };
        }

        // A null SecureRandom lets the context use its default source of randomness.
        sslCon.init(km, tm, null);

        return sslCon;
    }

    public void prepareSocket(SSLSocket sslSocket) {
        getLog().debug("prepareSocket ...");

        if (protocols != null) {
            // Errors while building the log text are swallowed, so logging can never stop the
            // socket from being configured.
            try { if (getLog().isDebugOn()) getLog().debug("Set socket protocols (" + sslSocket + "): " + Arrays.asList(protocols)); } catch (Exception e) {}
            sslSocket.setEnabledProtocols(protocols);
        }
        if (cipherSuites != null) {
            try { if (getLog().isDebugOn()) getLog().debug("Set socket cipherSuites (" + sslSocket + "): " + Arrays.asList(cipherSuites)); } catch (Exception e) {}
            sslSocket.setEnabledCipherSuites(cipherSuites);
        }

        // Only a server-mode socket is touched, and it is set to the configured value, so false
        // also overrides an earlier true.
        if (!sslSocket.getUseClientMode()) {
            try { if (getLog().isDebugOn()) getLog().debug("Set socket needClientAuth to true (" + sslSocket + ")"); } catch (Exception e) {}
            sslSocket.setNeedClientAuth(needClientAuth);
        }
    }

    public void prepareServerSocket(SSLServerSocket sslServerSocket) {
        getLog().debug("prepareServerSocket ...");

        if (protocols != null) {
            try { if (getLog().isDebugOn()) getLog().debug("Set server socket protocols (" + sslServerSocket + "): " + Arrays.asList(protocols)); } catch (Exception e) {}
            sslServerSocket.setEnabledProtocols(protocols);
        }
        if (cipherSuites != null) {
            try { if (getLog().isDebugOn()) getLog().debug("Set server socket cipherSuites (" + sslServerSocket + "): " + Arrays.asList(cipherSuites)); } catch (Exception e) {}
            sslServerSocket.setEnabledCipherSuites(cipherSuites);
        }

        // Unlike prepareSocket, the server socket is changed only when the flag is true; otherwise
        // its existing setting stays.
        if (!sslServerSocket.getUseClientMode()) {
            if (needClientAuth) {
                try { if (getLog().isDebugOn()) getLog().debug("Set server socket needClientAuth to true (" + sslServerSocket + ")"); } catch (Exception e) {}
                sslServerSocket.setNeedClientAuth(true);
            }
        }
    }

    protected abstract Log getLog();

    /**
     * The JVM's own key managers, from javax.net.ssl.keyStore and its password and type;
     * SSLContext.init takes no key at all from a null array.
     */
    private static KeyManager[] defaultKeyManagers() throws KeyManagementException {
        String path = System.getProperty("javax.net.ssl.keyStore");
        // Without javax.net.ssl.keyStore this returns null, so the context has no key to present.
        if (path == null) return null;
        // A missing password property gives an empty char array rather than null.
        char[] password = System.getProperty("javax.net.ssl.keyStorePassword", "").toCharArray();
        try {
            KeyStore ks = KeyStore.getInstance(System.getProperty("javax.net.ssl.keyStoreType", KeyStore.getDefaultType()));
            InputStream in = new FileInputStream(path);
            try {
                ks.load(in, password);
            } finally {
                // Closing in finally releases the file even when load throws.
                in.close();
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, password);
            return kmf.getKeyManagers();
        } catch (GeneralSecurityException e) {
            // Both failure kinds are wrapped in the KeyManagementException that getSSLCtx
            // declares, keeping only the message text.
            throw new KeyManagementException(e.toString());
        } catch (IOException e) {
            throw new KeyManagementException(e.toString());
        }
    }

    private static final String[] toStringArray(String str) {
        if (str == null) return null;
        List list = new ArrayList();
        // Example: " TLSv1.2, ,TLSv1.3" yields {"TLSv1.2", "TLSv1.3"}, because blank tokens are
        // dropped after trimming.
        for (StringTokenizer stringTok = new StringTokenizer(str, ","); stringTok.hasMoreTokens();) {
            String element = stringTok.nextToken().trim();
            if (element.length() != 0)
                list.add(element);
        }
        return list.isEmpty() ? null : (String[]) list.toArray(new String[list.size()]);
    }
}
