package com.zalnoren.mprm.net.impl;

import org.osgi.framework.BundleContext;

/**
 * Log of a protocol bundle. The log that getLog returns prints lines on standard output,
 * tagged with the category; debug lines only when the framework or system property
 * <code>mprm.log.debug</code> is <code>true</code>.
 */
public abstract class Log {
	/** Property that switches debug lines on. */
	public static final String DEBUG_PROP = "mprm.log.debug";

	public abstract void debug(String message);

	public abstract void debug(String message, Throwable t);

	public abstract void warning(String message, Throwable t);

	public abstract void error(String message, Throwable t);

	public abstract void debugArray(String message, byte[] array);

	public abstract boolean isDebugOn();

	public abstract void close();

	/**
	 * Returns the log of the given category.
	 * @param bc the context through which the debug property is read.
	 * @param category tag of every line, e.g. "GM.NET.TCP".
	 * @param name short name of the log's owner.
	 */
	public static Log getLog(BundleContext bc, final String category, final String name) throws Exception {
		// Read once, when the log is created, so changing the property later has no effect; the
		// framework property wins over the system property.
		final boolean debug = "true".equalsIgnoreCase(bc.getProperty(DEBUG_PROP));
		return new Log() {
			public void debug(String message) {
				debug(message, null);
			}

			public void debug(String message, Throwable t) {
				if (debug) {
					print("DEBUG", message, t);
				}
			}

			public void warning(String message, Throwable t) {
				print("WARNING", message, t);
			}

			public void error(String message, Throwable t) {
				print("ERROR", message, t);
			}

			public void debugArray(String message, byte[] array) {
				if (debug) {
					StringBuffer hex = new StringBuffer(message).append(':');
					for (int i = 0; array != null && i < array.length; i++) {
						// The mask maps a signed byte to 0..255, so -1 prints "ff"; there is no
						// zero padding, so 0x0A prints "a". A null array prints only the message.
						hex.append(' ').append(Integer.toHexString(array[i] & 0xFF));
					}
					print("DEBUG", hex.toString(), null);
				}
			}

			public boolean isDebugOn() {
				return debug;
			}

			// Lines go straight to standard output, so there is nothing to release.
			public void close() {
			}

			private void print(String level, String message, Throwable t) {
				System.out.println("[" + category + "] " + level + " " + name + ": " + message
						+ (t != null ? " (" + t + ")" : ""));
			}
		};
	}
}
