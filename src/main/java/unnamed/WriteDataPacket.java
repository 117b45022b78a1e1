/*
 * Builds an outgoing write command. A 24-byte header holds the LBA, sector count, header size,
 * payload length, offset, a class-wide sequence number and the transfer ID. The buffer's remaining
 * bytes follow the header.
 */
package unnamed;

import java.nio.ByteBuffer;

public class WriteDataPacket implements Packet
{
    /**
     * Shared by all instances and read at construction, so incrementSequence affects only packets
     * built afterwards. Updates are not synchronized.
     */
    private static int sequence = 0;

    private byte[] data = null;

    public WriteDataPacket(ByteBuffer buffer, long lba, int count, int offset, int xid)
    {
        int payloadLength = buffer.remaining();

        // 24-byte header followed by the payload
        data = new byte[24 + payloadLength];
        ByteUtils.writeBigEndianInt(lba, data, 8);
        ByteUtils.writeBigEndianShort(count, data, 12);
        ByteUtils.writeBigEndianShort(24, data, 14);
        ByteUtils.writeBigEndianShort(payloadLength, data, 16);
        ByteUtils.writeBigEndianShort(offset, data, 18);
        // Values above 65535 keep only their low 16 bits.
        ByteUtils.writeBigEndianShort(sequence, data, 20);
        ByteUtils.writeBigEndianShort(xid, data, 22);

        // Copies from the backing array starting at the buffer's position, so the buffer must be
        // array-backed; its position is not advanced. A 512-byte payload gives a 536-byte packet.
        System.arraycopy(buffer.array(), buffer.arrayOffset() + buffer.position(), data, 24, payloadLength);

        Protocol.initDataHeader(this);
        Protocol.setCommandCode(this, 5);
    }

    @Override
    public byte[] getData()
    {
        return data;
    }

    @Override
    public int getLength()
    {
        return data.length;
    }

    public static void incrementSequence()
    {
        sequence++;
    }

    public static int getSequence()
    {
        return sequence;
    }

    @Override
    public void logInfo(boolean verbose)
    {
    }
}
