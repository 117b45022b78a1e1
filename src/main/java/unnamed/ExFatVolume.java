/*
 * Mounts an exFAT volume from a block device. read() checks the name field of the first 512-byte
 * sector. The constructor then decodes the sector and cluster sizes and where the FAT and cluster
 * heap start, and scans the root directory's 32-byte entries to set up the allocation bitmap and
 * the up-case table. The up-case table drives upcase() and the stream-extension name hash. FAT
 * entries are read one at a time and written in batches grouped by sector through a DeviceAccess
 * built over the FAT's byte range. Changed nodes wait in dirtyNodes until flush(), and reset()
 * drops cached reads and bumps generation.
 */
package unnamed;

import com.peldenex.wifi.api.DXTdebug;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * An exFAT volume: the boot sector's geometry, the FAT, the allocation bitmap (ClusterBitmap), the
 * up-case table, read from the root directory at mount. Cluster numbers start at 2.
 */
public class ExFatVolume {
    /**
     * FAT value that ends a cluster chain.
     */
    public static final long EOF_CLUSTER = 0xFFFFFFFFL;

    private final DeviceAccess device;
    private final boolean readOnly;
    private final int bytesPerSector;
    private final int sectorsPerCluster;
    private final long fatStartSector;
    private final long clusterHeapSector;
    private final long clusterCount;
    /**
     * Maps every UTF-16 code unit to its up-case form; it starts as identity and readUpcase
     * overwrites the entries the stored table gives.
     */
    private final char[] upcase = new char[65536];
    private final ExFatNode rootNode;
    private ClusterBitmap bitmap;

    /**
     * Nodes changed since the last flush, kept in insertion order; adding a node already present
     * keeps a single copy.
     */
    final LinkedHashSet<ExFatNode> dirtyNodes = new LinkedHashSet<ExFatNode>();

    /**
     * Counts resets; what was read before a reset is read again.
     */
    public int generation;

    /**
     * Returns null when the boot sector at offset 0 is not exFAT's.
     */
    public static ExFatVolume read(BlockDevice dev, boolean readOnly) throws IOException {
        // Only the first 512 bytes are read; the sector-size shift at offset 108 lies inside them,
        // so no larger sector size has to be known beforehand.
        final ByteBuffer boot = ByteBuffer.allocate(512);
        dev.read(0, boot);
        // Bytes 3 to 10 are compared as ASCII, trailing spaces included, so any other boot sector
        // returns null rather than throwing.
        if (!"EXFAT   ".equals(new String(boot.array(), 3, 8, "US-ASCII"))) {
            return null;
        }
        // Little-endian order is set before the constructor's getInt/getLong calls; the name check
        // above used the backing array, where order does not matter.
        return new ExFatVolume(dev, boot.order(ByteOrder.LITTLE_ENDIAN), readOnly);
    }

