/*
 * Builds card info replies byte by byte and checks what CardInfoPacket parses from them: address
 * fields, firmware, capacity, product name and a trailing tag list. Constructing a packet also
 * sets the static Protocol.packetSize from the firmware's major version, so that shared value is
 * put back after every test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class CardInfoPacketTest {

    /**
     * Runs after each test so that a 4.x reply, which leaves Protocol.packetSize at 8192, cannot
     * leak into the next test; 1250 is the value a pre-4 firmware yields.
     */
    @After
    public void resetPacketSize() {
        Protocol.packetSize = 1250;
    }

    /** A card info reply as the card sends it: header, IP, MAC, firmware, capacity, name, tags. */
    static byte[] reply(String firmware, String name, byte[] tags) {
        // The 128 bytes must hold the 43 header bytes plus the name and the tags; firmware and
        // name are copied with String.length(), which equals their byte count only for single-byte
        // text.
        byte[] d = new byte[128];
        System.arraycopy("FC1307".getBytes(), 0, d, 0, 6);
        d[6] = 1;
        d[7] = 1;
        byte[] ipMac = {(byte) 192, (byte) 168, 11, (byte) 254, 0x00, 0x1A, 0x2B, 0x3C, 0x4D, (byte) 0xEF};
        System.arraycopy(ipMac, 0, d, 14, ipMac.length);
        System.arraycopy(firmware.getBytes(), 0, d, 26, firmware.length());
        ByteUtils.writeLittleEndianInt(15523840L, d, 37);
        d[41] = 1;
        d[42] = (byte) name.length();
        System.arraycopy(name.getBytes(), 0, d, 43, name.length());
        System.arraycopy(tags, 0, d, 43 + name.length(), tags.length);
        return d;
    }

    @Test
    public void parsesFieldsAndTags() {
        // count 3: tag 2 (32-bit value), tag 3 (empty), tag 4 (32-bit value)
        byte[] tags = {3, 2, 4, 1, 2, 3, 4, 3, 0, 4, 4, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xfe};
        byte[] d = reply("Ver 4.1.2", "WSD-CARD", tags);
        CardInfoPacket p = new CardInfoPacket(d, d.length);
        assertTrue(p.isValid());
        assertEquals("192.168.11.254", p.getIp());
        assertEquals("00:1A:2B:3C:4D:EF", p.getMacAddress());
        assertEquals("Ver 4.1.2", p.getFirmwareVersion());
        assertEquals(4, p.getMajorVersion());
        assertEquals("WSD-CARD", p.getProductName());
        assertEquals(15523840L, p.getSdCapacity());
        assertFalse(p.isWriteProtected());
        // Tag values are read most significant byte first, so bytes 1, 2, 3, 4 give 0x01020304;
        // tag 4's FF FF FF FE comes back as -2, a signed value.
        assertEquals(0x01020304L, p.getTag2Value());
        assertEquals(1, p.hasTag3());
        assertEquals(-2, p.getTag4Value());
    }

    @Test
    public void majorVersionSetsPacketSize() {
        byte[] d = reply("Ver 4.0.0", "X", new byte[] {0});
        assertTrue(new CardInfoPacket(d, d.length).supportsHighSpeed());
        assertEquals(8192, Protocol.packetSize);
        // There is no "Ver " prefix here, yet the major version still reads as 3 and the size
        // falls back to 1250.
        d = reply("3.9.9", "X", new byte[] {0});
        assertFalse(new CardInfoPacket(d, d.length).supportsHighSpeed());
        assertEquals(1250, Protocol.packetSize);
    }

    @Test
    public void shortReplyKeepsDefaultsAndIsInvalid() {
        byte[] d = reply("Ver 4.1.2", "WSD-CARD", new byte[] {0});
        // Only 41 bytes count as received, so byte 42, the name length, is missing: the packet is
        // invalid and the name stays empty.
        CardInfoPacket p = new CardInfoPacket(d, 41);
        assertFalse(p.isValid());
        assertEquals("", p.getProductName());
        // A product name longer than the reply is clipped to the bytes received.
        d[42] = 100;
        // The name starts at byte 43, so a 51-byte reply holds exactly its 8 bytes despite the
        // length byte of 100.
        assertEquals("WSD-CARD", new CardInfoPacket(d, 51).getProductName());
    }
}
