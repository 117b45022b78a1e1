/*
 * Keeps an in-memory copy of an exFAT allocation bitmap, with one bit per cluster and cluster 2 at
 * bit 0 of byte 0. It searches the bitmap for free clusters, marks clusters used as chains are
 * built, and writes changed 512-byte bitmap sectors back to the device. It also queues one
 * directory-entry write (saveEntry) or delete (deleteEntry) and carries it out in flush. Doing so
 * can grow the parent directory's cluster chain and rewrite its size and checksum through
 * resizeEntry. The methods share several pieces of state: bitmapBuf, the dirty-sector flags, the
 * hasEmptyByte/emptyByteIndex hint that says where scans start, and pendingLinks, which holds FAT
 * sectors that are changed in memory but not yet written. A usual sequence is findStartCluster,
 * whose contiguous flag picks the branch of setClusterChain, and then flush.
 */
package unnamed;

import com.peldenex.wifi.api.DXTdebug;

import de.waldheinz.fs.exfat.NodeDirectory;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Instances come only from create, which checks the bitmap size before the private constructor
 * reads the whole bitmap from the device.
 */
public final class ClusterBitmap  {

	/**
	 * Set by findStartCluster: true only when a free run long enough for the requested size was
	 * found starting at the cluster it returned.
	 */
	public boolean contiguous;

	/**
	 * Byte range of the bitmap touched by the last contiguous setClusterChain call: its first
	 * byte, and the byte holding the bit just past the run.
	 */
	private int firstByteIndex;
	private int lastByteIndex;

	/**
	 * Node whose chain links were set in the non-contiguous branch of setClusterChain; flush calls
	 * its flush and then clears it.
	 */
	private ExFatNode pendingNode;
	/**
	 * Set by deleteEntry; flush uses it to find the entry set to mark unused and the clusters to
	 * free.
	 */
	private EntryRef entryRef;
	/**
	 * Directory used by the queued write or delete; writeDirEntry, resizeEntry and clearEntryInUse
	 * all read it, so it must be set before flush applies either one.
	 */
	private NodeDirectory parentDir;

	/**
	 * Private copy of the entry set queued by saveEntry; pendingWrite and pendingDelete tell flush
	 * which queued action to apply.
	 */
	private byte[] entryBytes;
	private boolean pendingWrite;
	private boolean pendingDelete;

	/**
	 * Bitmap byte index where scans start; it is valid only while hasEmptyByte is true, and it is
	 * expected to point at a byte that is not full.
	 */
	private int emptyByteIndex;
	private long emptyLinkIndex;
	/**
	 * FAT sectors changed but not yet written, each with its device offset; setFatEntry adds or
	 * extends them, and the list is written out and cleared in setClusterChain and writeDirEntry.
	 */
	private ArrayList<BlockBuffer> pendingLinks = new ArrayList<BlockBuffer>();

	/**
	 * When false, every scan starts at byte 0; several paths clear it when the hint may no longer
	 * point at a free bit.
	 */
	private boolean hasEmptyByte = false;

	private final ExFatVolume volume;
	private final DeviceAccess device;
	private final long bitmapCluster;
	private final long bitmapSize;
	private final long clusterCount;
	/**
	 * Device byte offset of the first bitmap cluster; sector k of the bitmap is written at
	 * bitmapOffset + 512 * k.
	 */
	private final long bitmapOffset;
	private ByteBuffer bitmapBuf;

	/**
	 * Number of real cluster bits in the last bitmap byte; the higher bits are padding and are
	 * never counted or set. With 1002 total clusters, 1000 bits are used and this is (999 % 8) + 1
	 * = 8; with 1003 it is (1000 % 8) + 1 = 1.
	 */
	private int lastByteBits;
	/**
	 * One flag per 512-byte bitmap sector. dirtyCount holds how many flags are set, and dirty says
	 * that some bitmap or chain change still needs flushing.
	 */
	private boolean[] dirtySectors;
	private int dirtyCount;
	private int sectorCount;
	private boolean dirty;

	/**
	 * Validates the size and builds the bitmap. The minimum size is one bit per data cluster,
	 * rounded up to whole bytes: with 1002 total clusters, (1000 + 7) / 8 = 125 bytes.
	 */
	public static ClusterBitmap create(ExFatVolume vol, long bitmapCluster,
			long bitmapSize)
			throws IOException {
		ClusterChecker.checkClusterNumber(bitmapCluster);

		final long minSize = (vol.getTotalClusters() - 2 + 7) / 8;

		if (bitmapSize < 0 || bitmapSize < minSize) {
			throw new IOException("cluster bitmap too small");
		}

		final long clusterSize = vol.getBytesPerCluster();
		// The upper bound is the minimum size rounded up to whole clusters (125 bytes with
		// 4096-byte clusters allows up to 4096). It also has to fit in an int, because the whole
		// bitmap is held in a single heap ByteBuffer.
		if (bitmapSize > Integer.MAX_VALUE || (clusterSize > 0
				&& bitmapSize > (minSize + clusterSize - 1) / clusterSize * clusterSize)) {
			throw new IOException("cluster bitmap too large");
		}

		return new ClusterBitmap(
				vol, bitmapCluster, bitmapSize);
	}

	private ClusterBitmap(ExFatVolume vol, long bitmapCluster, long bitmapSize)
            throws IOException {

		this.volume = vol;
		this.device = vol.getBlockDevice();
		this.bitmapCluster = bitmapCluster;
		this.bitmapSize = bitmapSize;
		this.clusterCount = vol.getTotalClusters() - 2;
		this.bitmapOffset = vol.getClusterOffset(bitmapCluster);
		// create has already limited bitmapSize to Integer.MAX_VALUE, so this int cast keeps the
		// value.
		this.bitmapBuf = ByteBuffer.allocate((int) bitmapSize);
		// clusters in the last byte: 1 to 8
		this.lastByteBits = (int) ((vol.getTotalClusters() - 3) % 8) + 1;

		DXTdebug.debug_brian("bmp size:"+bitmapSize);
		device.read(this.bitmapBuf, this.bitmapOffset);
		// Rounds up to whole 512-byte sectors: 125 bytes give 1 sector, and 1025 bytes give 3.
		sectorCount = (int) (bitmapSize / 512);
		if (bitmapSize % 512 != 0) sectorCount++;
		this.dirtySectors = new boolean[sectorCount];
		for (int i = 0; i < sectorCount; i++) {
			this.dirtySectors[i] = false;
		}
		this.dirtyCount = 0;
		this.dirty = false;
	}


	/**
	 * Mark sector dirty by index of byte.
	 */
	private void markDirty(int bmpByteIndex) {
		int secIndex = bmpByteIndex / 512;
		if (!dirtySectors[secIndex]) {
			dirtySectors[secIndex] = true;
			DXTdebug.debug_brian("set dirty idx:"+secIndex+", bmp is:"+bmpByteIndex);
			DXTdebug.fileLog_exFatWr("set dirty idx:"+secIndex+", bmp is:"+bmpByteIndex);
			dirtyCount++;
			dirty = true;
		}
	}

	private boolean isSectorDirty(int secIndex) {
		return dirtySectors[secIndex];
	}

	/**
	 * Counts zero bits. index is incremented before the check, so index == bitmapSize means the
	 * byte just read is the last one; there only the low lastByteBits bits are counted, so padding
	 * bits are left out.
	 */
	public long countFreeClusters() throws IOException {
		long result = 0;
		int index = 0;

		while (index < bitmapSize) {

			byte bval = this.bitmapBuf.get(index++);

			if (index == bitmapSize) {
				int count = 0;
				for (int i = 0; i < lastByteBits; i++) {
					if ((1 << i & bval) == 0) {
						count++;
					}
				}
				result += count;
			} else {
				// Inverting and masking to 8 bits turns free bits into ones: 0x0F gives 0xF0,
				// which is 4 free clusters.
				int freeBitsInByte = 0xff & ~bval;
				result += Integer.bitCount(freeBitsInByte);
			}
		}

		return result;
	}

