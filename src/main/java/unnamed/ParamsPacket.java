/*
 * Decodes a received parameter reply into four big-endian 16-bit values read at fixed offsets.
 * Channel, security mode and SSID length are exposed through getters.
 */
package unnamed;

public class ParamsPacket implements Packet
{
    private byte[] data = null;
    private int length;
    private int maxPower;
    private int channel;
    private int securityMode;
    private int ssidLength;

    public ParamsPacket(byte[] data, int length)
    {
        this.data = data;
        this.length = length;
        // Reads run at offsets 10, 12, 14 and then 8. A short array stops at the first failing
        // read and leaves that field and all later ones at 0. For example, a 14-byte array sets
        // maxPower and channel, but leaves securityMode and ssidLength at 0.
        try
        {
            this.maxPower = ByteUtils.readBigEndianShort(this.data, 10);
            this.channel = ByteUtils.readBigEndianShort(this.data, 12);
            this.securityMode = ByteUtils.readBigEndianShort(this.data, 14);
            this.ssidLength = ByteUtils.readBigEndianShort(this.data, 8);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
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

    public int getChannel()
    {
        return channel;
    }

    public int getSecurityMode()
    {
        return securityMode;
    }

    public int getSsidLength()
    {
        return ssidLength;
    }

    @Override
    public void logInfo(boolean verbose)
    {
    }
}
