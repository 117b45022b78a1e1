package de.waldheinz.fs;

import java.io.IOException;
import java.util.Iterator;

/**
 * A directory; its iterator leaves out deleted and volume-label entries.
 */
public interface FsDirectory extends Iterable<FsDirectoryEntry> {

    @Override
    Iterator<FsDirectoryEntry> iterator();

    /**
     * Returns null when there is no entry of that name.
     */
    FsDirectoryEntry getEntry(String name) throws IOException;

    FsDirectoryEntry addFile(String name) throws IOException;

    FsDirectoryEntry addDirectory(String name) throws IOException;

    /**
     * Removes the entry; a directory goes with its contents.
     */
    void remove(String name) throws IOException;

    /**
     * Writes this directory's pending changes to the device.
     */
    void flush() throws IOException;

    /**
     * The path from the root, "/" for the root itself.
     */
    String getPath();
}
