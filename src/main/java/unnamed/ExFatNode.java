package unnamed;

import com.peldenex.wifi.api.DXTdebug;

import de.waldheinz.fs.FsFile;
import de.waldheinz.fs.exfat.NodeDirectory;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * A file or directory of an exFAT volume: its entry set (a file entry, a stream extension and the
 * name entries) at entryIndex in its parent, and its clusters, either one contiguous run
 * (NoFatChain) or a FAT chain. The data of a file is read and written here.
 */
public class ExFatNode implements FsFile {
    /**
     * Index of the entry set's first entry in the parent directory (32-byte entries).
     */
    public int entryIndex;

    /**
     * Entries in the set: the file entry and its secondary entries.
     */
    public int entryCount;

    private final ExFatVolume volume;
    private final ExFatNode parent;
    private final String name;
    private final boolean directory;
    private final long lastModified;
    private long startCluster;
    private long length;
    private boolean contiguous;
    private ArrayList<Long> chain;
    private int chainGeneration;
    private NodeDirectory dir;
    private boolean dirty;

    ExFatNode(ExFatVolume volume, ExFatNode parent, String name, boolean directory,
            long lastModified, long startCluster, long length, boolean contiguous) {
        this.volume = volume;
        this.parent = parent;
        this.name = name;
        this.directory = directory;
        this.lastModified = lastModified;
        this.startCluster = startCluster;
        this.length = length;
        this.contiguous = contiguous;
    }

    /**
     * The node of the entry set read from its parent; set holds the whole set.
     */
    public static ExFatNode parse(ExFatVolume volume, ExFatNode parent, byte[] set, int index) {
        // The name length sits in the stream extension. Name entries start at byte 64, each
        // holding 15 UTF-16 chars after a 2-byte header. Char 17 is at 64 + 32 + 2 + 4 = 102.
        final int nameLength = set[35] & 0xff;
        final char[] name = new char[nameLength];
        for (int i = 0; i < nameLength; i++) {
            final int at = 64 + i / 15 * 32 + 2 + i % 15 * 2;
            name[i] = (char) ((set[at] & 0xff) | (set[at + 1] & 0xff) << 8);
        }
        // Attribute bit 0x10 marks a directory. The first cluster is at 52, and the length is at
        // 56 as a low half with the high half at 60. Bit 0x02 of byte 33 is the NoFatChain flag.
        final ExFatNode node = new ExFatNode(volume, parent, new String(name),
                (ByteUtils.readLittleEndianInt(set, 4) & 0x10) != 0,
                javaTime(ByteUtils.readLittleEndianInt(set, 12)),
                ByteUtils.readLittleEndianLong(set, 52),
                ByteUtils.readLittleEndianLong(set, 56) | ByteUtils.readLittleEndianLong(set, 60) << 32,
                (set[33] & 0x02) != 0);
        node.entryIndex = index;
        // set must hold whole 32-byte entries.
        node.entryCount = set.length / 32;
        return node;
    }

    /**
     * A new, empty node whose entry set is to go at index in parent.
     */
    public static ExFatNode create(ExFatVolume volume, ExFatNode parent, String name,
            boolean directory, int index) {
        final ExFatNode node = new ExFatNode(volume, parent, name, directory,
                javaTime(dosTime(System.currentTimeMillis())), 0, 0, false);
        node.chain = new ArrayList<Long>();
        node.chainGeneration = volume.generation;
        node.entryIndex = index;
        // A file entry, a stream extension and one name entry per 15 chars. A 20-char name gives 4
        // entries.
        node.entryCount = 2 + (name.length() + 14) / 15;
        return node;
    }

    /**
     * The entry set for this node as it is now, with its name hash and set checksum. The node
     * counts as written.
     */
    public byte[] entrySet() {
        final byte[] set = new byte[entryCount * 32];
        // 0x85 is the file entry type; byte 1 counts the secondary entries.
        set[0] = (byte) 0x85;
        set[1] = (byte) (entryCount - 1);
        ByteUtils.writeLittleEndianShort(directory ? 0x10 : 0x20, set, 4);
        final int time = dosTime(lastModified);
        ByteUtils.writeLittleEndianInt(time, set, 8);
        ByteUtils.writeLittleEndianInt(time, set, 12);
        ByteUtils.writeLittleEndianInt(time, set, 16);
        // 0xC0 marks the stream extension and 0xC1 each name entry.
        set[32] = (byte) 0xC0;
        set[35] = (byte) name.length();
        ByteUtils.writeLittleEndianShort(volume.nameHash(name), set, 36);
        for (int i = 0; i < name.length(); i++) {
            final int at = 64 + i / 15 * 32;
            set[at] = (byte) 0xC1;
            ByteUtils.writeLittleEndianShort(name.charAt(i), set, at + 2 + i % 15 * 2);
        }
        putStream(set);
        // The caller writes the set. Leaving the dirty list keeps the volume's flush from writing
        // it again.
        dirty = false;
        volume.dirtyNodes.remove(this);
        return set;
    }

