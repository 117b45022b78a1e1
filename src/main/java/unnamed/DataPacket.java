/*
 * Wraps a received data reply without copying it. Fields are decoded on demand from big-endian
 * offsets: LBA at 8, count at 12, data offset at 14, data length at 16 and transfer id at 18.
 * isValid checks the Protocol header and a 42-byte minimum.
 */
package unnamed;

import com.peldenex.wifi.api.DXTdebug;

public class DataPacket implements Packet
{

    private byte[] data = null;

    private int length;

    /**
     * Keeps the caller's array. len is the number of bytes received, which can be smaller than the
     * array, and the getters don't check it.
     */
    public DataPacket(byte[] data, int len)
    {
        this.data = data;
        this.length = len;
    }

    @Override
    public byte[] getData()
    {
        return this.data;
    }

    @Override
    public int getLength()
    {
        return this.length;
    }

    public boolean isValid()
    {
        // The header check looks at the whole array, while the size check uses the received count.
        if (!Protocol.isValidPacket(this)) return false;
        if (this.length < 42) return false;
        return true;
    }

    public int getLba()
    {
        return ByteUtils.readBigEndianInt(this.data, 8);
    }

    public int getCount()
    {
        return ByteUtils.readBigEndianShort(this.data, 12);
    }

    public int getDataOffset()
    {
        return ByteUtils.readBigEndianShort(this.data, 14);
    }

    public int getDataLength()
    {
        return ByteUtils.readBigEndianShort(this.data, 16);
    }

    public int getTransferId()
    {
        return ByteUtils.readBigEndianInt(this.data, 18);
    }

    @Override
    public void logInfo(boolean detailed)
    {
        // A non-detailed call logs nothing for this packet.
        if (detailed) {
            DXTdebug.debug_trace("DXT: DataPacket:");
            DXTdebug.debug_trace("DXT: *********************");
            DXTdebug.debug_trace("DXT:\tLength:" + this.length);
            DXTdebug.debug_trace("DXT:\tLBA:" + getLba());
            DXTdebug.debug_trace("DXT:\tCount:" + getCount());
            DXTdebug.debug_trace("DXT:\tDataOffset:" + getDataOffset());
            DXTdebug.debug_trace("DXT:\tDataLength:" + getDataLength());
            DXTdebug.debug_trace("DXT:\tTransferID:" + getTransferId());
            DXTdebug.debug_trace("DXT: *********************");
        }
    }
}
