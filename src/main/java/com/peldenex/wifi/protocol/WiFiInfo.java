/*
 * Reads and writes a fixed 464-byte settings record that sits at an offset inside a byte array.
 * createFromReceivedPacket wraps an existing buffer, and parse decodes it into fields: the mode,
 * up to three station SSID and key pairs, the access-point SSID and key, an IPv4 address, user and
 * guest credentials, the channel and a user limit. createNew instead builds an empty record that
 * carries only a tag and a version. Every setter, and addStaSSID, updates its field and the
 * matching bytes of the shared buffer, so getData returns the record with the changes applied.
 * Strings are stored as raw bytes with a separate one-byte length and no terminator.
 */
package com.peldenex.wifi.protocol;

import com.peldenex.wifi.api.DXTdebug;

import java.io.IOException;
import java.util.ArrayList;

public class WiFiInfo {
    /**
     * prepareInitialData writes this tag at record bytes 19 to 21, followed by the version byte at
     * 22.
     */
    private static final String TAG_DXT = "KTC";
    private static final int DXT_TAG = 19;
    private static final int STRUCT_VER = 22;
    /**
     * Total record size. The constructor requires this many bytes from the offset onward, and the
     * guest password slot ends exactly here.
     */
    private static final int INFO_LENGTH = 464;
    /**
     * All positions below are relative to the record start and have offset added on each access;
     * byte 0 holds the mode.
     */
    private static final int WIFI_MODE = 0;
    public static final int WIFI_MODE_STA = 0;
    public static final int WIFI_MODE_AP = 1;

    /**
     * Byte 1 holds the station count, bytes 3 to 5 the SSID lengths and bytes 7 to 9 the key
     * lengths of slots 0 to 2.
     */
    private static final int STA_SSID_COUNT = 1;
    private static final int STA_SSID_LEN = 3;
    private static final int STA_KEY_LEN = 7;
    /**
     * Each station SSID slot is 32 bytes and its key slot 64 bytes. Slot 0 spans 160 to 255, slot
     * 1 spans 256 to 351 and slot 2 spans 352 to 447, just before the guest name at 448.
     */
    private static final int STA_SSID1 = 0xA0;
    private static final int STA_KEY1 = STA_SSID1 + 32;
    private static final int STA_SSID2 = 0x100;
    private static final int STA_KEY2 = STA_SSID2 + 32;
    private static final int STA_SSID3 = 0x160;
    private static final int STA_KEY3 = STA_SSID3 + 32;

    /**
     * Single bytes at 16 and 17.
     */
    private static final int CHANNEL = 0x10;
    private static final int MAX_USERS = 17;

    /**
     * Length bytes sit at 2 and 6. The access-point SSID occupies 64 to 95 and its key 96 to 159,
     * ending where station slot 0 begins.
     */
    private static final int AP_SSID_LEN = 2;
    private static final int AP_KEY_LEN = 6;
    private static final int AP_SSID = 64;
    private static final int AP_KEY = 96;
    /**
     * Four bytes, 10 to 13, one per dotted octet.
     */
    private static final int IP_ADDRESS = 10;
    /**
     * readString uses these as read limits, while the AP and station setters accept only strings
     * strictly shorter than them.
     */
    private static final int MAX_SSID_LENGTH = 32;
    private static final int MAX_KEY_LENGTH = 64;

    /**
     * Length bytes sit at 14 and 15. The user name occupies 32 to 47 and the password 48 to 63,
     * each up to 16 bytes.
     */
    private static final int NEW_USER_NAME_LEN = 14;
    private static final int NEW_USER_PASSWORD_LEN = 15;
    private static final int MAX_USERNAME_LENGTH = 16;
    private static final int MAX_PASSWORD_LENGTH = 16;

    private static final int MAX_STA_SSIDS = 3;
    private static final int NEW_USER_NAME = 32;
    private static final int NEW_USER_PASSWORD = 48;

