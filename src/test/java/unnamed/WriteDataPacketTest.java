/*
 * Checks that a write packet puts a 24-byte header before the bytes left in the given buffer:
 * signature, command 5, sub code 1, first sector, count, data offset and length, write offset,
 * 16-bit sequence and transfer id.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.Test;

public class WriteDataPacketTest {

    @Test
    public void headerThenPayloadFromBufferPosition() {
        byte[] src = new byte[600];
        for (int i = 0; i < src.length; i++) src[i] = (byte) i;
        ByteBuffer buf = ByteBuffer.wrap(src);
        buf.position(88);
        WriteDataPacket.incrementSequence();
        int seq = WriteDataPacket.getSequence();
        // 600 bytes from position 88 leave 512 payload bytes, one sector, so the packet is 24 +
        // 512 long.
        WriteDataPacket p = new WriteDataPacket(buf, 0x01020304L, 1, 0x200, 0xBEEF);
        byte[] d = p.getData();
        assertTrue(Protocol.hasSignature(p));
        assertEquals(1, Protocol.getSubCode(p));
        assertEquals(5, Protocol.getCommandCode(p));
        assertEquals(24 + 512, p.getLength());
        assertEquals(0x01020304, ByteUtils.readBigEndianInt(d, 8));
        assertEquals(1, ByteUtils.readBigEndianShort(d, 12));
        assertEquals(24, ByteUtils.readBigEndianShort(d, 14));
        assertEquals(512, ByteUtils.readBigEndianShort(d, 16));
        assertEquals(0x200, ByteUtils.readBigEndianShort(d, 18));
        // The sequence field is two bytes, so only the low 16 bits of the counter are compared.
        assertEquals(seq & 0xffff, ByteUtils.readBigEndianShort(d, 20));
        assertEquals(0xBEEF, ByteUtils.readBigEndianShort(d, 22));
        assertArrayEquals(Arrays.copyOfRange(src, 88, 600), Arrays.copyOfRange(d, 24, d.length));
        assertEquals(88, buf.position());
    }

    @Test
    public void payloadOfASlicedBuffer() {
        byte[] src = new byte[100];
        for (int i = 0; i < src.length; i++) src[i] = (byte) i;
        // The slice begins at src[40], so its position 8 is src[48] and the payload holds the last
        // 52 bytes.
        ByteBuffer slice = ((ByteBuffer) ByteBuffer.wrap(src).position(40)).slice();
        slice.position(8);
        byte[] d = new WriteDataPacket(slice, 0, 1, 0, 1).getData();
        assertArrayEquals(Arrays.copyOfRange(src, 48, 100), Arrays.copyOfRange(d, 24, d.length));
    }
}
