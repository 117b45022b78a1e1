/*
 * Mounts a FAT12/16/32 volume and serves cluster-level access to it for FatDirectory and FatFile.
 * The constructor turns boot-sector fields into the byte offsets of the FATs, the fixed root
 * directory and the data area. FAT entries are read and written through a cache of FAT sectors
 * filled with read-ahead; changed sectors are remembered and flushFat writes them to every FAT
 * copy. The free-cluster count and next-free hint come from FSInfo on FAT32, otherwise from a scan
 * of the FAT, and allocate and free keep them current. The FAT methods run under this object's
 * monitor, which FatFile also locks, and reset drops every cache.
 */
package de.waldheinz.fs.fat;

import com.peldenex.wifi.api.DXTdebug;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import de.waldheinz.fs.FsDirectory;
import unnamed.AbstractFileSystem;
import unnamed.BlockDevice;

/**
 * A FAT12/16/32 volume whose boot sector is at device offset 0. FAT sectors and directory
 * clusters are read when first needed and kept until reset(); changes stay in memory until
 * flush(), which writes every FAT copy, the FSInfo sector and the changed directory sectors.
 * File data goes to the device as it is written.
 */
public final class FatFileSystem extends AbstractFileSystem {
    /**
     * How many FAT sectors one device read fetches when a sector is missing from the cache;
     * fatSector cuts it short at the FAT's end or at the first sector already cached.
     */
    private static final int FAT_READ_AHEAD = 16;

    /**
     * Also used directly by FatFile for file data, bypassing the FAT cache.
     */
    final BlockDevice device;
    private final FatType fatType;
    final int bytesPerSector;
    private final int sectorsPerCluster;
    private final int reservedSectors;
    private final int numberOfFats;
    private final long sectorsPerFat;
    private final long dataStart;
    /**
     * Byte offset just after the last FAT copy: the fixed root directory on FAT12/16, and the
     * start of the data area on FAT32, where rootEntryCount is 0.
     */
    final long rootDirOffset;
    final int rootEntryCount;
    final long rootCluster;
    private final int fsInfoSector;
    /**
     * Usable data clusters, numbered from 2 to clusterCount + 1.
     */
    private final long clusterCount;
    private final String bootLabel;

    /**
     * Keyed by sector index within the first FAT (0 is its first sector), each array one sector
     * long; dirtyFat holds the keys changed since the last flushFat.
     */
    private final Map<Long, byte[]> fatCache = new HashMap<Long, byte[]>();
    private final Set<Long> dirtyFat = new HashSet<Long>();
    private final Set<FatDirectory> dirtyDirs = new HashSet<FatDirectory>();
    private byte[] fsInfo;
    /**
     * A value of -1 means not known yet; volatile so the unlocked getters can read them without
     * taking the monitor.
     */
    private volatile long freeClusters;
    private volatile long nextFree;
    private boolean fsInfoDirty;
    private FatDirectory root;

