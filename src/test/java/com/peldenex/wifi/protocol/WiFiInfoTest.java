/*
 * Tests WiFiInfo's fixed 464-byte record. Fields set through the setters must come back unchanged
 * from createFromReceivedPacket. Setters given over-long text, a bad IP or a fourth station throw
 * IOException. Out-of-range length bytes in a received record are clamped to their slots rather
 * than read past them.
 */
package com.peldenex.wifi.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.junit.Test;

public class WiFiInfoTest {

    /**
     * Returns n copies of 'k', used to fill a field exactly to its limit or one past it.
     */
    private static String chars(int n) {
        return new String(new char[n]).replace('\0', 'k');
    }

    @Test
    public void recordRoundTripsThroughPacketBytes() throws IOException {
        WiFiInfo w = WiFiInfo.createNew();
        w.setWifiMode(WiFiInfo.WIFI_MODE_AP);
        w.setIP("192.168.11.254");
        w.setChannel(11);
        w.setMaxUsers(3);
        w.setApSSID(new WiFiInfoSSID("CardAP", "cardkey1"));
        w.addStaSSID(new WiFiInfoSSID("home", "homekey1"));
        w.addStaSSID(new WiFiInfoSSID("office", ""));
        // Name and key are at their longest accepted lengths, 31 and 63, next to an entry with an
        // empty key; the password is at 16.
        w.addStaSSID(new WiFiInfoSSID(chars(31), chars(63)));
        w.setUsername("admin");
        w.setPassword(chars(16));
        w.setGuestName("guest");
        w.setGuestPassword("guestpw");

        // The record as it sits in a received packet, after a 24-byte header.
        byte[] packet = new byte[24 + 464];
        // The record is copied in at offset 24, so the parser is shown to read from the given
        // offset and not from the packet's start.
        System.arraycopy(w.getData(), 0, packet, 24, 464);
        WiFiInfo r = WiFiInfo.createFromReceivedPacket(packet, 24);
        assertEquals(WiFiInfo.WIFI_MODE_AP, r.getWifiMode());
        assertEquals("192.168.11.254", r.getIP());
        assertEquals(11, r.getChannel());
        assertEquals(3, r.getMaxUsers());
        assertEquals("CardAP", r.getApSSID().getName());
        assertEquals("cardkey1", r.getApSSID().getKey());
        assertEquals(3, r.getNrStaSSID());
        assertEquals("home", r.getStaSSID(0).getName());
        assertEquals("homekey1", r.getStaSSID(0).getKey());
        assertEquals("office", r.getStaSSID(1).getName());
        assertEquals("", r.getStaSSID(1).getKey());
        assertEquals(chars(31), r.getStaSSID(2).getName());
        assertEquals(chars(63), r.getStaSSID(2).getKey());
        assertEquals("admin", r.getUsername());
        assertEquals(chars(16), r.getPassword());
        assertEquals("guest", r.getGuestName());
        assertEquals("guestpw", r.getGuestPassword());
        // Checks fixed bytes of the built record: bytes 19 to 21 hold the text KTC and byte 22
        // holds 1.
        assertEquals("KTC", new String(w.getData(), 19, 3));
        assertEquals(1, w.getData()[22]);
    }

    @Test
    public void lengthLimits() throws IOException {
        WiFiInfo w = WiFiInfo.createNew();
        // Each length is one past what the round trip accepted: 32 for a name, 64 for a key, 17
        // for user and guest fields.
        expectIOException(() -> w.setApSSID(new WiFiInfoSSID(chars(32), "")));
        expectIOException(() -> w.setApSSID(new WiFiInfoSSID("ap", chars(64))));
        expectIOException(() -> w.addStaSSID(new WiFiInfoSSID(chars(32), "")));
        expectIOException(() -> w.addStaSSID(new WiFiInfoSSID("sta", chars(64))));
        expectIOException(() -> w.setUsername(chars(17)));
        expectIOException(() -> w.setPassword(chars(17)));
        expectIOException(() -> w.setGuestName(chars(17)));
        expectIOException(() -> w.setGuestPassword(chars(17)));
        // An IP with only three parts is refused.
        expectIOException(() -> w.setIP("192.168.1"));
        // Three station entries fit; a fourth throws.
        for (int i = 0; i < 3; i++) w.addStaSSID(new WiFiInfoSSID("s" + i, ""));
        expectIOException(() -> w.addStaSSID(new WiFiInfoSSID("s3", "")));
        // A buffer one byte short of a record is refused.
        expectIOException(() -> WiFiInfo.createFromReceivedPacket(new byte[463], 0));
    }

    @Test
    public void guestNameAndPasswordKeepToTheirEightByteSlots() throws IOException {
        WiFiInfo w = WiFiInfo.createNew();
        // Guest name and password take 8 bytes each: 8 characters go in and come back unchanged,
        // while 9 throw.
        w.setGuestPassword(chars(8));
        expectIOException(() -> w.setGuestName(chars(9)));
        expectIOException(() -> w.setGuestPassword(chars(9)));
        w.setGuestName("guest123");
        WiFiInfo r = WiFiInfo.createFromReceivedPacket(w.getData(), 0);
        assertEquals("guest123", r.getGuestName());
        assertEquals(chars(8), r.getGuestPassword());
    }

    @Test
    public void badLengthBytesAreClamped() throws IOException {
        // A zeroed record with only length bytes set. Byte 3 is the first station name's length,
        // and that name's text sits at 0xA0.
        byte[] rec = new byte[464];
        rec[1] = 9;      // more station entries than slots
        rec[2] = 100;    // AP SSID length past its 32-byte slot
        rec[6] = -1;     // negative AP key length
        rec[3] = 5;
        System.arraycopy("alpha".getBytes(), 0, rec, 0xA0, 5);
        WiFiInfo r = WiFiInfo.createFromReceivedPacket(rec, 0);
        // A count of 9 gives 3 stations, a name length of 100 gives the slot's 32 characters, and
        // -1 gives an empty key.
        assertEquals(3, r.getNrStaSSID());
        assertEquals("alpha", r.getStaSSID(0).getName());
        assertEquals(32, r.getApSSID().getName().length());
        assertEquals("", r.getApSSID().getKey());
    }

    private interface IoCall {
        void run() throws IOException;
    }

    /**
     * Passes only when the call throws IOException; any other exception propagates out of the
     * test.
     */
    private static void expectIOException(IoCall call) {
        try {
            call.run();
            fail("no IOException");
        } catch (IOException expected) {
        }
    }
}
