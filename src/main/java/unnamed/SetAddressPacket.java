/*
 * Builds a 48-byte command with a 64-bit address written big-endian into bytes 8 to 15, then
 * applies the data header and command code 23.
 */
package unnamed;

public class SetAddressPacket implements Packet
{
    private byte[] data = null;

    public SetAddressPacket(long address)
    {
        data = new byte[48];
        ByteUtils.writeBigEndianLong(address, data, 8);

        Protocol.initDataHeader(this);
        Protocol.setCommandCode(this, 23);
    }

    @Override
    public byte[] getData()
    {
        return data;
    }

    @Override
    public int getLength()
    {
        return data.length;
    }

    @Override
    public void logInfo(boolean verbose)
    {
    }
}