    private ExFatVolume(BlockDevice dev, ByteBuffer boot, boolean readOnly) throws IOException {
        this.readOnly = readOnly;
        // Offsets 108 and 109 hold powers of two: a byte of 9 gives 512 bytes per sector, and a
        // byte of 3 at 109 gives 8 sectors per cluster.
        this.bytesPerSector = 1 << boot.get(108);
        this.sectorsPerCluster = 1 << boot.get(109);
        // Masking reads the 32-bit fields as unsigned, so values above 0x7FFFFFFF do not turn
        // negative.
        this.fatStartSector = boot.getInt(80) & 0xFFFFFFFFL;
        final long fatLength = boot.getInt(84) & 0xFFFFFFFFL;
        this.clusterHeapSector = boot.getInt(88) & 0xFFFFFFFFL;
        this.clusterCount = boot.getInt(92) & 0xFFFFFFFFL;
        // DeviceAccess gets the FAT's byte range; e.g. FAT at sector 2048, 1024 sectors long,
        // 512-byte sectors gives bytes 1048576 up to 1572864.
        this.device = new DeviceAccess(dev, fatStartSector * bytesPerSector,
                (fatStartSector + fatLength) * bytesPerSector);
        // Identity first, so code units the stored table never reaches, or every unit if no 0x82
        // entry exists, map to themselves.
        for (int i = 0; i < upcase.length; i++) {
            upcase[i] = (char) i;
        }

        // The root's first cluster comes from offset 96; the node is then read whole into a buffer
        // sized by its getLength().
        this.rootNode = new ExFatNode(this, null, "", true, 0,
                boot.getInt(96) & 0xFFFFFFFFL, 0, false);
        final ByteBuffer root = ByteBuffer.allocate((int) rootNode.getLength());
        rootNode.read(0, root);
        root.order(ByteOrder.LITTLE_ENDIAN);
        // Steps through 32-byte entries until the buffer ends or an entry type byte of 0 ends the
        // directory.
        for (int i = 0; i < root.capacity() && root.get(i) != 0; i += 32) {
            final int type = root.get(i) & 0xff;
            // Type 0x81 is the allocation bitmap and 0x82 the up-case table; in both, bytes 20 and
            // 24 hold the first cluster and the data length. Only the first bitmap entry found is
            // used.
            if (type == 0x81 && bitmap == null) {
                bitmap = ClusterBitmap.create(this, root.getInt(i + 20) & 0xFFFFFFFFL, root.getLong(i + 24));
            } else if (type == 0x82) {
                readUpcase(root.getInt(i + 20) & 0xFFFFFFFFL, root.getLong(i + 24));
            }
        }
        if (bitmap == null) {
            throw new IOException("no allocation bitmap");
        }
        DXTdebug.fileLog_exFatWr("exFAT mounted, clusters:" + clusterCount + ", cluster size:" + getBytesPerCluster());
    }

    /**
     * The table is stored compressed: 0xFFFF followed by a count leaves that many characters as
     * they are.
     */
    private void readUpcase(long cluster, long length) throws IOException {
        final ExFatNode table = new ExFatNode(this, null, "", false, 0, cluster, length, false);
        final ByteBuffer buf = ByteBuffer.allocate((int) length);
        table.read(0, buf);
        buf.flip();
        buf.order(ByteOrder.LITTLE_ENDIAN);
        int ch = 0;
        // Stops when the data runs out or ch passes the table's end. Example: a stored 0xFFFF,
        // 0x0061 moves ch from 0 to 97, leaving 0x0000 to 0x0060 as identity, and the next value
        // lands at index 0x61.
        while (buf.remaining() >= 2 && ch < upcase.length) {
            final char c = buf.getChar();
            // A 0xFFFF with no count after it falls to the else branch and is stored as an
            // ordinary mapping.
            if (c == 0xFFFF && buf.remaining() >= 2) {
                ch += buf.getChar();
            } else {
                upcase[ch++] = c;
            }
        }
    }

