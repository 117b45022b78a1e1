/*
 * Builds a fixed 48-byte outgoing command: Protocol fills in the authentication header, then
 * command code 24 is set.
 */
package unnamed;

public class InitPacket implements Packet
{
    private byte[] data = null;

    public InitPacket()
    {
        data = new byte[48];
        Protocol.initAuthHeader(this);
        Protocol.setCommandCode(this, 24);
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
