/*
 * Builds the card's login request: a fixed 48-byte array that Protocol fills with the signature
 * header and the length-prefixed username and password, then stamps with command code 0x11.
 * getData hands out that same array for sending.
 */
package unnamed;

import com.peldenex.wifi.api.DXTdebug;

public class AuthenticatePacket implements Packet
{

    private byte[] data = null;

    public AuthenticatePacket(String username, String password)
    {
        // 48 bytes covers both credential slots: the username is copied from offset 16 and the
        // password from 32, so each fits only if it is at most 16 bytes long.
        this.data = new byte[48];
        Protocol.writeCredentials(this, username, password);
        Protocol.setCommandCode(this, 0x11);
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
    public synchronized void logInfo(boolean detailed)
    {
        if (detailed) {
            DXTdebug.debug_trace("DXT: AuthenticatePacket:");
            DXTdebug.debug_trace("DXT: *********************");
            DXTdebug.debug_trace("DXT:\tLength:" + getLength());
            DXTdebug.debug_trace("DXT: *********************");
        }
        else {
            DXTdebug.debug_trace("DXT: AuthenticatePacket");
        }
    }
}
