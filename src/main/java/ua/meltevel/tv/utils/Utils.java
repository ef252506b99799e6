package ua.meltevel.tv.utils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Addresses of this device's network interfaces.
 */
public class Utils {

	public static String getWifiMacAddress() {
		return getMacAddress("wlan0");
	}

	public static String getEthMacAddress() {
		return getMacAddress("eth0");
	}

	public static String getEth1MacAddress() {
		return getMacAddress("eth1");
	}

	/**
	 * The hardware address of the interface as hex pairs joined by ':', empty when there is none.
	 */
	private static String getMacAddress(String interfaceName) {
		StringBuilder sb = new StringBuilder();
		try {
			NetworkInterface intf = NetworkInterface.getByName(interfaceName);
			byte[] mac = intf == null ? null : intf.getHardwareAddress();
			if (mac != null)
				for (byte b : mac)
					sb.append(sb.length() == 0 ? "" : ":").append(String.format("%02X", b));
		} catch (SocketException ex) {
			return "";
		}
		return sb.toString();
	}

	/**
	 * The first non-loopback address of the given family, as text; empty when there is none.
	 */
	public static String getIPAddress(boolean useIPv4) {
		try {
			for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress addr : Collections.list(intf.getInetAddresses())) {
					if (!addr.isLoopbackAddress() && (addr instanceof Inet4Address) == useIPv4)
						return addr.getHostAddress();
				}
			}
		} catch (SocketException ex) {
			return "";
		}
		return "";
	}
}