    private FatFileSystem(BlockDevice device, boolean readOnly, ByteBuffer bs) throws IOException {
        super(readOnly);
        this.device = device;
        bytesPerSector = bs.getShort(11) & 0xffff;
        sectorsPerCluster = bs.get(13) & 0xff;
        reservedSectors = bs.getShort(14) & 0xffff;
        numberOfFats = bs.get(16) & 0xff;
        rootEntryCount = bs.getShort(17) & 0xffff;
        long totalSectors = bs.getShort(19) & 0xffff;
        // A 16-bit total of 0 means the count is in the 32-bit field at offset 32.
        if (totalSectors == 0) totalSectors = bs.getInt(32) & 0xffffffffL;
        int fat16Size = bs.getShort(22) & 0xffff;
        // FAT32 is recognised by a zero 16-bit FAT size, not by the cluster count.
        boolean fat32 = fat16Size == 0;
        sectorsPerFat = fat32 ? bs.getInt(36) & 0xffffffffL : fat16Size;

        // Sector size must be a power of two from 512 to 4096 and sectors per cluster a power of
        // two; a FAT32 volume must have no fixed root entries.
        if ((bs.getShort(510) & 0xffff) != 0xaa55 || bytesPerSector < 512 || bytesPerSector > 4096
                || Integer.bitCount(bytesPerSector) != 1 || sectorsPerCluster == 0
                || Integer.bitCount(sectorsPerCluster) != 1 || reservedSectors == 0
                || numberOfFats == 0 || sectorsPerFat == 0 || (fat32 && rootEntryCount != 0)) {
            throw new IOException("not a FAT file system");
        }

        // Rounded up to whole sectors, for example 512 entries of 32 bytes over 512-byte sectors
        // give 32 sectors.
        long rootDirSectors = ((long) rootEntryCount * 32 + bytesPerSector - 1) / bytesPerSector;
        long fatStart = reservedSectors + numberOfFats * sectorsPerFat;
        rootDirOffset = fatStart * bytesPerSector;
        dataStart = fatStart + rootDirSectors;
        if (totalSectors <= dataStart) throw new IOException("not a FAT file system");
        // For example, 65536 total sectors, data starting at sector 100 and 4 sectors per cluster
        // give (65536 - 100) / 4 = 16359 clusters, which selects FAT16 below.
        long count = (totalSectors - dataStart) / sectorsPerCluster;

        if (fat32) {
            fatType = FatType.FAT32;
        } else if (count < 4085) {
            fatType = FatType.FAT12;
        } else {
            fatType = FatType.FAT16;
        }
        // Needs fatType already set, since entryBits depends on it. For example, a 9-sector FAT12
        // with 512-byte sectors holds 9 * 512 * 8 / 12 = 3072 entries, so at most 3070 clusters,
        // as entries 0 and 1 name no cluster.
        long fatEntries = sectorsPerFat * bytesPerSector * 8 / entryBits();
        clusterCount = Math.min(count, fatEntries - 2);
        // FAT32 cluster numbers use only the low 28 bits.
        rootCluster = fat32 ? bs.getInt(44) & 0x0fffffffL : 0;
        fsInfoSector = fat32 ? bs.getShort(48) & 0xffff : 0;
        if (fat32 && (rootCluster < 2 || rootCluster >= clusterCount + 2)) {
            throw new IOException("not a FAT file system");
        }

        // The extended boot signature sits at 66 on FAT32 and at 38 otherwise; the label follows
        // five bytes later. Without 0x29 the label bytes stay zero and trim strips them.
        int sig = fat32 ? 66 : 38;
        byte[] label = new byte[11];
        if (bs.get(sig) == 0x29) {
            bs.position(sig + 5);
            bs.get(label);
        }
        bootLabel = new String(label, StandardCharsets.ISO_8859_1).trim();
        // Sets the free count and next-free hint to -1 (unknown) before any getter can read them.
        dropCaches();
        DXTdebug.debug_fat("FAT: " + fatType + ", clusters " + clusterCount + ", cluster size "
                + getClusterSize());
    }

    /**
     * Mounts the FAT12/16/32 volume whose boot sector is at offset 0 of the device. Throws
     * IOException when the boot sector is not a FAT one (an exFAT volume, for instance).
     */
    public static FatFileSystem read(BlockDevice device, boolean readOnly) throws IOException {
        // Only 512 bytes are read whatever the sector size; every field used, up to the signature
        // at 510, lies within them.
        ByteBuffer bs = ByteBuffer.allocate(512).order(ByteOrder.LITTLE_ENDIAN);
        device.read(0, bs);
        return new FatFileSystem(device, readOnly, bs);
    }

    public FatType getFatType() {
        return fatType;
    }

    /**
     * The label from the root directory's volume entry, else from the boot sector; "" for none.
     */
    public String getVolumeLabel() throws IOException {
        // A null label means the root directory has no volume entry.
        String label = getRootDir().label;
        if (label == null) label = bootLabel;
        return "NO NAME".equals(label) ? "" : label;
    }

    @Override
    public FsDirectory getRoot() throws IOException {
        checkClosed();
        return getRootDir();
    }

    /**
     * Builds the root on first call, passing cluster 0 on FAT12/16, where the root has no cluster.
     * root is set only after load succeeds, so a failed load is tried again on the next call.
     */
    private synchronized FatDirectory getRootDir() throws IOException {
        if (root == null) {
            FatDirectory dir = new FatDirectory(this, null, fatType == FatType.FAT32 ? rootCluster : 0);
            dir.load();
            root = dir;
        }
        return root;
    }

    /**
     * Data clusters times sectors, in 512-byte sectors.
     */
    @Override
    public long getTotalSpace() {
        // For example, 16359 clusters of 2048 bytes give 16359 * 2048 / 512 = 65436 sectors.
        return clusterCount * getClusterSize() / 512;
    }

    @Override
    public long getFreeSpace() throws IOException {
        return getFreeClusterCnt() * getClusterSize() / 512;
    }

