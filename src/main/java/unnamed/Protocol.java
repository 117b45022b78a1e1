/*
 * Static helpers for the header shared by all packets: bytes 0 to 5 hold the ASCII signature
 * "FC1307", byte 6 a sub code and byte 7 a command code. Readers return -1 and writers do nothing
 * when the array is null or too short, and isValidPacket combines those checks. The class also
 * holds process-wide state: packetSize, which CardInfoPacket sets from the firmware version, and
 * stored credentials capped at 16 characters.
 */
package unnamed;

import java.io.IOException;
import java.net.DatagramPacket;

public class Protocol
{
    public static int packetSize = 1250;

    private static String username = "admin";
    private static String password = "admin";

    static boolean isValidPacket( Packet p ) {
        if (p.getData() == null) return false;
        if (p.getData().length < 8) return false;
        if (!hasSignature(p)) return false;
        // The code is read as a signed byte, so a command byte of 0xFF also comes back as -1 and
        // fails here just like a missing header.
        if (getCommandCode(p) == -1) return false;
        if (getSubCode(p) == -1) return false;

        return true;
    }

    static boolean hasSignature( Packet p ) {
        if (p.getData() == null) return false;
        if (p.getData().length < "FC1307".length()) return false;
        String str = new String(p.getData(), 0, "FC1307".length());
        return "FC1307".equals(str);
    }

    public static int getCommandCode(Packet p) {
        if (p.getData() == null) return -1;
        if (p.getData().length < 8) return -1;
        // Returns the signed byte, so codes of 0x80 and above read as negative numbers.
        return p.getData()[7];
    }

    /**
     * The same check as getCommandCode, applied to a raw datagram before it is wrapped in a Packet
     * class.
     */
    public static int readCommandCode( DatagramPacket p ) {
        if (p.getData() == null) return -1;
        if (p.getData().length < 8) return -1;
        return p.getData()[7];
    }

    static void setCommandCode(Packet p, int cmd) {
        if (p.getData() == null) return;
        if (p.getData().length < 8) return;
        p.getData()[7] = (byte) cmd;
    }

    static int getSubCode( Packet p ) {
        if (p.getData() == null) return -1;
        if (p.getData().length < 7) return -1;
        return p.getData()[6];
    }

    /**
     * Writes the signature and sub code 1. Callers set the command code separately.
     */
    static void initAuthHeader(Packet p) {
        writeSignature(p);
        p.getData()[6] = 0x01;
    }

    static void initDataHeader(Packet p) {
        writeSignature(p);
        p.getData()[6] = 0x01;
    }

    /**
     * The length bytes sit at 14 (username) and 15 (password), with the text at 16 and 32. Each
     * copy takes length() bytes of the encoded string, so the array must reach at least 32 plus
     * the password's length.
     */
    static void writeCredentials( Packet p, String username, String password ) {
        writeSignature(p);
        p.getData()[6] = 0x01;
        p.getData()[14] = (byte) username.length();
        System.arraycopy(username.getBytes(), 0, p.getData(), 16, username.length());
        p.getData()[15] = (byte) password.length();
        System.arraycopy(password.getBytes(), 0, p.getData(), 32, password.length());
    }

    private static void writeSignature( Packet p ) {
        if (p.getData() == null) return;
        if (p.getData().length < "FC1307".length()) return;
        System.arraycopy("FC1307".getBytes(), 0, p.getData(), 0, "FC1307".length());
    }

    /**
     * 16 characters matches the width of each credential slot in the login packet.
     */
    public static void setUsername( String username ) throws IOException {
        if (username.length() > 16) {
            throw new IOException( "Invalid length of username, length=" + username.length() );
        }
        Protocol.username = username;
    }

    public static void setPassword( String password ) throws IOException {
        if (password.length() > 16) {
            throw new IOException( "Invalid length of password, length=" + password.length() );
        }
        Protocol.password = password;
    }

}
