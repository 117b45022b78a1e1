/*
 * Takes the entry at the head of the manager's directoryQueue, offers it to every device listener
 * through onDirectoryReady, then removes it and clears the shared dataSending flag.
 */
package com.peldenex.wifi.api;

import de.waldheinz.fs.FsDirectoryEntry;

import unnamed.SdDeviceListener;

class DirectoryJob extends Thread {
    final WiFiSDManager manager;

    DirectoryJob(final WiFiSDManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        try {
            final FsDirectoryEntry entry = manager.directoryQueue.get(0);
            DXTdebug.debug_GetDir("entry:" + entry);
            DXTdebug.debug_GetDir("directory:" + entry.getDirectory());
            for (final SdDeviceListener sdDeviceListener : manager.deviceListeners) {
                sdDeviceListener.onDirectoryReady(entry);
            }
            // The entry is removed only after every listener returns, so a listener exception
            // leaves it for the catch block to remove.
            manager.directoryQueue.remove(0);
            WiFiSDManager.dataSending.set(false);
        }
        catch (Exception ex) {
            // Only an exception whose message is exactly "file already exists" reaches listeners,
            // as error 101; any other is only logged.
            if ("file already exists".equals(ex.getMessage())) {
                for (final SdDeviceListener sdDeviceListener : manager.deviceListeners) {
                    sdDeviceListener.onDeviceError(101, ex.getMessage());
                }
            }
            ex.printStackTrace();
            // An empty queue makes get(0) throw, so the size check keeps this cleanup from
            // throwing a second time.
            if (manager.directoryQueue.size() > 0) {
                manager.directoryQueue.remove(0);
            }
            WiFiSDManager.dataSending.set(false);
            DXTdebug.debug_exception("WSD: doGetDirectories,getDataSending.set(false), exception");
        }
    }
}
