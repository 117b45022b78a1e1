/*
 * Gives one file or folder of a FAT directory by reading and writing its 32-byte short slot
 * directly inside the parent's byte array. Every setter goes through put16, which marks the slot's
 * sector dirty so the parent's flush() writes it. File and folder objects are made lazily under
 * the FatFileSystem lock and kept, and timestamps are converted between Calendar and FAT's packed
 * time and date words.
 */
package de.waldheinz.fs.fat;

import de.waldheinz.fs.FsDirectory;
import de.waldheinz.fs.FsDirectoryEntry;
import de.waldheinz.fs.FsFile;

import java.io.IOException;
import java.util.Calendar;

import unnamed.Resource;

/**
 * A file or folder in a FatDirectory. Its fields live in the parent's slot (slot, preceded by
 * lfnSlots long-name slots), so changes reach the card when the parent is flushed.
 */
final class FatDirEntry extends Resource implements FsDirectoryEntry {
    final FatDirectory parent;
    /**
     * slot indexes the short slot in parent.data; the long-name slots fill the lfnSlots slots just
     * before it, and remove() deletes them together.
     */
    final int slot;
    final int lfnSlots;
    private final String name;
    /**
     * volatile, so a value set by one thread is seen by another that reads it without the file
     * system lock.
     */
    private volatile long progress;
    private FatFile file;
    private FatDirectory directory;

    FatDirEntry(FatDirectory parent, int slot, int lfnSlots, String name) {
        super(parent.isReadOnly());
        this.parent = parent;
        this.slot = slot;
        this.lfnSlots = lfnSlots;
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public FsDirectory getParent() {
        return parent;
    }

    /**
     * The modification time, in milliseconds, read as local time.
     */
    @Override
    public long getLastModified() {
        // Bytes 22 and 24 hold the write time and date. The time packs the hour into bits 15-11,
        // the minute into 10-5 and the seconds halved into 4-0; the date packs years since 1980
        // into bits 15-9, the month into 8-5 and the day into 4-0.
        int time = u16(22);
        int date = u16(24);
        Calendar c = Calendar.getInstance();
        // clear() removes the current milliseconds, so only the stored fields count; the month is
        // made zero-based for Calendar.
        c.clear();
        c.set(1980 + (date >> 9), ((date >> 5) & 0x0f) - 1, date & 0x1f,
                time >> 11, (time >> 5) & 0x3f, (time & 0x1f) * 2);
        return c.getTimeInMillis();
    }

    @Override
    public boolean isFile() {
        return !isDirectory();
    }

    @Override
    public boolean isDirectory() {
        // Bit 0x10 of attribute byte 11 marks a folder; every other entry counts as a file.
        return (parent.data[slot * 32 + 11] & 0x10) != 0;
    }

    /**
     * The same object every time; a folder has none (UnsupportedOperationException).
     */
    @Override
    public FsFile getFile() {
        // Locks the same FatFileSystem object that FatDirectory locks, so concurrent callers share
        // one FatFile.
        synchronized (parent.fs) {
            if (isDirectory()) throw new UnsupportedOperationException(name + " is a directory");
            if (file == null) file = new FatFile(this);
            return file;
        }
    }

    /**
     * The same object every time, its entries read from the card the first time.
     */
    @Override
    public FsDirectory getDirectory() throws IOException {
        synchronized (parent.fs) {
            if (!isDirectory()) throw new UnsupportedOperationException(name + " is not a directory");
            if (directory == null) {
                // The field is set only after load() succeeds, so a failed read leaves it null and
                // the next call tries again.
                FatDirectory dir = new FatDirectory(parent.fs, this, getStartCluster());
                dir.load();
                directory = dir;
            }
            return directory;
        }
    }

    @Override
    public long getProgress() {
        return progress;
    }

    @Override
    public void setProgress(long progress) {
        this.progress = progress;
    }

    long getStartCluster() {
        // Bytes 20-21 hold the high half of the cluster number only on FAT32; on FAT12/16 they are
        // ignored. With high 0x0001 and low 0x0002 the cluster is 65538.
        long high = parent.fs.getFatType() == FatType.FAT32 ? (long) u16(20) << 16 : 0;
        return high | u16(26);
    }

    void setStartCluster(long cluster) {
        // Both halves are written whatever the FAT type, and each put16 marks the slot dirty.
        put16(20, (int) (cluster >> 16));
        put16(26, (int) cluster);
    }

    long getLength() {
        // The size is a 32-bit little-endian value at byte 28, read as two 16-bit halves.
        return u16(28) | (long) u16(30) << 16;
    }

    /**
     * Sets the length and the modification time.
     */
    void setLength(long length) {
        // Only the low 32 bits of length are kept.
        put16(28, (int) length);
        put16(30, (int) (length >> 16));
        Calendar now = Calendar.getInstance();
        put16(22, fatTime(now));
        put16(24, fatDate(now));
    }

    private int u16(int off) {
        byte[] d = parent.data;
        int i = slot * 32 + off;
        return (d[i] & 0xff) | (d[i + 1] & 0xff) << 8;
    }

    private void put16(int off, int value) {
        byte[] d = parent.data;
        int i = slot * 32 + off;
        d[i] = (byte) value;
        d[i + 1] = (byte) (value >> 8);
        // Without this mark the parent's flush() would not write the changed sector.
        parent.markDirty(slot);
    }

    static int fatTime(Calendar c) {
        // Seconds are stored halved: 14:30:59 encodes as 14<<11 | 30<<5 | 29 = 29661 and reads
        // back as 14:30:58.
        return c.get(Calendar.HOUR_OF_DAY) << 11 | c.get(Calendar.MINUTE) << 5 | c.get(Calendar.SECOND) / 2;
    }

    static int fatDate(Calendar c) {
        // A year before 1980 is clamped to 0; the month is made one-based.
        return Math.max(0, c.get(Calendar.YEAR) - 1980) << 9 | (c.get(Calendar.MONTH) + 1) << 5
                | c.get(Calendar.DAY_OF_MONTH);
    }
}
