package unnamed;

/**
 * Fixed-layout device record decoded from a byte array. Multi-byte integers are little-endian, and
 * the offset/size constants mirror the positions used by parse.
 */
public class DeviceInfo {

    /* --- 字段偏移量 & 大小 --- */
    final int offsetHeader = 0;
    final int sizeHeader = 3;
    final int offsetDeviceId = 3;
    final int sizeDeviceId = 8;

    final int offsetBlockSize = 11;
    final int sizeBlockSize = 2;
    final int offsetMode = 13;
    final int sizeMode = 1;
    final int offsetSectorCount = 14;
    final int sizeSectorCount = 2;
    final int offsetStatus = 16;
    final int sizeStatus = 1;
    final int offsetFirmwareVersion = 17;
    final int sizeFirmwareVersion = 2;
    final int offsetHardwareVersion = 19;
    final int sizeHardwareVersion = 2;
    final int offsetState = 21;
    final int sizeState = 1;
    final int offsetReserved22 = 22;
    final int sizeReserved22 = 2;
    final int offsetReserved24 = 24;
    final int sizeReserved24 = 2;
    final int offsetReserved26 = 26;
    final int sizeReserved26 = 2;
    final int offsetCapacity = 28;
    final int sizeCapacity = 4;
    final int offsetMaxLba = 32;
    final int sizeMaxLba = 4;
    final int offsetFlags36 = 36;
    final int sizeFlags36 = 1;
    final int offsetFlags37 = 37;
    final int sizeFlags37 = 1;
    final int offsetFlags38 = 38;
    final int sizeFlags38 = 1;
    final int offsetSerial39 = 39;
    final int sizeSerial39 = 4;

    final int offsetName = 43;
    final int sizeName = 11;
    final int offsetPassword = 54;
    final int sizePassword = 8;

    // 以下区域与前面的字段重叠
    final int offsetExtendedId = 36;
    final int sizeExtendedId = 4;
    final int offsetFileCount = 40;
    final int sizeFileCount = 2;
    final int offsetMaxFiles = 42;
    final int sizeMaxFiles = 2;
    final int offsetTimestamp = 44;
    final int sizeTimestamp = 4;
    final int offsetChecksum = 48;
    final int sizeChecksum = 2;
    final int offsetCrc = 50;
    final int sizeCrc = 2;
    final int offsetExtra = 52;
    final int sizeExtra = 12;
    final int offsetFlag64 = 64;
    final int sizeFlag64 = 1;
    final int offsetFlag65 = 65;
    final int sizeFlag65 = 1;
    final int offsetFlag66 = 66;
    final int sizeFlag66 = 1;
    final int offsetValue67 = 67;
    final int sizeValue67 = 4;
    final int offsetData71 = 71;
    final int sizeData71 = 11;
    final int offsetData82 = 82;
    final int sizeData82 = 8;

    /* --- 字段实体（带语义命名） --- */
    public byte[] header = new byte[3];      // 3 bytes
    public byte[] deviceId = new byte[8];    // 8 bytes
    public int blockSize = 0;      // 2 bytes
    public byte mode = 0;         // 1 byte
    public int sectorCount = 0;    // 2 bytes
    public byte status = 0x02;   // 1 byte  
    public int firmwareVersion = 0;// 2 bytes
    public int hardwareVersion = 0;// 2 bytes
    public byte state = 0;         // 1 byte
    public int reserved22 = 0;     // 2 bytes
    public int reserved24 = 0;     // 2 bytes
    public int reserved26 = 0;     // 2 bytes
    public int capacity = 0;       // 4 bytes
    public int maxLba = 0;         // 4 bytes
    public byte flags36 = 0;      // 1 byte
    public byte flags37 = 0;      // 1 byte
    public byte flags38 = 0;      // 1 byte
    public int serial39 = 0;       // 4 bytes
    public byte[] name = new byte[11];      // 11 bytes
    public byte[] password = new byte[8];   // 8 bytes
    public int extendedId = 0;     // 4 bytes
    public int fileCount = 0;      // 2 bytes
    public int maxFiles = 0;       // 2 bytes
    public int timestamp = 0;      // 4 bytes
    public int checksum = 0;       // 2 bytes
    public int crc = 0;            // 2 bytes
    public byte[] extra = new byte[12];     // 12 bytes
    public byte flag64 = 0;
    public byte flag65 = 0;
    public byte flag66 = 0;
    public int value67 = 0;
    public byte[] data71 = new byte[11];    // 11 bytes
    public byte[] data82 = new byte[8];     // 8 bytes

