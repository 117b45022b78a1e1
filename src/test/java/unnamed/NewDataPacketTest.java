/*
 * Checks that NewDataPacket reads the sender's IPv4 address from bytes 8 to 11 and a big-endian
 * 64-bit data id from bytes 12 to 19.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NewDataPacketTest {

    @Test
    public void readsSenderAddressAndDataId() {
        byte[] d = new byte[20];
        d[8] = (byte) 192;
        d[9] = (byte) 168;
        d[10] = 1;
        d[11] = (byte) 200;
        ByteUtils.writeBigEndianLong(0x0123456789ABCDEFL, d, 12);
        NewDataPacket p = new NewDataPacket(d, d.length);
        assertEquals("192.168.1.200", p.getIpAddress());
        assertEquals(0x0123456789ABCDEFL, p.getDataId());
        // The top byte's sign must not spread into the lower bytes.
        ByteUtils.writeBigEndianLong(0xFEDCBA9876543210L, d, 12);
        // The same packet returns the rewritten id, so it reads the bytes from d when asked.
        assertEquals(0xFEDCBA9876543210L, p.getDataId());
    }
}