    /**
     * Length bytes at 23 and 24, right after the version byte at 22.
     */
    private static final int GUEST_NAME_LEN = 23;
    private static final int GUEST_PASSWORD_LEN = 24;
    private static final int GUEST_NAME = 448;
    private static final int GUEST_PASSWORD = 456;
    // The guest name and password slots are 8 bytes each, the password's ending the record.
    private static final int MAX_GUEST_NAME_LENGTH = GUEST_PASSWORD - GUEST_NAME;
    /**
     * 464 minus 456 gives 8, the same size as the guest name slot.
     */
    private static final int MAX_GUEST_PASSWORD_LENGTH = INFO_LENGTH - GUEST_PASSWORD;

    /**
     * This is the array handed in, not a copy. Every setter writes into it, and getData returns it
     * whole, including any bytes outside the record.
     */
    private byte[] mData = null;
    private WiFiInfoSSID apSSID;
    /**
     * Holds WiFiInfoSSID entries in slot order, so its size is the slot that the next addStaSSID
     * fills.
     */
    private ArrayList staSSIDs = new ArrayList();
    private String username;
    private String password;
    private String ip;
    private int wifiMode;
    /**
     * These defaults last only for records from createNew, where parse never runs. The matching
     * buffer bytes stay zero until setChannel or setMaxUsers is called.
     */
    private int channel = 6;
    private int maxUsers = 5;
    private String guestName;
    private String guestPassword;
    /**
     * Start of the record within mData.
     */
    private int offset;


    private WiFiInfo(byte[] buffer,int off) throws IOException {
        /* Make sure that the buffer is large enough */
        if (off+INFO_LENGTH > buffer.length) {
            throw new IOException("the data is too short to interpret WiFi Info");
        }
        mData = buffer;
        offset = off;
    }

    /**
     * Returns a zero-filled record with only the tag and version set. Because parse is skipped,
     * fields such as apSSID, ip and username stay null until their setters run.
     */
    public static WiFiInfo createNew() throws IOException {
        byte[] initialData = new byte[INFO_LENGTH];
        WiFiInfo instance = new WiFiInfo(initialData,0);
        instance.prepareInitialData();
        return instance;
    }

    /**
     * Decodes the record at off into the fields. The buffer is kept by reference, so later setters
     * change the caller's array.
     */
    public static WiFiInfo createFromReceivedPacket(byte[] buffer,int off)
            throws IOException {
        WiFiInfo instance = new WiFiInfo(buffer,off);
        instance.parse();
        return instance;
    }

    public byte[] getData() {
        return mData;
    }

    private void prepareInitialData() {
        System.arraycopy(TAG_DXT.getBytes(),0, mData,DXT_TAG+offset, TAG_DXT.length());
        mData[STRUCT_VER+offset] = 0x01;//version 1;
    }