    /**
     * Allocation flags, first cluster and lengths into the stream extension, then the checksum.
     */
    private void putStream(byte[] set) {
        // 0x01 allows allocation; 0x02 adds NoFatChain for a contiguous node.
        set[33] = (byte) (contiguous ? 0x03 : 0x01);
        ByteUtils.writeLittleEndianInt(startCluster, set, 52);
        ByteUtils.writeLittleEndianLong(length, set, 40);
        ByteUtils.writeLittleEndianLong(length, set, 56);

        // Must run after every other byte is set. Each step rotates the 16-bit sum right by one
        // and adds a byte; bytes 2 and 3 hold the checksum itself.
        int sum = 0;
        for (int i = 0; i < set.length; i++) {
            if (i == 2 || i == 3) {
                continue;
            }
            sum = ((((sum & 1) << 15) | (sum >> 1)) + (set[i] & 0xff)) & 0xffff;
        }
        ByteUtils.writeLittleEndianShort(sum, set, 2);
    }

    /**
     * Writes the changed stream extension of this node's entry set.
     */
    public void flush() throws IOException {
        // The root has no parent and so no entry set to write.
        if (!dirty || parent == null) {
            return;
        }
        DXTdebug.fileLog_exFatWr("node flush:" + name + ", start:" + startCluster + ", length:" + length + ", contiguous:" + contiguous);
        // Read, patch, write back: names and times stay as they are on the device.
        final byte[] set = parent.entries(entryIndex, entryCount, null);
        putStream(set);
        parent.entries(entryIndex, entryCount, set);
        dirty = false;
        volume.dirtyNodes.remove(this);
    }

    /**
     * Reads (data null) or writes count entries from index on in this directory.
     */
    private byte[] entries(int index, int count, byte[] data) throws IOException {
        final boolean read = data == null;
        if (read) {
            data = new byte[count * 32];
        }
        final int bps = volume.getBytesPerSector();
        // 4096-byte clusters hold 128 entries, so entry 130 is at byte 64 of the second cluster.
        final long perCluster = volume.getBytesPerCluster() / 32;
        final DeviceAccess dev = volume.getBlockDevice();
        final ByteBuffer sector = ByteBuffer.allocate(bps);
        long at = -1;
        for (int i = 0; i < count; i++) {
            final long offset = volume.getClusterOffset(clusterAt((index + i) / perCluster))
                    + (index + i) % perCluster * 32;
            // When writing, the buffered sector goes back before the next one is loaded.
            if (offset - offset % bps != at) {
                if (at >= 0 && !read) {
                    sector.rewind();
                    dev.write(at, sector);
                }
                at = offset - offset % bps;
                sector.clear();
                dev.read(sector, at);
            }
            if (read) {
                System.arraycopy(sector.array(), (int) (offset - at), data, i * 32, 32);
            } else {
                System.arraycopy(data, i * 32, sector.array(), (int) (offset - at), 32);
            }
        }
        if (!read) {
            sector.rewind();
            dev.write(at, sector);
        }
        return data;
    }

    /**
     * The clusters of a FAT-chained node, read from the FAT on first use. A directory's chain
     * runs to its end mark and gives the directory's length.
     */
    private ArrayList<Long> chain() throws IOException {
        // A changed volume generation forces the FAT to be read again.
        if (chain == null || chainGeneration != volume.generation) {
            final long clusterSize = volume.getBytesPerCluster();
            // A file's chain is capped at what its length needs: 10000 bytes in 4096-byte clusters
            // is 3. A directory is capped only by the cluster total, which ends a looping chain.
            final long max = directory ? volume.getTotalClusters() : (length + clusterSize - 1) / clusterSize;
            chain = new ArrayList<Long>();
            long cluster = startCluster;
            // Values outside 2 to total-1, the end mark among them, end the chain.
            while (cluster >= 2 && cluster < volume.getTotalClusters() && chain.size() < max) {
                chain.add(cluster);
                cluster = volume.readFat(cluster);
            }
            if (directory) {
                length = chain.size() * clusterSize;
            }
            chainGeneration = volume.generation;
        }
        return chain;
    }

