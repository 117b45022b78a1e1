/*
 * Wraps a received reply and records whether the big-endian 16-bit status at offset 12 is zero.
 */
package unnamed;

public class AckPacket implements Packet
{
    private byte[] data = null;
    private int length;
    private boolean ok;

    public AckPacket(byte[] data, int length)
    {
        this.data = data;
        this.length = length;
        try
        {
            // An array shorter than 14 bytes throws here. The trace is printed and ok keeps its
            // default of false.
            int status = ByteUtils.readBigEndianShort(this.data, 12);
            if (status == 0)
                ok = true;
            else
                ok = false;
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

    @Override
    public void logInfo(boolean verbose)
    {
    }
}
