package unnamed;

import java.nio.ByteBuffer;

/**
 * The FAT32 layout a format writes on a card of capacity sectors: the boot sector at the start,
 * FSInfo one sector on, their backups six sectors on, reserved sectors up to getReservedSectors(),
 * then two FATs of getSectorsPerFat() sectors, then the data area whose first cluster, cluster 2,
 * is the root directory.
 */
public class FormatLayout
{
    private static final int RESERVED_SECTORS = 32;

    private final int sectorSize;

    private final int sectorsPerCluster;

    private final long totalSectors;

    private final int sectorsPerFat;

    private final long clusterCount;

    public FormatLayout(long capacity, int sectorsPerCluster, int sectorSize)
    {
        this.totalSectors = capacity;
        this.sectorsPerCluster = sectorsPerCluster;
        this.sectorSize = sectorSize;
        // A FAT with an entry (4 bytes) for every cluster the space after the reserved sectors
        // could hold, plus the two reserved entries; the FATs themselves then take a little of
        // that space, so this is never too small.
        long entries = (capacity - RESERVED_SECTORS) / sectorsPerCluster + 2;
        // Rounded up to whole sectors. Capacity 1,000,000 with 8 sectors per cluster and 512-byte
        // sectors gives 124998 entries, 499992 bytes, 977 sectors.
        this.sectorsPerFat = (int) ((entries * 4 + sectorSize - 1) / sectorSize);
        // Two FATs come out of the data area. The example gives (1000000 - 32 - 1954) / 8 = 124751
        // clusters.
        this.clusterCount = (capacity - RESERVED_SECTORS - 2L * sectorsPerFat) / sectorsPerCluster;
    }

    /**
     * The first sector of the volume.
     */
    public int getVolumeStart()
    {
        return 0;
    }

    /**
     * Reserved sectors before the first FAT.
     */
    public int getReservedSectors()
    {
        return RESERVED_SECTORS;
    }

    /**
     * Sectors of one FAT.
     */
    public int getSectorsPerFat()
    {
        return sectorsPerFat;
    }

    public ByteBuffer getBootSectorBuffer()
    {
        byte[] b = new byte[sectorSize];
        b[0] = (byte) 0xeb;
        b[1] = 0x58;
        b[2] = (byte) 0x90;
        System.arraycopy("MSWIN4.1".getBytes(), 0, b, 3, 8);
        ByteUtils.writeLittleEndianShort(sectorSize, b, 11);
        b[13] = (byte) sectorsPerCluster;
        ByteUtils.writeLittleEndianShort(RESERVED_SECTORS, b, 14);
        // Number of FATs.
        b[16] = 2;
        b[21] = (byte) 0xf8;
        // CHS geometry fields: 63 sectors per track, 255 heads.
        ByteUtils.writeLittleEndianShort(63, b, 24);
        ByteUtils.writeLittleEndianShort(255, b, 26);
        ByteUtils.writeLittleEndianInt(totalSectors, b, 32);
        ByteUtils.writeLittleEndianInt(sectorsPerFat, b, 36);
        // The root directory starts at cluster 2, FSInfo at sector 1, and the backup boot sector
        // at sector 6.
        ByteUtils.writeLittleEndianInt(2, b, 44);
        ByteUtils.writeLittleEndianShort(1, b, 48);
        ByteUtils.writeLittleEndianShort(6, b, 50);
        // Drive number 0x80, then the extended boot signature 0x29 that makes the volume ID and
        // labels valid.
        b[64] = (byte) 0x80;
        b[66] = 0x29;
        // The volume ID is taken from the current time in seconds.
        ByteUtils.writeLittleEndianInt(System.currentTimeMillis() / 1000, b, 67);
        System.arraycopy("NO NAME    FAT32   ".getBytes(), 0, b, 71, 19);
        b[510] = 0x55;
        b[511] = (byte) 0xaa;
        return ByteBuffer.wrap(b);
    }

    /**
     * FSInfo: every cluster but the root's is free, the next free one is cluster 3.
     */
    public ByteBuffer getFsInfoBuffer()
    {
        byte[] b = new byte[sectorSize];
        ByteUtils.writeLittleEndianInt(0x41615252L, b, 0);
        ByteUtils.writeLittleEndianInt(0x61417272L, b, 484);
        // Free count: every cluster but the root's.
        ByteUtils.writeLittleEndianInt(clusterCount - 1, b, 488);
        ByteUtils.writeLittleEndianInt(3, b, 492);
        ByteUtils.writeLittleEndianInt(0xaa550000L, b, 508);
        return ByteBuffer.wrap(b);
    }

    /**
     * One FAT: the media and end-of-chain marks in entries 0 and 1, the root's one-cluster chain
     * in entry 2, every other cluster free.
     */
    public ByteBuffer getFatBuffer()
    {
        // Zero-filled, so every entry not set below reads as free.
        byte[] b = new byte[sectorsPerFat * sectorSize];
        ByteUtils.writeLittleEndianInt(0x0ffffff8L, b, 0);
        ByteUtils.writeLittleEndianInt(0x0fffffffL, b, 4);
        ByteUtils.writeLittleEndianInt(0x0fffffffL, b, 8);
        return ByteBuffer.wrap(b);
    }
}