    /**
     * Makes a directory read its chain again, after ClusterBitmap grew it.
     */
    public void reloadChain() {
        // A contiguous node keeps no chain to drop.
        if (!contiguous) {
            chain = null;
        }
    }

    private long clusterCount() throws IOException {
        if (contiguous) {
            final long clusterSize = volume.getBytesPerCluster();
            return (length + clusterSize - 1) / clusterSize;
        }
        return chain().size();
    }

    private long clusterAt(long index) throws IOException {
        return contiguous ? startCluster + index : chain().get((int) index);
    }

    public List<Long> getClusters() throws IOException {
        if (!contiguous) {
            return chain();
        }
        final ArrayList<Long> clusters = new ArrayList<Long>();
        for (long i = 0; i < clusterCount(); i++) {
            clusters.add(startCluster + i);
        }
        return clusters;
    }

    public boolean isContiguous() {
        return contiguous;
    }

    /**
     * Writes the FAT links of a contiguous node's clusters, so that more can be chained on.
     */
    public void makeChained() throws IOException {
        if (!contiguous) {
            return;
        }
        final long count = clusterCount();
        final ArrayList<long[]> links = new ArrayList<long[]>();
        chain = new ArrayList<Long>();
        chainGeneration = volume.generation;
        // Each cluster links to the next, and the last gets the end mark.
        for (long i = 0; i < count; i++) {
            chain.add(startCluster + i);
            links.add(new long[] { startCluster + i, i + 1 < count ? startCluster + i + 1 : ExFatVolume.EOF_CLUSTER });
        }
        contiguous = false;
        volume.writeFat(links);
        // The allocation flag in the stream extension has changed and must be rewritten.
        markDirty();
    }

    /**
     * Called by ClusterBitmap for each cluster it chains to this node, in order.
     */
    public void setChainLink(long index, long cluster, long next) throws IOException {
        DXTdebug.fileLog_exFatWr("chain link:" + index + ", cluster:" + cluster + ", next:" + next);
        // Only the chain in memory grows; index and next are only logged.
        chain().add(cluster);
    }

    public long getNextCluster(long cluster) throws IOException {
        return contiguous ? cluster + 1 : volume.readFat(cluster);
    }

    /**
     * Gives this node need more clusters: one run after its last cluster keeps it contiguous,
     * anything else chains it through the FAT.
     */
    private void allocate(long need) throws IOException {
        final ClusterBitmap bitmap = volume.getBitmap();
        // Fails before anything is taken when too few clusters are free.
        if (bitmap.countFreeClusters() < need) {
            throw new IOException("FAT Full: " + need + " clusters needed");
        }
        final long have = clusterCount();
        final long clusterSize = volume.getBytesPerCluster();
        final long first = bitmap.findStartCluster(need * clusterSize);
        // Tells whether findStartCluster found a single run.
        final boolean run = bitmap.contiguous;
        if (have == 0) {
            contiguous = run;
            startCluster = first;
        } else if (!run || first != clusterAt(have - 1) + 1) {
            makeChained();
        }
        bitmap.setClusterChain(first, need, run, this);
        final ArrayList<long[]> links = new ArrayList<long[]>();
        // A chained node given one run gets its links written here, ending in the end mark.
        if (run && !contiguous) {
            for (long i = 0; i < need; i++) {
                chain().add(first + i);
                links.add(new long[] { first + i, i + 1 < need ? first + i + 1 : ExFatVolume.EOF_CLUSTER });
            }
        }
        // Joins the old last cluster to the first new one, so it must follow setClusterChain.
        if (have > 0 && !contiguous) {
            links.add(new long[] { chain().get((int) have - 1), chain().get((int) have) });
        }
        if (!links.isEmpty()) {
            volume.writeFat(links);
        }
        markDirty();
    }

    private void markDirty() {
        dirty = true;
        volume.dirtyNodes.add(this);
    }

