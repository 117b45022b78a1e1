package com.peldenex.wifi.api;

public class ImageHelper {

	/*
	 * It works for both JFIF or EXIF
	 */
	public static int searchTIFF(byte[] dat,int size,int offset){
		/* 49h, 49h, 2Ah, 00h */
		for (int i = offset; i<size-4; i++){
			if ( ((dat[i]&0xFF) == 0x49)&&
				 ((dat[i+1]&0xFF) == 0x49)&&
				 ((dat[i+2]&0xFF) == 0x2A)&&
				 ((dat[i+3]&0xFF) == 0x00)){
				return i;	
			}
		}
		return -1;
	}
	
	/**
	 * Motorola (big-endian) counterpart of searchTIFF; same bounds and -1 on no match.
	 */
	public static int searchTIFF_M(byte[] dat,int size,int offset){
		// 4D 4D 00 2A
		for (int i = offset; i<size-4; i++){
			if ( ((dat[i]&0xFF) == 0x4D)&&
				 ((dat[i+1]&0xFF) == 0x4D)&&
				 ((dat[i+2]&0xFF) == 0x00)&&
				 ((dat[i+3]&0xFF)) == 0x2A){
				return i;	
			}
		}
		return -1;
	}
	
	public static int searchExif(byte[] dat,int size){
		for(int i=0; i<size-2;i++ ){
			if ( ((dat[i]&0xFF) == 0xFF)&&
				 ((dat[i+1]&0xFF) == 0xE1)){
				// Returns the first byte after the APP1 marker and its two-byte length, not the
				// marker itself.
				return i+2+2; // skip header and size
			}
		}
		return -1;
	}
	
	/* FFH, SOI, File marker */
	public static int searchFFD8(byte[] dat,int size){
		for(int i=0; i<size-1;i++ ){
			if ( ((dat[i]&0xFF) == 0xFF)&&
				 ((dat[i+1]&0xFF) == 0xD8)){
				return i;
			}
		}
		return -1;
	}
	/* FFH, SOI, FFH, DQT */
	public static int searchFFD8FFDB(byte[] dat,int size){
		for(int i=0; i<size-4;i++ ){
			if ( ((dat[i]&0xFF) == 0xFF)&&
				 ((dat[i+1]&0xFF) == 0xD8)&&
				 ((dat[i+2]&0xFF) == 0xFF)&&
				 ((dat[i+3]&0xFF) == 0xDB)){
				return i;
			}
		}
		return -1;
	}
	
	/*
	 * check JFIF. 
	 * Return 
	 * 		-1, it is not JFIF
	 * 		otherwise, the JFIF position
	 * 		
	 */
	public static int searchJFIF(byte[] dat){
		/* search the first 32 bytes for [4A],[46]*/
		for (int i=0; i<32; i++){
			if ( ((dat[i]&0xFF) == 0x4A)&&
				 ((dat[i+1]&0xFF) == 0x46)&&
				 ((dat[i+2]&0xFF) == 0x49)&&
				 ((dat[i+3]&0xFF) == 0x46)){
				/*JFIF*/
				return i;
			}
		}
		return -1;
	}	
	
	public static int searchFFDB(byte[] dat, int offset,int size){
		for(int i=offset; i<size-2; i++){
			if	( ((dat[i]&0xFF) == 0xFF)&&((dat[i+1]&0xFF) == 0xDB)){
				/* DQT */
				return i;
			}
		}
		return -1;
	}
	public static int searchThumbnailFFD8(byte[] dat, int offset,int size){
		/* FFD8 */
		for(int i=offset; i<size-2; i++){
			if	((dat[i]&0xFF)== 0xFF && (dat[i+1]&0xFF) == 0xD8){
				return i;
			}
		}
		return -1;	
		
	}
	public static int searchFFD9(byte[] dat, int offset,int size){
		/* EOI */
		for(int i=offset; i<size-2; i++){
			if	((dat[i]&0xFF) == 0xFF && (dat[i+1]&0xFF) == 0xD9){
				return i;
			}
		}
		return -1;	
	}
	
	/*
	 * Assume jpg header is like following,
	 *  FFD8 FFDB  0084 ......
	 *  FFD8 FFC0  .... ...............................FFD9
	 */
	public static int searchJpgHeaderTag(byte[] dat, int offset){
		int i = offset;
		if	((dat[i]&0xFF)== 0xFF){
			return 0;
		}
		return -1;
	}
}
