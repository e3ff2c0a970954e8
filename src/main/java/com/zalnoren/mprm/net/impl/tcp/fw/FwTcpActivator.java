package com.zalnoren.mprm.net.impl.tcp.fw;

import com.zalnoren.mprm.net.impl.Log;
import com.zalnoren.mprm.net.impl.tcp.TcpActivator;
import com.zalnoren.mprm.net.impl.tcp.TcpFactory;
import com.zalnoren.util.pool.ObjectPool;

import java.io.IOException;

/**
 * The Tcp activator. Responsible for constructing the protocol factory.
 */
public class FwTcpActivator extends TcpActivator {

  /**
   * Factory method for creating the TCP factory. Subclasses can override it to
   * provide specialized TCP implementations such as Secure TCP
   */
  protected TcpFactory createTcpFactory(final int defaultPort,
      final int defaultMtu, final int pingTimeout,
      final boolean tcpNoDelay, final ObjectPool buffersPool,
      final Log log) throws IOException {
    // Returns the plain framed TCP factory; the secure activator overrides this to build an SSL
    // factory from the same settings.
    return new FwTcpFactory(defaultPort, defaultMtu, pingTimeout, tcpNoDelay,
        buffersPool, log);
  }
}
