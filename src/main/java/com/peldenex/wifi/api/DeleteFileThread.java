/*
 * Deletes one file entry from the card on a worker thread and reports to every device listener
 * through onDeleteFileResult: status 0 when the device is not ready, 1 on success and 2 when the
 * removal or flush throws an IOException.
 */
package com.peldenex.wifi.api;

import de.waldheinz.fs.FsDirectory;
import de.waldheinz.fs.FsDirectoryEntry;

import java.io.IOException;

import unnamed.SdDeviceListener;

class DeleteFileThread extends Thread {
    final WiFiSDManager manager;
    final FsDirectoryEntry fsDirectoryEntry;

    DeleteFileThread(final WiFiSDManager manager, final FsDirectoryEntry fsDirectoryEntry) {
        this.manager = manager;
        this.fsDirectoryEntry = fsDirectoryEntry;
    }

    @Override
    public void run() {
        if (!WiFiSDManager.isDeviceReady()) {
            for (final SdDeviceListener sdDeviceListener : manager.deviceListeners) {
                sdDeviceListener.onDeleteFileResult(0, 0, 0);
            }
        }
        else if (this.fsDirectoryEntry.isFile()) {
            final FsDirectory parent = this.fsDirectoryEntry.getParent();
            try {
                parent.remove(this.fsDirectoryEntry.getName());
                // The flush writes the removal to the card before onCardModified and the success
                // callbacks run; a flush failure takes the status 2 path.
                manager.device.fileSystem.flush();
                WiFiSDManager.onCardModified();
                for (final SdDeviceListener sdDeviceListener : manager.deviceListeners) {
                    sdDeviceListener.onDeleteFileResult(1, 0, 0);
                }
            }
            catch (IOException ex) {
                for (final SdDeviceListener sdDeviceListener : manager.deviceListeners) {
                    sdDeviceListener.onDeleteFileResult(2, 0, 0);
                }
                ex.printStackTrace();
            }
        }
    }
}
