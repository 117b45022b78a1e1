/*
 * Wraps a received reply and parses its body from offset 14 into a WiFiInfo, which getInfo
 * returns. logInfo traces either a one-line name or a framed block that shows the length.
 */
package unnamed;

import com.peldenex.wifi.api.DXTdebug;
import com.peldenex.wifi.protocol.WiFiInfo;

import java.io.IOException;

/**
 * Received packet holding a {@link WiFiInfo} parsed from offset 14.
 */

public class ParsedWiFiInfoPacket implements Packet {
	
	//Response data.
	private byte[] data = null;
	private int length;
	private WiFiInfo info;

	public ParsedWiFiInfoPacket(byte[] data, int length) {
		this.data = data;
		this.length = length;
		// Only IOException is caught. In that case the trace is printed and info stays null, so
		// getInfo can return null. Other exceptions pass out of the constructor.
		try {
			info = WiFiInfo.createFromReceivedPacket(this.data, 14);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public byte[] getData() {
		return this.data;
	}

	@Override
	public int getLength() {
		return this.length;
	}
	
	public WiFiInfo getInfo() {
		return this.info;
	}

	@Override
	public void logInfo(boolean verbose) {
		if (verbose){
			DXTdebug.debug_trace("DXT: WiFiInfoPacket:");
			DXTdebug.debug_trace("DXT: *********************");
			DXTdebug.debug_trace("DXT:\tLength:"+this.length);
			DXTdebug.debug_trace("DXT: *********************");
		} else {
			DXTdebug.debug_trace("DXT: WiFiInfoPacket");
		}
	}

}
