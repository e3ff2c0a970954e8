package com.zalnoren.mprm.net.transport;

/**
 * Parses transport URLs of the form <code>scheme:host:port;name=value</code>.
 * The host is empty for a binding (<code>tcp::1502</code>) and the port may be left out.
 */
public class URLParser {
	/**
	 * Returns the host, or <code>null</code> when the URL names none.
	 */
	public static String getHost(String url) {
		String host = field(url, 1);
		return host.length() == 0 ? null : host;
	}

	/**
	 * Returns the port, or the default when the URL names none.
	 * @throws NumberFormatException if the port is not a number.
	 */
	public static int getIntPort(String url, int def) {
		String port = field(url, 2);
		return port.length() == 0 ? def : Integer.parseInt(port);
	}

	/**
	 * Returns the value of the <code>;name=value</code> parameter, or the default when it is missing.
	 * @throws NumberFormatException if the value is not a number.
	 */
	public static int getIntParameter(String url, String name, int def) {
		String key = ";" + name + "=";
		int start = url.indexOf(key);
		if (start < 0) {
			return def;
		}
		start += key.length();
		// The value runs to the next ';' or to the end of the URL. "tcp:h:1;localPort=40031" gives
		// 40031.
		int end = url.indexOf(';', start);
		return Integer.parseInt(url.substring(start, end < 0 ? url.length() : end).trim());
	}

	/**
	 * Returns the index-th ':' separated field of the URL before its parameters, or "".
	 */
	private static String field(String url, int index) {
		int semi = url.indexOf(';');
		// Parameters are cut off first, so a ':' inside a parameter value is never taken for a
		// field separator.
		String address = semi < 0 ? url : url.substring(0, semi);
		int start = 0;
		for (int i = 0; i < index; i++) {
			// indexOf gives -1 when no ':' is left, so start becomes 0 and the field is missing.
			// For "tcp:localhost:15041" and index 2, start becomes 4 and then 14, giving "15041".
			start = address.indexOf(':', start) + 1;
			if (start == 0) {
				return "";
			}
		}
		int end = address.indexOf(':', start);
		return address.substring(start, end < 0 ? address.length() : end).trim();
	}
}
