/*
 * Waits with no time limit for the device's file system, then, holding its monitor, clears
 * lastScanPath and runs WiFiSDManager.scanNewFile from the root, handing the resulting directory
 * to each file load listener's onScanNewFile.
 */
package com.peldenex.wifi.api;

import de.waldheinz.fs.FsDirectory;

import unnamed.FileLoadListener;

class ScanNewFileThread extends Thread {
    final WiFiSDManager manager;

    ScanNewFileThread(final WiFiSDManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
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
        // This is the same monitor FindNewFileThread takes, so the two searches never overlap.
        synchronized (manager.device.fileSystem) {
            try {
                // The field is cleared before the scan, since scanNewFile receives the manager and
                // runs after this reset.
                manager.lastScanPath = "";
                final FsDirectory scanDirectory = WiFiSDManager.scanNewFile(manager, manager.device.fileSystem.getRoot());
                for (final FileLoadListener fileLoadListener : manager.fileLoadListeners) {
                    fileLoadListener.onScanNewFile(scanDirectory);
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
