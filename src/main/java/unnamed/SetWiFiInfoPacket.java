package unnamed;

import com.peldenex.wifi.api.DXTdebug;
import com.peldenex.wifi.protocol.WiFiInfo;

/**
 * Change the WiFi settings of the device - see the {@link WiFiInfo} object.
 */

public class SetWiFiInfoPacket implements Packet {
	
	private byte[] data = null;
	
	public SetWiFiInfoPacket(){	
		// 512 bytes, made of the header area followed by the WiFi configuration copied in at
		// offset 48.
		this.data = new byte[512];
		Protocol.initAuthHeader(this);
		Protocol.setCommandCode(this, 10);
	}

	@Override
	public byte[] getData() {
		return this.data;
	}

	@Override
	public int getLength() {
		return this.data.length;
	}

	@Override
	public synchronized void logInfo(boolean verbose) {
		if (verbose){
			DXTdebug.debug_trace("DXT: SetWiFiInfoPacket:");
			DXTdebug.debug_trace("DXT: *********************");
			DXTdebug.debug_trace("DXT:\tLength:"+this.getLength());
			DXTdebug.debug_trace("DXT: *********************");
		} else {
			DXTdebug.debug_trace("DXT: SetWiFiInfoPacket");
		}
	}
	
	/**
	 * Copy the WiFi configuration into the packet body at offset 48.
	 */
	public void setInfo(WiFiInfo info){
		// The info data must fit in 464 bytes (512 - 48). A longer array makes arraycopy throw
		// IndexOutOfBoundsException.
		System.arraycopy(info.getData(), 0, this.data, 48, info.getData().length);
	}

}