	/**
	 * The result is in sectors, not bytes: free clusters times sectors per cluster, so 100 free
	 * clusters at 8 sectors each give 800.
	 */
	public long getFreeSpace() throws IOException {
		return this.volume.getSectorsPerCluster()
				* this.countFreeClusters();
	}


	/**
	 * Looks for a run of free clusters big enough for fileSize and returns its first cluster
	 * number, setting contiguous when it finds one. The cluster count is rounded up: 10000 bytes
	 * with 4096-byte clusters need 3. Requests of 0 or 1 cluster skip the search. When no run is
	 * found, it falls back to the single lowest free cluster and contiguous stays false.
	 */
	public long findStartCluster(long fileSize) throws IOException {
		final long clusterSize = this.volume.getBytesPerCluster();
		final long totalClusters = (fileSize + clusterSize - 1)
				/ clusterSize;

		long firstSet = 0;
		int index;

		// Scanning starts at the hint byte when one is known, so runs that begin earlier are not
		// considered in this call.
		if (hasEmptyByte) {
			index = this.emptyByteIndex;
		} else {
			index = 0;
		}

		this.contiguous = false;
		DXTdebug.fileLog_exFatWr("get start cluster!! start, "+index+", length:"+fileSize+", total_cluster:"+totalClusters);
		if (totalClusters > 1) {
			boolean reset = false;

			while (index < bitmapSize) {
				int i = index;
				final int var = 0xff & this.bitmapBuf.get(i);
				final int bitCount = Integer.bitCount(var);

				// In the last byte a run can only start at bit 0. The run counts only low free
				// bits up to lastByteBits, and it fails as soon as a used bit is reached.
				if (index + 1 == bitmapSize) {
					firstSet = 8 * index + 2;
					long countdown = totalClusters;
					for (i = 0; i < lastByteBits;i++) {
						if ((1 << i & var) == 0) {
							countdown--;
						} else {
							break;
						}
					}
					if (countdown > 0) {
						break;
					}

					this.contiguous = true;
				} else if (bitCount < 8) {
					int b = 0;
					if (!this.hasEmptyByte) {
						this.hasEmptyByte = true;
						this.emptyByteIndex = i;
						DXTdebug.fileLog_exFatWr("modify new emptyBmpByte to :"+this.emptyByteIndex);
					}
					// free run starts above the highest used bit
					if (bitCount > 0) {
						b = 7;
						while ((1 << b & var) == 0) {
							b--;
						}
						b++;
					} else {
						b = 0;
					}


					// Bit 0 is cluster 2, hence the + 2. Byte 3 holding 0x07 has its highest used
					// bit at 2, so b = 3 and the run starts at cluster 24 + 3 + 2 = 29 with 5 free
					// bits in that byte.
					firstSet = 8 * index + b + 2;

					// The bits from b to 7 of the start byte are already counted. In the example,
					// 3 needed clusters minus 5 free bits leaves a countdown of -2, so the run is
					// complete without looking further.
					long countdown = totalClusters - (8 - b);
					// Each following byte that is wholly free subtracts 8. The first byte that is
					// partly used subtracts only its free low bits and ends the run. The last byte
					// subtracts its free low bits up to lastByteBits.
					while (countdown > 0 && index < bitmapSize) {
						index++;
						if (index == bitmapSize) {
							DXTdebug.debug_brian("over Size!!");
							DXTdebug.fileLog_exFatWr("over Size!!");
							break;
						}

						i = index;
						final int nextByte = 0xff & this.bitmapBuf.get(i);
						if (index + 1 == bitmapSize) {
							for (int j = 0; j < lastByteBits; j++) {
								if ((1 << j & nextByte) == 0) {
									countdown--;
								} else {
									break;
								}
							}
						} else {
							final int nextFree = 8 - Integer.bitCount(nextByte);
							if (nextFree == 8) {
								countdown -= nextFree;
							} else {
								int j = 0;
								while ((1 << j & nextByte) == 0) {
									j++;
								}
								countdown -= j;
								break;
							}
						}
					}

					// A countdown at or below zero means the run from firstSet fits. Otherwise the
					// run is too short and the scan goes on.
					if (countdown <= 0) {
						if (index < bitmapSize) {
							this.contiguous = true;
						}
						break;
					} else {
						// rescan from the byte that ended the run
						index--;
					}
				} else if (!reset && this.hasEmptyByte) {
					if (i == this.emptyByteIndex) {
						reset = true;
					}
				}
				index++;
			}
			if (reset) {
				this.hasEmptyByte = false;
				DXTdebug.fileLog_exFatWr("emptyBmpByte is not empty, next time re-find new one!!");
			}
			DXTdebug.fileLog_exFatWr("get start cluster end, isContiguous:"+this.contiguous+", start cluster:"+firstSet);
		} else {
			firstSet = 0;
		}

		long result = firstSet;

		// When no run was found, a single free cluster is returned; the caller then builds the
		// chain with the non-contiguous branch of setClusterChain.
		if (!this.contiguous) {
			result = findFirstEmptyCluster();
		}
		DXTdebug.debug_write("DXT: bitmap search done!");
		return result;
	}


	/**
	 * Returns the cluster number of the first free bit found, starting at the hint byte, or 0 when
	 * none is found. 0 can serve as "none" because cluster numbers start at 2. A byte that is not
	 * full becomes the hint if there is none.
	 */
	private long findFirstEmptyCluster() {
		DXTdebug.debug_brian("bitmapBuffer size = " + this.bitmapBuf.capacity());
		int begin;
		boolean reset;
		long result = 0;
		if (this.hasEmptyByte) {
			begin = this.emptyByteIndex;
			reset = true;
		} else {
			begin = 0;
			reset = false;
		}
		DXTdebug.fileLog_exFatWr("start from:"+begin+", bmpBuf pos:"+this.bitmapBuf.position());

		int index = begin;
		while (index < bitmapSize) {
			final int i = index;
			final byte btt = this.bitmapBuf.get(i);
			final int b = 0xff & btt;

			if (index + 1 == bitmapSize) {
				for (int j = 0; j < lastByteBits; j++) {
					if ((1 << j & b) == 0) {
						result = 8 * index + j + 2;
					}
				}
			} else {
				int bc = Integer.bitCount(b);

				// The lowest free bit is chosen: 0x0B (binary 1011) gives j = 2, so the cluster is
				// i * 8 + 4.
				if (bc < 8) {
					if (!this.hasEmptyByte) {
						this.hasEmptyByte = true;
						this.emptyByteIndex = i;
						DXTdebug.debug_brian("modify new emptyBmpByte to :"+this.emptyByteIndex);
						DXTdebug.fileLog_exFatWr("modify new emptyBmpByte to :"+this.emptyByteIndex);
					}
					int j = 0;
					while ((1 << j & b) != 0) {
						j++;
					}
					result = i * 8 + j + 2;

					break;
				}
			}
			index++;
		}
		// The first pass started at the hint and found nothing, so the bytes before it are
		// scanned. The hint is cleared first, which lets the first byte that is not full in this
		// range become the new hint.
		if (result == 0 && reset) {
			DXTdebug.debug_brian("can't find empty cluster, rescan form 0 to firstEmptyBmpByte:"+this.emptyByteIndex);
			DXTdebug.fileLog_exFatWr("can't find empty cluster, rescan form 0 to firstEmptyBmpByte:"+this.emptyByteIndex);
			index = 0;
			reset = false;
			this.hasEmptyByte = reset;
			while (index < emptyByteIndex) {
				final int i = index;
				final byte btt = this.bitmapBuf.get(i);
				final int b = 0xff & btt;

				if (index + 1 == bitmapSize) {
					for (int j = 0; j < lastByteBits; j++) {
						if ((1 << j & b) == 0) {
							result = 8 * index + j + 2;
						}
					}
				} else {
					int bc = Integer.bitCount(b);

					if (bc < 8) {
						int j = 0;
						while ((1 << j & b) != 0) {
							j++;
						}

						if (!this.hasEmptyByte) {
							this.hasEmptyByte = true;
							this.emptyByteIndex = i;
							DXTdebug.debug_brian("modify new emptyBmpByte to :"+this.emptyByteIndex);
							DXTdebug.fileLog_exFatWr("modify new emptyBmpByte to :"+this.emptyByteIndex);
						}
						result = i * 8 + j + 2;

						break;
					}
				}
				index++;
			}
		}
		DXTdebug.debug_brian("find Done, cluster is: "+ result);
		DXTdebug.fileLog_exFatWr("find Done, cluster is: "+result);
		return result;
	}



