package com.peldenex.wifi.api;

import de.waldheinz.fs.FsDirectory;

/**
 * Loads the root directory in the background and sets rootReady only if that succeeds.
 */
class WiFiSDManager$19 extends Thread {
    final WiFiSDManager manager;

    WiFiSDManager$19(final WiFiSDManager manager) {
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
            ex.printStackTrace();
        }
    }
}
