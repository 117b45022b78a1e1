/*
 * Static helpers that pack and unpack big- and little-endian integers at a given array position,
 * with no bounds checks beyond Java's own array indexing.
 */
package unnamed;

/**
 * Helper utility to handle binary conversions.
 */

public class ByteUtils {

	/**
	 * Read a four-byte big endian integer starting at position.
	 * @param array - Byte array to read.
	 * @param position - Position of the first byte.
	 */
	public static int readBigEndianInt(byte[] array, int position){
		// The top byte is not masked, so its sign carries into the result: FF 00 00 01 gives
		// -16777215. XOR acts as OR here because the shifted bytes never overlap.
		int value = array[position++] << 24;
		value ^= (array[position++] & 0xFF) << 16;
		value ^= (array[position++] & 0xFF) << 8;
		value ^= (array[position  ] & 0xFF);
		value &= ~0 ;
		return value;
	}
	
	/**
	 * Mirrors readBigEndianInt with the byte order reversed. position holds the lowest byte and
	 * position+3 holds the top byte, which carries the sign.
	 */
	public static int readLittleEndianInt(byte[] array, int position){
		int value = array[position+3] << 24;
		value ^= (array[position+2] & 0xFF) << 16;
		value ^= (array[position+1] & 0xFF) << 8;
		value ^= (array[position  ] & 0xFF);
		value &= ~0 ;
		return value;
	}
	
	/**
	 * Assembles four bytes into a long, masking each one, so the result lies between 0 and
	 * 4294967295. For example, FF FF FF FF gives 4294967295 rather than -1.
	 */
	public static long readLittleEndianLong(byte[] array, int position){
		long value = ((long)(array[position+3] & 0xFF) << 24);
		value ^= ((long)(array[position+2] & 0xFF) << 16);
		value ^= ((long)(array[position+1] & 0xFF) << 8);
		value ^= ( array[position  ] & 0xFF);
		value &= ~0 ;
		return value;
	}
	
	/**
	 * Masking with 0xffff drops the sign bits of the unmasked high byte, which keeps the result
	 * between 0 and 65535. For example, 80 01 gives 32769.
	 */
	public static int readBigEndianShort(byte[] array, int position){
		int value = array[position] << 8;
		value ^= (array[position+1] & 0xFF);
		value &= 0xffff;
		return value;
	}
	
	/**
	 * Write the low four bytes of value in big endian order starting at position.
	 * @param value
	 * @param data
	 * @param position
	 */
	public static void writeBigEndianInt(long value, byte[] data, int position){
		// Byte casts keep only bits 0 to 31 of the long, so 0x100000002 is written as 00 00 00 02.
		data[position++] = (byte)(value >> 24);
		data[position++] = (byte)(value >> 16);
		data[position++] = (byte)(value >> 8);
		data[position++] = (byte)(value);
	}
	
	public static void writeLittleEndianInt(long value, byte[] data, int position){
		data[position++] = (byte)(value);
		data[position++] = (byte)(value >> 8);
		data[position++] = (byte)(value >> 16);
		data[position++] = (byte)(value >> 24);
	}
	
	/**
	 * Only the low 16 bits of value are written, and larger inputs are truncated.
	 */
	public static void writeBigEndianShort(int value, byte[] data, int position){	
		data[position] = (byte)(value >> 8);
		data[position+1] = (byte)(value);
	}
	
	public static void writeLittleEndianShort(int value, byte[] data, int position){		
		data[position] = (byte)(value);
		data[position+1] = (byte)(value >> 8);
	}
	
	public static void writeBigEndianLong(long value, byte[] data, int position){
		data[position++] = (byte)(value >> 56);
		data[position++] = (byte)(value >> 48);
		data[position++] = (byte)(value >> 40);
		data[position++] = (byte)(value >> 32);
		data[position++] = (byte)(value >> 24);
		data[position++] = (byte)(value >> 16);
		data[position++] = (byte)(value >> 8);
		data[position++] = (byte)(value);
	}
	
	public static void writeLittleEndianLong(long value, byte[] data, int position){
		data[position++] = (byte)(value);
		data[position++] = (byte)(value >> 8);
		data[position++] = (byte)(value >> 16);
		data[position++] = (byte)(value >> 24);
		data[position++] = (byte)(value >> 32);
		data[position++] = (byte)(value >> 40);
		data[position++] = (byte)(value >> 48);
		data[position++] = (byte)(value >> 56);
	}
}
