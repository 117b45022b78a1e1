package de.waldheinz.fs;

import java.io.IOException;
import java.nio.ByteBuffer;

public interface FsFile {

    long getLength();

    /**
     * Fills dest from offset on; how much arrived shows in dest's position.
     */
    void read(long offset, ByteBuffer dest) throws IOException;

    /**
     * Writes src at offset, growing the file as needed. A volume without room throws an
     * IOException whose message starts with "FAT Full".
     */
    void write(long offset, ByteBuffer src, boolean flush) throws IOException;

    void flush() throws IOException;
}
