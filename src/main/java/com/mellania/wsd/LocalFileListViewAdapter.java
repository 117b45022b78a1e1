package com.mellania.wsd;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldenex.wifi.api.DXTdebug;
import com.peldenex.wifi.api.DxtWiFi;
import com.peldenex.wifi.api.ImageHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.List;

/**
 * Array adapter over local files; in selectable mode it keeps a per-row checked flag and reports
 * file and folder check counts to a handler as message arg1 and arg2.
 */
public class LocalFileListViewAdapter extends ArrayAdapter<File> {
	private final Context context;
	private final List<File> fileList;
	private final boolean selectable;
	public int chkIdx = 0;
	public boolean hasChecked = false;
	public int fileCheckCnt = 0, folderCheckCnt = 0;
	public Handler fileCntHandler;
	private final boolean supportFolderUpload = true;
	private int maxFileCnt, maxFolderCnt;
	boolean[] checked;

	public LocalFileListViewAdapter(Context context,
			List<File> fileList, boolean selectable, boolean hasChecked, int checkIdx, boolean checkIsFolder) {
		super(context,
				selectable ? R.layout.file_list_selectable : R.layout.file_list,
				fileList);
		this.selectable = selectable;
		this.context = context;
        this.fileList = fileList;
		if(selectable) {
			DXTdebug.debug_brian("fileList.size(): " + fileList.size() + ", checkIdx:" + checkIdx);
			// Sized from the list at construction; updatedLength must be called when the list
			// changes, or checked indexes and the max counts fall out of step.
			checked = new boolean[fileList.size()];
			this.hasChecked = hasChecked;
			this.chkIdx = checkIdx;	
			fileCntHandler = new LocalStorageBrowser.fileCntHandler();
			if(hasChecked) {
				if(checkIsFolder) {
					fileCheckCnt = 0;
					folderCheckCnt = 1;
				}
				else {
					fileCheckCnt = 1;
					folderCheckCnt = 0;
				}
			}
			else {
				fileCheckCnt = 0;
				folderCheckCnt = 0;
			}
			// The initial counts are posted at once, while the row flagged by checkIdx is only
			// marked checked when getView first draws it.
			Message message = fileCntHandler.obtainMessage(0, fileCheckCnt, folderCheckCnt);
			fileCntHandler.sendMessage(message);			
		}
	}

	/**
	 * Rebuilds the checked flags all cleared and recounts folders and files; the check counts
	 * themselves are not reset here, so callers must reset them if needed.
	 */
	public void updatedLength(int length) {
        if(selectable) {
        	checked = new boolean[length];
            maxFolderCnt = maxFileCnt = 0;
            for(int i = 0; i < fileList.size(); i++) {
            	if(fileList.get(i).isDirectory()) maxFolderCnt++;
            	else maxFileCnt++;
            }
        }
    }