    /**
     * Length bytes are read as signed Java bytes and passed to readString, which clamps them, so a
     * bad length never reads beyond the slot maximum or the array end.
     */
    private void parse() {

        // The byte is sign-extended, so a byte of 0xFF gives a mode of -1.
        wifiMode = mData[WIFI_MODE+offset];

        int nrStaSSID = mData[STA_SSID_COUNT+offset];
        // A count above 3 is cut to 3. A byte of 128 or more is negative here, so the loop reads
        // no slots.
        if(nrStaSSID > MAX_STA_SSIDS)
            nrStaSSID = MAX_STA_SSIDS;

        int[] STA_OFFSETS = new int[]{STA_SSID1, STA_SSID2, STA_SSID3};
        int[] STA_KEYS = new int[]{STA_KEY1, STA_KEY2, STA_KEY3};

        for (int i = 0; i < nrStaSSID; i++) {
            // Slot i keeps its lengths at 3+i and 7+i and its strings at the offsets in the tables
            // above.
            int lenSta = mData[STA_SSID_LEN + i+offset];
            String ssid = readString(STA_OFFSETS[i]+offset, lenSta, MAX_SSID_LENGTH);

            lenSta = mData[STA_KEY_LEN + i+offset];
            String key = readString(STA_KEYS[i]+offset, lenSta, MAX_KEY_LENGTH);
            WiFiInfoSSID staSSID = new WiFiInfoSSID(ssid, key);
            staSSIDs.add(staSSID);

        }


        int lenAP = mData[AP_SSID_LEN+offset];
        String ssid = readString(AP_SSID + offset, lenAP, MAX_SSID_LENGTH);

        lenAP = mData[AP_KEY_LEN+offset];
        String key = readString(AP_KEY +offset, lenAP, MAX_KEY_LENGTH);
        apSSID = new WiFiInfoSSID(ssid, key);

        // Masking with 0xff turns each signed byte back into 0 to 255, so a stored -64 prints as
        // 192.
        ip = String.valueOf(mData[IP_ADDRESS + offset] & 0xff);
        ip += "." + String.valueOf(mData[IP_ADDRESS + 1 + offset] & 0xff);
        ip += "." + String.valueOf(mData[IP_ADDRESS + 2 + offset] & 0xff);
        ip += "." + String.valueOf(mData[IP_ADDRESS + 3 + offset] & 0xff);

        int nameLen = mData[NEW_USER_NAME_LEN+offset];
        username = readString(NEW_USER_NAME+offset, nameLen, MAX_USERNAME_LENGTH);

        int passwordLen = mData[NEW_USER_PASSWORD_LEN+offset];
        password = readString(NEW_USER_PASSWORD+offset, passwordLen, MAX_PASSWORD_LENGTH);

        int lenGuestName = mData[GUEST_NAME_LEN+offset];
        guestName = readString(GUEST_NAME+offset, lenGuestName, MAX_GUEST_NAME_LENGTH);
        int lenGuestPassword = mData[GUEST_PASSWORD_LEN+offset];
        guestPassword = readString(GUEST_PASSWORD+offset, lenGuestPassword, MAX_GUEST_PASSWORD_LENGTH);

        // Read without masking, so values above 127 come back negative.
        channel = mData[CHANNEL+offset];
        maxUsers = mData[MAX_USERS+offset];
    }

    /**
     * Returns the string at pos with len clamped to between 0 and the smaller of max and the bytes
     * left in mData. For example, a stored SSID length of 40 yields 32 bytes, and -5 yields an
     * empty string. Bytes are decoded with the platform default charset.
     */
    private String readString(int pos, int len, int max) {
        if (len < 0) {
            len = 0;
        }
        len = Math.min(len, Math.min(max, mData.length - pos));
        return new String(mData, pos, len);
    }

    /**
     * There is no range check, and the cast keeps only the low 8 bits.
     */
    public void setWifiMode(int mode) {
        wifiMode = mode;
        mData[WIFI_MODE+offset] = (byte) mode;
    }

    public int getWifiMode() {
        return wifiMode;
    }

    /**
     * Accepts an SSID under 32 characters and a key under 64, then writes each length and its
     * bytes. Bytes left over from a longer earlier value are not cleared, but the new length byte
     * stops readString before them.
     */
    public void setApSSID(WiFiInfoSSID aSSID) throws IOException {
        if (aSSID.name == null || aSSID.name.length() >= MAX_SSID_LENGTH) {
            throw new IOException("The length:" + (aSSID.name == null ? "null" : aSSID.name.length())
                    + " of ssid exceeds 32");
        }

        if(aSSID.key == null || aSSID.key.length() >= MAX_KEY_LENGTH) {
            throw new IOException("The length:"+aSSID.key.length()+" of key exceeds 64");
        }

        apSSID = aSSID;

        mData[AP_SSID_LEN+offset] = (byte) aSSID.name.length();
        System.arraycopy(aSSID.name.getBytes(), 0, mData, AP_SSID + offset, aSSID.name.length());

        mData[AP_KEY_LEN+offset] = (byte) aSSID.key.length();
        System.arraycopy(aSSID.key.getBytes(), 0, mData, AP_KEY +offset, aSSID.key.length());
    }

