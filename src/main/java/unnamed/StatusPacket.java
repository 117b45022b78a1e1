/*
 * Decodes a received status reply into four big-endian 16-bit version and type fields.
 */
package unnamed;

/**
 * Device status packet carrying version information.
 *
 */

public class StatusPacket implements Packet {
	
	private byte[] data = null;
	private int length;
	private int firmwareVersion;
	private int hardwareVersion;
	private int protocolVersion;
	private int deviceType;
	
	public StatusPacket(byte[] data, int length){
		this.data = data;
		this.length = length;
		// Fields are read at offsets 10, 12, 8 and 14, in that order. A 12-byte array therefore
		// sets only firmwareVersion: the failing read at offset 12 skips protocolVersion at offset
		// 8, even though those bytes exist.
		try {
			//The values are stored as big endian two-byte integers.
			this.firmwareVersion = ByteUtils.readBigEndianShort(this.data, 10);
			this.hardwareVersion = ByteUtils.readBigEndianShort(this.data,12);
			this.protocolVersion = ByteUtils.readBigEndianShort(this.data, 8);
			this.deviceType = ByteUtils.readBigEndianShort(this.data, 14);
		} catch (Exception e) {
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
	
	public int getHardwareVersion(){
		return this.hardwareVersion;
	}
	
	public int getDeviceType(){
		return this.deviceType;
	}
	
	public int getProtocolVersion(){
		return this.protocolVersion;
	}

	@Override
	public void logInfo(boolean verbose) {
	}

}