	/**
	 * Writes every dirty bitmap sector, joining runs of neighbouring dirty sectors into one write.
	 * With dirty sectors 2, 3, 4 and 7, the first pass clears 2, 3 and 4 and writes 1536 bytes at
	 * offset 1024. The second pass finds 7 with dirtyCount now 0 and writes a single 512-byte
	 * sector. Flags are cleared as they are found, so dirtyCount drops to 0 and the loop ends.
	 */
	private void flushBitmap() throws IOException {

		int index = 0;


		DXTdebug.debug_brian("exfat flush: bmp dirty cnt:"+dirtyCount);
		DXTdebug.fileLog_exFatWr("exfat flush: bmp dirty cnt:"+dirtyCount);
		while (dirtyCount > 0) {
			while (index < sectorCount) {
				if (isSectorDirty(index)) {
					dirtyCount--;
					dirtySectors[index] = false;
					DXTdebug.debug_brian("find first:"+index);
					DXTdebug.fileLog_exFatWr("find :"+index);
					break;
				}
				index++;
			}
			DXTdebug.debug_brian("bitMapSecCnt:"+dirtyCount);
			// Other dirty sectors remain, so the following neighbours are gathered into the same
			// write.
			if (dirtyCount > 0) {
				int contiguousCnt = 0;
				int begindex = index+1;
				while (begindex < sectorCount) {
					if (isSectorDirty(begindex)) {
						dirtyCount--;
						dirtySectors[begindex] = false;
						contiguousCnt++;
						DXTdebug.debug_brian("find contiguous:"+begindex+", contiguousCnt:"+contiguousCnt);
						DXTdebug.fileLog_exFatWr("find contiguous:"+begindex+", contiguousCnt:"+contiguousCnt);
						begindex++;
					} else {
						// The clean sector that ended the run is stepped over, so the next search
						// starts just after it.
						begindex++;
						break;
					}
				}

				int writeSize = 512 + 512 * contiguousCnt;
				int startPos = 512 * index;
				DXTdebug.debug_brian("bmp write size:"+writeSize+", start position:"+startPos);
				DXTdebug.fileLog_exFatWr("bmp write size:"+writeSize+", start position:"+startPos);
				byte[] secBuf = new byte[writeSize];
				this.bitmapBuf.position(startPos);
				int readSize = 0;
				// The last bitmap sector may extend past bitmapSize; the bytes beyond it are
				// zero-filled so that a full sector is written.
				if (startPos+writeSize > bitmapSize) {
					readSize = (int)(bitmapSize - startPos);
				} else {
					readSize = writeSize;
				}
				this.bitmapBuf.get(secBuf, 0, readSize);
				if (readSize != writeSize) {
					int i = readSize;
					while (i < writeSize) {
						secBuf[i] = 0x00;
						i++;
					}
				}
				this.device.write(startPos+bitmapOffset, ByteBuffer.wrap(secBuf));
				index = begindex;
			} else {
				byte[] secBuf = new byte[512];
				int startPos = 512 * index;
				DXTdebug.debug_brian("bmp write size:512, start position:"+startPos);
				DXTdebug.fileLog_exFatWr("bmp write size:512, start position:"+startPos);
				this.bitmapBuf.position(startPos);
				int readSize = 0;
				if (startPos+512 > bitmapSize) {
					readSize = (int)(bitmapSize - startPos);
				} else {
					readSize = 512;
				}
				this.bitmapBuf.get(secBuf, 0, readSize);
				if (readSize != 512) {
					int i = readSize;
					while (i < 512) {
						secBuf[i] = 0x00;
						i++;
					}
				}
				this.device.write(startPos+bitmapOffset, ByteBuffer.wrap(secBuf));
			}
		}
	}

	/**
	 * The order matters. Bitmap changes are written first, then the pending node. The queued entry
	 * write comes next, and it can allocate directory clusters that dirty the bitmap again, so the
	 * bitmap is flushed a second time. A queued delete is handled last.
	 */
	public void flush() throws IOException {
		DXTdebug.fileLog_exFatWr("dirty:"+this.dirty+", writefile:"+ pendingWrite+", deletefile:"+ pendingDelete);
		if (this.dirty) {
			this.flushBitmap();
			this.dirty = false;
		}

		if (this.pendingNode != null) {
			pendingNode.flush();

			this.pendingNode = null;
		}

		if (this.pendingWrite) {
			DXTdebug.debug_brian("entry idx:"+this.parentDir.freeEntryIndex);
			// writeDirEntry and resizeEntry read parentDir from this object, so it is cleared only
			// after the write.
			writeDirEntry(this.parentDir, this.entryBytes);
			this.parentDir = null;
			this.entryBytes = null;
			this.pendingWrite = false;
			
			if (this.dirty) {
				this.flushBitmap();
				this.dirty = false;
			}
		}

		// clearEntryInUse reads parentDir and entryRef, which deleteEntry set.
		if (this.pendingDelete) {
			this.pendingDelete = false;
			this.clearEntryInUse();
			// free the removed entry's own clusters: their bitmap bits, and their FAT entries when chained
			ExFatNode gone = this.entryRef.getNode();
			ArrayList<long[]> freed = new ArrayList<long[]>();
			for (long cluster : gone.getClusters()) {
				if (!gone.isContiguous()) freed.add(new long[] { cluster, 0 });
				// Cluster 29 is bit (29 - 2) % 8 = 3 of byte (29 - 2) / 8 = 3. Clearing that bit
				// frees the cluster, and its sector is marked for the flush below.
				int byteIndex = (int) ((cluster - 2) / 8);
				this.bitmapBuf.put(byteIndex, (byte) (this.bitmapBuf.get(byteIndex) & ~(1 << (int) ((cluster - 2) % 8))));
				markDirty(byteIndex);
			}
			this.volume.writeFat(freed);
			// Freed clusters may lie before the hint, so the next search starts from byte 0.
			this.hasEmptyByte = false;
			if (this.dirty) {
				this.flushBitmap();
				this.dirty = false;
			}
		}
	}

	/**
	 * First and last cluster of the chain most recently set up by setClusterChain.
	 */
	private int startCluster;
	private int endCluster;