    public String upcase(String name) {
        final char[] chars = name.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] = upcase[chars[i]];
        }
        return new String(chars);
    }

    /**
     * The name hash of a stream extension entry, over the up-cased name.
     */
    public int nameHash(String name) {
        int hash = 0;
        for (int i = 0; i < name.length(); i++) {
            final char c = upcase[name.charAt(i)];
            // Each step rotates the 16-bit hash right by one and adds a byte, the low byte then
            // the high byte. Example: 'A' (0x41) from 0 gives 0x41, then rotating gives 0x8020,
            // plus 0 stays 0x8020.
            hash = ((((hash & 1) << 15) | (hash >> 1)) + (c & 0xff)) & 0xffff;
            hash = ((((hash & 1) << 15) | (hash >> 1)) + (c >> 8)) & 0xffff;
        }
        return hash;
    }

    public long readFat(long cluster) throws IOException {
        final ByteBuffer ent = ByteBuffer.allocate(4);
        ent.order(ByteOrder.LITTLE_ENDIAN);
        // Each entry is 4 bytes at FAT start plus cluster times 4; cluster 5 with the FAT at
        // sector 2048 of 512 bytes reads offset 1048596.
        device.read(ent, getSectorOffset(fatStartSector) + cluster * 4);
        return ent.getInt(0) & 0xFFFFFFFFL;
    }

    /**
     * Writes FAT entries, each {cluster, value}, one write per FAT sector touched.
     */
    public void writeFat(List<long[]> links) throws IOException {
        // TreeMap keeps sectors sorted, so the writes go out in ascending offset order.
        final TreeMap<Long, ByteBuffer> sectors = new TreeMap<Long, ByteBuffer>();
        for (long[] link : links) {
            final long offset = getSectorOffset(fatStartSector) + link[0] * 4;
            // Rounds down to the sector start; an entry at FAT byte 520 with 512-byte sectors
            // falls in the second sector, at byte 8 within it.
            final long sector = offset - offset % bytesPerSector;
            // Each touched sector is read once, so several links in one sector become a single
            // write; a later link for the same cluster overwrites an earlier one.
            ByteBuffer buf = sectors.get(sector);
            if (buf == null) {
                buf = ByteBuffer.allocate(bytesPerSector);
                buf.order(ByteOrder.LITTLE_ENDIAN);
                device.read(buf, sector);
                sectors.put(sector, buf);
            }
            // The int cast keeps the low 32 bits, so EOF_CLUSTER is written as 0xFFFFFFFF. The
            // absolute putInt leaves the buffer's position untouched.
            buf.putInt((int) (offset - sector), (int) link[1]);
        }
        for (Map.Entry<Long, ByteBuffer> e : sectors.entrySet()) {
            e.getValue().rewind();
            device.write(e.getKey(), e.getValue());
        }
    }

    /**
     * Writes the allocation bitmap, the entry sets waiting in ClusterBitmap and every node changed
     * since.
     */
    public void flush() throws IOException {
        bitmap.flush();
        // Iterating a copy lets the set change during node flushes without a
        // ConcurrentModificationException.
        for (ExFatNode node : new ArrayList<ExFatNode>(dirtyNodes)) {
            node.flush();
        }
        // Runs only after every node flush returns; if one throws, all nodes stay in the set.
        dirtyNodes.clear();
    }

    /**
     * Drops what was read, so the next use reads the card again.
     */
    public void reset() throws IOException {
        bitmap.resetState();
        device.clear();
        dirtyNodes.clear();
        generation++;
    }

    public void checkWritable() {
        if (readOnly) {
            throw new ReadOnlyException();
        }
    }

    public ExFatNode getRootNode() {
        return rootNode;
    }

    public ClusterBitmap getBitmap() {
        return bitmap;
    }

    public DeviceAccess getBlockDevice() {
        return device;
    }

    /**
     * One past the highest cluster number: the cluster count plus the two reserved entries.
     */
    public long getTotalClusters() {
        // With a clusterCount of 1000, the valid numbers are 2 to 1001 and this returns 1002.
        return clusterCount + 2;
    }

    public int getBytesPerSector() {
        return bytesPerSector;
    }

    public int getSectorsPerCluster() {
        return sectorsPerCluster;
    }

    public long getBytesPerCluster() {
        // The long cast keeps large cluster sizes from overflowing int multiplication.
        return (long) bytesPerSector * sectorsPerCluster;
    }

    public long getFatStartSector() {
        return fatStartSector;
    }

    public long getSectorOffset(long sector) {
        return sector * bytesPerSector;
    }

    public long getClusterOffset(long cluster) {
        // Cluster 2 is the heap's first cluster; heap at sector 4096, 8 sectors per cluster and
        // 512-byte sectors put cluster 5 at sector 4120, byte 2109440.
        return getSectorOffset(clusterHeapSector + (cluster - 2) * sectorsPerCluster);
    }
}
