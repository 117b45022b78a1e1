/*
 * Wraps a received notification whose bytes 8 to 11 hold an IPv4 address and bytes 12 to 19 a
 * 64-bit id. Both are decoded on each call from the caller's array, which is kept without copying.
 */
package unnamed;

import com.peldenex.wifi.api.DXTdebug;

public class NewDataPacket implements Packet
{

    private byte[] data = null;

    private int length;

    public NewDataPacket(byte[] data, int len)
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

    public String getIpAddress()
    {
        // Each byte is masked to 0–255, so a byte of 0xC0 prints as 192 rather than -64.
        String addr = String.valueOf(this.data[8] & 0xff) + "." +
                String.valueOf(this.data[9] & 0xff);
        addr += "." + String.valueOf(this.data[10] & 0xff);
        addr += "." + String.valueOf(this.data[11] & 0xff);

        return addr;
    }

    public long getDataId()
    {
        // Assembles the id big-endian. XOR acts like OR here because each byte lands in its own 8
        // bits. The lower bytes are masked so sign extension can't set higher bits, and the top
        // byte needs no mask because its sign bits shift past bit 63. Example: seven zero bytes
        // then 0x01 give 1.
        long dataId = ((long) this.data[12]) << (8 * 7) ^
                (long) (this.data[13] & 0xff) << (8 * 6) ^
                (long) (this.data[14] & 0xff) << (8 * 5) ^
                (long) (this.data[15] & 0xff) << (8 * 4) ^
                (long) (this.data[16] & 0xff) << (8 * 3) ^
                (long) (this.data[17] & 0xff) << (8 * 2) ^
                (long) (this.data[18] & 0xff) << (8 * 1) ^
                (long) (this.data[19] & 0xff);
        return dataId;
    }

    @Override
    public void logInfo(boolean detailed)
    {
        if (detailed) {
            DXTdebug.debug_trace("DXT: NewDataPacket:");
            DXTdebug.debug_trace("DXT: *********************");
            DXTdebug.debug_trace("DXT:\tLength:" + this.length);
            DXTdebug.debug_trace("DXT: *********************");
        }
        else {
            DXTdebug.debug_trace("DXT: NewDataPacket");
        }
    }
}