    /**
     * FAT32 takes the count from FSInfo when it holds one; otherwise the FAT is counted (once,
     * then kept up to date).
     */
    @Override
    public long getFreeClusterCnt() throws IOException {
        // Reads the volatile value without the lock and takes the synchronized path only while it
        // is still unknown.
        long free = freeClusters;
        return free >= 0 ? free : countFreeClusters();
    }

    /**
     * Checks again under the lock, since another thread may have filled the count. FSInfo is tried
     * first; the full FAT scan runs only when FSInfo is absent or its count is rejected. The scan
     * also fills nextFree if that is still unknown.
     */
    private synchronized long countFreeClusters() throws IOException {
        if (freeClusters < 0) {
            readFsInfo();
        }
        if (freeClusters < 0) {
            long free = 0;
            long first = -1;
            for (long c = 2; c < clusterCount + 2; c++) {
                if (getEntry(c) == 0) {
                    free++;
                    if (first < 0) first = c;
                }
            }
            freeClusters = free;
            // A volume with no free cluster gets hint 2.
            if (nextFree < 0) nextFree = first < 0 ? 2 : first;
        }
        return freeClusters;
    }

    /**
     * The cluster the next allocation starts looking at: FSInfo's hint on FAT32, otherwise the
     * first free cluster.
     */
    @Override
    public long getNextFreeCluster() throws IOException {
        long next = nextFree;
        return next >= 0 ? next : findNextFree();
    }

    private synchronized long findNextFree() throws IOException {
        if (nextFree < 0) {
            readFsInfo();
        }
        if (nextFree < 0) {
            nextFree = 2;
            for (long c = 2; c < clusterCount + 2; c++) {
                if (getEntry(c) == 0) {
                    nextFree = c;
                    break;
                }
            }
        }
        return nextFree;
    }

    /**
     * Runs only on FAT32, only once (a non-null fsInfo marks it loaded) and only when the FSInfo
     * sector lies inside the reserved area.
     */
    private void readFsInfo() throws IOException {
        if (fatType != FatType.FAT32 || fsInfo != null || fsInfoSector == 0
                || fsInfoSector >= reservedSectors) {
            return;
        }
        ByteBuffer b = ByteBuffer.allocate(bytesPerSector).order(ByteOrder.LITTLE_ENDIAN);
        device.read((long) fsInfoSector * bytesPerSector, b);
        // A sector without both FSInfo signatures is ignored, leaving both values to the FAT scan.
        if (b.getInt(0) != 0x41615252 || b.getInt(484) != 0x61417272) {
            return;
        }
        // The sector is kept so flushFat can write it back with only the two counts changed.
        fsInfo = b.array();
        long free = b.getInt(488) & 0xffffffffL;
        long next = b.getInt(492) & 0xffffffffL;
        // Out-of-range values, such as all ones, leave the field unknown, so the FAT is scanned
        // instead.
        if (free <= clusterCount) freeClusters = free;
        if (next >= 2 && next < clusterCount + 2) nextFree = next;
    }

    /**
     * Writes the changed FAT sectors to every FAT copy, FSInfo, and the changed directories.
     */
    @Override
    public synchronized void flush() throws IOException {
        checkClosed();
        // Iterates over a copy so that dirtyDirs may change while directories flush.
        for (FatDirectory dir : new ArrayList<FatDirectory>(dirtyDirs)) {
            dir.flush();
        }
        flushFat();
    }

    synchronized void flushFat() throws IOException {
        // Sorted so that consecutive sectors merge into one write per run: dirty sectors {3, 4, 5,
        // 9} give two runs, 3 to 5 and 9, each written to every FAT copy.
        List<Long> sectors = new ArrayList<Long>(dirtyFat);
        Collections.sort(sectors);
        for (int first = 0; first < sectors.size(); ) {
            int end = first + 1;
            while (end < sectors.size() && sectors.get(end) == sectors.get(end - 1) + 1) end++;
            ByteBuffer run = ByteBuffer.allocate((end - first) * bytesPerSector);
            for (int i = first; i < end; i++) {
                run.put(fatCache.get(sectors.get(i)));
            }
            for (int i = 0; i < numberOfFats; i++) {
                run.rewind();
                // Copy i starts sectorsPerFat * i sectors after the reserved area.
                long offset = (reservedSectors + i * sectorsPerFat + sectors.get(first)) * bytesPerSector;
                device.write(offset, run);
            }
            first = end;
        }
        dirtyFat.clear();
        // FSInfo is written only when it was loaded; the counts are stored as their low 32 bits.
        if (fsInfoDirty && fsInfo != null) {
            ByteBuffer b = ByteBuffer.wrap(fsInfo).order(ByteOrder.LITTLE_ENDIAN);
            b.putInt(488, (int) freeClusters);
            b.putInt(492, (int) nextFree);
            device.write((long) fsInfoSector * bytesPerSector, b);
        }
        // Cleared even without an FSInfo sector, so FAT12/16 simply drop the flag.
        fsInfoDirty = false;
    }

