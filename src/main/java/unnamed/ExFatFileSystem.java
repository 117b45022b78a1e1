package unnamed;

import com.peldenex.wifi.api.DXTdebug;

import de.waldheinz.fs.FsDirectory;

import java.io.IOException;

/**
 * An exFAT file system on a block device (the card). Space is counted in 512-byte sectors.
 */
public class ExFatFileSystem extends AbstractFileSystem {
    private final ExFatVolume volume;

    private ExFatFileSystem(ExFatVolume volume, boolean readOnly) {
        super(readOnly);
        this.volume = volume;
    }

    /**
     * Mounts the exFAT volume at the start of dev; null when it holds none. A file system made
     * with writable false refuses every change.
     */
    public static ExFatFileSystem create(BlockDevice dev, boolean writable) throws IOException {
        // ExFatVolume.read and the superclass take read-only, so writable is inverted for both.
        final ExFatVolume volume = ExFatVolume.read(dev, !writable);
        if (volume == null) {
            DXTdebug.fileLog_exFatWr("not an exFAT volume");
            return null;
        }
        return new ExFatFileSystem(volume, !writable);
    }

    @Override
    public FsDirectory getRoot() throws IOException {
        checkClosed();
        return volume.getRootNode().getDirectory();
    }

    @Override
    public long getTotalSpace() {
        // Cluster numbers start at 2, so two are left out. 1002 clusters of 8 sectors give 8000
        // sectors.
        return (volume.getTotalClusters() - 2) * volume.getSectorsPerCluster();
    }

    @Override
    public long getFreeSpace() throws IOException {
        return volume.getBitmap().getFreeSpace();
    }

    @Override
    public void flush() throws IOException {
        checkClosed();
        volume.flush();
    }

    @Override
    public long getFreeClusterCnt() throws IOException {
        return volume.getBitmap().countFreeClusters();
    }

    @Override
    public long getNextFreeCluster() throws IOException {
        // findStartCluster takes a byte count, so one byte asks for a single free cluster.
        return volume.getBitmap().findStartCluster(1);
    }

    /**
     * Drops the cached bitmap, FAT sectors and directories (ClusterBitmap.resetState reads the
     * bitmap again); directories are read again on their next use.
     */
    @Override
    public void reset() throws IOException {
        volume.reset();
    }
}
