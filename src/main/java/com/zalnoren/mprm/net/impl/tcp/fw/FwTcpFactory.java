/*
 * Plain-socket TCP factory: a connection connects a Socket and wraps it in an FwTcpConnection, and
 * a binding gets its ServerSocket bound here, which is what lets FwTcpBinding.doSetup start its
 * accept thread.
 */
package com.zalnoren.mprm.net.impl.tcp.fw;

import com.zalnoren.mprm.net.impl.Log;
import com.zalnoren.mprm.net.impl.tcp.TcpBinding;
import com.zalnoren.mprm.net.impl.tcp.TcpConnection;
import com.zalnoren.mprm.net.impl.tcp.TcpFactory;
import com.zalnoren.util.pool.ObjectPool;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * The TCP factory: its connections and bindings run over plain sockets.
 */
public class FwTcpFactory extends TcpFactory {

  public FwTcpFactory(int port, int defaultMtu, int pingTimeout,
      boolean tcpNoDelay, ObjectPool buffersPool, Log log) {
    super(port, defaultMtu, pingTimeout, tcpNoDelay, buffersPool, log);
  }

  protected TcpConnection createTcpConnection(String address, int remotePort,
      int localPort) throws IOException {
    Socket socket = getSocket(address, remotePort, localPort);
    return new FwTcpConnection(this, getProtocolScheme() + ":" + address + ":" + remotePort, socket);
  }

  protected TcpBinding createTcpBinding(int port) throws IOException {
    FwTcpBinding binding = new FwTcpBinding(this, port);
    // Binding now makes a port that is already in use fail before the binding is returned.
    binding.serverSocket = new ServerSocket(port);
    return binding;
  }

  /**
   * Connects a socket to the address, from the local port when it is above 0.
   */
  protected Socket getSocket(String address, int remotePort, int localPort)
      throws UnknownHostException, IOException {
    // A null local address means any interface; a localPort of 0 or below lets the system choose
    // the local port as well.
    return (localPort > 0) ? new Socket(address, remotePort, null, localPort)
        : new Socket(address, remotePort);
  }
}
