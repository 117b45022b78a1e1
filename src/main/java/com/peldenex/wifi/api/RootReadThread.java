/*
 * Fetches the root directory of the device's file system and sets WiFiSDManager.rootReady only if
 * getRoot and iterator both return without throwing.
 */
package com.peldenex.wifi.api;

import de.waldheinz.fs.FsDirectory;

class RootReadThread extends Thread {
    final WiFiSDManager manager;

    RootReadThread(final WiFiSDManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        try {
            DXTdebug.debug_trace("WSD: getRoot");
            final FsDirectory root = manager.device.fileSystem.getRoot();
            DXTdebug.debug_trace("WSD: getRoot end");
            DXTdebug.debug_trace("entryIterator: " + root.iterator());
            WiFiSDManager.rootReady = true;
        }
        catch (Exception ex) {
            // Any exception, including a missing device, is only printed and leaves rootReady
            // unchanged.
            ex.printStackTrace();
        }
    }
}
