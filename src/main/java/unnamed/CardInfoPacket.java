/*
 * Parses the card's info reply in place from a received buffer. The constructor reads a firmware
 * string at offset 26 and splits it into major, minor and patch numbers. It then reads a
 * length-prefixed product name at 42 and walks a tag list that follows the name. It also sets the
 * shared Protocol.packetSize from the major version, so building one changes the transfer size for
 * later packets. The other getters decode fixed offsets (IP at 14, MAC at 18, interface at 24,
 * capacity at 37, write-protect at 41) from the array on every call.
 */
package unnamed;

import com.peldenex.wifi.api.DXTdebug;

public class CardInfoPacket implements Packet
{
    protected static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    private byte[] data = null;

    private int length;

    private String firmwareVersion;

    private String productName;

    private int majorVersion = 3, minorVersion = 0, patchVersion = 0;

    private int hasTag3 = 0;

    private int tag2Value = 0, tag4Value = 0;

    private int parseOffset;

    public CardInfoPacket(byte[] data, int len)
    {
        this.data = data;
        this.length = len;

        int verLen, pnLen;
        // Every read in the constructor stays below this bound, whichever is smaller: the received
        // count or the array size.
        int end = Math.min(len, this.data.length);

        // The version is at most 12 bytes and ends at the first zero byte. For example, bytes "Ver
        // 3.1.2" followed by a zero give verLen 9.
        for (verLen = 0; verLen < 12 && 26 + verLen < end; ++verLen) {
            if (this.data[26 + verLen] == 0) break;
        }
        // When the buffer ends before offset 26, verLen stays 0 and 26 exceeds end, so the version
        // becomes the empty string instead of an out-of-range read.
        this.firmwareVersion = (26 + verLen <= end)
                ? new String(this.data, 26, verLen) : "";
        // Worked case: "Ver 4.0.1" lowercases to "ver 4.0.1", loses the prefix to give "4.0.1",
        // and splits into 4, 0 and 1.
        String tmp = this.firmwareVersion.toLowerCase();
        int idx = tmp.indexOf("ver ");

        if (idx != -1) tmp = tmp.substring(idx + "ver ".length());
        tmp = tmp.trim();
        String[] vs = tmp.split("\\.");

        // A part that doesn't parse stops the chain and keeps the defaults that remain. "4.x"
        // gives major 4 and minor 0. An empty string splits to a single empty part, which throws,
        // so major stays 3.
        try {
            if (vs.length > 0) {
                majorVersion = Integer.parseInt(vs[0]);
                if (vs.length > 1) {
                    minorVersion = Integer.parseInt(vs[1]);
                    if (vs.length > 2) patchVersion = Integer.parseInt(vs[2]);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Byte 42 is read as a signed byte, so a value above 127 comes out negative, and the next
        // line clamps it to 0.
        pnLen = (end > 42) ? (int) this.data[42] : 0;
        // Also caps the name at the bytes actually available after offset 43.
        pnLen = Math.max(0, Math.min(pnLen, end - 43));
        this.productName = (end >= 43) ? new String(this.data, 43, pnLen) : "";

        // Firmware newer than major version 3 uses larger packets
        Protocol.packetSize = (majorVersion > 3) ? 8192 : 1250;

        int tagCnt = 0;
        this.parseOffset = 43 + pnLen;
        // The tag count byte follows the name. After the increment, parseOffset points at the
        // first tag.
        tagCnt = (this.parseOffset < end) ? (int) this.data[this.parseOffset] : 0;
        this.parseOffset++;

        // Each tag is a type byte, a length byte, then the payload. The loop stops once the count
        // is used up or there is no room left for the type and length bytes.
        for (int i = 0; i < tagCnt && this.parseOffset + 1 < end; ++i) {
            switch (this.data[parseOffset]) {
            case 2:
                if (this.parseOffset + 6 > end) break;
                // Tags 2 and 4 carry a big-endian 4-byte value at the start of their payload,
                // which needs 6 bytes from parseOffset. The first byte needs no mask because
                // shifting it by 24 pushes its sign bits out of the int.
                tag2Value = this.data[this.parseOffset + 2 + 0]<<24;
                tag2Value |= (this.data[this.parseOffset + 2 + 1] & 0xff)<<16;
                tag2Value |= (this.data[this.parseOffset + 2 + 2] & 0xff)<<8;
                tag2Value |= (this.data[this.parseOffset + 2 + 3] & 0xff)<<0;

                break;
            case 3:
                hasTag3 = 1;
                break;
            case 4:
                if (this.parseOffset + 6 > end) break;
                tag4Value = this.data[this.parseOffset + 2 + 0]<<24;
                tag4Value |= (this.data[this.parseOffset + 2 + 1] & 0xff)<<16;
                tag4Value |= (this.data[this.parseOffset + 2 + 2] & 0xff)<<8;
                tag4Value |= (this.data[this.parseOffset + 2 + 3] & 0xff)<<0;

                break;
            }
            // Every tag type, known or not, is skipped by its declared length plus the two header
            // bytes. A length byte of 0x80 or more reads as negative and ends the walk.
            int tagLen = this.data[this.parseOffset + 1];
            if (tagLen < 0) break;
            this.parseOffset += tagLen + 2;
        }
    }

    @Override
    public byte[] getData()
    {
        return this.data;
    }

    @Override
    public int getLength()
    {
        return this.length;
    }

    @Override
    public void logInfo(boolean detailed)
    {
        DXTdebug.debug_trace( "DXT:CardInfoPacket:");
        DXTdebug.debug_trace( "DXT:*********************");
        DXTdebug.debug_trace( "DXT:\tLength:" + this.length);
        DXTdebug.debug_trace( "DXT:\tIP:" + getIp());
        DXTdebug.debug_trace( "DXT:\tMac Address:" + getMacAddress());
        DXTdebug.debug_trace( "DXT:\tInterface:" + getInterface());
        DXTdebug.debug_trace( "DXT:\tFirmware Version:" + getFirmwareVersion());
        DXTdebug.debug_trace( "DXT:\tSD Card Capacity:" + getSdCapacity());
        DXTdebug.debug_trace( "DXT:*********************");
    }

    public boolean isValid()
    {
        if (!Protocol.isValidPacket(this)) return false;
        // 42 bytes is the minimum the fixed-offset getters rely on, since the highest byte they
        // read is at offset 41.
        if (this.length < 42) return false;
        return true;
    }

    public String getIp()
    {
        String ip = String.valueOf(this.data[14] & 0xff) + "." +
                String.valueOf(this.data[15] & 0xff);
        ip += "." + String.valueOf(this.data[16] & 0xff);
        ip += "." + String.valueOf(this.data[17] & 0xff);

        return ip;
    }

    public String getMacAddress()
    {
        char[] buf = new char[17];

        for (int i = 0; i < 6; ++i) {
            int v = this.data[18 + i] & 0xff;
            // Each of the 6 bytes becomes two uppercase hex digits, with colons between them: 6 ×
            // 3 − 1 = 17 characters.
            buf[3 * i] = HEX_DIGITS[v >>> 4];
            buf[3 * i + 1] = HEX_DIGITS[v & 0xf];

            if (i != 5) buf[3 * i + 2] = ':';
        }

        return new String(buf);
    }

    public String getInterface()
    {
        // The two bytes at 24 are decoded with the platform default charset.
        return new String(this.data, 24, 2);
    }

    public String getFirmwareVersion()
    {
        return this.firmwareVersion;
    }

    public String getProductName()
    {
        return this.productName;
    }

    public boolean isWriteProtected()
    {
        // Only a zero byte at offset 41 means write-protected. Any other value reads as writable.
        return (this.data[41] == 0x00);
    }

    public long getSdCapacity()
    {
        // A 4-byte little-endian field at 37, returned in whatever unit the card reports.
        return ByteUtils.readLittleEndianInt(this.data, 37);
    }

    public boolean supportsHighSpeed()
    {
        // True exactly when the constructor chose the 8192-byte packet size.
        return (majorVersion > 3);
    }

    public int getMajorVersion()
    {
        return this.majorVersion;
    }

    public long getTag2Value()
    {
        return this.tag2Value;
    }

    /**
     * 1 once any tag of type 3 has been seen, otherwise 0.
     */
    public int hasTag3()
    {
        return this.hasTag3;
    }

    public int getTag4Value()
    {
        return this.tag4Value;
    }

}
