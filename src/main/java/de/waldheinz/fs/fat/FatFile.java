package de.waldheinz.fs.fat;

import de.waldheinz.fs.FsFile;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

import unnamed.Resource;

/**
 * A file's data: read and written straight on the device along the cluster chain, which grows
 * as the file does.
 */
final class FatFile extends Resource implements FsFile {
    private final FatDirEntry entry;
    private final FatFileSystem fs;
    private List<Long> chain;

    FatFile(FatDirEntry entry) {
        super(entry.isReadOnly());
        this.entry = entry;
        this.fs = entry.parent.fs;
    }

    @Override
    public long getLength() {
        return entry.getLength();
    }

    /**
     * Reads from offset into dest, stopping at the end of the file; dest's position tells how
     * much was read.
     */
    @Override
    public void read(long offset, ByteBuffer dest) throws IOException {
        synchronized (fs) {
            // Reading at or past the end gives n <= 0, and nothing is read.
            long n = Math.min(dest.remaining(), entry.getLength() - offset);
            transfer(offset, dest, n, false);
        }
    }

    /**
     * Writes src at offset; clusters for what lies past the end are allocated first, and a volume
     * without enough of them throws IOException "FAT Full" with the file unchanged.
     */
    @Override
    public void write(long offset, ByteBuffer src, boolean flush) throws IOException {
        synchronized (fs) {
            checkWritable();
            long end = offset + src.remaining();
            // The length field is 32 bits, so end must fit in an unsigned int.
            if (end > 0xffffffffL) throw new IOException("file too large for FAT");
            int cs = fs.getClusterSize();
            List<Long> clusters = getChain();
            // Clusters needed to hold end bytes, rounded up: end 5000 with 4096-byte clusters
            // needs 2.
            long needed = (end + cs - 1) / cs;
            if (needed > clusters.size()) {
                long last = clusters.isEmpty() ? 0 : clusters.get(clusters.size() - 1);
                // Allocation comes before any data is written, so a "FAT Full" failure leaves the
                // file unchanged.
                List<Long> added = fs.allocate((int) (needed - clusters.size()), last);
                // A file without clusters records its first one in its directory entry.
                if (clusters.isEmpty()) entry.setStartCluster(added.get(0));
                clusters.addAll(added);
            }
            transfer(offset, src, src.remaining(), true);
            // The length only grows; writing inside the file keeps it.
            if (end > entry.getLength()) entry.setLength(end);
            if (flush) flush();
        }
    }

    private List<Long> getChain() throws IOException {
        // Read once and kept; write() appends newly allocated clusters to this same list.
        if (chain == null) chain = fs.getChain(entry.getStartCluster());
        return chain;
    }

    /**
     * Moves n bytes between buf and the file at offset, one device call per run of adjacent
     * clusters.
     */
    private void transfer(long offset, ByteBuffer buf, long n, boolean write) throws IOException {
        int cs = fs.getClusterSize();
        List<Long> clusters = getChain();
        while (n > 0) {
            int index = (int) (offset / cs);
            if (index >= clusters.size()) throw new IOException("cluster chain shorter than the file");
            long first = clusters.get(index);
            long run = cs - offset % cs;
            // Extends the run over following clusters numbered one after another, up to n bytes.
            for (int i = index + 1; run < n && i < clusters.size() && clusters.get(i) == first + i - index; i++) {
                run += cs;
            }
            int len = (int) Math.min(n, run);
            // A duplicate takes the limit, so buf's own limit stays; buf's position is moved after
            // the transfer.
            ByteBuffer part = buf.duplicate();
            part.limit(part.position() + len);
            long devOffset = fs.clusterOffset(first) + offset % cs;
            if (write) {
                fs.device.write(devOffset, part);
            } else {
                fs.device.read(devOffset, part);
            }
            buf.position(buf.position() + len);
            offset += len;
            n -= len;
        }
    }

    /**
     * Writes the file's directory entry and the FAT.
     */
    @Override
    public void flush() throws IOException {
        synchronized (fs) {
            // The directory entry goes first, then the FAT.
            entry.parent.flush();
            fs.flushFat();
        }
    }
}