    /**
     * Forgets the cached FAT sectors, FSInfo, directories and entries, unwritten changes included.
     */
    @Override
    public synchronized void reset() {
        dropCaches();
    }

    private void dropCaches() {
        fatCache.clear();
        dirtyFat.clear();
        dirtyDirs.clear();
        fsInfo = null;
        fsInfoDirty = false;
        freeClusters = -1;
        nextFree = -1;
        root = null;
    }

    int getClusterSize() {
        return sectorsPerCluster * bytesPerSector;
    }

    /**
     * Data clusters start at number 2: with data at sector 100, 4 sectors per cluster and 512-byte
     * sectors, cluster 2 is at byte 51200 and cluster 3 at 53248.
     */
    long clusterOffset(long cluster) {
        return (dataStart + (cluster - 2) * sectorsPerCluster) * bytesPerSector;
    }

    synchronized void setDirty(FatDirectory dir, boolean dirty) {
        if (dirty) {
            dirtyDirs.add(dir);
        } else {
            dirtyDirs.remove(dir);
        }
    }

    private int entryBits() {
        return fatType == FatType.FAT12 ? 12 : fatType == FatType.FAT16 ? 16 : 32;
    }

    /**
     * Entries at or above this value end a chain.
     */
    private long endOfChain() {
        return fatType == FatType.FAT12 ? 0xff8 : fatType == FatType.FAT16 ? 0xfff8 : 0x0ffffff8;
    }

    /**
     * Read-ahead stops at the first sector already cached, so a changed but unwritten cached
     * sector is never replaced by the device copy. For example, with sector 10 missing and 13
     * cached, sectors 10 to 12 are read.
     */
    private byte[] fatSector(long sector) throws IOException {
        byte[] data = fatCache.get(sector);
        if (data == null) {
            int count = (int) Math.min(FAT_READ_AHEAD, sectorsPerFat - sector);
            for (int i = 1; i < count; i++) {
                if (fatCache.containsKey(sector + i)) count = i;
            }
            byte[] all = new byte[count * bytesPerSector];
            device.read((reservedSectors + sector) * bytesPerSector, ByteBuffer.wrap(all));
            for (int i = 0; i < count; i++) {
                byte[] s = new byte[bytesPerSector];
                System.arraycopy(all, i * bytesPerSector, s, 0, bytesPerSector);
                fatCache.put(sector + i, s);
            }
            data = fatCache.get(sector);
        }
        return data;
    }

    /**
     * offset is a byte offset within the first FAT.
     */
    private int fatByte(long offset) throws IOException {
        return fatSector(offset / bytesPerSector)[(int) (offset % bytesPerSector)] & 0xff;
    }

    private void setFatByte(long offset, int value) throws IOException {
        long sector = offset / bytesPerSector;
        fatSector(sector)[(int) (offset % bytesPerSector)] = (byte) value;
        dirtyFat.add(sector);
    }

    /**
     * FAT12 packs two entries into three bytes: cluster 4 is the low 12 bits of bytes 6 and 7, and
     * cluster 5 (odd) the high 12 bits of bytes 7 and 8. FAT32 masks off the top four bits.
     */
    synchronized long getEntry(long cluster) throws IOException {
        switch (fatType) {
            case FAT12: {
                long off = cluster + cluster / 2;
                int v = fatByte(off) | fatByte(off + 1) << 8;
                return (cluster & 1) != 0 ? v >> 4 : v & 0xfff;
            }
            case FAT16:
                return fatByte(cluster * 2) | fatByte(cluster * 2 + 1) << 8;
            default: {
                long off = cluster * 4;
                return (fatByte(off) | fatByte(off + 1) << 8 | fatByte(off + 2) << 16
                        | (long) fatByte(off + 3) << 24) & 0x0fffffffL;
            }
        }
    }