    public WiFiInfoSSID getApSSID() {
        return apSSID;
    }

    /**
     * Fills the next free station slot, numbered by the current list size. For example, with two
     * entries stored, the new SSID goes to 352, its key to 384 and its lengths to bytes 5 and 9,
     * and the count byte becomes 3.
     */
    public void addStaSSID(WiFiInfoSSID sSID) throws IOException {

        int lengthSTASSID = staSSIDs.size();
        if (lengthSTASSID >= MAX_STA_SSIDS) {
            throw new IOException("The number of STA SSIDs exceeds " + MAX_STA_SSIDS);
        }

        if (sSID.name == null || sSID.name.length() >= MAX_SSID_LENGTH) {
            final Object nameLength = sSID.name == null ? "null" : sSID.name.length();
            DXTdebug.debug_trace("The length:"+nameLength+" of ssid exceeds "+MAX_SSID_LENGTH);
            throw new IOException("The length:" + nameLength
                    + " of ssid exceeds " + MAX_SSID_LENGTH);
        }

        if(sSID.key == null || sSID.key.length() >= MAX_KEY_LENGTH) {
            throw new IOException("The length:"+sSID.key.length()+" of key exceeds "+ MAX_KEY_LENGTH);
        }

        int[] STA_OFFSETS = new int[]{STA_SSID1, STA_SSID2, STA_SSID3};
        int[] STA_KEYS = new int[]{STA_KEY1, STA_KEY2, STA_KEY3};

        mData[STA_SSID_LEN + lengthSTASSID+offset] = (byte) sSID.name.length();
        System.arraycopy(sSID.name.getBytes(), 0, mData, STA_OFFSETS[lengthSTASSID]+offset,
                                                         sSID.name.length());

        mData[STA_KEY_LEN + lengthSTASSID+offset] = (byte) sSID.key.length();
        System.arraycopy(sSID.key.getBytes(), 0, mData, STA_KEYS[lengthSTASSID]+offset,
                                                         sSID.key.length());
        staSSIDs.add(sSID);
        // Written after the add so that the count byte matches the list size.
        mData[STA_SSID_COUNT+offset] = (byte)staSSIDs.size();
    }

    public int getNrStaSSID() {
        return staSSIDs.size();
    }

    /**
     * The index is checked only against 3. An index at or above the current count but below 3, or
     * a negative one, makes ArrayList.get throw IndexOutOfBoundsException.
     */
    public WiFiInfoSSID getStaSSID(int index) throws IOException {
        if(index >= MAX_STA_SSIDS) {
            throw new IOException("The index:" + index + " of STA SSID exceeds the SSIDs size:"
                                            + MAX_STA_SSIDS);
        }

        return (WiFiInfoSSID)staSSIDs.get(index);
    }

    public void setIP(String aIP) throws IOException {
        // The text is stored before the format check, so getIP returns it even when this method
        // throws.
        ip = aIP;
        String[] ss = aIP.split("\\.");
        if (ss.length != 4) {
            throw new IOException("wrong IPV4 format:" + aIP);
        }
        // Each part is parsed with Integer.parseInt, which throws NumberFormatException on
        // non-digits, and is then cast to a byte, so 192 is stored as -64.
        for (int i = 0; i < 4; i++) {
            mData[IP_ADDRESS + offset + i] = (byte) (Integer.parseInt(ss[i]));
        }
    }

    public String getIP() {
        return ip;
    }

    public void setChannel(int aChannel) {
        // Cast to a byte, which parse reads back signed.
        channel = aChannel;
        mData[CHANNEL+offset] = (byte) aChannel;
    }

