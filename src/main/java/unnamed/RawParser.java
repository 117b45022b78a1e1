/*
 * Finds an embedded JPEG inside a camera raw file held in a ByteBuffer and records it in
 * imageOffset and imageLength, with hasImage() reporting success. The constructor takes one of
 * three paths: a CIFF header, where only tailOffset is set and parseTail must be called later with
 * a buffer that starts at a file offset; a Fuji header, read at fixed positions; or a TIFF header,
 * whose IFD tree is walked by parseIfd, readValue and parseMakerNote. The TIFF walk fills ifd0
 * with strip entries and ifd1 with JPEG interchange entries. The constructor then chooses between
 * up to two candidates by byte count.
 */
package unnamed;

import com.peldenex.wifi.api.DXTdebug;

import de.waldheinz.fs.FsFile;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashSet;

public class RawParser {

	ByteBuffer buffer;
	ByteBuffer tiffBuffer;
	private String LITTLE_ENDIAN_MARK = "II";
	private String BIG_ENDIAN_MARK = "MM";
	private String FUJI_MARK = "FUJIFILM";
	private boolean littleEndian;
	private int ifdOffset;
	private boolean foundImage;
	private boolean foundPreview;
	private long fileLength;
	public long tailOffset;
	private int baseOffset;
	public int imageOffset;
	public int imageLength;
	private boolean isCiff;
	private String make;
	public String rawType;
	public StripInfo ifd0;
	public StripInfo ifd1;
	private int ifdDepth;
	/**
	 * Holds the offset of each IFD already walked, so parseIfd skips an offset it meets a second
	 * time.
	 */
	private HashSet<Integer> parsedIfds = new HashSet<Integer>();
	
	private FsFile file;
	
	public static final String[] RAW_EXTENSIONS = new String[] {
		"RAW","NRW","CR2","CRW","NEF","SR2","ARW","RAF","RW2","RWL" 
	};

	public static final byte[] JPEG_HEADER = new byte[] { (byte)0xff, (byte)0xd8, (byte)0xff, (byte)0xe0, 0x00, 0x10,
		0x4a, 0x46, 0x49, 0x46, 0x00, 0x01, 0x02, 0x01, 0x01, 0x2c,
		0x01, 0x2c, 0x00, 0x00
	};
	 
	/**
	 * These count matching tags across all IFDs and can pass 2, while only two slots exist in each
	 * StripInfo.
	 */
	int stripCount;
	int stripValueIndex;
	int jpegCount;
	int jpegValueIndex;
	
