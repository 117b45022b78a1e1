/*
 * Builds a 48-byte outgoing command with the authentication header and command code 22, leaving
 * all remaining bytes zero.
 */
package unnamed;

public class ResetPacket implements Packet
{
    private byte[] data = null;

    public ResetPacket()
    {
        data = new byte[48];

        Protocol.initAuthHeader(this);
        Protocol.setCommandCode(this, 22);
    }

    @Override
    public byte[] getData()
    {
        return this.data;
    }

    @Override
    public int getLength()
    {
        return this.data.length;
    }

    @Override
    public void logInfo(boolean verbose)
    {
    }
}
