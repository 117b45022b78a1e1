package unnamed;

/**
 * The BIOS parameter block of a FAT boot sector, decoded from a byte array: the FAT12/16 fields
 * and, over the same bytes from 36 on, the FAT32 ones. Multi-byte integers are little-endian, and
 * the offset/size constants mirror the positions used by parse.
 */
public class DeviceInfo {

    /* --- 字段偏移量 & 大小 --- */
    final int offsetJumpBoot = 0;
    final int sizeJumpBoot = 3;
    final int offsetOemName = 3;
    final int sizeOemName = 8;

    final int offsetBytesPerSector = 11;
    final int sizeBytesPerSector = 2;
    final int offsetSectorsPerCluster = 13;
    final int sizeSectorsPerCluster = 1;
    final int offsetReservedSectors = 14;
    final int sizeReservedSectors = 2;
    final int offsetNumberOfFats = 16;
    final int sizeNumberOfFats = 1;
    final int offsetRootEntryCount = 17;
    final int sizeRootEntryCount = 2;
    final int offsetTotalSectors16 = 19;
    final int sizeTotalSectors16 = 2;
    final int offsetMedia = 21;
    final int sizeMedia = 1;
    final int offsetSectorsPerFat16 = 22;
    final int sizeSectorsPerFat16 = 2;
    final int offsetSectorsPerTrack = 24;
    final int sizeSectorsPerTrack = 2;
    final int offsetNumberOfHeads = 26;
    final int sizeNumberOfHeads = 2;
    final int offsetHiddenSectors = 28;
    final int sizeHiddenSectors = 4;
    final int offsetTotalSectors32 = 32;
    final int sizeTotalSectors32 = 4;
    final int offsetDriveNumber = 36;
    final int sizeDriveNumber = 1;
    final int offsetFlags37 = 37;
    final int sizeFlags37 = 1;
    final int offsetBootSignature = 38;
    final int sizeBootSignature = 1;
    final int offsetVolumeId = 39;
    final int sizeVolumeId = 4;

    final int offsetVolumeLabel = 43;
    final int sizeVolumeLabel = 11;
    final int offsetFileSystemType = 54;
    final int sizeFileSystemType = 8;

    // 以下区域与前面的字段重叠
    final int offsetSectorsPerFat32 = 36;
    final int sizeSectorsPerFat32 = 4;
    final int offsetExtFlags = 40;
    final int sizeExtFlags = 2;
    final int offsetFsVersion = 42;
    final int sizeFsVersion = 2;
    final int offsetRootCluster = 44;
    final int sizeRootCluster = 4;
    final int offsetFsInfoSector = 48;
    final int sizeFsInfoSector = 2;
    final int offsetBackupBootSector = 50;
    final int sizeBackupBootSector = 2;
    final int offsetExtra = 52;
    final int sizeExtra = 12;
    final int offsetDriveNumber32 = 64;
    final int sizeDriveNumber32 = 1;
    final int offsetFlag65 = 65;
    final int sizeFlag65 = 1;
    final int offsetBootSignature32 = 66;
    final int sizeBootSignature32 = 1;
    final int offsetVolumeId32 = 67;
    final int sizeVolumeId32 = 4;
    final int offsetVolumeLabel32 = 71;
    final int sizeVolumeLabel32 = 11;
    final int offsetFileSystemType32 = 82;
    final int sizeFileSystemType32 = 8;

    /* --- 字段实体（带语义命名） --- */
    public byte[] jumpBoot = new byte[3];      // 3 bytes
    public byte[] oemName = new byte[8];    // 8 bytes
    public int bytesPerSector = 0;      // 2 bytes
    public byte sectorsPerCluster = 0;         // 1 byte
    public int reservedSectors = 0;    // 2 bytes
    public byte numberOfFats = 0x02;   // 1 byte  
    public int rootEntryCount = 0;// 2 bytes
    public int totalSectors16 = 0;// 2 bytes
    public byte media = 0;         // 1 byte
    public int sectorsPerFat16 = 0;     // 2 bytes
    public int sectorsPerTrack = 0;     // 2 bytes
    public int numberOfHeads = 0;     // 2 bytes
    public int hiddenSectors = 0;       // 4 bytes
    public int totalSectors32 = 0;         // 4 bytes
    public byte driveNumber = 0;      // 1 byte
    public byte flags37 = 0;      // 1 byte
    public byte bootSignature = 0;      // 1 byte
    public int volumeId = 0;       // 4 bytes
    public byte[] volumeLabel = new byte[11];      // 11 bytes
    public byte[] fileSystemType = new byte[8];   // 8 bytes
    public int sectorsPerFat32 = 0;     // 4 bytes
    public int extFlags = 0;      // 2 bytes
    public int fsVersion = 0;       // 2 bytes
    public int rootCluster = 0;      // 4 bytes
    public int fsInfoSector = 0;       // 2 bytes
    public int backupBootSector = 0;            // 2 bytes
    public byte[] extra = new byte[12];     // 12 bytes
    public byte driveNumber32 = 0;
    public byte flag65 = 0;
    public byte bootSignature32 = 0;
    public int volumeId32 = 0;
    public byte[] volumeLabel32 = new byte[11];    // 11 bytes
    public byte[] fileSystemType32 = new byte[8];     // 8 bytes

