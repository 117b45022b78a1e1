/*
 * The request that asks the card for its info. Its payload is only the three ASCII bytes "WSD",
 * with no signature header or command byte.
 */
package unnamed;

import com.peldenex.wifi.api.DXTdebug;

public class GetCardInfoPacket implements Packet
{
    private byte[] data = null;

    public GetCardInfoPacket()
    {
        // Encoded with the platform default charset, which gives one byte per letter for these
        // ASCII letters.
        this.data = "WSD".getBytes();
    }

    @Override
    public final byte[] getData()
    {
        return this.data;
    }

    @Override
    public int getLength()
    {
        return this.data.length;
    }

    @Override
    public void logInfo(boolean detailed)
    {
        DXTdebug.debug_trace("DXT:GetCardInfoPacket:");
        DXTdebug.debug_trace("DXT:*********************");
        DXTdebug.debug_trace("DXT:\tLength:" + this.data.length);
        DXTdebug.debug_trace("DXT:*********************");
    }

}
