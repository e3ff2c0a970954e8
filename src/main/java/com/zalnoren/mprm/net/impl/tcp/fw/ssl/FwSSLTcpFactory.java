/*
 * Serves "ssltcp" URLs. At construction it obtains a client and a server SSLContext from the
 * activator's SSLUtil. Bindings get server sockets from the server context. Outgoing sockets come
 * from the client context, are configured by SSLUtil, and are optionally checked by a hostname
 * verifier. Whether verification happens is fixed once per class load by a system property, and
 * the verifier class is loaded by reflection.
 */
package com.zalnoren.mprm.net.impl.tcp.fw.ssl;

import com.zalnoren.mprm.net.impl.Log;
import com.zalnoren.mprm.net.impl.tcp.TcpBinding;
import com.zalnoren.mprm.net.impl.tcp.fw.FwTcpFactory;
import com.zalnoren.util.pool.ObjectPool;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.osgi.framework.BundleContext;

/**
 * SSLTCP variant of the TCP factory. Client and server SSL contexts are
 * obtained from the activator's SSLUtil.
 */
class FwSSLTcpFactory extends FwTcpFactory {
  static final String SSL_TCP_PROTOCOL_SCHEME = "ssltcp";
  static final String SSL_TCP_URL_START =
    SSL_TCP_PROTOCOL_SCHEME + ":";
  /**
   * Boolean.getBoolean yields true only when the property mbs.ssltcp.hostnameVerification equals
   * "true", ignoring case.
   */
  private static final boolean MAKE_HOSTNAME_VERIFICATION =
    Boolean.getBoolean("mbs.ssltcp.hostnameVerification");
    //false by default

  private FwSSLTcpActivator activator;

  private SSLContext clientSSLCtx;
  private SSLContext serverSSLCtx;

  private final HostnameVerifier hnv;
  private static final Constructor HNV_CONSTR;
  static {
    Constructor hnvConstr;
    if (MAKE_HOSTNAME_VERIFICATION) {
      try {
        hnvConstr =
          Class.forName("com.zalnoren.mprm.net.impl.tcp.sslutil.HostnameVerifierImpl").
          getConstructor(new Class[]{Log.class});
      } catch (Exception ex) {
        // If verification is enabled but the verifier class or its (Log) constructor cannot be
        // found, class initialization fails, and the factory cannot be created at all.
        throw ((ex instanceof RuntimeException) ?
          (RuntimeException)ex : new RuntimeException(ex.toString()));
      }
    } else {
      hnvConstr = null;
    }
    HNV_CONSTR = hnvConstr;
  }

  public FwSSLTcpFactory(
          int port, int defaultMtu,
          int pingTimeout,
          boolean tcpNoDelay, ObjectPool buffersPool, Log log,
          BundleContext bc,
          FwSSLTcpActivator activator)
    throws
      NoSuchAlgorithmException, KeyManagementException,
      IllegalArgumentException, InstantiationException,
      IllegalAccessException, InvocationTargetException {
    super(
      port, defaultMtu,
      pingTimeout,
      tcpNoDelay, buffersPool, log);
    this.activator = activator;
    // The boolean argument selects client (true) or server (false) setup, both for the "ssltcp"
    // scheme.
    this.clientSSLCtx =
      activator.getSSLUtil().getSSLCtx(SSL_TCP_PROTOCOL_SCHEME, true, bc);
    this.serverSSLCtx =
      activator.getSSLUtil().getSSLCtx(SSL_TCP_PROTOCOL_SCHEME, false, bc);
    // One verifier per factory, given the activator's log. It is null when verification is
    // disabled.
    this.hnv =
      (HNV_CONSTR == null) ? null :
        (HostnameVerifier)HNV_CONSTR.newInstance(
          new Object[]{activator.getLog0()});
  }

  protected TcpBinding createTcpBinding(int port)
    {return new FwSSLTcpBinding(this, port, serverSSLCtx.getServerSocketFactory(), activator);}
  protected String getProtocolScheme() {return SSL_TCP_PROTOCOL_SCHEME;}
  protected void checkURL(String url) throws IOException {
    // Only URLs that begin with "ssltcp:" pass. A URL such as "tcp:host:port", or one layered
    // under another scheme, is rejected.
    if (!url.startsWith(SSL_TCP_URL_START)) {
      throw new IOException("SSLTCP can't be stacked on top of other protocols.");
    }
  }

  protected Socket getSocket(String address, int remotePort, int localPort)
    throws UnknownHostException, IOException {
    if (log.isDebugOn()) {
      log.debug("getSocket: " + address + ":" + remotePort + "/" + localPort + " ...");
    }

    // A positive localPort binds that local port with a null local address. Zero or a negative
    // value lets the system choose the local port.
    Socket socket =
      (localPort > 0) ?
      clientSSLCtx.getSocketFactory().createSocket(address, remotePort, null, localPort):
      clientSSLCtx.getSocketFactory().createSocket(address, remotePort);

    activator.getSSLUtil().prepareSocket((SSLSocket)socket);

    if (hnv != null) {
      activator.getLog0().debug("Verify hostname.");
      // With JSSE, getSession performs the SSL handshake if it has not happened yet, so the peer
      // certificate is available to the verifier.
      SSLSession session = ((SSLSocket)socket).getSession();
      if (!hnv.verify(address, session)) {
        activator.getLog0().error("  -> Bad hostname!", null);
        throw new IOException("Bad hostname!");
      } else {
        activator.getLog0().debug("  -> Hostname verified.");
      }
    }

    log.debug("  -> socket got");
    return socket;
  }
}
