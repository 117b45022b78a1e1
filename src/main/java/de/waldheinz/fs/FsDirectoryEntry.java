package de.waldheinz.fs;

import java.io.IOException;

public interface FsDirectoryEntry {

    String getName();

    FsDirectory getParent();

    long getLastModified() throws IOException;

    /**
     * For the FAT entry this is true exactly when isDirectory() is false.
     */
    boolean isFile();

    boolean isDirectory();

    FsFile getFile() throws IOException;

    FsDirectory getDirectory() throws IOException;

    /**
     * Bytes of a transfer of this entry done so far.
     */
    long getProgress();

    void setProgress(long progress);
}
