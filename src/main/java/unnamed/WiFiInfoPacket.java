package unnamed;

import com.peldenex.wifi.api.DXTdebug;

/**
 * Received WiFi info packet; the byte at offset 14 is kept as the status.
 */

public class WiFiInfoPacket implements Packet {
	
	//Response data.
	private byte[] data = null;
	/**
	 * Caller-supplied count, kept separately from data.length and never checked against it.
	 */
	private int length;
	private int status = -1;
	
	/**
	 * Keeps the caller's array without copying it. Later changes to that array show through
	 * getData.
	 */
	public WiFiInfoPacket(byte[] data, int length){
		this.data = data;
		this.length = length;
		try {
			// The byte is signed, so raw values above 0x7F give a negative status. If data is null
			// or shorter than 15 bytes, the exception is caught and status stays -1.
			this.status = this.data[14];
		} catch (Exception ex) {
			ex.printStackTrace();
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
	
	/**
	 * Get WiFi status from packet.
	 * @return returns status
	 */
	public int getStatus(){
		return this.status;
	}


}
