// Replacement for the missing tenx.common library, written from this project's callers.
package tenx.common.utils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Machine facts.
 */
public final class TenxUtilities {
	private TenxUtilities() {
	}

	/** The first IPv4 address of an interface that is up and not loopback; 127.0.0.1 without one. */
	public static String getIPv4Address() {
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
				if (ni.isUp() && !ni.isLoopback())
					for (InetAddress a : Collections.list(ni.getInetAddresses()))
						if (a instanceof Inet4Address)
							return a.getHostAddress();
		} catch (SocketException e) {
			// no network: fall through
		}
		return "127.0.0.1";
	}
}
