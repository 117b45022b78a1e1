/*
 * Sector-based device access: read into a ByteBuffer, stream a byte range to an OutputStream,
 * write from a ByteBuffer, and report the sector size.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public interface BlockDevice {
    void read(long devOffset, ByteBuffer dest)
            throws IOException;

    void readTo(OutputStream dest, long pos, long length)
            throws IOException;

    void write(long devOffset, ByteBuffer src)
            throws ReadOnlyException, IOException, IllegalArgumentException;

    int getSectorSize()
            throws IOException;
}
