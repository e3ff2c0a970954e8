package com.zalnoren.mprm.net.impl.tcp.fw;

import com.zalnoren.mprm.net.impl.tcp.TcpBinding;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * A TCP binding: accepts connections on its server socket.
 */
public class FwTcpBinding extends TcpBinding implements Runnable {
  /** The server socket; FwTcpFactory binds the plain one, a subclass its own in doSetup. */
  protected ServerSocket serverSocket;

  public FwTcpBinding(FwTcpFactory factory, int port) {
    super(factory, port);
  }

  /**
   * Starts accepting on the socket that the factory bound; a subclass that binds its
   * own socket starts accepting itself.
   */
  protected void doSetup() throws IOException {
    // Null when a subclass binds its own socket; then no thread is started here.
    if (serverSocket != null) {
      new Thread(this, "TCP socket accepter: " + port).start();
    }
  }

  /**
   * Accepts connections until closed; each one's handshake runs as a job of its own.
   */
  public void run() {
    // close sets state 5 and closes the server socket, which makes accept throw and ends the loop
    // without an error line.
    while (state != 5) {
      try {
        Socket socket = serverSocket.accept();
        final FwTcpConnection conn = new FwTcpConnection(factory, socket, this);
        // Each handshake runs as its own job, so a slow peer does not hold up accepting others.
        factory.startJob(new Runnable() {
          public void run() {
            try {
              conn.start(listener);
            } catch (IOException ioe) {
              factory.log.warning("Could not open " + conn.url, ioe);
              // A connection whose start failed is never reported as accepted.
              return;
            }
            listener.connectionAccepted(FwTcpBinding.this, conn);
          }
        }, "TCP setup: " + conn.url);
      } catch (IOException ioe) {
        if (state != 5) {
          // An accept error while still open closes the binding, which ends the loop.
          factory.log.error(this + ": error accepting. Closing.", ioe);
          close();
        }
      }
    }
  }

  protected void doClose() {
    try {
      if (serverSocket != null) {
        serverSocket.close();
      }
    } catch (IOException ioe) {
      factory.log.debug(this + ": error closing server socket", ioe);
    }
  }
}
