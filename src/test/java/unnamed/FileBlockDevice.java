/*
 * Backs BlockDevice with a RandomAccessFile opened read-write, using positional channel reads and
 * writes, which leave the channel's own position untouched; close() must be called to release the
 * file.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Test helper: a disk image file as a BlockDevice; offsets in bytes, sector size 512.
 */
public class FileBlockDevice implements BlockDevice {
    private final RandomAccessFile raf;
    private final FileChannel channel;

    public FileBlockDevice(File image) throws IOException {
        raf = new RandomAccessFile(image, "rw");
        channel = raf.getChannel();
    }

    @Override
    public void read(long devOffset, ByteBuffer dest) throws IOException {
        // A positional read may return fewer bytes than asked, so it repeats; -1 means the request
        // runs past the end of the image.
        while (dest.hasRemaining()) {
            int n = channel.read(dest, devOffset);
            if (n < 0) throw new IOException("read past the end");
            devOffset += n;
        }
    }

    @Override
    public void readTo(OutputStream dest, long pos, long length) throws IOException {
        // Buffers the whole range in memory, so length must fit in an int.
        ByteBuffer buf = ByteBuffer.allocate((int) length);
        read(pos, buf);
        dest.write(buf.array(), 0, (int) length);
    }

    @Override
    public void write(long devOffset, ByteBuffer src) throws IOException {
        while (src.hasRemaining()) {
            // A write past the end grows the image file.
            devOffset += channel.write(src, devOffset);
        }
    }

    @Override
    public int getSectorSize() {
        return 512;
    }

    public void close() throws IOException {
        raf.close();
    }
}
