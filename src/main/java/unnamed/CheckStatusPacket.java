/*
 * Wraps a received reply; isSuccess reports whether the big-endian 16-bit status at offset 12
 * equals zero.
 */
package unnamed;

public class CheckStatusPacket implements Packet
{
    private byte[] data = null;
    private int length;
    private boolean success;

    public CheckStatusPacket(byte[] data, int length)
    {
        this.data = data;
        this.length = length;
        try
        {
            // If data holds fewer than 14 bytes, this read throws. The trace is printed and
            // success stays false.
            int status = ByteUtils.readBigEndianShort(this.data, 12);
            success = (status == 0);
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

    public boolean isSuccess()
    {
        return success;
    }

    @Override
    public void logInfo(boolean verbose)
    {
    }
}