	public RawParser(ByteBuffer buffer,FsFile file) throws IOException {
		
		this.buffer = buffer;
		fileLength = file.getLength();
		this.file = file;
		isCiff = false;
		foundImage = false;
		
		
		// CIFF also starts with the "II"/"MM" byte-order mark, so it must be tested before the
		// plain TIFF check below.
		if(checkCiff()) {
			rawType = "CIFF_SPEC";
			DXTdebug.debug_raw("IsCIFF_SPEC");
			isCiff = true;
			return;
		}
		
		if (checkFuji()) {
			DXTdebug.debug_raw("IsFujiRAW");
			foundImage = true;
			return;
		}
		
		// The mark chosen here sets the byte order for every later multi-byte read, and for the
		// value buffers built in parseIfd.
		byte[] sig = new byte[2];
		buffer.position(0);
		buffer.get(sig);
		String sigStr = new String(sig);
		littleEndian = false;
		if (sigStr.equals(LITTLE_ENDIAN_MARK)) {
			buffer.order(ByteOrder.LITTLE_ENDIAN);
			littleEndian = true;
		} else if (sigStr.equals(BIG_ENDIAN_MARK)) {
			buffer.order(ByteOrder.BIG_ENDIAN);
		} else {
			DXTdebug.debug_raw("Unknown Sig");
			return;
		}
		
		rawType = "TIFF_SPEC";
		DXTdebug.debug_raw("Dana: RAW_Type:"+rawType);
		
		// The TIFF header holds the offset of the first IFD at byte 4.
		ifdOffset = buffer.getInt(4); 

		if (rawType.equals("TIFF_SPEC")) {

			foundPreview = false;
			
			// New records and zeroed counters are needed because parseIfd writes each value into
			// the slot its counter points at.
			ifd0 = new StripInfo(this);
			ifd1 = new StripInfo(this);
			
			stripCount = 0;
			stripValueIndex = 0;
			jpegCount = 0;
			jpegValueIndex = 0;
			
			parseIfd(ifdOffset);
			// A type-7 entry with tag 0x002E wins over the interchange and strip candidates.
			if (foundPreview) {
				return;
			}
			
			// With two interchange entries the larger byte count wins, and a tie goes to slot 1.
			// For example, byteCounts {5000, 120000} selects offsets[1] with length 120000.
			if (ifd1.count > 0) {
				DXTdebug.debug_raw("Dana: RAW JPEGImage");
				if (jpegCount > 1) {
					if (ifd1.byteCounts[0] > ifd1.byteCounts[1]) {
						imageOffset = ifd1.offsets[0];
						imageLength = ifd1.byteCounts[0];
						DXTdebug.debug_raw("Dana: CountList[0]");						
					} else {
						imageOffset = ifd1.offsets[1];
						imageLength = ifd1.byteCounts[1];
					}
				} else {
					DXTdebug.debug_raw("Dana: JPEGImageOffsetListCnt:"+jpegCount);						
					imageOffset = ifd1.offsets[0];
					imageLength = ifd1.byteCounts[0];
					
				}
				foundImage = true;
			} else if ("Canon".equals(make) && ifd0.count > 0) {
				DXTdebug.debug_raw("Dana: RAW Strip");
				if(stripCount > 1) {
					if (ifd0.byteCounts[0] > ifd0.byteCounts[1]) {
						imageOffset = ifd0.offsets[0];
						imageLength = ifd0.byteCounts[0];						
					} else {
						imageOffset = ifd0.offsets[1];
						imageLength = ifd0.byteCounts[1];
					}
				} else {
					imageOffset = ifd0.offsets[0];
					imageLength = ifd0.byteCounts[0];					
				}
				foundImage = true;
			}
			// An offset of zero counts as no image, even when a branch above has set foundImage.
			if (imageOffset == 0 ) {
				foundImage = false;
			}
			
		} else if(rawType.equals("CIFF_SPEC")) {

			int headerLen = buffer.getInt(2);
			
			byte[] sigHEAPCCDR = new byte[8];
			buffer.position(6);
			buffer.get(sigHEAPCCDR);
			String sigStr2 = new String(sigHEAPCCDR);
			if(sigStr2.equals("HEAPCCDR")) {
			}
		}
	}
	
