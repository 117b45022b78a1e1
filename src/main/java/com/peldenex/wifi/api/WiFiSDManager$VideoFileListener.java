package com.peldenex.wifi.api;

import de.waldheinz.fs.FsDirectoryEntry;

/**
 * Reports whether a file entry can be streamed.
 */
public interface WiFiSDManager$VideoFileListener {
    void onStreamingModeCallback(FsDirectoryEntry streams, boolean isSupport);
}