    /**
     * Parses at once. An empty array leaves every field at its initial value, so status stays 0x02
     * and the byte arrays stay all zero.
     */
    public DeviceInfo(byte[] bytes) {
        parse(bytes);
    }

    /**
     * A non-empty input must hold at least 90 bytes, because data82 ends at 82 + 8. Anything
     * shorter throws ArrayIndexOutOfBoundsException. The sequential pass alone reaches byte 62.
     */
    private void parse(byte[] bytes) {
        // The cursor must advance by exactly each field's size. Changing one step shifts every
        // later sequential field.
        int offset = 0;
        if (bytes.length == 0) return;
        // 头部 3 字节
        System.arraycopy(bytes, offset, header, 0, 3);
        offset += 3;

        // 设备 ID 8 字节
        System.arraycopy(bytes, offset, deviceId, 0, 8);
        offset += 8;

        // 小端解析（Little-Endian）
        blockSize = readLittleEndian(bytes, offset, 2);
        offset += 2;
        // Single-byte fields keep Java's signed byte, so raw values above 0x7F read back negative.
        mode = bytes[offset];
        offset += 1;

        sectorCount = readLittleEndian(bytes, offset, 2);
        offset += 2;
        status = bytes[offset];
        offset += 1;

        firmwareVersion = readLittleEndian(bytes, offset, 2);
        offset += 2;
        hardwareVersion = readLittleEndian(bytes, offset, 2);
        offset += 2;

        state = bytes[offset];
        offset += 1;

        reserved22 = readLittleEndian(bytes, offset, 2);
        offset += 2;
        reserved24 = readLittleEndian(bytes, offset, 2);
        offset += 2;
        reserved26 = readLittleEndian(bytes, offset, 2);
        offset += 2;

        // Four-byte reads return a signed int, so a stored value with its top bit set comes back
        // negative.
        capacity = readLittleEndian(bytes, offset, 4);
        offset += 4;
        maxLba = readLittleEndian(bytes, offset, 4);
        offset += 4;

        flags36 = bytes[offset];
        offset += 1;
        flags37 = bytes[offset];
        offset += 1;
        flags38 = bytes[offset];
        offset += 1;

        serial39 = readLittleEndian(bytes, offset, 4);
        offset += 4;

        // 设备名称（11 字节）
        System.arraycopy(bytes, offset, name, 0, 11);
        offset += 11;

        // 密码（8 字节）
        System.arraycopy(bytes, offset, password, 0, 8);
        offset += 8;

        // 以下字段按固定偏移读取，与前面的区域重叠；extra 不从数据中读取
        extendedId = readLittleEndian(bytes, 36, 4);
        fileCount = readLittleEndian(bytes, 40, 2);
        maxFiles = readLittleEndian(bytes, 42, 2);
        timestamp = readLittleEndian(bytes, 44, 4);
        checksum = readLittleEndian(bytes, 48, 2);
        crc = readLittleEndian(bytes, 50, 2);
        flag64 = bytes[64];
        flag65 = bytes[65];
        flag66 = bytes[66];
        value67 = readLittleEndian(bytes, 67, 4);
        System.arraycopy(bytes, 71, data71, 0, 11);
        System.arraycopy(bytes, 82, data82, 0, 8);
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
