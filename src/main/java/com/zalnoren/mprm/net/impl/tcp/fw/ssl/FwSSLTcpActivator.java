/*
 * Plugs the SSL factory into the TCP activator and supplies that factory's logging and its
 * SSLUtil. The log comes from the framework if possible, else from a console fallback. The SSLUtil
 * instance resolves its log lazily through getLog0, so it can log before the activator's log field
 * is set.
 */
package com.zalnoren.mprm.net.impl.tcp.fw.ssl;

import com.zalnoren.mprm.net.impl.Log;
import com.zalnoren.mprm.net.impl.tcp.TcpFactory;
import com.zalnoren.mprm.net.impl.tcp.fw.FwTcpActivator;
import com.zalnoren.mprm.net.impl.tcp.sslutil.SSLUtil;
import com.zalnoren.util.pool.ObjectPool;

import java.io.IOException;

/**
 * SSLTCP variant of the TCP activator. SSL specific setup is delegated to
 * the SSLUtil instance held by this class.
 */
public class FwSSLTcpActivator extends FwTcpActivator {
  protected TcpFactory createTcpFactory(
    final int defaultPort,
    final int defaultMtu,
    final int pingTimeout,
    final boolean tcpNoDelay,
    final ObjectPool pool,
    final Log log) throws IOException {
    // Any construction failure, including SSL context setup, is rethrown as an IOException that
    // keeps only the exception's toString text.
    try {
      return
        new FwSSLTcpFactory(
          defaultPort,
          defaultMtu,
          pingTimeout,
          tcpNoDelay,
          pool,
          log,
          bc, this);
    } catch (Exception ex) {
      throw new IOException(ex.toString());
    }
  }

  /********************* Logging ********************************************/

  protected Log getLog() {
    // When the system property mbs.ssltcp.fallbackLog.force is true, the framework log is skipped
    // entirely.
    boolean forceFallbackLog = Boolean.getBoolean("mbs.ssltcp.fallbackLog.force");
    if (forceFallbackLog) return getFallbackLog();
    try {
      return Log.getLog(bc, "GM.NET.SSLTCP", "ssltcp");
    } catch (Exception ex) {
      final Log fallbackLog = getFallbackLog();
      fallbackLog.error("Can't initialize log", ex);
      return fallbackLog;
    }
  }

  Log getLog0() {
    // Reads the inherited log field under this object's lock. If it is still null, getLog builds a
    // new log on every such call.
    Log res = null;
    synchronized (this) {
      res = log;
    }
    if (res == null) {
      res = getLog();
    }
    return res;
  }

  private Log getFallbackLog() {
    return
      new Log() {
        // Debug output is on unless mbs.ssltcp.fallbackLog.debug is set to something other than
        // "true".
        private final boolean debug =
          "true".equals(
            System.getProperty("mbs.ssltcp.fallbackLog.debug",
            "true"));
        public void debug(String message) {
          System.out.println(message);
        }

        public void debug(String msg, Throwable t) {
          System.out.println(msg);
          if (t != null) t.printStackTrace();
        }

        // Warnings and errors go to standard output through debug, with the stack trace printed
        // when one is given.
        public void warning(String msg, Throwable t) {
          debug(msg, t);
        }

        public void error(String msg, Throwable t) {
          debug(msg, t);
        }

        public void debugArray(String msg, byte[] array) {
          // The array is concatenated by its default toString, so only its type and identity hash
          // are printed, not its bytes.
          debug(msg + ", array: " + array);
        }

        public boolean isDebugOn() {
          return debug;
        }

        public void close() {
        }
      };
  }
  /********************* End of Logging *************************************/

  /********************* SSL Util *******************************************/

  private final SSLUtil sslUtil =
    new SSLUtil() {
      // Routes SSLUtil logging to the activator's current log via getLog0.
      protected Log getLog() {
        return FwSSLTcpActivator.this.getLog0();
      }
    };

  SSLUtil getSSLUtil() {return sslUtil;}
  /********************* End of SSL Util ************************************/
}
