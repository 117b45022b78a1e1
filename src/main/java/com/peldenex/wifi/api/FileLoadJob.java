/*
 * Copies the card file at the head of fileLoadQueue to a local file in folderName under external
 * storage, reading 1 MiB chunks from an optional start position and advancing
 * WiFiSDManager.loadPosition as it goes. The shared load flags are reset first; after each chunk
 * abortLoad is checked, and when it is set, errorFlag, writeDateFlag and cancelFlag are tested in
 * that order to choose the reported reason. Whatever the outcome, the queue head is removed and
 * dataSending is cleared at the end.
 */
package com.peldenex.wifi.api;

import android.os.Environment;

import de.waldheinz.fs.FsDirectoryEntry;
import de.waldheinz.fs.FsFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.HashMap;

import unnamed.FileLoadListener;

class FileLoadJob extends Thread {
    final WiFiSDManager manager;

    FileLoadJob(final WiFiSDManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        try {
            final HashMap<String, Object> load = manager.fileLoadQueue.get(0);
            WiFiSDManager.loadingEntry = (FsDirectoryEntry)load.get("file");
            // startPosition is optional in the job map; a missing key means the copy starts at
            // byte 0.
            final Long start = (Long)load.get("startPosition");
            long startPosition = 0L;
            if (start != null) {
                startPosition = start;
            }
            DXTdebug.debug_trace("WSD: doLoadFsFile:" + WiFiSDManager.loadingEntry + ",start=" + startPosition);
            // Every shared flag is reset before the copy, so a flag left over from an earlier load
            // cannot end this one at its first chunk.
            WiFiSDManager.fileLoading.set(true);
            WiFiSDManager.abortLoad.set(false);
            WiFiSDManager.errorFlag.set(false);
            WiFiSDManager.writeDateFlag.set(false);
            WiFiSDManager.cancelFlag.set(false);
            DXTdebug.fileLog("dataMap clear");
            WiFiSDManager.dataMap.clear();
            File outFile = null;
            FileOutputStream fileOutputStream = null;
            try {
                // If the folder cannot be created, opening the output stream below throws, and the
                // inner catch reports error 1002.
                final String folderPath = Environment.getExternalStorageDirectory().toString() + "/" + manager.folderName;
                final File folder = new File(folderPath);
                if (!folder.exists()) {
                    folder.mkdirs();
                }
                WiFiSDManager.loadPosition = startPosition;
                final FsFile fsFile = WiFiSDManager.loadingEntry.getFile();
                // The local name is the card name with a leading underscore; an existing file of
                // that name is deleted first, so each load writes a new file.
                final String fileName = "_" + WiFiSDManager.loadingEntry.getName();
                DXTdebug.debug_trace("WSD: loading Filename= " + fileName);
                outFile = new File(folder, fileName);
                if (outFile.exists()) {
                    outFile.delete();
                }
                fileOutputStream = new FileOutputStream(outFile);
                // remaining counts the bytes from startPosition to the end; a start at or past the
                // end skips the loop, leaves an empty file and still reports it as loaded.
                long remaining = fsFile.getLength() - startPosition;
                while (true) {
                    if (remaining <= 0L) {
                        break;
                    }
                    DXTdebug.debug_trace("WSD: loading 1 mega bytes data, length left=" + remaining);
                    int chunkSize;
                    // Chunks are capped at 1048576 bytes: a 2.5 MiB file read from 0 goes as
                    // 1048576, 1048576 and 524288 bytes.
                    if (remaining > 1048576L) {
                        chunkSize = 1048576;
                    }
                    else {
                        chunkSize = (int)remaining;
                    }
                    remaining -= chunkSize;
                    final ByteBuffer chunk = ByteBuffer.allocate(chunkSize);
                    // read fills the chunk starting at loadPosition, and the chunk's position
                    // after the read gives the distance to advance.
                    fsFile.read(WiFiSDManager.loadPosition, chunk);
                    WiFiSDManager.loadPosition += chunk.position();
                    ((Buffer)chunk).rewind();
                    // Writes the full backing array whatever the read count.
                    fileOutputStream.write(chunk.array());
                    ((Buffer)chunk).clear();
                    // With abortLoad clear the loop continues; once it is set, the reason is
                    // chosen in priority order: errorFlag with errorMessage, then WriteDate, then
                    // Cancel, each as 1002, and otherwise a plain abort as 1001.
                    if (!WiFiSDManager.abortLoad.get()) {
                        continue;
                    }
                    if (WiFiSDManager.errorFlag.get()) {
                        for (final FileLoadListener fileLoadListener : manager.fileLoadListeners) {
                            fileLoadListener.onFileLoadingError(WiFiSDManager.loadingEntry, 1002, WiFiSDManager.errorMessage);
                        }
                        break;
                    }
                    if (WiFiSDManager.writeDateFlag.get()) {
                        for (final FileLoadListener fileLoadListener : manager.fileLoadListeners) {
                            fileLoadListener.onFileLoadingError(WiFiSDManager.loadingEntry, 1002, "WriteDate");
                        }
                        break;
                    }
                    if (WiFiSDManager.cancelFlag.get()) {
                        for (final FileLoadListener fileLoadListener : manager.fileLoadListeners) {
                            fileLoadListener.onFileLoadingError(WiFiSDManager.loadingEntry, 1002, "Cancel");
                        }
                        break;
                    }
                    for (final FileLoadListener fileLoadListener : manager.fileLoadListeners) {
                        fileLoadListener.onFileLoadingError(WiFiSDManager.loadingEntry, 1001, "abort");
                    }
                    break;
                }
                // The stream is closed before an aborted copy's partial file is deleted;
                // onFileLoaded then still goes to every listener, with null for the last two
                // arguments, even after an error callback.
                fileOutputStream.close();
                if (WiFiSDManager.abortLoad.get() && outFile.exists()) {
                    outFile.delete();
                }
                WiFiSDManager.fileLoading.set(false);
                WiFiSDManager.abortLoad.set(false);
                for (final FileLoadListener fileLoadListener : manager.fileLoadListeners) {
                    fileLoadListener.onFileLoaded(WiFiSDManager.loadingEntry, null, null);
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
                // A copy that failed is reported as error 1002 and its partial file removed.
                if (WiFiSDManager.fileLoading.getAndSet(false)) {
                    // getAndSet(false) clears the running flag and limits cleanup to a load still
                    // marked running; the stream is closed before the partial file is deleted.
                    try {
                        if (fileOutputStream != null) {
                            fileOutputStream.close();
                        }
                    }
                    catch (IOException ex2) {
                        ex2.printStackTrace();
                    }
                    if (outFile != null && outFile.exists()) {
                        outFile.delete();
                    }
                    for (final FileLoadListener fileLoadListener : manager.fileLoadListeners) {
                        fileLoadListener.onFileLoadingError(WiFiSDManager.loadingEntry, 1002, ex.toString());
                    }
                }
            }
            // The queue head is removed and dataSending is reset after both a finished copy and a
            // failure handled by the inner catch.
            manager.fileLoadQueue.remove(0);
            WiFiSDManager.dataSending.set(false);
            DXTdebug.debug_trace("WSD: doLoadFiles,getDataSending.set(false)");
        }
        catch (Exception ex) {
            ex.printStackTrace();
            // The outer catch covers failures before the copy starts, such as an empty queue or a
            // missing file entry; the size check keeps it from throwing again.
            if (manager.fileLoadQueue.size() > 0) {
                manager.fileLoadQueue.remove(0);
            }
            WiFiSDManager.dataSending.set(false);
            DXTdebug.debug_exception("WSD: doLoadFiles,getDataSending.set(false),Exception");
        }
    }
}
