/*
 * Builds a thumbnail for the entry at the head of thumbnailQueue by reading the file's start in
 * slices, collecting them, and retrying WiFiSDManager.buildThumbnail at 80x80 after each slice. It
 * stops once a bitmap appears, findDone is set, the file is read, 512 KiB have been read or
 * abortLoad is raised. Each file load listener then gets the bitmap or null; finally the queue
 * head is removed, dataSending cleared and one waiter on it woken.
 */
package com.peldenex.wifi.api;

import de.waldheinz.fs.FsDirectoryEntry;

import java.io.ByteArrayOutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

import unnamed.FileLoadListener;
import unnamed.RawParser;

class ThumbnailJob extends Thread {
    final WiFiSDManager manager;

    ThumbnailJob(final WiFiSDManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        try {
            final FsDirectoryEntry entry = manager.thumbnailQueue.get(0);
            // Files RawParser recognises by name are neither read nor reported, but their queue
            // entry is still removed.
            if (!RawParser.isRawFile(entry.getName())) {
                final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                DXTdebug.debug_brian("get thumbnal File Name:" + entry.getName() + ", len:" + entry.getFile().getLength());
                int sectorLimit = 64;
                // The file length in 512-byte sectors, rounded up: a 1000-byte file gives 2.
                int totalSectors = (int)Math.ceil((float)entry.getFile().getLength() / 512.0);
                DXTdebug.debug_brian("totalSectors:" + totalSectors);
                ThumbnailInfo thumbnail = new ThumbnailInfo(null, false);
                int offset = 0;
                boolean firstRead = true;
                // Without cluster info, each slice is 32768 bytes, so a large file stops after 16
                // slices, when offset reaches 524288.
                while (totalSectors > 0 && offset < 524288) {
                    int sectorsToRead;
                    if (firstRead) {
                        // The first slice is 64 sectors, or 24 when cluster info exists; later
                        // slices are 64 sectors, or two clusters when it exists, for example 16
                        // sectors with 8 sectors per cluster.
                        if (manager.device.clusterInfo != null) {
                            sectorLimit = 24;
                        }
                        sectorsToRead = Math.min(totalSectors, sectorLimit);
                        firstRead = false;
                    }
                    else {
                        int maxSectors = 64;
                        if (manager.device.clusterInfo != null) {
                            maxSectors = manager.device.clusterInfo.sectorsPerCluster * 2;
                        }
                        sectorsToRead = Math.min(totalSectors, maxSectors);
                    }
                    DXTdebug.debug_brian("read sectors :" + sectorsToRead + ", fileSizeRead:0, getLen:" + entry.getFile().getLength() + ", totalSectors:" + totalSectors);
                    int readSize = sectorsToRead * 512;
                    // The slice is cut at the file's end, so a 1000-byte file reads 1000 bytes,
                    // not 1024.
                    if (offset + readSize > entry.getFile().getLength()) {
                        readSize = (int)(entry.getFile().getLength() - offset);
                    }
                    final ByteBuffer buffer = ByteBuffer.allocate(readSize);
                    DXTdebug.debug_brian("file read offset :" + offset + ", size:" + buffer.capacity() + ", pos:" + buffer.position() + ", limit:" + buffer.limit());
                    entry.getFile().read(offset, buffer);
                    ((Buffer)buffer).rewind();
                    byteArrayOutputStream.write(buffer.array());
                    DXTdebug.debug_brian("build BMP");
                    try {
                        // The whole stream collected so far is parsed, not just the new slice, so
                        // each attempt sees the file from byte 0.
                        thumbnail = WiFiSDManager.buildThumbnail(manager, entry, byteArrayOutputStream, 80, 80);
                    }
                    catch (Exception ex) {
                        // A parse failure is taken to mean too little data: the result is reset
                        // and the next slice is read.
                        DXTdebug.debug_brian("load more data!!");
                        thumbnail = new ThumbnailInfo(null, false);
                    }
                    if (thumbnail.findDone) {
                        break;
                    }
                    if (thumbnail.bmp != null) {
                        DXTdebug.debug_brian("bmp not null");
                        break;
                    }
                    totalSectors -= sectorsToRead;
                    offset += readSize;
                    DXTdebug.debug_brian("offset :" + offset);
                    // abortLoad is reset once consumed, so one abort ends one thumbnail.
                    if (WiFiSDManager.abortLoad.get()) {
                        WiFiSDManager.abortLoad.set(false);
                        break;
                    }
                }
                DXTdebug.debug_brian("get thumbnail File Name:" + entry.getName() + ", bmp is:" + thumbnail.bmp);
                DXTdebug.debug_read("WSD: doGetThumbnails:" + entry);
                for (final FileLoadListener fileLoadListener : manager.fileLoadListeners) {
                    fileLoadListener.onThumbnailImageLoaded(entry, thumbnail.bmp);
                }
            }
            manager.thumbnailQueue.remove(0);
            WiFiSDManager.dataSending.set(false);
            DXTdebug.debug_read("WSD: doGetThumbnails,getDataSending.set(false)");
        }
        catch (Exception ex) {
            DXTdebug.debug_brian("get thumbnail exception!!!");
            ex.printStackTrace();
            if (manager.thumbnailQueue.size() > 0) {
                manager.thumbnailQueue.remove(0);
            }
            WiFiSDManager.dataSending.set(false);
            DXTdebug.debug_read("WSD: doGetThumbnails,getDataSending.set(false),Exception");
        }
        // notify runs after both success and failure, waking one thread waiting on dataSending.
        synchronized (WiFiSDManager.dataSending) {
            WiFiSDManager.dataSending.notify();
        }
    }
}
