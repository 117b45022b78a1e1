package unnamed;

/**
 * Seek command carrying an LBA and a sector count.
 */

public class SeekPacket implements Packet {
	
	private byte[] data = null;
	
	private long lba = 0;
	private int count = 0;
	
	/**
	 * count is never set in this class, so bytes 12..13 stay zero.
	 */
	public SeekPacket(){
		//Build empty packet
		this.data = new byte[52];
		
		//Insert header
		Protocol.initAuthHeader(this);
		Protocol.setCommandCode(this, 32);
		
		//Set LBA
		this.writeLba();
		
		//Set sector count
		this.writeCount();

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
	 * The LBA is not range-checked. Only its low 32 bits are written, to bytes 8..11.
	 */
	public void setLba(long lba) {
		this.lba = lba;
		this.writeLba();
	}
	
	public void writeLba(){
		ByteUtils.writeBigEndianInt(this.lba,this.data,8);
	}
	
	public void writeCount() {
		ByteUtils.writeBigEndianShort(this.count,this.data,12);
	}
	
	@Override
	public void logInfo(boolean verbose) {

	}

}
