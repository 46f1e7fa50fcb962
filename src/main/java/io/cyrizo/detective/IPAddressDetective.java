package io.cyrizo.detective;

import java.util.regex.Pattern;

/**
 * Tells whether a text is a host address.
 */
public class IPAddressDetective {

	private static final String OCTET = "(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)";
	private static final Pattern IPV4 = Pattern.compile("(" + OCTET + "\\.){3}" + OCTET + "(:\\d{1,5})?");
	/** Lower case only, so that class names such as "com.acme.Worker" are not taken for hosts. */
	private static final Pattern HOST_NAME = Pattern.compile("([a-z0-9]([a-z0-9-]*[a-z0-9])?\\.)+[a-z]{2,63}(:\\d{1,5})?");

	/**
	 * True for an IPv4 address or a dotted host name, either with an optional ":port".
	 */
	public static boolean isHost(String text) {
		return text != null && (IPV4.matcher(text).matches() || HOST_NAME.matcher(text).matches());
	}
}
