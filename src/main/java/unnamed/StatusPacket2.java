package unnamed;

/**
 * Status reply with three big-endian fields at offsets 8, 12 and 14.
 */
public class StatusPacket2 implements Packet
{

    private byte[] data = null;

    private int length;

    public StatusPacket2(byte[] data, int len)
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

    /**
     * Needs the signature, codes and at least 42 bytes.
     */
    public boolean isValid()
    {
        if (Protocol.isValidPacket(this) == false) return false;
        if (this.length < 42) return false;
        return true;
    }

    public int getWordA()
    {
        int wordA = ByteUtils.readBigEndianInt(this.data, 8);
        return wordA;
    }

    public int getWordB()
    {
        return ByteUtils.readBigEndianShort(this.data, 12);
    }

    public int getWordC()
    {
        int wordB = ByteUtils.readBigEndianShort(this.data, 14);

        return wordB;
    }

    @Override
    public void logInfo(boolean detailed)
    {
    }

}
