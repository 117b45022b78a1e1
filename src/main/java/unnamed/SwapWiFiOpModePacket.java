package unnamed;

import com.peldenex.wifi.api.DXTdebug;

/**
 * Switch the WiFi operation mode of the device.
 */

public class SwapWiFiOpModePacket implements Packet{

	private byte[] data = null;
	
	/**
	 * When enable is false, bytes 8..10 stay zero. When it is true, only the low byte of mode is
	 * stored, at offset 10.
	 */
	public SwapWiFiOpModePacket(boolean enable, int mode){
		//wifi mode swap packet, header and end only.
		this.data = new byte[48];
		
		//Intialize the command indicator.
		if (enable){
			this.data[8] = 'A';
			this.data[9] = 'P';
			//Mode
			this.data[10] = (byte)mode;
		}
		
		//Insert header and command code.
		Protocol.initAuthHeader(this);
		Protocol.setCommandCode(this, 15);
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
			DXTdebug.debug_trace("DXT: SwapWiFiOPModePacket:");
			DXTdebug.debug_trace("DXT: *********************");
			DXTdebug.debug_trace("DXT:\tLength:"+this.getLength());
			DXTdebug.debug_trace("DXT: *********************");
		} else {
			DXTdebug.debug_trace("DXT: SwapWiFiOPModePacket");
		}
	}

}