	/**
	 * Walks one IFD of 12-byte entries that follow a 2-byte entry count. It recurses into the
	 * EXIF, SubIFD and maker-note IFDs. ifdDepth caps the nesting at 128 levels, and each IFD
	 * offset is walked once, so that repeated or self-referencing offsets cannot recurse forever.
	 * The return value is always 0.
	 */
	int parseIfd(int ifdOffset) throws IOException {

		int i;
		int tagID;
		int tagType;
		int tagCnt;
		int tagValue;
		int exifOffset;
		
		if (ifdDepth > 0x7f || !inRange(buffer, ifdOffset, 2) || !parsedIfds.add(ifdOffset)) {
			return 0;
		}
		// The count is a signed short, so a negative value skips the loop entirely.
		int num_entries = buffer.getShort(ifdOffset);
		int nbytes = 2;
		// Each entry is 12 bytes: tag (2), type (2), count (4), then a value or offset (4). Entry
		// 3 therefore starts at ifdOffset + 2 + 36.
		for(i=0;i<num_entries;i++,nbytes+=12){
			if (!inRange(buffer, (long)ifdOffset + nbytes, 12)) {
				break;
			}
			tagID = buffer.getShort(ifdOffset+nbytes);
			// getShort sign-extends, so tags above 0x7FFF, such as 0x8769, would not match their
			// case labels without this mask.
			tagID = tagID & 0x0000ffff;
			tagType = buffer.getShort(ifdOffset+nbytes+2);
			tagCnt = buffer.getInt(ifdOffset+nbytes+4);
			tagValue = buffer.getInt(ifdOffset+nbytes+8);
			DXTdebug.debug_raw("Dana: TagID:"+tagID+" TagType:"+tagType+" TagCnt:"+tagCnt);	
			switch(tagID) {
			case 0x010F:	// TIF_MAKE
				// The count includes the terminating byte, which len drops. For "Canon EOS" plus
				// its terminator, tagCnt is 10 and make becomes "Canon".
				if (tagCnt < 1 || !inRange(buffer, tagValue, tagCnt - 1)) {
					break;
				}
				buffer.position(tagValue);
				
				int len = tagCnt -1;
				byte[] strBytes = new byte[len];
				buffer.get(strBytes);
				String makeStr = new String(strBytes); 

				DXTdebug.debug_raw("Dana: Make:"+makeStr);
				if (makeStr.length() > 5) {
					make = makeStr.substring(0, 5);
				} else {
					make = makeStr;
				}
				break; // Camera maker
			
			case 0x8769:	// TIF_EXIF
				exifOffset = buffer.getInt(ifdOffset+nbytes+8);
				
				DXTdebug.debug_raw("Dana: TIF_EXIF temp1:"+exifOffset);
				// Only EXIF offsets below 256*1024 are followed.
				if (exifOffset < 256*1024) {
					ifdDepth++;
					parseIfd(exifOffset);
					ifdDepth--;
				}
				break;
			case 0x002E:	// embedded JPEG preview
				// Only the undefined type is taken; its value field is the image offset and its
				// count is the length.
				if (tagType == 7) {
					imageOffset = tagValue;
					imageLength = tagCnt;
					foundImage = true;
					foundPreview = true;
				}
				break;
			case 0x0201:
				if (!validCount(tagCnt)) {
					break;
				}
				DXTdebug.debug_raw("Dana: TIF_JPEG_INTERCHANGE_FMT");				
				
				// readValue is called with unitSize 4, so 16-bit offsets arrive widened to 32
				// bits. Only the first value is kept.
				ifd1.count = tagCnt;

				byte[] values = new byte[tagCnt*4];
				this.readValue (tagType, tagCnt, ifdOffset+nbytes+8, 4, tagCnt, values);
				
				ByteBuffer valueBuf = ByteBuffer.wrap(values);
				if (littleEndian) {
					valueBuf.order(ByteOrder.LITTLE_ENDIAN);
				} else {
					valueBuf.order(ByteOrder.BIG_ENDIAN);
				}
				if (jpegCount < ifd1.offsets.length) {
					ifd1.offsets[jpegCount] = valueBuf.getInt();
				}
					 
				jpegCount++;
				break;
			case 0x0202:
				if (!validCount(tagCnt)) {
					break;
				}
				// Records where this entry's value field sits in the buffer.
				ifd1.valueOffset = ifdOffset+nbytes+8;
				
				values = new byte[tagCnt*4];
				this.readValue (tagType, tagCnt, ifdOffset+nbytes+8, 4, tagCnt, values);
				
				valueBuf = ByteBuffer.wrap(values);
				
				if (littleEndian) {
					valueBuf.order(ByteOrder.LITTLE_ENDIAN);
				} else {
					valueBuf.order(ByteOrder.BIG_ENDIAN);
				}
				if (jpegValueIndex < ifd1.byteCounts.length) {
					ifd1.byteCounts[jpegValueIndex] = valueBuf.getInt();
				}
				
				jpegValueIndex++;
				break;
			case 0x014A:	// TIF_SUBIFDS
				{
                if (!validCount(tagCnt)) {
                	break;
                }
                byte[] subIfdBytes = new byte[tagCnt*4];
                this.readValue(tagType, tagCnt, ifdOffset+nbytes+8, 4, tagCnt, subIfdBytes);
				valueBuf = ByteBuffer.wrap(subIfdBytes);
                if (littleEndian) {
					valueBuf.order(ByteOrder.LITTLE_ENDIAN);
				} else {
					valueBuf.order(ByteOrder.BIG_ENDIAN);
				}
                int[] subIfds = new int[tagCnt];
                int sum=0;
                for (int index=0;index<tagCnt;index++) {
                	subIfds[index] = valueBuf.getInt();
                	sum = sum + 4;
                	valueBuf.position(sum);
                }
                // The loop counts tagCnt down to zero, and each entry of subIfds is visited once.
                for (int index=0;tagCnt>0;index++,tagCnt--) {
					if (subIfds[index] < 256 * 1024) {
						ifdDepth++;
						parseIfd(subIfds[index]);
						ifdDepth--;
					} else {
						// Offsets of 256*1024 or more are not parsed in the buffer; a block of
						// that size is read from the file at the offset instead.
						DXTdebug.debug_raw("Out of Buffer Size");
						ByteBuffer skipped = ByteBuffer.allocate(256*1024);
						file.read(subIfds[index], skipped);
					}
				}
				break;
			}
			case 0x0111:	// TIF_STRIPOFFSETS
				{
				if (!validCount(tagCnt)) {
					break;
				}
				ifd0.count = tagCnt;

				values = new byte[tagCnt*4];
				this.readValue (tagType, tagCnt, ifdOffset+nbytes+8, 4, tagCnt, values);
				
				valueBuf = ByteBuffer.wrap(values);
				if (littleEndian) {
					valueBuf.order(ByteOrder.LITTLE_ENDIAN);
				} else {
					valueBuf.order(ByteOrder.BIG_ENDIAN);
				}
				if (stripCount < ifd0.offsets.length) {
					ifd0.offsets[stripCount] = valueBuf.getInt();
				}
				stripCount++;
				break;
			}
			case 0x0117:	// TIF_STRIPBYTECOUNTS
				{
				if (!validCount(tagCnt)) {
					break;
				}
				ifd0.valueOffset = ifdOffset+nbytes+8;

				values = new byte[tagCnt*4];
				this.readValue (tagType, tagCnt, ifdOffset+nbytes+8, 4, tagCnt, values);
				
				valueBuf = ByteBuffer.wrap(values);
				if (littleEndian) {
					valueBuf.order(ByteOrder.LITTLE_ENDIAN);
				} else {
					valueBuf.order(ByteOrder.BIG_ENDIAN);
				}
				if (stripValueIndex < ifd0.byteCounts.length) {
					ifd0.byteCounts[stripValueIndex] = valueBuf.getInt();
				}
				stripValueIndex++;
				break;
			}
			case 0x927C:	// MakerNote
				{
					// The MakerNote value field is its offset, and it is walked at depth 0.
					parseMakerNote(buffer.getInt(ifdOffset+nbytes+8), 0);
					break;
				}
			}
        }
        
        return 0;
    }
	
