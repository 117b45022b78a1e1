package unnamed;

import java.nio.ByteBuffer;

/**
 * Pairs an index with a buffer that can be swapped later through setBuffer. The partition
 * reference is fixed at construction.
 */
public class BlockBuffer {
    final ClusterBitmap partition;
    public int index;
    public ByteBuffer buffer;

    public BlockBuffer(ClusterBitmap partition, int index, ByteBuffer buffer) {
        this.partition = partition;
        this.index = index;
        this.buffer = buffer;
    }

    public void setBuffer(ByteBuffer buffer) {
        this.buffer = buffer;
    }
}