	/**
	 * Records a newly allocated chain. In the contiguous branch, the bits for clusters
	 * startCluster to startCluster + clusterCount - 1 are set as a partial first byte, then full
	 * middle bytes, then a partial end byte, and the hint is moved past them. In the other branch,
	 * the chain starts at the first free cluster and follows free bits upward. Each cluster is
	 * linked to the next in the node and in buffered FAT entries, and the last one gets the end
	 * marker.
	 */
	public void setClusterChain(long startCluster, long clusterCount, boolean isContiguous, ExFatNode node) throws IOException {
		DXTdebug.fileLog_exFatWr("startCluster:"+startCluster+", clusterCount:"+clusterCount+", isContinue:"+isContiguous);
		this.dirty = true;
		this.startCluster = (int)startCluster;
		long startCls = startCluster - 2;
		this.firstByteIndex = (int)(startCls/8);
		DXTdebug.fileLog_exFatWr("dirty_start_byte:"+this.firstByteIndex+"."+(startCls%8));
		long linkIndex = 0;
		// Example: start 29 and count 20 give startCls 27, first byte 3, endCls 47 and end byte 5.
		// That sets bits 3 to 7 of byte 3 (5 clusters), all of byte 4 (8) and bits 0 to 6 of byte
		// 5 (7), for 20 in all, with endCluster 48.
		if (isContiguous) {
			long endCls = startCls + clusterCount;
			this.lastByteIndex = (int)(endCls/8);
			boolean removeEmptyByte = false;
			int offset = 0;
			if (startCls%8 != 0) {
				byte sbit = this.bitmapBuf.get(this.firstByteIndex);

				// When the run both starts and ends inside this byte, the loop stops at endCls %
				// 8. Start 29 with count 3 sets only bits 3 to 5 of byte 3.
				for (int i = (int)startCls%8; i < 8 && (firstByteIndex < lastByteIndex || i < endCls%8); i++) {
					sbit |= 1 << i;
				}
				this.bitmapBuf.put(this.firstByteIndex, sbit);
				// If the hint byte has just become full, the hint moves to the byte where the run
				// ends, or to the next byte. The check at the end of the method confirms the new
				// position.
				if (this.hasEmptyByte && this.emptyByteIndex == this.firstByteIndex) {
					int acSbit = 0xff & sbit;
					if (Integer.bitCount(acSbit) == 8) {
						if (firstByteIndex + 1 < this.lastByteIndex) {
							this.emptyByteIndex = this.lastByteIndex;
						} else {
							this.emptyByteIndex += 1;
						}
						DXTdebug.debug_brian("modify new emptyBmpByte to :"+this.emptyByteIndex);
						DXTdebug.fileLog_exFatWr("modify new emptyBmpByte to :"+this.emptyByteIndex);
						removeEmptyByte = true;
					}
				}
				markDirty(this.firstByteIndex);
				offset = 1;
			} else if (this.hasEmptyByte && this.emptyByteIndex == firstByteIndex) {
				if (firstByteIndex + 1 < this.lastByteIndex) {
					this.emptyByteIndex = this.lastByteIndex;
				} else {
					this.emptyByteIndex += 1;
				}
				DXTdebug.debug_brian("modify new emptyBmpByte to :"+this.emptyByteIndex);
				DXTdebug.fileLog_exFatWr("modify new emptyBmpByte to :"+this.emptyByteIndex);
				removeEmptyByte = true;
			}

			this.endCluster = (int)(startCluster + clusterCount - 1);

			int index = this.firstByteIndex + offset;

			while (index < this.lastByteIndex) {
				// A middle byte that is the last bitmap byte gets only its lastByteBits real bits
				// set, so the padding bits stay clear.
				if (index + 1 == bitmapSize) {
					int lastBits = 0;
					for (int i = 0; i < lastByteBits; i++) {
						lastBits |= 1 << i;
					}
					this.bitmapBuf.put(index, (byte)lastBits);
				} else {
					this.bitmapBuf.put(index, (byte)0xff);
				}
				markDirty(index);
				index++;
			}
			endCls %= 8;
			DXTdebug.fileLog_exFatWr("dirty_end_byte:"+this.lastByteIndex+"."+endCls);
			// The end byte gets its bits below endCls % 8 set, but only when the middle loop
			// stopped exactly at it. When the run starts and ends in the same byte, index is
			// already past it and the bits were set above.
			if (endCls > 0 && index == this.lastByteIndex) {
				byte b = this.bitmapBuf.get(index);
				for (int i = 0; i < endCls; i++) {
					b |= 1 << i;
				}
				markDirty(index);
				this.bitmapBuf.put(index, b);
			}
			// A moved hint is kept only if it is inside the bitmap and points at a byte that is
			// not full; otherwise the next search starts again from byte 0.
			if (removeEmptyByte && (this.emptyByteIndex >= bitmapSize || Integer.bitCount(this.bitmapBuf.get(this.emptyByteIndex)) == 8)) {
				this.hasEmptyByte = false;
				DXTdebug.debug_brian("modify first empty is not success, set to rescan!!");
				DXTdebug.fileLog_exFatWr("modify first empty is not success, set to rescan!!");
			}

		} else {
			// In this branch the startCluster argument only sets firstByteIndex and
			// this.startCluster; the chain itself begins at the first free cluster.
			long prveCluster = findFirstEmptyCluster();
			DXTdebug.fileLog_exFatWr("prve_cluster:"+prveCluster+", bmpBuf pos:"+this.bitmapBuf.position());
			DXTdebug.debug_brian("prve_cluster:"+prveCluster+", bmpBuf pos:"+this.bitmapBuf.position());
			this.pendingNode = node;
			long countdown = clusterCount;

			long begin = prveCluster - 2;

			try {
				int startIndex =(int)begin/8;
				int index = startIndex;
				// Each free bit found after prveCluster adds one link, and the loop stops when one
				// cluster is left for the tail. For clusterCount 3 with free clusters A, B and C,
				// it makes A→B and B→C, and then C gets the end marker. The scan stops at the last
				// bitmap byte whatever the countdown.
				while (countdown > 1) {
					final byte btt = this.bitmapBuf.get(index);
					final int b = 0xff & btt;
					int bc = Integer.bitCount(b);
					int bits = 8;

					if (index + 1 == bitmapSize) {
						bits = lastByteBits;
					}

					if (bc < bits) {
						for (int i = 0; i < bits; i++) {
							if ((1 << i & b) == 0) {
								long nextCluster = 8 * index + i + 2;

								if (nextCluster != prveCluster) {
									node.setChainLink(linkIndex, prveCluster, nextCluster);
									// Passing 1 also marks prveCluster used in the bitmap, so each
									// cluster is marked when it gains a link. The tail is marked
									// by the call after the loop.
									setFatEntry((int)prveCluster, (int)nextCluster, 1);
									countdown--;
									if (countdown <= 1) {
										prveCluster = nextCluster;
										break;
									}
									prveCluster = nextCluster;
									linkIndex++;
								}
							}
						}
					}

					if (index + 1 == bitmapSize) {
						break;
					}
					index++;
				}

				// -1 is written as 0xFFFFFFFF, the end-of-chain FAT value.
				setFatEntry((int)prveCluster, -1, 1);

				DXTdebug.fileLog_exFatWr("emptyLinkIdx:"+emptyLinkIndex);
				// write cluster chain
				node.setChainLink(linkIndex, prveCluster, -1);
				// The buffered FAT sectors are written only after the whole chain is built, and
				// then the list is cleared.
				if (this.pendingLinks.size() > 0) {
					DXTdebug.fileLog("FAT Link write size: "+this.pendingLinks.size());
					Iterator it =pendingLinks.iterator();
					while (it.hasNext()) {
						BlockBuffer buflink = (BlockBuffer) it.next();
						DXTdebug.fileLog("write FAT Link: "+buflink.devOffset);
						buflink.buffer.rewind();
						this.device.write(buflink.devOffset, buflink.buffer);
					}
					this.pendingLinks.clear();
				}

			} catch (IOException ex) {
				ex.printStackTrace();
				throw ex;
			}
			this.endCluster = (int)prveCluster;
		}
	}

