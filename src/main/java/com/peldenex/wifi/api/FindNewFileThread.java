/*
 * Waits, polling every 100 ms with no time limit, until the device has a file system, then holds
 * that file system's monitor while WiFiSDManager.findNewFile searches from the root. Any entry
 * found is announced to each file load listener as onFileLoading at position 0 with progress 0.
 */
package com.peldenex.wifi.api;

import de.waldheinz.fs.FsDirectoryEntry;

import unnamed.FileLoadListener;

class FindNewFileThread extends Thread {
    final WiFiSDManager manager;

    FindNewFileThread(final WiFiSDManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        // device is read on every pass, so a null device throws a NullPointerException that ends
        // this thread.
        while (manager.device.fileSystem == null) {
            try {
                Thread.sleep(100L);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        if (manager.device.fileSystem == null) {
            return;
        }
        // Locking the file system object keeps this search from running alongside other code that
        // synchronizes on it, such as ScanNewFileThread.
        synchronized (manager.device.fileSystem) {
            try {
                final FsDirectoryEntry newFile = WiFiSDManager.findNewFile(manager, manager.device.fileSystem.getRoot());
                if (newFile != null) {
                    DXTdebug.debug_read("WSD: newImage found,onFileLoading");
                    for (final FileLoadListener fileLoadListener : manager.fileLoadListeners) {
                        fileLoadListener.onFileLoading(newFile, 0L, 0.0f);
                    }
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
