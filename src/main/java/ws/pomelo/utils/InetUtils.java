/*
 * Picks one local address by walking every interface and its addresses in the order the platform
 * lists them. Any exception, including a null interface list reaching Collections.list, ends the
 * search with "".
 */
package ws.pomelo.utils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

public class InetUtils {

	/**
	 * The first address of the device's interfaces that is not a loopback one, IPv4 or IPv6 as
	 * asked, an IPv6 one without its zone suffix ("fe80::1%wlan0" gives "fe80::1"). "" when there
	 * is none.
	 */
	public static String getIPAddress(boolean useIPv4) {
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
					// An address is taken when its family matches: an Inet4Address when useIPv4 is
					// true, any other address when it is false.
					if (addr.isLoopbackAddress() || (addr instanceof Inet4Address) != useIPv4)
						continue;
					String s = addr.getHostAddress();
					int zone = s.indexOf('%');
					return zone < 0 ? s : s.substring(0, zone);
				}
			}
		} catch (Exception e) {
		}
		return "";
	}
}
