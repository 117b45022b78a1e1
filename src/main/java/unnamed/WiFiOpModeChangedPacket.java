/*
 * Wraps a received mode-change notice without parsing it. logInfo traces the packet name and, when
 * verbose, adds a framed length line.
 */
package unnamed;

import com.peldenex.wifi.api.DXTdebug;

/**
 * Received packet reporting a WiFi operation mode change.
 */

public class WiFiOpModeChangedPacket implements Packet {
	
	private byte[] data = null;
	private int length;
	
	/**
	 * length is stored as passed and never checked against data.length, so getLength can differ
	 * from the array size.
	 */
	public WiFiOpModeChangedPacket(byte[] data, int length){
		this.data = data;
		this.length = length;
	}

	@Override
	public byte[] getData() {
		return this.data;
	}

	@Override
	public int getLength() {
		return this.length;
	}

	@Override
	public void logInfo(boolean verbose) {
		if (verbose){
			DXTdebug.debug_trace("DXT: WiFiOPModeChangedPacket:");
			DXTdebug.debug_trace("DXT: *********************");
			DXTdebug.debug_trace("DXT:\tLength:"+this.length);
			DXTdebug.debug_trace("DXT: *********************");
		} else {
			DXTdebug.debug_trace("DXT: WiFiOPModeChangedPacket");
		}
	}

}
