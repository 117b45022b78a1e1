package com.mellania.wsd;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.peldenex.wifi.api.DXTdebug;

import java.io.BufferedReader;
import java.io.FileReader;
import java.lang.reflect.Method;

/**
 * The phone's own hotspot, through WifiManager's hotspot calls. Those calls are not public API and
 * newer platforms refuse or lack them: then the hotspot reports off and switching does nothing.
 */
public class WifiApManager {
	private final WifiManager wifiManager;

	public WifiApManager(Context context) {
		// The application context is used, so this object does not hold on to the context it was
		// given.
		wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	public boolean isWifiApEnabled() {
		try {
			// The method is looked up by name on each call. A platform without it, or one that
			// refuses the call, ends in the catch and reads as off.
			Method method = wifiManager.getClass().getMethod("isWifiApEnabled");
			return (Boolean) method.invoke(wifiManager);
		} catch (Throwable e) {
			// Throwable is caught, so linkage errors and security refusals alike give false.
			DXTdebug.debug_autoConnect("isWifiApEnabled refused: " + e);
			return false;
		}
	}

	/**
	 * The hotspot's configuration; an empty one when the platform gives none, so callers that
	 * read its SSID and key find nothing that matches.
	 */
	public WifiConfiguration getWifiApConfiguration() {
		WifiConfiguration config = null;
		try {
			Method method = wifiManager.getClass().getMethod("getWifiApConfiguration");
			config = (WifiConfiguration) method.invoke(wifiManager);
		} catch (Throwable e) {
			DXTdebug.debug_autoConnect("getWifiApConfiguration refused: " + e);
		}
		return config != null ? config : new WifiConfiguration();
	}

	/**
	 * Station Wi-Fi is turned off first, as the hotspot cannot run beside it.
	 */
	public boolean turnOnHotspot(WifiConfiguration config) {
		return setWifiApEnabled(config, true);
	}

	public boolean turnOffHotspot(WifiConfiguration config) {
		return setWifiApEnabled(config, false);
	}

	private boolean setWifiApEnabled(WifiConfiguration config, boolean enabled) {
		try {
			// The method is looked up before station Wi-Fi is switched off, so a platform without
			// it leaves station Wi-Fi as it was.
			Method method = wifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
			if (enabled) {
				wifiManager.setWifiEnabled(false);
			}
			return (Boolean) method.invoke(wifiManager, config, enabled);
		} catch (Throwable e) {
			DXTdebug.debug_autoConnect("setWifiApEnabled refused: " + e);
			return false;
		}
	}

	/**
	 * True when the device with this MAC is a client of the hotspot, read from the ARP table
	 * (lines "IP type flags MAC mask device"; flags 0x2 is a complete entry). Platforms that hide
	 * the table report no client.
	 */
	public boolean getClientList(String mac) {
		// A null or empty MAC never matches, and the table is not opened.
		if (mac == null || mac.length() == 0) {
			return false;
		}
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader("/proc/net/arp"));
			String line;
			while ((line = reader.readLine()) != null) {
				// Splitting on runs of spaces leaves the header line with "HW" as its third field,
				// so it never matches.
				String[] fields = line.split(" +");
				// The MAC is compared ignoring case, so upper- and lower-case hex forms match.
				if (fields.length >= 4 && fields[2].equals("0x2") && fields[3].equalsIgnoreCase(mac)) {
					return true;
				}
			}
		} catch (Exception e) {
			DXTdebug.debug_autoConnect("client list refused: " + e);
		} finally {
			try {
				// Close errors are ignored because the result is already decided.
				if (reader != null) reader.close();
			} catch (Exception e) {
			}
		}
		return false;
	}
}
