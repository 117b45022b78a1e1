package unnamed;

import com.peldenex.wifi.api.DXTdebug;

/**
 * Read request for a number of sectors starting at an LBA.
 */

public class ReadDataPacket implements Packet {
	
	//Transfer ID (XID)
	private int transferId = 1;
	
	//Packet bytes
	private byte[] data = null;

	//Block sector
	private long lba = 0;
	/**
	 * Starts at 0, so setLba ignores any value above 0 until setMaxLba is called.
	 */
	private long maxLba = 0;
	private int count = 1;
	
	private boolean verbose;
	
	/**
	 * Writes the defaults into the packet: LBA 0, count 1 and transfer ID 1.
	 */
	public ReadDataPacket(boolean verbose){
		this.verbose = verbose;
		
		//Build empty packet
		this.data = new byte[52];
		
		//Insert header
		Protocol.initAuthHeader(this);
		Protocol.setCommandCode(this, 4);
		
		//Set LBA
		this.writeLba();
		
		//Set sector count
		this.writeCount();
		
		//Set XID
		this.writeTransferId();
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
	 * Set the desired Logical Block Address (LBA) of the first sector requested.
	 * Values above the maximum LBA are ignored.
	 */
	public void setLba(long lba){
		// A rejected LBA leaves both the field and the packet bytes unchanged.
		if (lba>maxLba){
			System.out.println("Dana: lba=" + lba);
			return;
		}else{
			this.lba = lba;
			this.writeLba();
		}
	}
	
	public void setMaxLba(long lba){
		maxLba = lba;
	}
	
	/**
	 * Helper method to write LBA into the byte array packet as a big endian four byte integer.
	 */
	public void writeLba(){
		// Only the low 32 bits of the LBA reach bytes 8..11.
		ByteUtils.writeBigEndianInt(this.lba,this.data,8);
	}
	
	public void setCount(int count){
		// 不超过 maxLba - lba + 1
		if (lba + count > maxLba){
			this.count = (int)( maxLba - lba + 1);
		}else{
			this.count = count;
		}
		
		this.writeCount();
	}
	
	public void writeCount(){
		// Only the low 16 bits of count reach bytes 12..13.
		ByteUtils.writeBigEndianShort(this.count,this.data,12);
	}
	
	public int getCount(){
		return this.count;
	}
	
	//Set this packet's transfer ID (XID)
	private void writeTransferId(){
		// The transfer ID occupies bytes 48..51.
		ByteUtils.writeBigEndianInt(this.transferId,this.data,48);
	}
	
	/**
	 * Advance to the next transfer ID, wrapping at 65536.
	 */
	public void advanceTransferId(){
		this.transferId++;
		// 65535 advances to 0, so IDs stay within 0..65535.
		this.transferId = this.transferId % (64*1024);
		this.writeTransferId();
	}
	
	/**
	 * Returns the starting Logical Block Address (LBA).
	 */
	public long getLba(){
		return this.lba;
	}
	
	/**
	 * Returns the current Transfer ID (XID).
	 */
	public int getTransferId(){
		return this.transferId;
	}

	@Override
	public synchronized void logInfo(boolean verbose) {
		if (verbose){
			DXTdebug.debug_trace("DXT: ReadDataPacket:");
			DXTdebug.debug_trace("DXT: *********************");
			DXTdebug.debug_trace("DXT:\tLength:"+this.getLength());
			DXTdebug.debug_trace("DXT:\tLBA:"+this.lba);
			DXTdebug.debug_trace("DXT:\tCount:"+this.count);
			DXTdebug.debug_trace("DXT:\tTransferID:"+this.getTransferId());
			DXTdebug.debug_trace("DXT: *********************");
		}
	}

}
