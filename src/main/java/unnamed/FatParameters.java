/*
 * Derives a volume's layout from its boot sector. parse returns a filled instance, or null when no
 * exFAT or FAT signature matches. exFAT fields come straight from fixed boot-sector offsets.
 * FAT12/16/32 values go through DeviceInfo, from which the code computes the data region start,
 * the cluster count, and the entry size and maximum cluster number for each type. format records
 * the type, and the isFat and isExFat tests read it.
 */
package unnamed;

import com.peldenex.wifi.api.DXTdebug;

import java.io.IOException;
import java.nio.ByteBuffer;

public class FatParameters
{

    DeviceInfo bpb;

    public int sectorsPerCluster;

    public int reservedSectors;

    public int sectorsPerFat;

    int totalSectors;

    int dataStart;

    int dataSectors;

    int clusterCount;

    int lastCluster;

    public int numberOfFats;

    public int fsInfoSector;

    public int rootDirCluster;

    public int exFatRootCluster;

    int fatLength;

    int fatOffset;

    public int clusterHeapOffset;

    int rootDirSectors;

    /**
     * -1 until parse recognises a type. After that it is 1 for FAT12, 2 for FAT16, 3 for FAT32 and
     * 4 for exFAT.
     */
    public int format = -1;

    /**
     * The defaults here suit FAT16. parse replaces the entry size, root cluster and maximum for
     * FAT32, and the maximum alone for FAT12.
     */
    int fatLinkSizePerSector = 256;

    int baseClusterNo = 2;

    int rootClusterNo = 1;

    int fatEntrySize = 2;

    int maxClusterNo = 0xfff8;

    /**
     * put copies the boot sector at the buffer's position. A sector longer than 1024 bytes throws
     * BufferOverflowException, and a second parse on the same instance appends after the first.
     */
    ByteBuffer buffer = ByteBuffer.allocate(1024);

    public static FatParameters parse(byte[] bootSector) throws IOException
    {
        FatParameters fatParameters = new FatParameters();

        if (fatParameters.parseBootSector(bootSector)) {
            return fatParameters;
        } else {
            return null;
        }
    }

    private boolean parseBootSector(byte[] bootSector)
    {
        buffer.put(bootSector);

        this.bpb = new DeviceInfo(bootSector);

        // Bytes 3 to 7 hold the start of the OEM name, which reads "EXFAT" on an exFAT volume.
        String exFat = new String(bootSector, 3, 5);

        if (exFat.compareTo("EXFAT") == 0) {
            this.format = 4;

            DXTdebug.debug_brian("is ExFat!!, get FS Info!!");

            // These exFAT fields are read as 8-byte values and cast to int, keeping the low 32
            // bits. The FAT offset is at 0x50, the FAT length at 0x54, the cluster heap at 0x58
            // and the root directory cluster at 0x60.
            this.exFatRootCluster = (int) ByteUtils.readLittleEndianLong(bootSector,
                                                                         0x60);
            this.clusterHeapOffset = (int) ByteUtils.readLittleEndianLong(bootSector,
                                                                          0x58);

            // Byte 0x6d stores a power of two. For example, 6 gives 1 << 6 = 64 sectors per
            // cluster.
            this.sectorsPerCluster = 1 << bootSector[0x6d];

            this.fatLength = (int) ByteUtils.readLittleEndianLong(bootSector,
                                                                  0x54);
            this.fatOffset = (int) ByteUtils.readLittleEndianLong(bootSector,
                                                                  0x50);

            return true;
        } else {

            // FAT12/16 keep their type label at 0x36, and FAT32 keeps it at 0x52.
            String fat12 = new String(bootSector, 0x36, 5);
            String fat16 = new String(bootSector, 0x36, 5);
            String fat32 = new String(bootSector, 0x52, 5);

            if (fat12.compareTo("FAT12") == 0) {
                format = 1;
            } else if (fat16.compareTo("FAT16") == 0) {
                format = 2;
            } else if (fat32.compareTo("FAT32") == 0) {
                format = 3;
            } else {
                DXTdebug.debug_trace("DXT: createWithBPB:unknown format");
                format = -1;
                return false;
            }

            this.sectorsPerCluster = bpb.sectorsPerCluster & 0xff;
            this.reservedSectors = bpb.reservedSectors;
            // Rounds up to whole sectors. With 512 root entries and 512-byte sectors: (16384 +
            // 511) / 512 = 32. FAT32 stores 0 entries, which gives 0.
            this.rootDirSectors = (bpb.rootEntryCount * 32 + (bpb.bytesPerSector - 1))
                    / bpb.bytesPerSector;

            // FAT32 leaves the 16-bit count at zero and keeps the real size in the 32-bit field.
            // Total sectors below follow the same rule.
            if (bpb.sectorsPerFat16 == 0)
                this.sectorsPerFat = bpb.sectorsPerFat32; // FAT32
            else
                this.sectorsPerFat = bpb.sectorsPerFat16; // FAT12/16

            if (bpb.totalSectors16 == 0)
                this.totalSectors = bpb.totalSectors32;
            else
                this.totalSectors = bpb.totalSectors16;

            // Calculate the location of the first data cluster
            this.dataStart = reservedSectors + (bpb.numberOfFats * sectorsPerFat) +
                    rootDirSectors;
            // Example: 1 reserved sector, 2 FATs of 32 sectors and 32 root sectors put the data
            // start at 97. From a 10000-sector volume that leaves 9903 data sectors.
            this.dataSectors = totalSectors
                    - (bpb.reservedSectors + (bpb.numberOfFats * sectorsPerFat) + rootDirSectors);
            // Integer division drops a trailing partial cluster. For example, 9903 / 4 = 2475
            // clusters.
            this.clusterCount = dataSectors / sectorsPerCluster;

            if (isFat32()) {
                rootDirCluster = bpb.rootCluster; // BPB_RootClus, byte 44
                rootClusterNo = 2;
                fatEntrySize = 4;
                maxClusterNo = 268435455;
            } else if (isFat16()) {
                maxClusterNo = 65528;
            } else if (isFat12()) {
                maxClusterNo = 4088;
            }

            // Cluster numbers start at 2, so clusterCount + 2 is one past the last usable cluster.
            lastCluster = clusterCount + 2;

            return true;
        }

    }
    
    public void logInfo(boolean isExFat){
        DXTdebug.debug_trace( "DXT:SDFileSystem:" );
        DXTdebug.debug_trace( "DXT:*********************" );
        DXTdebug.debug_trace( "DXT:\tformat:" + this.format );
        DXTdebug.debug_trace( "DXT:\tsectorsPerCluster:" + sectorsPerCluster );
        DXTdebug.debug_trace( "DXT:\treservedSectors:" + reservedSectors);
        DXTdebug.debug_trace( "DXT:\tsectorsPerFAT:" + sectorsPerFat);
        DXTdebug.debug_trace( "DXT:\tfatlinksizepresector:" + fatLinkSizePerSector);
        DXTdebug.debug_trace( "DXT:\tbaseClusterNo:" + baseClusterNo );
        DXTdebug.debug_trace( "DXT:\trootClusterNo:" + rootClusterNo );
        DXTdebug.debug_trace( "DXT:*********************" );
    }

    public boolean isFat32()
    {
        return format == 3;
    }

    public boolean isFat16()
    {
        return format == 2;
    }

    public boolean isFat12()
    {
        return format == 1;
    }

    public boolean isExFat()
    {
        return format == 4;
    }

}
