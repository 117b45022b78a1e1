/*
 * Builds a 48-byte outgoing query with the authentication header and command code 11. logInfo
 * traces its name and, when verbose, the length, which is always 48.
 */
package unnamed;

import com.peldenex.wifi.api.DXTdebug;

/**
 * Query the WiFi settings.
 */

public class QueryWiFiInfoPacket implements Packet {
	
	private byte[] data = null;
	
	public QueryWiFiInfoPacket(){	
		this.data = new byte[48];
		Protocol.initAuthHeader(this);
		Protocol.setCommandCode(this, 11);
	}

	@Override
	public byte[] getData() {
		return this.data;
	}

	@Override
	public int getLength() {
		return this.data.length;
	}

	/**
	 * Synchronized, so traces from concurrent calls on the same instance do not interleave.
	 */
	@Override
	public synchronized void logInfo(boolean verbose) {
		if (verbose){
			DXTdebug.debug_trace("DXT: QueryWiFiInfoPacket:");
			DXTdebug.debug_trace("DXT: *********************");
			DXTdebug.debug_trace("DXT:\tLength:"+this.getLength());
			DXTdebug.debug_trace("DXT: *********************");
		} else {
			DXTdebug.debug_trace("DXT: QueryWiFiInfoPacket");
		}
	}

}
