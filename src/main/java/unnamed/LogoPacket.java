/*
 * Wraps a received logo reply in place, with no copy. The getters decode their fields on every
 * call, and isValid needs the Protocol header and 42 received bytes.
 */
package unnamed;

/**
 * Logo data reply (command 32): big-endian fields at 8 (the sector), 12 (the bytes carried) and
 * 14, then the bytes from 16.
 */
public class LogoPacket implements Packet
{

    private byte[] data = null;

    private int length;

    /**
     * len is the number of bytes received, which may be smaller than the array. The getters read
     * fixed offsets no matter what len is.
     */
    public LogoPacket(byte[] data, int len)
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
        if (Protocol.isValidPacket(this) == false) return false;
        if (this.length < 42) return false;
        return true;
    }

    public int getLba()
    {
        return ByteUtils.readBigEndianInt(this.data, 8);
    }

    public int getByteCount()
    {
        return ByteUtils.readBigEndianShort(this.data, 12);
    }

    public int getWordC()
    {
        return ByteUtils.readBigEndianShort(this.data, 14);
    }

    @Override
    public void logInfo(boolean detailed)
    {
    }

}