	@SuppressLint("NewApi") @Override
	public View getView(int position, View convertView, ViewGroup parent) {
		File file = fileList.get(position);

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = inflater.inflate(
				selectable ? R.layout.file_list_selectable : R.layout.file_list,
				parent, false);
		TextView text1 = (TextView) rowView.findViewById(R.id.filename);
		text1.setText(file.getName());
		TextView filesize = (TextView) rowView.findViewById(R.id.filesize);
		ImageView imgView = (ImageView) rowView.findViewById(R.id.thumb);
		// Change icon based on name
		if (file.isDirectory()) {
			imgView.setImageResource(R.drawable.browse_folders);
			filesize.setText("");
		} else {
			// Size is shown in mebibytes with up to two decimals, for example 1572864 bytes gives
			// "1.5MB".
			double len = (double) file.length() / (1024 * 1024);
			filesize.setText(new DecimalFormat("#.##").format(len) + "MB");
			imgView.setTag(file);
			if (DxtWiFi.isSupportedImageType(file.getName())) {
				boolean isValidJPG = false;
				// load thumbnail
				int idx = file.getName().lastIndexOf(".");
				// idx > 0 skips names with no dot and names that start with one, such as ".jpg".
				if (idx > 0) {
					String ext = file.getName().substring(idx + 1);
					if (ext.equalsIgnoreCase("jpg"))
						isValidJPG = true;
				}
				if (isValidJPG) {
					FileInputStream ifs = null;
					try {
						int thumbWidth = context.getResources().getInteger(R.integer.thumb_width);
						int thumbHeight = context.getResources().getInteger(R.integer.thumb_height);
						DXTdebug.debug_brian("get thumbnail, entry Name:"
								+ file.getName() + ", len:" + file.length());
						// Choose smaller one if the JPEG small, 
						int readLen = 512 * 1024;
						// Reads at most 512 KiB; for smaller files the buffer equals the file
						// length, which later lets a JFIF file be decoded whole.
						readLen = readLen > file.length() ? (int) file.length() : readLen;
						byte[] buffer = new byte[readLen];
						DXTdebug.debug_brian("buffer len:" + buffer.length);
						ifs = new FileInputStream(file);
						// A single read may return fewer bytes than requested; any unread tail
						// stays zero.
						ifs.read(buffer);
						ifs.close();
						ifs = null;
						// buildThumbImage returns null when no JPEG header is found, so tn.bmp
						// then throws and the catch leaves the row with no thumbnail.
						ThumbnailInfo tn = buildThumbImage(file, buffer, thumbWidth, thumbHeight);
						if (tn.bmp != null) {
							// create bitmap that match with the resolution
							imgView.setImageBitmap(Bitmap.createScaledBitmap(tn.bmp, 
									thumbWidth, 
									thumbHeight, 
									false));
						} else {
							imgView.setImageResource(R.drawable.browse_btn4);
						}
					} catch (Exception e) {
						e.printStackTrace();
						//Do Nothing....
					}
				} else {
					//non jpg 
					
					if (DxtWiFi.isSupportedRAWType(file.getName()))
						imgView.setImageResource(R.drawable.browse_btn_raw);
					else
						imgView.setImageResource(R.drawable.browse_btn4);
				}

			} else if (DxtWiFi.isSupportedMusicType(file.getName()))
				imgView.setImageResource(R.drawable.browse_btn2);
			else if (DxtWiFi.isSupportedVideoType(file.getName()))
				imgView.setImageResource(R.drawable.browse_btn3);
			else
				imgView.setImageResource(R.drawable.browse_btn5);				
		}
		if (selectable) {
			try {
				CheckBox chkFileSlct = (CheckBox) rowView.findViewById(R.id.file_selected);
				// The preselected row is marked only on its first draw; clearing hasChecked stops
				// it being forced checked again after the user unchecks it.
				if(hasChecked && chkIdx == position) {
					hasChecked = false;
					checked[position] = true;
					Message message = fileCntHandler.obtainMessage(0, fileCheckCnt, folderCheckCnt);
					fileCntHandler.sendMessage(message);
				}
				chkFileSlct.setChecked(checked[position]);
				// The row position is read back from the tag, because views are inflated fresh per
				// call and the listener must know its own row.
				chkFileSlct.setTag(position);
				chkFileSlct.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						int position = (Integer)buttonView.getTag();
						checked[position] = isChecked;
						if(isChecked) {
							if((fileList.get(position)).isDirectory()) {
								// Counts are clamped between zero and the totals from
								// updatedLength, so repeated events cannot push them out of range.
								if(folderCheckCnt < maxFolderCnt)
									folderCheckCnt++;
							}
							else {
								if(fileCheckCnt < maxFileCnt)
									fileCheckCnt++;
							}
						}
						else {
							if((fileList.get(position)).isDirectory()) {
								if(folderCheckCnt != 0)
									folderCheckCnt--;
							}
							else {
								if(fileCheckCnt != 0)
									fileCheckCnt--;
							}
						}

						Message message = fileCntHandler.obtainMessage(0, fileCheckCnt, folderCheckCnt);
						fileCntHandler.sendMessage(message);
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return rowView;
	}

	/**
	 * Result of the thumbnail search; bmp is null when no usable image was found.
	 */
	private static class ThumbnailInfo {
		Bitmap bmp;
		boolean findDone;

		public ThumbnailInfo(Bitmap bmp, boolean findDone) {
			this.bmp = bmp;
			this.findDone = findDone;
		}
	}

	// TODO move the thumbnail source code for better maintainence
	private ThumbnailInfo buildThumbImage(File file, byte[] buffer, int thumbWidth, int thumbHeight) throws IOException {
		// read from buffer
		int offset = 0;
		int len = buffer.length;
		// Consider about the sd card has slow response, the stragegy here is to try to read the enought data(512k maximum) for searching the 
		// exif data.
		boolean isFindJFIF = false;
		Bitmap bmp = null;
		DXTdebug.debug_brian("entry!!");
		// 1. read JPG Header 0xFF 0xD8
		while (offset < len) {
			// Thumb Sequence: SOI -> APP1 -> DQT -> SOF0 -> DHT -> SOS

			/*
			 * JPEG Marker JPEG markers are 2-byte codes indicating different
			 * structural parts within a sequential JPEG file. Most markers stand
			 * alone, but few are followed by a two byte length indicator (which
			 * includes the 2 bytes for the length indicator).
			 * 
			 * The first byte is always FF, and the second byte uniquely
			 * identifies the marker.
			 * 
			 * The length indicator includes itself but not the preceding 2-byte
			 * marker.
			 */

			// Find JPG Header

			int jpgHdrPos = ImageHelper.searchJpgHeaderTag(buffer, offset);
			if (jpgHdrPos < 0) {
				return null;
			}

			// {FF xx [len H] [len L]} {[byte 0]}

			// 2. read marker type & length
			if (!inRange(buffer, offset, 4))
				break;
			
			int markType = buffer[offset+1] & 0xFF;
			// Big-endian segment length that counts its own two bytes but not the marker; the next
			// marker is at offset + markLen + 2.
			int markLen = (((buffer[offset+2] & 0xFF) << 8 ) | (buffer[offset+3] & 0xFF));

			switch (markType) {
			case 0xD8: // Start of the image {[FF D8]}
			{

				// With markLen 0 the next step advances just past FF D8 to the first segment
				// marker.
				markLen = 0; // Borker picture have markLen error case, we only
								// use 0xFF D8 as a footprint

			}
				break;
			case 0xDA: // SOS
			{
				// stop parsing at the start of the scan data
				offset = len;
			}
				break;
			case 0xE1:
			{ // APP1 EXIF Header
				// 4 bytes of "Exif" follow the length field
				if (!inRange(buffer, offset, 14))
					break;
				if ((buffer[offset+4] & 0xFF) != 0x45 || (buffer[offset+5] & 0xFF) != 0x78
						|| (buffer[offset+6] & 0xFF) != 0x69 || (buffer[offset+7] & 0xFF) != 0x66)
					break;
				// The TIFF header follows "Exif" and 2 zero bytes.
				// It starts with "II" (Intel) or "MM" (Motorola) byte order.
				int tiffStart = offset + 10;
				boolean bigEndian = false;
				if((buffer[tiffStart] & 0xFF) == 0x49 && (buffer[tiffStart+1] & 0xFF) == 0x49 &&
					(buffer[tiffStart+2] & 0xFF) == 0x2A && (buffer[tiffStart+3] & 0xFF) == 0x00) {
					// [49 49 2A 00]
					bigEndian = false;
				}
				else if((buffer[tiffStart] & 0xFF) == 0x4D && (buffer[tiffStart+1] & 0xFF) == 0x4D &&
						(buffer[tiffStart+2] & 0xFF) == 0x00 && (buffer[tiffStart+3] & 0xFF) == 0x2A) { 
					// [4D 4D 00 2A]
					bigEndian = true;
				}
				else
					break; // error exif header
				// The whole APP1 segment must lie inside the buffer, or EXIF offsets could point
				// past the data read.
				if(offset + markLen + 2 > len)
					break; // not enough data for exif parsing
				// All IFD offsets below are relative to the TIFF header, so exifBuff index 0 is
				// that header.
				byte[] exifBuff = new byte[markLen];
				System.arraycopy(buffer, tiffStart, exifBuff, 0, Math.min(markLen, len - tiffStart));
				// byte positions of a 32-bit value, least significant byte first
				int b0, b1, b2, b3;
				// byte positions of a 16-bit value
				int shortLo, shortHi;
				if(bigEndian) {
					// Index maps let one set of read expressions serve both byte orders; for "MM"
					// the byte at index 3 is least significant.
					b0 = 3; b1 = 2; b2 = 1; b3 = 0;
					shortLo = 1; shortHi = 0;
				}
				else {
					b0 = 0; b1 = 1; b2 = 2; b3 = 3;
					shortLo = 0; shortHi = 1;
				}
				// 4-bytes the offset of the 0th IFD (Image File Directory),
				// measured from the first byte of the TIFF header
				if (!inRange(exifBuff, 4, 4))
					break;
				int zeroIFDStart = (exifBuff[4+b0] & 0xFF) |
						((exifBuff[4+b1] & 0xFF) << 8) |
						((exifBuff[4+b2] & 0xFF) << 16) |
						((exifBuff[4+b3] & 0xFF) << 24);
				DXTdebug.debug_brian("zeroIFDStart:" + zeroIFDStart);
				if (!inRange(exifBuff, zeroIFDStart, 2))
					break;
				// 2-bytes The number of the directory entires in the IFD
				int zeroIFDCnt = (exifBuff[zeroIFDStart+shortLo] & 0xFF) | ((exifBuff[zeroIFDStart+shortHi] & 0xFF) << 8);
				DXTdebug.debug_brian("zeroIFDCnt:" + zeroIFDCnt);
				// each IFD entry is 12 bytes long
				int zeroIFDLen = zeroIFDCnt * 12;
				DXTdebug.debug_brian("zeroIFDLen:" + zeroIFDLen);
				// 4-bytes after the entries: the offset to the next IFD, 0 if last one
				int nextIFDPos = zeroIFDLen + (zeroIFDStart + 2);
				DXTdebug.debug_brian("nextIFDPos:" + nextIFDPos);
				if (!inRange(exifBuff, nextIFDPos, 4))
					break;
				int firstIFDStart = (exifBuff[nextIFDPos+b0] & 0xFF) |
						((exifBuff[nextIFDPos+b1] & 0xFF) << 8) |
						((exifBuff[nextIFDPos+b2] & 0xFF) << 16) |
						((exifBuff[nextIFDPos+b3] & 0xFF) << 24);
				DXTdebug.debug_brian("firstIFDStart:" + firstIFDStart);
				if(firstIFDStart == 0)
					break;// There is no thumbnail image information
				if (!inRange(exifBuff, firstIFDStart, 2))
					break;
				DXTdebug.debug_brian("firstIFDStart:" + firstIFDStart);
				// 2-bytes The number of the directory entires in the IFD
				int firstIFDCnt = (exifBuff[firstIFDStart+shortLo] & 0xFF) | ((exifBuff[firstIFDStart+shortHi] & 0xFF) << 8);
				DXTdebug.debug_brian("firstIFDCnt:" + firstIFDCnt);

				// Parse directory entries
				// 2-bytes: the tag number [0x0201 or 0x0202]
				// 2-bytes: data format
				// 4-bytes: number of components
				// 4-bytes: the data (offset & length)
				int thumbnailStart = 0, thumbnailLength = 0;
				int entryCnt = 0;
				// Stops after firstIFDCnt entries or once the thumbnail length tag has been read;
				// the start tag is expected before the length tag.
				for(int i=firstIFDStart+2; i < len && inRange(exifBuff, i, 12); i += 12) {
					// 0x0201 JPEG compressed thumbnail offset
					if((exifBuff[i+shortLo] & 0xFF) == 0x01 && (exifBuff[i+shortHi] & 0xFF) == 0x02) 
					{
						DXTdebug.debug_brian("1. i:" + i + ", cntIFDTemp:" + entryCnt);
						int valuePos = i + 8; // value is at i+8
						thumbnailStart = (exifBuff[valuePos+b0] & 0xFF) |
								((exifBuff[valuePos+b1] & 0xFF) << 8) |
								((exifBuff[valuePos+b2] & 0xFF) << 16) |
								((exifBuff[valuePos+b3] & 0xFF) << 24);
						DXTdebug.debug_brian("1. thumbnailStart:" + thumbnailStart);
					}
					// 0x0202 where size of JPEG data
					else if((exifBuff[i+shortLo] & 0xFF) == 0x02 && (exifBuff[i+shortHi] & 0xFF) == 0x02) 
					{
						DXTdebug.debug_brian("2. i:" + i + ", cntIFDTemp:" + entryCnt);
						i += 8; // value is at i+8
						thumbnailLength = (exifBuff[i+b0] & 0xFF) |
								((exifBuff[i+b1] & 0xFF) << 8) |
								((exifBuff[i+b2] & 0xFF) << 16) |
								((exifBuff[i+b3] & 0xFF) << 24);
						DXTdebug.debug_brian("2. thumbnailLength:" + thumbnailLength);
						break;
					}
					if (firstIFDCnt == ++entryCnt)
						break;
				}
				// inRange also rejects negative offsets or lengths read from a damaged header.
				if(thumbnailLength > 0 && inRange(exifBuff, thumbnailStart, thumbnailLength)) {
					// now copy out the thumbnail data
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					baos.write(exifBuff, thumbnailStart, thumbnailLength);
					bmp = BitmapFactory.decodeByteArray(baos.toByteArray(), 0, baos.size());
					return new ThumbnailInfo(bmp, true);
				}
			}
				break;
			case 0xE0:
				DXTdebug.debug_brian("JFIF");
				isFindJFIF = true;
				break;
			default:
				break;
			}
			DXTdebug.debug_brian("mark:" + markType + ", len:" + markLen);
			offset = offset + markLen + 2;
		}
		// Only a fully read JFIF file is decoded, since a truncated buffer would give a partial
		// image.
		if (isFindJFIF && buffer.length >= file.length())
			bmp = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);

		return new ThumbnailInfo(bmp, true);
	}

	private static boolean inRange(byte[] buf, int pos, int size) {
		// Written as pos <= length - size so that pos + size cannot overflow int.
		return pos >= 0 && size >= 0 && pos <= buf.length - size;
	}
	
	/**
	 * Marks every row checked and sets the counts to the totals from updatedLength, then reports
	 * them.
	 */
	void checkAll() {
		fileCheckCnt = maxFileCnt;
		folderCheckCnt = maxFolderCnt;
		DXTdebug.debug_brian("fileList size:" + fileList.size());
		for(int i = 0; i < fileList.size(); i++) {
			checked[i] = true;
		}
		Message message = fileCntHandler.obtainMessage(0, fileCheckCnt, folderCheckCnt);
		fileCntHandler.sendMessage(message);
	}
}