	/**
	 * Copies up to maxCnt values of a tag into dest. Values that fit in the 4-byte field are
	 * read inline, otherwise the field is taken as an offset. Returns 0 on success and 1 on a
	 * range error or an unsupported type. The 16-bit types are copied for unitSize 2 and widened
	 * for unitSize 4.
	 */
	int readValue (int tagType, int tagCnt, int index, int unitSize, int maxCnt, byte[] dest) {
        
		switch (tagType) {
		case 5:
			{
			double quotient;
			double numerator;
			int denominator;
			int pindex;
			int cnt;
        
				// A rational's value field is always an offset. Each value is an 8-byte
				// numerator/denominator pair, and each quotient fills one byte of dest, so 72/1
				// stores 72.
				pindex = buffer.getInt(index);
				if (tagCnt > maxCnt) {
					cnt = maxCnt;
				} else {
					cnt = tagCnt;
				}
        	
				for (int i=0; cnt>0; i++,cnt--){

					if (!inRange(buffer, pindex, 8) || i >= dest.length) {
						return 1;
					}
					buffer.position(pindex);
					numerator = buffer.getInt(pindex);
					buffer.position(pindex+4);
					denominator = buffer.getInt(pindex+4);
					pindex = pindex+8;
					if(denominator==0) {
						return 1;
					}
					quotient = numerator/denominator;
					dest[i] = (byte)quotient;
				}
				return 0;
			}
		case 3: 
		case 8:
			{  // int16 && sint16
				// Up to two 16-bit values fit inside the 4-byte field; any more means the field
				// holds an offset.
				if(tagCnt > 2) {
					index = buffer.getInt(index);
				}
				int len;
				if(tagCnt > maxCnt ) {            	
					len = maxCnt;
				} else {
					len = tagCnt;
				}
				if( unitSize == 2 ) {
					if (!inRange(buffer, index, len * 2L) || len * 2L > dest.length) {
						return 1;
					}
					buffer.position(index);
					len = len*2;
					buffer.get(dest, 0, len);
				} else if (unitSize == 4) {
					// widened to 32-bit values in the file's byte order, as the 32-bit types give them
					if (!inRange(buffer, index, len * 2L) || len * 4L > dest.length) {
						return 1;
					}
					// A single inline value read at index is masked to unsigned and written as an
					// int at dest position 0.
					ByteBuffer wide = ByteBuffer.wrap(dest).order(buffer.order());
					for (int i = 0; i < len; i++) {
						wide.putInt(i * 4, buffer.getShort(index + i * 2) & 0xffff);
					}
				}
				return 0;
        }
        	
		case 6:  // BYTE
		case 1:  // BYTE
		case 2: // Ascii
		case 7: // Undefined
		{
			// Up to four bytes fit inline, and a larger count makes the field an offset.
			if (tagCnt > 4) {
				index = buffer.getInt(index);
			}
			int len;
			if( tagCnt > maxCnt ) {
				len = maxCnt;
			} else {
				len = tagCnt;
			}
			
			if (!inRange(buffer, index, len) || len > dest.length) {
				return 1;
			}
			buffer.position(index);
			buffer.get(dest, 0, len);
			return 0;
		}
	    
		case 4:  // uint32
		case 9:  // sint32
		case 11:  // float
		{
			// Only one 32-bit value fits inline.
			if (tagCnt > 1) {
				index = buffer.getInt(index);
	        	}
			int len;
			if( tagCnt > maxCnt ) {            	
				len = maxCnt;
			} else {
				len = tagCnt;
			}
			if (!inRange(buffer, index, len * 4L) || len * 4L > dest.length) {
				return 1;
			}
			buffer.position(index);
			len = len*4;
			buffer.get(dest, 0, len);
			return 0;
        }
	    
		default:
			return 1;
		}
	}
	