    public int getChannel() {
        return channel;
    }

    public void setMaxUsers(int aMax) {
        maxUsers = aMax;
        mData[MAX_USERS+offset] = (byte) aMax;
    }

    public int getMaxUsers() {
        return maxUsers;
    }

    /**
     * Accepts up to 16 characters; a 16-character name fills the 32 to 47 slot exactly.
     */
    public void setUsername(String aUsername) throws IOException {
        if(aUsername == null || aUsername.length() > MAX_USERNAME_LENGTH) {
            throw new IOException("The length:"+aUsername.length()
                                  + " of username exceed MAX_USERNAME_LENGTH:"+MAX_USERNAME_LENGTH);
        }
        username = aUsername;
        mData[NEW_USER_NAME_LEN+offset] = (byte) aUsername.length();
        System.arraycopy(aUsername.getBytes(), 0, mData,NEW_USER_NAME+offset,
                            aUsername.length() );
    }

    public String getUsername() {
        return username;
    }

    /**
     * Follows the same rule as the user name, writing into the 48 to 63 slot.
     */
    public void setPassword(String aPassword) throws IOException {
        if(aPassword == null || aPassword.length() > MAX_PASSWORD_LENGTH) {
            throw new IOException("The length:"+aPassword.length()
                    + " of password exceed MAX_PASSWORD_LENGTH:"+MAX_PASSWORD_LENGTH);
        }
        password = aPassword;
        mData[NEW_USER_PASSWORD_LEN+offset] = (byte) aPassword.length();
        System.arraycopy(aPassword.getBytes(), 0, mData,NEW_USER_PASSWORD+offset,
                                                        aPassword.length() );
    }

    public String getPassword() {
        return password;
    }

    /**
     * Accepts up to 8 characters, written into 448 to 455.
     */
    public void setGuestName(String mGuestName) throws IOException {
        if(mGuestName == null || mGuestName.length() > MAX_GUEST_NAME_LENGTH) {
            throw new IOException("The length:"+mGuestName.length()
                    + " of guest name exceed MAX_GUEST_NAME_LENGTH:"+MAX_GUEST_NAME_LENGTH);
        }
        guestName = mGuestName;
        mData[GUEST_NAME_LEN +offset] = (byte) mGuestName.length();
        System.arraycopy(mGuestName.getBytes(), 0, mData,GUEST_NAME+offset,
                mGuestName.length() );
    }

    public String getGuestName() {
        return guestName;
    }

    /**
     * Accepts up to 8 characters, written into 456 to 463, the last bytes of the record.
     */
    public void setGuestPassword(String mGuestPassword) throws IOException {
        if(mGuestPassword == null || mGuestPassword.length() > MAX_GUEST_PASSWORD_LENGTH) {
            throw new IOException("The length:"+mGuestPassword.length()
                    + " of guest password exceed MAX_GUEST_PASSWORD_LENGTH:"+MAX_GUEST_PASSWORD_LENGTH);
        }
        guestPassword = mGuestPassword;
        mData[GUEST_PASSWORD_LEN +offset] = (byte) mGuestPassword.length();
        System.arraycopy(mGuestPassword.getBytes(), 0, mData,GUEST_PASSWORD+offset,
                mGuestPassword.length() );
    }

    public String getGuestPassword() {
        return guestPassword;
    }


    /**
     * Prints only a header, or the buffer length and record offset, never the decoded fields.
     */
    public synchronized void printWiFiInfo(boolean isDetail) {
        if(isDetail) {
            DXTdebug.debug_trace("DXT: WiFiInfo:");
            DXTdebug.debug_trace("DXT: *********************");
            DXTdebug.debug_trace("DXT:\tLength:"+mData.length+",offset="+offset);
            DXTdebug.debug_trace("DXT: *********************");
        } else {
            DXTdebug.debug_trace("DXT: WiFiInfo");
        }
    }


}