	/**
	 * Writes the 4-byte FAT entry of cluster into a buffered copy of its FAT sector; with 128
	 * entries per 512-byte sector, cluster 300 is in sector fatStart + 2 at byte 44 * 4 = 176. A
	 * pending buffer is reused when the sector is its start or lies inside it. A sector that
	 * begins right at a buffer's end makes that buffer one sector longer. Otherwise the sector is
	 * read from the device into a new buffer. An update_bitmap of 1 also marks the cluster used.
	 */
	private void setFatEntry(int cluster, int ent, int update_bitmap) throws IOException {
		if (update_bitmap == 1) {
			this.markClusterUsed(cluster);
		}

		long secNum = volume.getFatStartSector() + (cluster / 128 );
		final long secOff = this.volume.getSectorOffset(secNum);
		long extendSize = 0;
		int foundIndex = 0;
		boolean found = false;
		boolean isExtend = false;
		if (this.pendingLinks.size() > 0) {
			Iterator it =pendingLinks.iterator();
			int idx = 0;
			while (it.hasNext()) {
				BlockBuffer buflink = (BlockBuffer) it.next();
				if (buflink.devOffset == secOff) {
					found = true;
					foundIndex = idx;
					break;
				}
				// A sector that starts exactly at this buffer's end makes extendSize the old
				// buffer's length, so the new entry's offset is shifted past the old bytes.
				if (secOff == buflink.devOffset + buflink.buffer.capacity()) {
					extendSize = secOff - buflink.devOffset;
					// extend buffer
					foundIndex = idx;
					isExtend = true;
					break;
				}
				if (secOff > buflink.devOffset && secOff < buflink.devOffset + buflink.buffer.capacity()) {
					extendSize = secOff - buflink.devOffset;
					found = true;
					foundIndex = idx;
					break;
				}
				idx ++;
			}
		}

		ByteBuffer xbuf;
		if (found) {
			xbuf = this.pendingLinks.get(foundIndex).buffer;
		} else {
			if (isExtend) {
				// The extended buffer is one sector longer than the old one. Its position is set
				// to extendSize before the read, and the old buffer's bytes are then copied over
				// its front.
				long xbuffsize = 512+ extendSize;
				DXTdebug.fileLog_exFatWr("extend to "+xbuffsize);
				xbuf = ByteBuffer.allocate((int)xbuffsize);
				xbuf.order(ByteOrder.LITTLE_ENDIAN);
				xbuf.position((int)extendSize);
			} else {
				xbuf = ByteBuffer.allocate(512);
				xbuf.order(ByteOrder.LITTLE_ENDIAN);
			}
			this.device.read(xbuf, secOff);
			if (isExtend) {
				BlockBuffer oldbuflink = this.pendingLinks.get(foundIndex);
				oldbuflink.buffer.rewind();
				xbuf.rewind();
				xbuf.put(oldbuflink.buffer);
				oldbuflink.buffer = null;
				xbuf.position((int)extendSize);
				xbuf.order(ByteOrder.LITTLE_ENDIAN);
			} else {
				xbuf.order(ByteOrder.LITTLE_ENDIAN);
				xbuf.rewind();
			}
		}
		// The absolute putInt leaves the buffer position alone. extendSize moves the write into
		// the right sector when the buffer covers more than one sector.
		xbuf.putInt((cluster % 128) * 4 + (int) extendSize, ent & 0xffffffff);
		xbuf.rewind();
		if (found) {
			this.pendingLinks.get(foundIndex).setBuffer(xbuf);
		} else {
			if (isExtend) {
				this.pendingLinks.get(foundIndex).setBuffer(xbuf);
			} else {
				BlockBuffer buflink = new BlockBuffer(this, (int)secOff, xbuf);
				this.pendingLinks.add(buflink);
			}
		}
	}

	private void clearFatEntry(int cluster) throws IOException {
		ByteBuffer ent = ByteBuffer.allocate(512);
		ent.order(ByteOrder.LITTLE_ENDIAN);
		long secNum = volume.getFatStartSector() + (cluster / 128 );
		final long secOff = this.volume.getSectorOffset(secNum);
		this.device.read(ent, secOff);
		ent.putInt((cluster % 128) * 4, 0);

		ent.position(0);
		this.device.write(secOff, ent);
	}

	/**
	 * Sets the cluster's bit and marks its sector dirty. When the changed byte was the hint byte,
	 * the hint is cleared and, if the byte counts as full, a forward search looks for a later byte
	 * to use as the hint.
	 */
	private void markClusterUsed(long cluster) throws IOException {
		long b = cluster - 2;
		final int byteIndex = (int)(b / 8);

		final byte bval = this.bitmapBuf.get(byteIndex);
		final int res = bval | 1 << (int) (b % 8);
		this.bitmapBuf.put(byteIndex, (byte) res);
		markDirty(byteIndex);
		if (this.hasEmptyByte && this.emptyByteIndex == byteIndex) {
			int limit = 8;
			if (byteIndex == bitmapSize - 1) {
				limit = lastByteBits;
			}

			this.hasEmptyByte = false;

			if (Integer.bitCount(res) == limit) {
				for (int i = this.emptyByteIndex + 1; i < this.bitmapSize; i++) {
					int nextBval = Integer.bitCount(this.bitmapBuf.get(i));
					if (nextBval != limit) {
						this.emptyByteIndex = i;
						this.hasEmptyByte = true;
						DXTdebug.debug_brian("modify new emptyBmpByte to :"+this.emptyByteIndex);
						DXTdebug.fileLog_exFatWr("modify new emptyBmpByte to :"+this.emptyByteIndex);
						break;
					}
				}
			}
		}
	}