    private void parseMakerNote(int offset, int depth) throws IOException
    {
    	// Skips a 10-byte maker-note header and then expects a TIFF-like header. The magic sits at
    	// base+2 and the first-IFD offset at base+4, and both that offset and the entry values are
    	// relative to base.
    	int base = offset;
    	base +=10;
    	if (!inRange(buffer, base, 8)) {
    		return;
    	}
    	int magic = buffer.getShort(base + 2);
    	if(magic != 0x2a) {
    		return;
    	}
        int index = base + 4;
        int firstIfd = buffer.getInt(index);
        index = base + firstIfd;
        if (!inRange(buffer, index, 2)) {
        	return;
        }

        DXTdebug.debug_raw("makernote index:"+index);
        short nrecs = buffer.getShort(index);
        index+=2;

        int tagID;
        int tagType;
        int tagCnt;
        int tagValue;
        while(nrecs-- > 0) {
        	if (!inRange(buffer, index, 12)) {
        		break;
        	}
        	tagID = buffer.getShort(index);
        	tagID = tagID & 0x0000ffff;
            tagType = buffer.getShort(index+2);
            tagCnt = buffer.getInt(index+4);
            tagValue = buffer.getInt(index+8);
            
            DXTdebug.debug_raw("makernote: TagID:"+tagID+" TagType:"+tagType+" TagCnt:"+tagCnt);
            
			// depth occupies the upper 16 bits. parseMakerNote is only called with depth 0, so
			// keys equal tag IDs.
			int tagKey = tagID | (depth << 16);
			switch (tagKey) {
				case 0x11 :
					int i;
					DXTdebug.debug_raw("makernote TagValue:"+tagValue);
					// Capturing jpegCount before the nested walk means only the ifd1 slots it
					// fills get rebased. For example, jpegCount 0, a stored offset 0x200 and base
					// 0x1000 give 0x1200, while slots still holding 0 stay 0.
					i = jpegCount; 
					
					ifdDepth++;
					parseIfd(tagValue + base);
					ifdDepth--;
					
					for (; i < 2; i++) {
						if(ifd1.offsets[i] > 0) {
							ifd1.offsets[i] += base;
						}
					}
					break;
				case 0x81 :
				case 0x100 :
					if (tagType == 7) { // undefined type
						imageOffset = tagValue + base;
    	    			imageLength = tagCnt;
						foundImage = true;
						DXTdebug.debug_raw("bFindJPG:"+tagKey);
					}
					break;
				case 0x280 :
					if (tagType == 1) { // Byte type
						imageOffset = tagValue + base;
    	    			imageLength = tagCnt;
						foundImage = true;
						DXTdebug.debug_raw("bFindJPG: 0x280");
					}
					break;
			}
		// Moves to the next 12-byte entry.
		index +=8;
        index +=4;     	
        }
    }
    
