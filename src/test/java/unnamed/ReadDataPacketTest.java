/*
 * Checks the read request's header through its accessors and raw bytes: first sector at byte 8,
 * sector count at byte 12, transfer id at byte 48, with the range capped at a set maximum and the
 * id wrapping to zero.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ReadDataPacketTest {

    @Test
    public void lbaAndCountStayWithinMaxLba() {
        ReadDataPacket p = new ReadDataPacket(false);
        p.setLba(10);
        assertEquals(0, p.getLba()); // max LBA not set yet
        p.setMaxLba(0x12345678L);
        p.setLba(0x12345670L);
        assertEquals(0x12345670, ByteUtils.readBigEndianInt(p.getData(), 8));
        p.setLba(0x12345679L);
        // A first sector past the maximum leaves the earlier one in place.
        assertEquals(0x12345670L, p.getLba());
        p.setCount(8);
        assertEquals(8, ByteUtils.readBigEndianShort(p.getData(), 12));
        p.setCount(64);
        assertEquals(9, p.getCount()); // sectors 0x12345670..0x12345678
        assertEquals(9, ByteUtils.readBigEndianShort(p.getData(), 12));
    }

    @Test
    public void transferIdWrapsAt65536() {
        ReadDataPacket p = new ReadDataPacket(false);
        for (int i = 1; i < 65535; i++) p.advanceTransferId();
        assertEquals(65535, ByteUtils.readBigEndianInt(p.getData(), 48));
        p.advanceTransferId();
        assertEquals(0, p.getTransferId());
        assertEquals(0, ByteUtils.readBigEndianInt(p.getData(), 48));
    }
}
