package unnamed;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;

/**
 * The exFAT classes' view of a BlockDevice: byte offsets, the buffer first. Both calls leave the
 * buffer's position at its limit. FAT sectors are kept once read (writes go through them) until
 * clear drops them, so following a cluster chain does not ask the card again.
 */
public class DeviceAccess {
    private final BlockDevice dev;
    private final int sectorSize;
    private final long fatStart;
    private final long fatEnd;
    private final HashMap<Long, byte[]> fatSectors = new HashMap<Long, byte[]>();

    public DeviceAccess(BlockDevice dev, long fatStart, long fatEnd) throws IOException {
        this.dev = dev;
        this.sectorSize = dev.getSectorSize();
        this.fatStart = fatStart;
        this.fatEnd = fatEnd;
    }

    public void read(ByteBuffer dest, long devOffset) throws IOException {
        // Anything starting outside the FAT range goes straight to the device and is not kept.
        if (devOffset < fatStart || devOffset >= fatEnd) {
            final int end = dest.limit();
            dev.read(devOffset, dest);
            // Set by hand so this path, like the cached one, leaves the position at the limit.
            dest.position(end);
            return;
        }

        while (dest.hasRemaining()) {
            final long sector = devOffset / sectorSize;
            byte[] data = fatSectors.get(sector);
            if (data == null) {
                data = new byte[sectorSize];
                // The whole sector is read so that later reads of any part of it are served from
                // memory.
                dev.read(sector * sectorSize, ByteBuffer.wrap(data));
                fatSectors.put(sector, data);
            }
            // With 512-byte sectors, offset 1030 is sector 2 at byte 6, so at most 506 bytes come
            // from it.
            final int off = (int) (devOffset % sectorSize);
            final int n = Math.min(dest.remaining(), sectorSize - off);
            dest.put(data, off, n);
            devOffset += n;
        }
    }

    public void write(long devOffset, ByteBuffer src) throws IOException {
        final int end = src.limit();
        // True when any byte of the write lies within the FAT range.
        if (devOffset < fatEnd && devOffset + src.remaining() > fatStart) {
            // The duplicate leaves src's position for dev.write. Only sectors already kept are
            // updated; others are skipped, so no partly filled sector is ever kept.
            final ByteBuffer copy = src.duplicate();
            long pos = devOffset;
            while (copy.hasRemaining()) {
                final long sector = pos / sectorSize;
                final int off = (int) (pos % sectorSize);
                final int n = Math.min(copy.remaining(), sectorSize - off);
                final byte[] data = fatSectors.get(sector);
                if (data != null) {
                    copy.get(data, off, n);
                } else {
                    copy.position(copy.position() + n);
                }
                pos += n;
            }
        }
        dev.write(devOffset, src);
        src.position(end);
    }

    /**
     * Drops the FAT sectors kept so far.
     */
    public void clear() {
        fatSectors.clear();
    }
}