    private boolean checkFuji() {
		byte[] sigFUJI = new byte[8];
		buffer.position(0);
		buffer.get(sigFUJI);
		String sigStr2 = new String(sigFUJI);
		if (!sigStr2.equals(FUJI_MARK)) {
			return false;
		} else {
			buffer.order(ByteOrder.BIG_ENDIAN);
		}
		// Both fields are read big-endian at fixed positions in the header.
		imageOffset = buffer.getInt(0x54);
		imageLength = buffer.getInt(0x58);
		if (imageOffset >120 ) {
			DXTdebug.debug_raw("FujiRAW Offset > 120");
		}
		return true;
	}
	
	private boolean checkCiff() {
		byte[] sig = new byte[2];
		buffer.position(0);
		buffer.get(sig);
		String sigStr = new String(sig);
		if (sigStr.equals(LITTLE_ENDIAN_MARK)) {
			littleEndian = true;
			buffer.order(ByteOrder.LITTLE_ENDIAN);
		} else if (sigStr.equals(BIG_ENDIAN_MARK)) {
			littleEndian = false;
			buffer.order(ByteOrder.BIG_ENDIAN);
		} else {
			return false;
		}
		
		byte[] sigHEAPCCDR = new byte[8];
		buffer.position(6);
		buffer.get(sigHEAPCCDR);
		String sigStr2 = new String(sigHEAPCCDR);
		if (!sigStr2.equals("HEAPCCDR")) {
			return false;
		} else {
			DXTdebug.debug_raw("Dana: FileSize:"+fileLength);
			int shortSize = 256*1024;
			// tailOffset is where the last 256*1024 bytes begin, or 0 for smaller files. A
			// 1,000,000-byte file gives 737,856, and a 100,000-byte file gives 0.
			tailOffset = fileLength - (fileLength<=shortSize ? fileLength :  shortSize);
		}
		return true;
	}
	
	public void parseTail(long offset, ByteBuffer buffer) {
		tiffBuffer = buffer;
		baseOffset = (int)offset;
		if (littleEndian) {
			tiffBuffer.order(ByteOrder.LITTLE_ENDIAN);
		} else {
			tiffBuffer.order(ByteOrder.BIG_ENDIAN);
		}

		// Bytes 2 to 5 of the main buffer give the block start, and the block runs from there to
		// the end of the file.
		int hoffset = this.buffer.getInt(2);

		parseTrailer(hoffset, (fileLength-hoffset), 0);
	}
	