    @Override
    public long getLength() {
        // A directory's length comes from its chain. On failure the last known length is returned.
        if (directory && !contiguous) {
            try {
                chain();
            } catch (IOException e) {
                DXTdebug.debug_exception("exFAT chain of " + name + ": " + e.getMessage());
            }
        }
        return length;
    }

    @Override
    public void read(long offset, ByteBuffer dest) throws IOException {
        // Reads past the end fail whole; there are no partial reads.
        if (offset + dest.remaining() > getLength()) {
            throw new EOFException();
        }
        transfer(offset, dest, false);
    }

    @Override
    public void write(long offset, ByteBuffer src, boolean flush) throws IOException {
        volume.checkWritable();
        final long end = offset + src.remaining();
        final long clusterSize = volume.getBytesPerCluster();
        // End 10000 with 4096-byte clusters needs 3 clusters; with 1 held, need is 2.
        final long need = (end + clusterSize - 1) / clusterSize - clusterCount();
        if (need > 0) {
            allocate(need);
        }
        transfer(offset, src, true);
        // Length only grows; a write inside the file never shortens it.
        if (end > length) {
            length = end;
            markDirty();
        }
        if (flush) {
            volume.flush();
        }
    }

    /**
     * Moves the buffer's bytes from or to the clusters, one device call per contiguous stretch.
     */
    private void transfer(long offset, ByteBuffer buf, boolean write) throws IOException {
        final long clusterSize = volume.getBytesPerCluster();
        final DeviceAccess dev = volume.getBlockDevice();
        while (buf.hasRemaining()) {
            long index = offset / clusterSize;
            final long cluster = clusterAt(index);
            final long within = offset % clusterSize;
            long size = clusterSize - within;
            // Clusters adjacent on the device join into one call. Clusters 7, 8 and 9 give one
            // stretch of three.
            while (size < buf.remaining() && clusterAt(index + 1) == clusterAt(index) + 1) {
                index++;
                size += clusterSize;
            }
            final int n = (int) Math.min(size, buf.remaining());
            final ByteBuffer part = buf.duplicate();
            // The device call moves only part, so buf's position is advanced by hand.
            part.limit(part.position() + n);
            if (write) {
                dev.write(volume.getClusterOffset(cluster) + within, part);
            } else {
                dev.read(part, volume.getClusterOffset(cluster) + within);
            }
            buf.position(buf.position() + n);
            offset += n;
        }
    }

    /**
     * The directory this node is, read on first use.
     */
    public NodeDirectory getDirectory() throws IOException {
        if (dir == null) {
            dir = new NodeDirectory(this);
        }
        return dir;
    }

    public String getPath() {
        if (parent == null) {
            return "/";
        }
        // Children of the root get "/name", not "//name".
        return (parent.parent == null ? "" : parent.getPath()) + "/" + name;
    }

    public String getName() {
        return name;
    }

    public boolean isDirectory() {
        return directory;
    }

    public long getLastModified() {
        return lastModified;
    }

    public long getStartCluster() {
        return startCluster;
    }

    public ExFatNode getParentNode() {
        return parent;
    }

    public ExFatVolume getVolume() {
        return volume;
    }

    /**
     * exFAT timestamps: local time, year from 1980, seconds in steps of two.
     */
    static int dosTime(long millis) {
        final Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        // Bits from 25 hold the year, 21 the month, 16 the day, 11 the hour, 5 the minute and 0
        // the seconds halved. At 14:30:07 the seconds field is 3, so the odd second is lost.
        return (c.get(Calendar.YEAR) - 1980) << 25 | (c.get(Calendar.MONTH) + 1) << 21
                | c.get(Calendar.DAY_OF_MONTH) << 16 | c.get(Calendar.HOUR_OF_DAY) << 11
                | c.get(Calendar.MINUTE) << 5 | c.get(Calendar.SECOND) / 2;
    }

    static long javaTime(int time) {
        final Calendar c = Calendar.getInstance();
        c.clear();
        // Calendar months start at zero, hence the -1 here and the +1 in dosTime. clear() leaves
        // the milliseconds at zero.
        c.set(1980 + (time >>> 25), (time >> 21 & 15) - 1, time >> 16 & 31,
                time >> 11 & 31, time >> 5 & 63, (time & 31) * 2);
        return c.getTimeInMillis();
    }
}
