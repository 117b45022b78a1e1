package unnamed;

import java.nio.ByteBuffer;

/**
 * Pairs a device offset with a buffer that can be swapped later through setBuffer. The partition
 * reference is fixed at construction.
 */
public class BlockBuffer {
    final ClusterBitmap partition;
    public int devOffset;
    public ByteBuffer buffer;

    public BlockBuffer(ClusterBitmap partition, int devOffset, ByteBuffer buffer) {
        this.partition = partition;
        this.devOffset = devOffset;
        this.buffer = buffer;
    }

    public void setBuffer(ByteBuffer buffer) {
        this.buffer = buffer;
    }
}
