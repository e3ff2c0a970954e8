/*
 * Accepts SSL connections on a port: after the base setup, it opens an SSL server socket from the
 * supplied factory and lets the activator's SSLUtil configure it. It stores the socket in the
 * inherited serverSocket field, then starts a thread that runs this binding as the accepter.
 */
package com.zalnoren.mprm.net.impl.tcp.fw.ssl;

import com.zalnoren.mprm.net.impl.tcp.fw.FwTcpBinding;
import com.zalnoren.mprm.net.impl.tcp.fw.FwTcpFactory;

import java.io.IOException;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;

class FwSSLTcpBinding extends FwTcpBinding {
  private final FwSSLTcpActivator activator;
  private SSLServerSocketFactory sslServerSockFactory;

  public FwSSLTcpBinding(
          FwTcpFactory factory,
          int port,
          SSLServerSocketFactory sslServerSockFactory,
          FwSSLTcpActivator activator) {
    super(factory, port);
    this.sslServerSockFactory = sslServerSockFactory;
    this.activator = activator;
  }
  
  protected void doSetup() throws IOException {
    super.doSetup();
    //accepter is run on 'this.port'
    SSLServerSocket ss =
      (SSLServerSocket)sslServerSockFactory.createServerSocket(port);
    activator.getSSLUtil().prepareServerSocket(ss);
    // The socket is assigned before the accepter thread starts, so the thread sees the prepared
    // socket.
    serverSocket = ss;
    new Thread(this, "SSLTCP socket accepter: " + port).start();
  }

}
