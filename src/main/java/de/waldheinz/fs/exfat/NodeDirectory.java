/*
 * Lists and changes one exFAT directory. load() reads the directory's raw 32-byte records, turns
 * each complete file entry set into a cached EntryRef and notes where the end mark sits. Every
 * lookup goes through entries(), which reads the directory again whenever the volume's generation
 * has changed since the last load. Adding and removing follow one order: check that the volume is
 * writable, makeChained, flush, hand the set to the volume's bitmap (saveEntry or deleteEntry),
 * flush again, then update the cached list.
 */
package de.waldheinz.fs.exfat;

import com.peldenex.wifi.api.DXTdebug;

import de.waldheinz.fs.FsDirectory;
import de.waldheinz.fs.FsDirectoryEntry;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import unnamed.EntryRef;
import unnamed.ExFatNode;
import unnamed.ExFatVolume;

/**
 * An exFAT directory. Its entries are read once and kept (with their transfer progress) until the
 * volume is reset; new entry sets go at freeEntryIndex, where the directory's end mark is.
 */
public class NodeDirectory implements FsDirectory {
    /**
     * Index of the first free entry (the end-of-directory mark): where ClusterBitmap writes the
     * next entry set.
     */
    public int freeEntryIndex;

    private final ExFatNode node;
    private ArrayList<EntryRef> entries;
    /**
     * The volume generation the cached entries were read under; entries() compares it with the
     * volume's current value.
     */
    private int generation;

    public NodeDirectory(ExFatNode node) throws IOException {
        this.node = node;
        load();
    }

    public ExFatNode getNode() {
        return node;
    }

    private void load() throws IOException {
        final ExFatVolume volume = node.getVolume();
        // The whole directory is read into one buffer sized from the node's length, cast to int; a
        // tail shorter than 32 bytes is left out of count.
        final ByteBuffer buf = ByteBuffer.allocate((int) node.getLength());
        node.read(0, buf);
        final byte[] data = buf.array();
        final int count = data.length / 32;
        entries = new ArrayList<EntryRef>();
        generation = volume.generation;
        // Stays at count when no zero-type end mark turns up, meaning every record up to the
        // length is used.
        freeEntryIndex = count;
        int i = 0;
        while (i < count) {
            final int type = data[i * 32] & 0xff;
            if (type == 0) {
                freeEntryIndex = i;
                break;
            }
            // Byte 1 of a primary record is its secondary count, so a set spans one more record
            // than that: a stream record plus one name record gives a set of 3.
            final int sets = 1 + (data[i * 32 + 1] & 0xff);
            // Only a 0x85 record whose whole set fits in the buffer becomes an entry; any other
            // type, or a set running past the end, is skipped one record at a time.
            if (type == 0x85 && i + sets <= count) {
                final byte[] set = Arrays.copyOfRange(data, i * 32, (i + sets) * 32);
                entries.add(new EntryRef(this, ExFatNode.parse(volume, node, set, i)));
                i += sets;
            } else {
                i++;
            }
        }
        DXTdebug.debug_GetDir("exFAT dir " + getPath() + ": " + entries.size() + " entries, free index " + freeEntryIndex);
    }

    private ArrayList<EntryRef> entries() throws IOException {
        // A changed generation means the cache is stale; the node's chain is reread first so that
        // load() reads the current clusters.
        if (generation != node.getVolume().generation) {
            node.reloadChain();
            load();
        }
        return entries;
    }

    @Override
    public Iterator<FsDirectoryEntry> iterator() {
        // The iterator runs over a copy, so callers may remove entries while iterating, as
        // remove() does for subfolders; the checked IOException of a reload cannot pass through
        // Iterable and is wrapped.
        try {
            return new ArrayList<FsDirectoryEntry>(entries()).iterator();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public FsDirectoryEntry getEntry(String name) throws IOException {
        // Both names go through the volume's upcase, so names that differ only in case match; the
        // first match in list order is returned.
        final String upper = node.getVolume().upcase(name);
        for (EntryRef e : entries()) {
            if (node.getVolume().upcase(e.getName()).equals(upper)) {
                return e;
            }
        }
        return null;
    }

    @Override
    public FsDirectoryEntry addFile(String name) throws IOException {
        return add(name, false);
    }

    @Override
    public FsDirectoryEntry addDirectory(String name) throws IOException {
        return add(name, true);
    }

    /**
     * The new entry set is handed to ClusterBitmap (saveEntry) and written by the flush that
     * follows; a directory first gets its one zeroed cluster.
     */
    private EntryRef add(String name, boolean directory) throws IOException {
        final ExFatVolume volume = node.getVolume();
        volume.checkWritable();
        // This lookup also refreshes a stale cache, so the later entries.add goes into the current
        // list.
        if (getEntry(name) != null) {
            throw new IOException("file already exists");
        }
        // With no free cluster left, the message is exactly "FAT Full", the prefix that
        // FsFile.write documents.
        if (volume.getBitmap().countFreeClusters() == 0) {
            throw new IOException("FAT Full");
        }
        DXTdebug.fileLog_exFatWr("add " + (directory ? "dir " : "file ") + name + " to " + getPath() + " at " + freeEntryIndex);
        node.makeChained();
        volume.flush();
        // The child's set is placed at freeEntryIndex, over the current end mark.
        final ExFatNode child = ExFatNode.create(volume, node, name, directory, freeEntryIndex);
        if (directory) {
            // A zeroed cluster gives the new folder an empty listing, because its first record is
            // an end mark.
            child.write(0, ByteBuffer.allocate((int) volume.getBytesPerCluster()), false);
        }
        volume.getBitmap().saveEntry(this, child.entrySet());
        volume.flush();
        node.reloadChain();
        final EntryRef entry = new EntryRef(this, child);
        entries.add(entry);
        return entry;
    }

    /**
     * A directory's contents go first, one by one; ClusterBitmap then marks the entry set not in
     * use and frees the clusters.
     */
    @Override
    public void remove(String name) throws IOException {
        // An unknown name is not an error; the volume is left untouched.
        final EntryRef entry = (EntryRef) getEntry(name);
        if (entry == null) {
            return;
        }
        final ExFatVolume volume = node.getVolume();
        volume.checkWritable();
        DXTdebug.fileLog_exFatWr("remove " + name + " from " + getPath());
        if (entry.isDirectory()) {
            final NodeDirectory sub = entry.getDirectory();
            // Removing children through sub.remove empties nested folders depth first; sub's
            // iterator runs over a copy, so this is allowed.
            for (FsDirectoryEntry e : sub) {
                sub.remove(e.getName());
            }
        }
        node.makeChained();
        volume.flush();
        volume.getBitmap().deleteEntry(this, entry);
        volume.flush();
        // The cache changes only after deleteEntry and both flushes have succeeded, so a failure
        // before this point leaves the entry listed.
        entries.remove(entry);
    }

    @Override
    public void flush() throws IOException {
        node.getVolume().flush();
    }

    @Override
    public String getPath() {
        return node.getPath();
    }
}
