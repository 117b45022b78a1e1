package de.waldheinz.fs;

import java.io.IOException;

/**
 * A file system on a block device. Space figures are in 512-byte sectors.
 */
public interface FileSystem {

    FsDirectory getRoot() throws IOException;

    boolean isReadOnly();

    void close() throws IOException;

    boolean isClosed();

    /**
     * Total size, also in 512-byte sectors.
     */
    long getTotalSpace() throws IOException;

    /**
     * Free space in 512-byte sectors.
     */
    long getFreeSpace() throws IOException;

    void flush() throws IOException;

    /**
     * Counts clusters, not sectors, unlike the space figures above.
     */
    long getFreeClusterCnt() throws IOException;

    long getNextFreeCluster() throws IOException;

    /**
     * Drops what is cached, so the next use reads the device again.
     */
    void reset() throws IOException;
}