	/**
	 * Writes the queued entry set into the parent directory at parent.freeEntryIndex. conts is 1
	 * plus the secondary count in byte 1 of the primary entry. Entries are 32 bytes, 16 per
	 * 512-byte sector. The method walks the directory's FAT chain to the cluster that holds the
	 * index, growing the chain when it ends. It then writes into one or two sectors, or across
	 * into a new cluster, and finally advances freeEntryIndex by conts.
	 */
	private void writeDirEntry(NodeDirectory parent, byte[] entryBuffer) throws IOException {
		ByteBuffer entryBuf = ByteBuffer.wrap(entryBuffer);
		entryBuf.order(ByteOrder.LITTLE_ENDIAN);
		int conts = 1 + (entryBuf.get(1) & 0xff);
		DXTdebug.debug_brian("Alex:" + parent.getNode().getName() + " entryIndex = " + parent.freeEntryIndex + ", conts:" + conts);
		long entry_cluster = parent.getNode().getStartCluster();
		DXTdebug.debug_brian("Alex:entry_cluster " + entry_cluster);
		long newCluster = 0;
		int tempEntryIndex = parent.freeEntryIndex;

		int entriesPerCluster = volume.getSectorsPerCluster() * 16;

		DXTdebug.fileLog_exFatWr(
				"name:" + parent.getNode().getName() +
				", entryIndex:"+parent.freeEntryIndex+
				", conts:"+conts +
				", entry_cluster:"+entry_cluster+", entryBuffer len:"+entryBuffer.length);

		// With 8 sectors per cluster there are 128 entries per cluster, so index 300 follows two
		// FAT links and ends at slot 44.
		while (tempEntryIndex >= entriesPerCluster) {
			tempEntryIndex = tempEntryIndex - entriesPerCluster;
			// readFatEntry sign-extends the 32-bit entry, so an end-of-chain entry of all ones
			// compares equal to -1.
			long nextLong = (readFatEntry(entry_cluster) & 0xffffffff);
			if (nextLong == -1) {
				newCluster = findFirstEmptyCluster();
				DXTdebug.debug_brian("Alex:newCluster " + newCluster);
				setFatEntry((int)entry_cluster, (int)newCluster, 0);
				// the new cluster ends the chain, zeroed, and the directory grows by it
				setFatEntry((int)newCluster, -1, 1);
				device.write(volume.getClusterOffset(newCluster), ByteBuffer.allocate(entriesPerCluster * 32));
				resizeEntry(true);
				entry_cluster = newCluster;
				newCluster = 0;

				// After one new cluster the slot index must fall inside it.
				if (tempEntryIndex >= entriesPerCluster) {
					throw new IOException("entryIndex >= entriesPerCluster");
				}
			} else {
				entry_cluster = nextLong;
			}
		}

		
		// FAT changes from growing the chain are written before the entry data.
		if (this.pendingLinks.size() > 0) {
			DXTdebug.fileLog("FAT Link write size: "+this.pendingLinks.size());
			Iterator it =pendingLinks.iterator();
			while (it.hasNext()) {
				BlockBuffer buflink = (BlockBuffer) it.next();
				DXTdebug.fileLog("write FAT Link: "+buflink.devOffset);
				buflink.buffer.rewind();
				this.device.write(buflink.devOffset, buflink.buffer);
			}
			this.pendingLinks.clear();
		}
		
		

		// Example: slot 14 with conts 3 gives start sector 0 and end sector (14 + 3 + 1) / 16 = 1,
		// so two sectors are involved. With 128 entries per cluster nothing crosses, and 1024
		// bytes are read.
		int entry_start_lba = tempEntryIndex / 16;
		int entry_end_lba = (tempEntryIndex + conts + 1) / 16;

		DXTdebug.debug_brian(
				"entry_start_lba:" + entry_start_lba +
				", entry_end_lba:" + entry_end_lba);
		DXTdebug.fileLog_exFatWr(
				"entry_start_lba:" + entry_start_lba +
				", entry_end_lba:" + entry_end_lba);

		int buferSize = entriesPerCluster * 32;
		ByteBuffer readBuf = ByteBuffer.allocate(buferSize);

		boolean crossCluster = false;
		if (entry_start_lba != entry_end_lba) {
			// The set does not fit in this cluster. Only the sector holding the start is read, and
			// a new cluster is allocated and linked after entry_cluster to hold the rest.
			if (tempEntryIndex + conts + 1 > entriesPerCluster) {
				crossCluster = true;

				DXTdebug.debug_brian("crossCluster false newCluster " + newCluster);
				DXTdebug.fileLog_exFatWr("crossCluster false newCluster " + newCluster);
				readBuf.limit(512);
				if (newCluster == 0) {
					newCluster = findFirstEmptyCluster();
					DXTdebug.debug_brian("newCluster2 " + newCluster);
					setFatEntry((int)entry_cluster, (int)newCluster, 1);
				}
			} else {
				// Reading two sectors is limited to the cluster's byte size.
				if (buferSize >= 1024) {
					readBuf.limit(1024);
				} else {
					readBuf.limit(buferSize);
				}
			}
		} else {
			readBuf.limit(512);
		}

		readBuf.order(ByteOrder.LITTLE_ENDIAN);
		long readOffset = (entry_start_lba * 512) + volume.getClusterOffset(entry_cluster);
		DXTdebug.debug_brian("readOffset " + readOffset);
		device.read(readBuf, readOffset);

		if (crossCluster) {
			DXTdebug.fileLog("crossCluster!!");
			DXTdebug.debug_brian("crossCluster!!");
			// Slot 14 starts at byte 14 % 16 * 32 = 448 of the sector.
			int bufereEntryOffset = tempEntryIndex % 16 * 32;

			// The first target slot must be unused (type byte 0); otherwise an IOException is
			// thrown and nothing is written.
			if (readBuf.get(bufereEntryOffset) != 0x00) {
				throw new IOException("entry != 0");
			}
			readBuf.position(bufereEntryOffset);
			// Only as many bytes as fit up to the sector end go into the old cluster: from offset
			// 448 that is 64 bytes, or two entries.
			int firstReagin = (readBuf.remaining());
			DXTdebug.debug_brian("frist " + firstReagin);
			DXTdebug.fileLog_exFatWr("frist " + firstReagin);
			readBuf.put(entryBuffer, 0, firstReagin);
			readBuf.position(0);
			device.write(readOffset, readBuf);

			readBuf.rewind();


			// The same buffer, now a full cluster long, takes the rest of the entry set at its
			// start and zeros after it, so the new cluster holds no old data.
			readBuf.limit(buferSize);

			readBuf.put(entryBuffer, firstReagin, entryBuffer.length - firstReagin);

			byte[] nullentry = new byte[buferSize - (entryBuffer.length - firstReagin)];
			for (int i = 0; i < nullentry.length; ++i) {
				nullentry[i] = 0x00;
			}
			DXTdebug.fileLog_exFatWr("nullentry length:"+nullentry.length+",readBuf.pos:"+readBuf.position()+", readBuffer.limit:"+readBuf.limit());
			readBuf.put(ByteBuffer.wrap(nullentry));
			readBuf.limit(buferSize);
			readBuf.rewind();

			// The new cluster ends the chain, and the FAT sectors are written before the cluster
			// data.
			setFatEntry((int)newCluster, -1, 1);


			if (this.pendingLinks.size() > 0) {
				DXTdebug.fileLog("FAT Link write size: "+this.pendingLinks.size());
				Iterator it =pendingLinks.iterator();
				while (it.hasNext()) {
					BlockBuffer buflink = (BlockBuffer) it.next();
					DXTdebug.fileLog("write FAT Link: "+buflink.devOffset);
					buflink.buffer.rewind();
					this.device.write(buflink.devOffset, buflink.buffer);
				}
				this.pendingLinks.clear();
			}
			long writeOffset = volume.getClusterOffset(newCluster);
			device.write(writeOffset, readBuf);

			if (parent.getNode().getParentNode() != null) {
				DXTdebug.debug_brian("this.parent.getNode().getParentNode().getStartCluster():" + parent.getNode().getParentNode().getStartCluster());
			} else {
				DXTdebug.debug_brian("this.parent.getNode().getParentNode().getStartCluster(): NULL");
			}

			// resize entry
			resizeEntry(true);
		} else {
			int bufereEntryOffset = tempEntryIndex % 16 * 32;

			if (readBuf.get(bufereEntryOffset) != 0x00) {
				throw new IOException("entry != 0");
			}
			readBuf.position(bufereEntryOffset);
			readBuf.put(entryBuffer, 0, entryBuffer.length);
			readBuf.position(0);
			device.write(readOffset, readBuf);
		}

		// Later writes go to the slots after this set.
		parent.freeEntryIndex += conts;
		DXTdebug.debug_brian("parent.entryIndex:"+parent.freeEntryIndex);
		DXTdebug.fileLog_exFatWr("parent.entryIndex:"+parent.freeEntryIndex);
	}

	/**
	 * Rounds num up to a multiple of align: (96, 512) gives 512 and (1024, 512) gives 1024. align
	 * must not be 0.
	 */
	public int alignUp(int num, int align) {
		return (((num) + (align) - 1) / (align)) * (align) ;
	}