    private void parseTrailer (int offset, long length, int depth) {
        DXTdebug.debug_raw("Dana: offset:"+offset+" l:"+length);
        // A block's last 4 bytes hold its directory offset relative to the block start, and
        // subtracting baseOffset turns file positions into tiffBuffer indexes. For example, offset
        // 26 and length 999,974 give file position 999,996, and with baseOffset 737,856 that is
        // index 262,140.
        int index =(int)(offset+length-4) - baseOffset;
        if (!inRange(tiffBuffer, index, 4)) {
            return;
        }
        int dirOffset = tiffBuffer.getInt(index);
        int tboff = offset+dirOffset;
        if (!inRange(tiffBuffer, (long)tboff - baseOffset, 2)) {
            return;
        }
        DXTdebug.debug_raw("Dana: tboff:"+tboff);
        short nrecs = tiffBuffer.getShort(tboff - baseOffset);
        DXTdebug.debug_raw("Dana: nrecs:"+nrecs);

        int tagID;
        int tagCnt;
        int valueOffset;
        index = tboff + 2;

        int heapMark;
        // The OR exceeds 127 whenever either value does, so large directories and deep nesting
        // both stop here.
        if ( (nrecs|depth) > 0x7f) {
            return;
        }

        while(nrecs-- > 0) {
            DXTdebug.debug_raw("Dana: index:"+index);
            // Entries are 10 bytes: tag (2), count (4), then an offset (4) relative to the block
            // start.
            if (!inRange(tiffBuffer, (long)index - baseOffset, 10)) {
                break;
            }
            tagID = tiffBuffer.getShort(index - baseOffset);
            tagCnt = tiffBuffer.getInt(index+2 - baseOffset);
            valueOffset = tiffBuffer.getInt(index+6 - baseOffset) + offset;
            index = index+10;
            DXTdebug.debug_raw("Dana: index:"+valueOffset);
            
            heapMark = 0x08;
            // Tags whose high byte is 0x28 or 0x30 produce 0x38 and are walked as nested blocks.
            // For example, 0x3000 gives (0x30+8)|8 = 0x38.
            heapMark = heapMark|((tagID>>8)+8);
            if ( heapMark == 0x38) {
                parseTrailer(valueOffset, tagCnt, depth + 1);
            }
            // The return leaves only this level, so an enclosing walk continues its loop, and a
            // later match there replaces the result.
            if(tagID == 0x2007) {
                imageOffset = valueOffset;
                imageLength = tagCnt;
                foundImage = true;
                isCiff = false;
            	return;
            }
        }
    }
    
    public static boolean isRawFile(String fileName) {
        int dot = fileName.lastIndexOf('.');
        // Without a dot, lastIndexOf gives -1 and the whole name is compared. "IMG_1.cr2" matches
        // CR2 regardless of case.
        String extension = fileName.substring(dot + 1);
        for (int i = 0; i < RAW_EXTENSIONS.length; i++) {
            if(extension.equalsIgnoreCase(RAW_EXTENSIONS[i]))
                return true;
        }
        return false;
    }
    
    public static String toJpgName(String fileName) {
        int dot = fileName.lastIndexOf('.');
        // Only the last extension is replaced, so "a.b.NEF" becomes "a.b.jpg". A name without a
        // dot makes substring throw StringIndexOutOfBoundsException.
        return fileName.substring(0, dot) + ".jpg";
    }	
	
	private static boolean inRange(ByteBuffer b, long offset, long length) {
		// The sum is done in long so that offset plus length cannot wrap past the int range.
		return offset >= 0 && length >= 0 && offset + length <= b.limit();
	}
	
	private boolean validCount(int tagCnt) {
		// Caps the count at a quarter of the buffer limit, so tagCnt*4-byte arrays stay within the
		// buffer's size. A limit of 262,144 allows at most 65,536.
		return tagCnt > 0 && tagCnt <= buffer.limit() / 4;
	}
	
	public boolean isCiff() {
		return isCiff;
	}
	
	/** Returns true if this file has an embedded image. */
	public boolean hasImage() {
		return foundImage;
	}
	
	
}