    /**
     * Parses at once. An empty array leaves every field at its initial value, so numberOfFats
     * stays 0x02 and the byte arrays stay all zero.
     */
    public DeviceInfo(byte[] bytes) {
        parse(bytes);
    }

    /**
     * A non-empty input must hold at least 90 bytes, because fileSystemType32 ends at 82 + 8.
     * Anything shorter throws ArrayIndexOutOfBoundsException. The sequential pass alone reaches
     * byte 62.
     */
    private void parse(byte[] bytes) {
        // The cursor must advance by exactly each field's size. Changing one step shifts every
        // later sequential field.
        int offset = 0;
        if (bytes.length == 0) return;
        // 跳转指令 3 字节
        System.arraycopy(bytes, offset, jumpBoot, 0, 3);
        offset += 3;

        // OEM 名称 8 字节
        System.arraycopy(bytes, offset, oemName, 0, 8);
        offset += 8;

        // 小端解析（Little-Endian）
        bytesPerSector = readLittleEndian(bytes, offset, 2);
        offset += 2;
        // Single-byte fields keep Java's signed byte, so raw values above 0x7F read back negative.
        sectorsPerCluster = bytes[offset];
        offset += 1;

        reservedSectors = readLittleEndian(bytes, offset, 2);
        offset += 2;
        numberOfFats = bytes[offset];
        offset += 1;

        rootEntryCount = readLittleEndian(bytes, offset, 2);
        offset += 2;
        totalSectors16 = readLittleEndian(bytes, offset, 2);
        offset += 2;

        media = bytes[offset];
        offset += 1;

        sectorsPerFat16 = readLittleEndian(bytes, offset, 2);
        offset += 2;
        sectorsPerTrack = readLittleEndian(bytes, offset, 2);
        offset += 2;
        numberOfHeads = readLittleEndian(bytes, offset, 2);
        offset += 2;

        // Four-byte reads return a signed int, so a stored value with its top bit set comes back
        // negative.
        hiddenSectors = readLittleEndian(bytes, offset, 4);
        offset += 4;
        totalSectors32 = readLittleEndian(bytes, offset, 4);
        offset += 4;

        driveNumber = bytes[offset];
        offset += 1;
        flags37 = bytes[offset];
        offset += 1;
        bootSignature = bytes[offset];
        offset += 1;

        volumeId = readLittleEndian(bytes, offset, 4);
        offset += 4;

        // 卷标（11 字节）
        System.arraycopy(bytes, offset, volumeLabel, 0, 11);
        offset += 11;

        // 文件系统类型（8 字节）
        System.arraycopy(bytes, offset, fileSystemType, 0, 8);
        offset += 8;

        // 以下字段按固定偏移读取，与前面的区域重叠；extra 不从数据中读取
        sectorsPerFat32 = readLittleEndian(bytes, 36, 4);
        extFlags = readLittleEndian(bytes, 40, 2);
        fsVersion = readLittleEndian(bytes, 42, 2);
        rootCluster = readLittleEndian(bytes, 44, 4);
        fsInfoSector = readLittleEndian(bytes, 48, 2);
        backupBootSector = readLittleEndian(bytes, 50, 2);
        driveNumber32 = bytes[64];
        flag65 = bytes[65];
        bootSignature32 = bytes[66];
        volumeId32 = readLittleEndian(bytes, 67, 4);
        System.arraycopy(bytes, 71, volumeLabel32, 0, 11);
        System.arraycopy(bytes, 82, fileSystemType32, 0, 8);
    }

    /**
     * 从字节数组中按小端序读取整数
     * @param bytes 数据源
     * @param offset 起始偏移
     * @param length 字节长度（通常为 1/2/4）
     * @return int 值
     */
    private int readLittleEndian(byte[] bytes, int offset, int length) {
        int value = 0;
        // Walks from the last byte to the first, so the byte at offset ends up lowest. For
        // example, 0x34 0x12 gives 0x1234.
        for (int i = length - 1; i >= 0; i--) {
            value = (value << 8) | (bytes[offset + i] & 0xFF);  // 高字节在后
        }
        return value;
    }
}
