package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ProtocolTest {

    @Test
    public void headerCodesNeedTheBytesThatHoldThem() {
        byte[] d = "FC1307\u0001\u0009".getBytes();
        assertEquals(9, Protocol.getCommandCode(new NewDataPacket(d, 8)));
        assertEquals(1, Protocol.getSubCode(new NewDataPacket(d, 8)));
        assertTrue(Protocol.hasSignature(new NewDataPacket(d, 8)));
        // Seven bytes hold the subcode but no command code; six hold neither.
        byte[] seven = java.util.Arrays.copyOf(d, 7);
        assertEquals(-1, Protocol.getCommandCode(new NewDataPacket(seven, 7)));
        assertEquals(1, Protocol.getSubCode(new NewDataPacket(seven, 7)));
        assertEquals(-1, Protocol.getSubCode(new NewDataPacket(java.util.Arrays.copyOf(d, 6), 6)));
        assertEquals(-1, Protocol.readCommandCode(new java.net.DatagramPacket(seven, 7)));
    }

    @Test
    public void validPacketNeedsSignature() {
        byte[] d = "FC1307\u0001\u0009".getBytes();
        assertTrue(Protocol.isValidPacket(new NewDataPacket(d, 8)));
        d[0] = 'X';
        assertFalse(Protocol.isValidPacket(new NewDataPacket(d, 8)));
    }
}