	/**
	 * Changes the recorded size of parentDir's own directory by one cluster. It finds that
	 * directory's entry set in its parent, reads it (across a cluster end if needed), and sets
	 * both length fields of the stream extension entry, bytes 40 and 56 of the set, to the value
	 * at 40 plus or minus one cluster. It then recomputes the set checksum and writes back the
	 * first two entries.
	 */
	public void resizeEntry(boolean isGrow) throws IOException {
		DXTdebug.debug_brian("start!!");
		DXTdebug.fileLog_exFatWr("start!!");
		ExFatNode parentNode = parentDir.getNode().getParentNode();
		ExFatNode childNode = parentDir.getNode();
		if (parentNode == null) return; // the root has no entry set
		ExFatVolume exVol = parentNode.getVolume();
		int entriesPerCluster = exVol.getSectorsPerCluster() * 16;
		int clusterSize = exVol.getSectorsPerCluster() * exVol.getBytesPerSector();

		DXTdebug.fileLog_exFatWr("clusterSize:" + clusterSize + ", entriesPerCluster:" + entriesPerCluster);
		long fatIdx = parentNode.getStartCluster();
		int tempEntryIdx = childNode.entryIndex;

		DXTdebug.fileLog_exFatWr("tempEntryIdx:" + tempEntryIdx);
		// Follows the parent's chain until the child's slot index falls inside the cluster held in
		// fatIdx.
		while (tempEntryIdx >= entriesPerCluster) {
			fatIdx = parentNode.getNextCluster(fatIdx);
			tempEntryIdx -= entriesPerCluster;
		}
		DXTdebug.fileLog_exFatWr("new tempEntryIdx:" + tempEntryIdx);

		// Example with 128 entries per cluster: slot 126 and 3 entries cross the cluster end. The
		// offset in the sector is 14, so (14 + 3) * 32 = 544 bytes are needed, aligned up to 1024,
		// and the set starts at byte 448.
		boolean crossCluster = (tempEntryIdx + childNode.entryCount) > entriesPerCluster;
		int offsetSize = tempEntryIdx % 16;
		int bufferSize = (offsetSize + childNode.entryCount) * 32;
		int entryByteOffset = offsetSize * 32;

		DXTdebug.fileLog_exFatWr("bufferSize:" + bufferSize + ", entryByteOffset:" + entryByteOffset);

		bufferSize = alignUp(bufferSize, 512);

		DXTdebug.fileLog_exFatWr("bufferSize:" + bufferSize);

		ByteBuffer buffer = ByteBuffer.allocate(bufferSize);
		buffer.position(0);

		DeviceAccess ddev = exVol.getBlockDevice();

		int countdown = childNode.entryCount;
		DXTdebug.fileLog_exFatWr("start Read Data");
		long readCluster = fatIdx;
		int bufferEnd = 0;
		int readEntryIdx = tempEntryIdx;
		// Reads whole sectors from the start of the sector holding the first slot. When the set
		// crosses clusters, each read is limited to the cluster end: with 4096-byte clusters and
		// slot 126 the sector starts at (126 - 14) * 32 = 3584, so 512 bytes are read. The rest
		// comes from the start of the next cluster.
		while (bufferSize > 0) {
			long dataOffset = exVol.getClusterOffset(readCluster);
			DXTdebug.fileLog_exFatWr("read enrtry, cluster:" + readCluster + ", dataOffset:"+dataOffset);
			long realOffset = dataOffset + readEntryIdx * 32 / exVol.getBytesPerSector() * exVol.getBytesPerSector();
			DXTdebug.fileLog_exFatWr("real dataOffset:" + realOffset);
			if (!crossCluster) {
				DXTdebug.fileLog_exFatWr("crossCluster buf pos:" + buffer.position() + ", limit:" + (bufferEnd + bufferSize));
				buffer.limit(bufferEnd + bufferSize);
			} else {
				int limitSize = clusterSize - (readEntryIdx - readEntryIdx % 16) * 32 % clusterSize;
				DXTdebug.fileLog_exFatWr("crossCluster buf pos:" + buffer.position() + ", limit:" + (bufferEnd + limitSize) + ", limitSize:"+limitSize +", end:"+bufferEnd);
				buffer.limit(bufferEnd + limitSize);
			}
			int start = buffer.position();
			bufferEnd = buffer.limit();
			DXTdebug.debug_brian("before read start at:" + start + ", end at:" + bufferEnd);
			DXTdebug.fileLog_exFatWr("before read start at:" + start + ", end at:" + bufferEnd);
			ddev.read(buffer, realOffset);
			bufferSize -= (bufferEnd - start);
			if (bufferSize > 0) {
				DXTdebug.fileLog_exFatWr("bufferReadSize:" + bufferSize);
				if (crossCluster && bufferSize > 0) {
					int readDoneIdx = entriesPerCluster - readEntryIdx % entriesPerCluster;
					DXTdebug.fileLog_exFatWr("readDoneIdx:" + readDoneIdx);
					countdown -= readDoneIdx;
					DXTdebug.fileLog_exFatWr("entrySize:" + countdown);
					crossCluster = countdown > entriesPerCluster;
					DXTdebug.fileLog_exFatWr("entrySize:" + countdown);
					readCluster = parentNode.getNextCluster(readCluster);
					readEntryIdx = 0;
				}
			}
		}
		DXTdebug.fileLog_exFatWr("Read Data done");
		// flip sets the limit to the bytes actually filled and rewinds, so the entry bytes are
		// then taken by absolute position.
		buffer.flip();

		byte[] entry = new byte[childNode.entryCount * 32];
		buffer.position(entryByteOffset);
		buffer.get(entry, 0, entry.length);

		// little-endian data length at offset 40 of the entry set
		long oldSize = ((long) (0xff & entry[47])) << 56;
		oldSize |= ((long) (0xff & entry[46])) << 48;
		oldSize |= ((long) (0xff & entry[45])) << 40;
		oldSize |= ((long) (0xff & entry[44])) << 32;
		oldSize |= ((long) (0xff & entry[43])) << 24;
		oldSize |= ((long) (0xff & entry[42])) << 16;
		oldSize |= ((long) (0xff & entry[41])) << 8;
		oldSize |= ((long) (0xff & entry[40]));

		long newSize = oldSize;

		if (isGrow) {
			newSize = oldSize + clusterSize;
		} else {
			newSize = oldSize - clusterSize;
		}

		ByteUtils.writeLittleEndianLong(newSize, entry, 40);
		ByteUtils.writeLittleEndianLong(newSize, entry, 56);

		// The checksum field is zeroed before the new checksum is stored there.
		entry[2] = 0x00;
		entry[3] = 0x00;

		// entry set checksum, skipping the checksum field itself
		int shortSum = 0x000000;
		for (int i = 0; i < entry.length; i++) {
			int b = entry[i] & 0xFF;

			if (b < 0) {
				b += 256;
				DXTdebug.debug_brian(Integer.toString(b));
			}

			if (i == 2 || i == 3) {
				continue;
			}

			// Each byte is added after a 16-bit rotate right by one; the mask keeps the sum at 16
			// bits.
			shortSum = ((shortSum << 15) | (shortSum >> 1)) + b;
			shortSum &= 0xFFFF;
		}

		ByteUtils.writeLittleEndianShort(shortSum, entry, 2);

		// Only the first two entries (64 bytes) are written back, so the write crosses a cluster
		// only when both do not fit before its end.
		boolean writeCrossCluster = tempEntryIdx + 2 > entriesPerCluster;

		buffer.position(entryByteOffset);
		buffer.put(entry, 0, 32 + 32);
		buffer.position(0);

		// From byte 448, 448 + 64 = 512 bytes are written, which is one sector.
		bufferSize = alignUp(entryByteOffset + (32 + 32), 512);

		int writeCountdown = 2;
		bufferEnd = 0;
		while ((bufferSize > 0)) {
			long dataOffset = exVol.getClusterOffset(fatIdx);
			DXTdebug.debug_brian("read enrtry, cluster" + fatIdx + ", dataOffset:"+dataOffset);
			long realOffset = dataOffset + tempEntryIdx * 32 / exVol.getBytesPerSector() * exVol.getBytesPerSector();
			DXTdebug.debug_brian("real dataOffset:" + realOffset);
			if (!writeCrossCluster) {
				buffer.limit(bufferEnd + bufferSize);
			} else {
				buffer.limit(clusterSize - (tempEntryIdx - tempEntryIdx % 16) * 32 % clusterSize + bufferEnd);
			}
			int start = buffer.position();
			bufferEnd = buffer.limit();
			DXTdebug.debug_brian("before write start at:" + start + ", end at:" + bufferEnd);
			ddev.write(realOffset, buffer);
			bufferSize -= (bufferEnd - start);
			// After a cross-cluster first write, the remaining sectors go to the start of the next
			// cluster in the chain.
			if (bufferSize > 0 && writeCrossCluster && bufferSize > 0) {
				writeCountdown -= entriesPerCluster - tempEntryIdx % entriesPerCluster;
				writeCrossCluster = writeCountdown > entriesPerCluster;
				fatIdx = parentNode.getNextCluster(fatIdx);
				tempEntryIdx = 0;
			}
		}
	}

