/*
 * Central switchboard for debug output: compile-time boolean flags decide which logging categories
 * reach Android's verbose log, and each category method renders its varargs with
 * Arrays.deepToString under its own tag. Hex helpers turn byte arrays into 16-per-row dumps, and
 * printByteBufferData picks a window of a ByteBuffer, copies it out and logs it through one of
 * those helpers. The only mutable state is a few static fields changed by setters, shared by all
 * callers and unsynchronized.
 */
package com.peldenex.wifi.api;

import android.util.Log;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class DXTdebug {
	// 远程接口调试开关
    // TODO:记得在post打包之前打开!
    public static final boolean EnAutoConnectWiFi = true;
    public static final boolean EnShowNewFile = true;
    // DXLog2file Config
    public static final boolean log2File = false;            // true for save log to file
    // Show Log Cofig
    private static final boolean showEnable = false;        // True for enable all Message
    private static final boolean showRead = false;          // Show Read
    private static final boolean showWrite = false;         // Show Write;
    private static final boolean showFat = false || showEnable;
    private static final boolean showFatLfn = false || showEnable;
    private static final boolean showRaw = false || showEnable;
    private static final boolean showGetDir = false || showEnable;
    private static final boolean showFormat = false || showEnable;
    private static final boolean showException = true || showEnable;
    private static final boolean showAutoConnect = false || showEnable;
    private static final boolean showNewIn = false || showEnable;
    private static final boolean showHttp = false || showEnable;
    private static final boolean showTrace = false || showEnable;
    private static final boolean showBrian = true || showEnable;
    private static final boolean showBrian1 = false || showEnable;
    private static final boolean showIjkPlayer = false || showEnable;
    private static final boolean showLogo = true;

    // ExFat logfile?
    public static final boolean logFile_exFat_Write = false; 		// 记录RawWrite
    public static final boolean logFile_readSpace = false; 		// 记录ReadSpace
    private static boolean stopReadSpace = false;
    public static void setStopReadSpace(final boolean isStop){
        stopReadSpace = isStop;
    }

    public static void debug_exception(Object... str) {
    }

    public static void debug_write(Object... str) {
        // Because showWrite is a static final constant, a false value drops the Log call at
        // compile time, but callers still build the varargs array and evaluate every argument;
        // deepToString expands nested arrays, so ("x", new int[]{1,2}) logs "[x, [1, 2]]".
        if (showWrite) Log.v("_DXT_Write", Arrays.deepToString(str));
    }

    public static void debug_read(Object... str) {
        if (showRead) Log.v("_DXT_Read", Arrays.deepToString(str));
    }

    public static void debug_fat(Object... str) {
    	if (showFat) Log.v("_DXT_Fat", Arrays.deepToString(str));
    }
    // on debug  fat lfn 运行Debug
    public static void debug_fat_lfn(Object... str) {
    	if (showFatLfn) Log.v("_DXT_FatLfn", Arrays.deepToString(str));
    }
    public static void debug_raw(Object... str) {
        if (showRaw) Log.v("_DXT_RawIO", Arrays.deepToString(str));
    }
    public static void debug_GetDir(Object... str) {
        if (showGetDir) Log.v("_DXT_GetDir", Arrays.deepToString(str));
    }

    public static void debug_Format(Object... str) {
    	if (showFormat) Log.v("_DXT_Format", Arrays.deepToString(str));
    }

    public static void debug_autoConnect(Object... str){
        if(showAutoConnect) Log.v("_DXT_AutoConnect", Arrays.deepToString(str));
    }

    public static void debug_newdataIn(Object... str){
        if(showNewIn) Log.v("_DXT_NewDataIn", Arrays.deepToString(str));
    }

    public static void debug_logodisplay(Object... str) {
    }

    public static void debug_http(Object... str) {
        if(showHttp) Log.v("_DXT_http", Arrays.deepToString(str));
    }

    public static void debug_trace(Object... str) {
        if(showTrace) Log.v("_DXT_trace", Arrays.deepToString(str));
    }

    public static void debug_brian(Object... str) {
    }

    public static void debug_brian1(Object... str) {
        if(showBrian1) Log.v("_DXT_brian1", Arrays.deepToString(str));
    }

    public static void debugIjkPlayer(Object... str){
        if(showIjkPlayer) Log.v("_DXT_IjkPlayer", Arrays.deepToString(str));
    }

    /**
     * Despite the file-log name, this writes to Log.v under its tag, gated by the public
     * logFile_exFat_Write flag.
     */
    public static void fileLog_exFatWr(Object... str){
        if (logFile_exFat_Write) Log.v("_DXT_Brian.Log.File.ExFat.Write", Arrays.deepToString(str));
    }

    public static void fileLog_readSpace(Object... str){
        if (logFile_readSpace) Log.v("_DXT_Brian.Log.File.Space", Arrays.deepToString(str));
    }

    private static String orgLogFileName = "";
    private static String logfileName = "";
    private static int fileIdx = 0;
    /**
     * Stores the same name in both fields and resets fileIdx to 1, so each call restarts the index
     * from 1.
     */
    public static void setlogFileName(final String logfName){

        logfileName = logfName;
        orgLogFileName = logfName;
        fileIdx = 1;
    }

    public static void fileLog(Object... str) {
    }
    // 用于log文件的最大大小..100MB..
    private static final int maxSingleFileLen = 100*1024*1024;


	/**
	 * Builds a header with column numbers 00 to 0F and a ruler, then one two-digit upper-case hex
	 * value plus a space per byte; an empty array yields only the header, and a null array throws
	 * NullPointerException in the loop.
	 */
	public static String byteToHexStringToFile(byte[] data){
		StringBuilder build = new StringBuilder();
		build.append("\nBYTE to HEX String Data: ");
		build.append("\n00 01 02 03 04 05 06 07 08 09 0A 0B 0C 0D 0E 0F\n");
		build.append("== == == == == == == == == == == == == == == ==\n");
		int index = 0;
		for (byte dataByte : data) {
			// Masking with 0xFF stops sign extension, so byte -1 prints "FF" rather than a
			// negative value.
			build.append(String.format("%02X ", dataByte & 0xFF));
			index++;
			// A newline follows every 16th byte, so 20 bytes give one full row and a second row of
			// 4 with no trailing newline.
			if(index%16==0)	build.append("\n");
		}
		return build.toString();
	}

    /**
     * Produces exactly the same text as byteToHexStringToFile; this is the variant
     * printByteBufferData uses.
     */
    public static String byteToHexString(byte[] data){
        StringBuilder build = new StringBuilder();
        build.append("\nBYTE to HEX String Data: ");
        build.append("\n00 01 02 03 04 05 06 07 08 09 0A 0B 0C 0D 0E 0F\n");
        build.append("== == == == == == == == == == == == == == == ==\n");
        int index = 0;
        for (byte dataByte : data) {
            build.append(String.format("%02X ", dataByte & 0xFF));
            index++;
            if(index%16==0)	build.append("\n");
        }
        return build.toString();
    }

	/**
	 * Same rows without the header and ruler, e.g. {0x0A, 0x1B} gives "0A 1B ".
	 */
	public static String byteToHexStringWOIndicate(byte[] data){
		StringBuilder build = new StringBuilder();
		int index = 0;
		for (byte dataByte : data) {
			build.append(String.format("%02X ", dataByte & 0xFF));
			index++;
			if(index%16==0)	build.append("\n");
		}
		return build.toString();
	}

	public static final int SHOW_MODE_ALL = 0; 				// show     all     data
	public static final int SHOW_MODE_LAST_512BYTE = 1; 	// show last 512	data😍
	public static final int SHOW_MODE_FIRST_512BYTE = 2; 	// show first 512	data😍
	public static final int SHOW_MODE_FIRST_128BYTE = 3; 	// handled like SHOW_MODE_ALL
	public static final int SHOW_MODE_FIRST_8BYTE = 4; 	// show FIRST 8(0x18..0x1F) 	data😍
	/**
	 * Logs a hex dump of part of the buffer chosen by showMode and always logs, with no switch;
	 * position and limit are restored after the read, also one that throws, and any unknown mode
	 * dumps the whole capacity.
	 */
	public static void printByteBufferData(final int showMode, final ByteBuffer buffer, Object... str){
		final int save_pos = buffer.position();
		final int save_lim =  buffer.limit();
		int last_pos = 0;
		final int showSize;
		// Position is reset to 0 before the switch, so the dump starts at the buffer start and the
		// caller's limit still applies, except in SHOW_MODE_ALL, which lifts it to the capacity.
		buffer.position(0);
		switch (showMode) {
		case SHOW_MODE_FIRST_8BYTE:
			showSize = 8;
			buffer.position(0x18);
			break;
		case SHOW_MODE_FIRST_512BYTE:
			// Capacity is checked, not limit, so a small buffer whose limit is below its capacity
			// makes the later get underflow.
			if (buffer.capacity() < 0x200) {
				showSize = buffer.capacity();
			} else {
				showSize = 0x200;
				buffer.limit(0x200);
			}
			break;
		case SHOW_MODE_LAST_512BYTE:
			if(buffer.capacity()<0x200){
				showSize = buffer.remaining();
			}
			else {
				// For a capacity of 4096 the window starts at 3584 and covers the final 512 bytes,
				// provided the caller's limit is still the capacity.
				last_pos = buffer.capacity() - 0x200;
				buffer.position(last_pos);
				showSize = 0x200;
			}
			break;
		case SHOW_MODE_ALL:
		default:
			// Reading the full capacity needs the limit lifted too, since position 0 alone would
			// stop at the caller's limit.
			showSize = buffer.capacity();
			buffer.limit(showSize);
			break;
		}
		final byte[] p_buff = new byte[showSize];
		// This get throws BufferUnderflowException when showSize exceeds what lies between
		// position and limit, e.g. FIRST_8BYTE on a buffer shorter than 0x20 bytes; position and
		// limit are restored either way.
		try {
			buffer.get(p_buff);
		} finally {
			buffer.limit(save_lim);
			buffer.position(save_pos);
		}
		// The tag is fixed, and the message is the deepToString of the extra arguments, then the
		// byte count in brackets, then the dump.
		Log.v("_DXT_ByteBuffer Data",Arrays.deepToString(str)+"ByteBuffer Data["+showSize+"]"+ byteToHexString(p_buff));
	}
}