    /**
     * Not synchronized itself; allocate and free call it under the lock. FAT12 keeps the nibble of
     * the neighbouring entry that shares a byte: writing 0xABC to cluster 5 keeps byte 7's low
     * nibble, sets its high nibble to 0xC and byte 8 to 0xAB. FAT32 keeps the top four bits of the
     * last byte.
     */
    private void setEntry(long cluster, long value) throws IOException {
        switch (fatType) {
            case FAT12: {
                long off = cluster + cluster / 2;
                int v = (int) value & 0xfff;
                if ((cluster & 1) != 0) {
                    setFatByte(off, (fatByte(off) & 0x0f) | (v << 4 & 0xf0));
                    setFatByte(off + 1, v >> 4);
                } else {
                    setFatByte(off, v & 0xff);
                    setFatByte(off + 1, (fatByte(off + 1) & 0xf0) | (v >> 8));
                }
                break;
            }
            case FAT16:
                setFatByte(cluster * 2, (int) value & 0xff);
                setFatByte(cluster * 2 + 1, (int) (value >> 8) & 0xff);
                break;
            default: {
                long off = cluster * 4;
                setFatByte(off, (int) value & 0xff);
                setFatByte(off + 1, (int) (value >> 8) & 0xff);
                setFatByte(off + 2, (int) (value >> 16) & 0xff);
                setFatByte(off + 3, (fatByte(off + 3) & 0xf0) | (int) (value >> 24 & 0x0f));
                break;
            }
        }
    }

    /**
     * The clusters of the chain starting at start; empty for start 0.
     */
    synchronized List<Long> getChain(long start) throws IOException {
        // The walk ends at an end-of-chain value or at a zero entry. An out-of-range link, or a
        // chain longer than the volume has clusters (a loop), throws.
        List<Long> chain = new ArrayList<Long>();
        long c = start;
        while (c != 0) {
            if (c < 2 || c >= clusterCount + 2 || chain.size() > clusterCount) {
                throw new IOException("bad cluster chain at " + start);
            }
            chain.add(c);
            c = getEntry(c);
            if (c >= endOfChain()) break;
        }
        return chain;
    }

    /**
     * Takes count free clusters, links them into a chain and appends it to last (0 for a new
     * chain). Nothing changes when there are not enough free clusters: IOException "FAT Full".
     */
    synchronized List<Long> allocate(int count, long last) throws IOException {
        // Checked twice: first against the known free count, then by the scan, which may still
        // find too few; both throw before any FAT entry changes. The scan starts at the next-free
        // hint, wraps to 2 and looks at each cluster at most once. For example, with the hint at
        // 10, cluster 10 used and 11 and 12 free, count 2 gives [11, 12], links 11 to 12, ends 12
        // and leaves the hint at 13.
        List<Long> got = new ArrayList<Long>();
        if (count > getFreeClusterCnt()) {
            DXTdebug.debug_fat("FAT Full: " + count + " clusters wanted, " + freeClusters + " free");
            throw new IOException("FAT Full (" + count + " clusters wanted, " + freeClusters + " free)");
        }
        long c = getNextFreeCluster();
        for (long scanned = 0; got.size() < count && scanned < clusterCount; scanned++) {
            if (c >= clusterCount + 2) c = 2;
            if (getEntry(c) == 0) got.add(c);
            c++;
        }
        if (got.size() < count) {
            throw new IOException("FAT Full (" + count + " clusters wanted, " + got.size() + " free)");
        }
        for (int i = 0; i < count; i++) {
            // The 0x0fffffff end mark is cut to 12 or 16 bits by setEntry on FAT12/16, which still
            // lies at or above endOfChain.
            setEntry(got.get(i), i + 1 < count ? got.get(i + 1) : 0x0fffffff);
        }
        // The old tail is linked only after the new chain is complete.
        if (last != 0) setEntry(last, got.get(0));
        freeClusters -= count;
        nextFree = c >= clusterCount + 2 ? 2 : c;
        fsInfoDirty = true;
        return got;
    }

    /**
     * Zeroes every entry of the chain; the free count grows only when it is already known,
     * otherwise the next count scans. The next-free hint stays where it is.
     */
    synchronized void free(long start) throws IOException {
        List<Long> chain = getChain(start);
        for (Long c : chain) {
            setEntry(c, 0);
        }
        if (freeClusters >= 0) freeClusters += chain.size();
        fsInfoDirty = true;
    }
}