	/**
	 * Marks each entry of entryRef's set in parentDir as unused by clearing bit 7 of its type
	 * byte, for example 0x85 to 0x05. It does nothing when parentDir or its node is null. The
	 * set's slot is found by walking the FAT chain the same way writeDirEntry does.
	 */
	public void clearEntryInUse() throws IOException {
		int entriesPerCluster = volume.getSectorsPerCluster() * 16;
		if (parentDir == null || parentDir.getNode() == null) return;
		long entry_cluster = parentDir.getNode().getStartCluster();
		DXTdebug.debug_brian("Alex:entry_cluster " + entry_cluster);
		int tempEntryIndex = entryRef.getNode().entryIndex;

		while (tempEntryIndex >= entriesPerCluster) {
			tempEntryIndex = tempEntryIndex - entriesPerCluster;
			entry_cluster = (readFatEntry(entry_cluster) & 0xffffffff);
			DXTdebug.debug_brian("     :entry_cluster " + entry_cluster);
		}
		DXTdebug.debug_brian("start_index:" + tempEntryIndex);
		int entry_start_lba = tempEntryIndex / 16;
		int end_index = tempEntryIndex + entryRef.getNode().entryCount;
		DXTdebug.debug_brian("end_index:" + end_index);
		boolean crossCluster = false;
		// Example with 128 entries per cluster: slot 126 and 3 entries give end_index 129. Two
		// entries are cleared in this cluster and one at slot 0 of the next.
		if (end_index > entriesPerCluster) {
			crossCluster = true;
		}

		int entry_end_lba = end_index / 16;

		ByteBuffer readBuf = ByteBuffer.allocate(512 * 2);
		readBuf.order(ByteOrder.LITTLE_ENDIAN);


		if (entry_start_lba != entry_end_lba) {
			if (crossCluster) {
				readBuf.limit(512);
			} else {
				readBuf.limit(1024);
			}
		} else {
			readBuf.limit(512);
		}

		long readOffset = (entry_start_lba * 512) + volume.getClusterOffset(entry_cluster);
		device.read(readBuf, readOffset);
		int begin = tempEntryIndex % 16;
		int end = entryRef.getNode().entryCount;


		if (crossCluster) {
			// The part that is in this cluster is the entry count minus the entries that spill
			// into the next one.
			end = entryRef.getNode().entryCount - (end_index % entriesPerCluster);
		}
		int offset = 0;
		byte btt = 0;

		// clear the in-use bit of each entry
		for (int i = 0; i < end; i++) {
			offset = (begin + i) * 32;
			btt = readBuf.get(offset);
			btt = (byte) (btt & 0x7F);
			readBuf.put(offset, btt);
		}
		readBuf.rewind();
		device.write(readOffset, readBuf);

		if (crossCluster) {
			end = end_index % entriesPerCluster;
			// The rest of the set is at the start of the next cluster. The buffer still has its
			// 512-byte limit from above, so one sector is read back and written.
			long entry_end_cluster = readFatEntry(entry_cluster) & 0xffffffff;
			DXTdebug.debug_brian("cross:entry_cluster " + entry_end_cluster);
			readOffset = volume.getClusterOffset(entry_end_cluster);
			readBuf.rewind();
			device.read(readBuf, readOffset);
			for (int i = 0; i < end; i++) {
				offset = i * 32;
				btt = readBuf.get(offset);
				btt = (byte) (btt & 0x7F);
				readBuf.put(offset, btt);
			}
			readBuf.rewind();
			device.write(readOffset, readBuf);
		}
	}

	/**
	 * Reads the 4-byte FAT entry of a cluster straight from the device, ignoring pendingLinks. The
	 * int result is sign-extended, so an end-of-chain entry comes back as -1.
	 */
	private long readFatEntry(long startCluster) throws IOException {
		ByteBuffer ent = ByteBuffer.allocate(8);
		ent.limit(4);
		ent.order(ByteOrder.LITTLE_ENDIAN);
		ent.rewind();
		long offset = volume.getSectorOffset(volume.getFatStartSector())
				+ (startCluster * 4);
		device.read(ent, offset);
		ent.rewind();
		return ent.getInt() & 0xFFFFFFFF;
	}

	/**
	 * Only records the delete; the entry set is marked unused and its clusters are freed in flush.
	 */
	public void deleteEntry(NodeDirectory parent, EntryRef entry) {
		this.parentDir = parent;
		this.entryRef = entry;
		this.pendingDelete = true;
	}

	/**
	 * Copies the bytes, so changes the caller makes afterwards do not affect the queued write that
	 * flush performs.
	 */
	public void saveEntry(NodeDirectory parent, byte[] entryBuffer) {
		this.parentDir = parent;
		this.entryBytes = new byte[entryBuffer.length];
		for (int i = 0; i < entryBuffer.length; i++) {
			this.entryBytes[i] = entryBuffer[i];
		}
		this.pendingWrite = true;
	}

	
	/**
	 * Discards all in-memory bitmap changes by reading the bitmap from the device again, and
	 * clears the dirty flags and the hint.
	 */
	public void reloadBitmap() throws IOException {
		try {
			// flushBitmap moves the buffer position, so it is reset before the read.
			this.bitmapBuf.position(0);
			this.device.read(this.bitmapBuf, this.bitmapOffset);
			this.hasEmptyByte = false;
			if (this.dirtySectors == null ) this.dirtySectors = new boolean[sectorCount]; 
			for (int i=0; i < sectorCount; i++) {
				this.dirtySectors[i] = false;
			}
			this.dirtyCount = 0;
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
	}
	
	/**
	 * Drops the queued write and delete, the dirty flags and the hint, then reads the bitmap
	 * again. pendingNode, pendingLinks, parentDir and entryBytes are left as they are.
	 */
	public void resetState() throws IOException {
		try {
			this.dirty = false;
			this.hasEmptyByte = false;
			this.pendingWrite = false;
			this.pendingDelete = false;
			if (this.dirtySectors == null ) this.dirtySectors = new boolean[sectorCount]; 
			for (int i=0; i < sectorCount; i++) {
				this.dirtySectors[i] = false;
			}
			this.dirtyCount = 0;
			this.bitmapBuf.position(0);
			this.device.read(this.bitmapBuf, this.bitmapOffset);
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} 
	}
}
