// Stand-in for the licence library's machine information, read from this machine; see the README.
package com.sanyet.lamb.util;

import java.io.File;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class NetworkUtil {

	/**
	 * The hardware addresses of the network interfaces, as "00-11-22-33-44-55".
	 */
	public static String[] getMacAddresses() {
		List<String> macs = new ArrayList<>();
		try {
			for (NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				byte[] mac = network.getHardwareAddress();
				if (mac != null && mac.length > 0 && !network.isLoopback()) {
					StringBuilder text = new StringBuilder();
					for (byte b : mac) {
						text.append(text.length() == 0 ? "" : "-").append(String.format("%02X", b));
					}
					macs.add(text.toString());
				}
			}
		} catch (Exception e) {
		}
		return macs.toArray(new String[0]);
	}

	/**
	 * The "model name" of /proc/cpuinfo, or the architecture where that is not readable.
	 */
	public static String getCPUModelName() {
		try {
			for (String line : FileUtils.readLines(new File("/proc/cpuinfo"), StandardCharsets.UTF_8)) {
				if (line.startsWith("model name")) {
					return line.substring(line.indexOf(':') + 1).trim();
				}
			}
		} catch (Exception e) {
		}
		return System.getProperty("os.arch");
	}
}
