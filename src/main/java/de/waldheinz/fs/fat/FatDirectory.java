package de.waldheinz.fs.fat;

import de.waldheinz.fs.FsDirectory;
import de.waldheinz.fs.FsDirectoryEntry;

import com.peldenex.wifi.api.DXTdebug;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import unnamed.Resource;

/**
 * A directory: the FAT12/16 root region or a cluster chain. Its 32-byte slots are read whole when
 * the directory is first opened and changed in place; flush() writes the changed sectors. The
 * entry objects are kept, so iterating again gives the same objects.
 */
final class FatDirectory extends Resource implements FsDirectory {
    private static final int[] LFN_CHARS = {1, 3, 5, 7, 9, 14, 16, 18, 20, 22, 24, 28, 30};
    private static final String SHORT_EXTRA = "$%'-_@~`!(){}^#&";

    final FatFileSystem fs;
    final FatDirEntry entry;
    private final long startCluster;
    private final boolean fixedRoot;
    private List<Long> chain;
    byte[] data;
    private final BitSet dirty = new BitSet();
    private final List<FatDirEntry> entries = new CopyOnWriteArrayList<FatDirEntry>();
    String label;
    private boolean removed;

    FatDirectory(FatFileSystem fs, FatDirEntry entry, long startCluster) {
        super(fs.isReadOnly());
        this.fs = fs;
        this.entry = entry;
        this.startCluster = startCluster;
        this.fixedRoot = entry == null && fs.getFatType() != FatType.FAT32;
    }

    void load() throws IOException {
        synchronized (fs) {
            if (data != null) return;
            byte[] bytes;
            if (fixedRoot) {
                int bps = fs.bytesPerSector;
                bytes = new byte[(fs.rootEntryCount * 32 + bps - 1) / bps * bps];
                fs.device.read(fs.rootDirOffset, ByteBuffer.wrap(bytes));
            } else {
                chain = fs.getChain(startCluster);
                int cs = fs.getClusterSize();
                bytes = new byte[chain.size() * cs];
                for (int i = 0; i < chain.size(); ) {
                    int n = 1;
                    while (i + n < chain.size() && chain.get(i + n) == chain.get(i) + n) n++;
                    byte[] run = new byte[n * cs];
                    fs.device.read(fs.clusterOffset(chain.get(i)), ByteBuffer.wrap(run));
                    System.arraycopy(run, 0, bytes, i * cs, run.length);
                    i += n;
                }
            }
            data = bytes;
            parse();
        }
    }

    private void parse() {
        char[] lfn = null;
        int lfnNext = 0;
        int lfnSum = 0;
        int lfnStart = 0;
        for (int slot = 0; slot < data.length / 32; slot++) {
            int off = slot * 32;
            int first = data[off] & 0xff;
            if (first == 0) break;
            if (first == 0xe5) {
                lfn = null;
                continue;
            }
            int attr = data[off + 11] & 0xff;
            if ((attr & 0x3f) == 0x0f) {
                if ((first & 0x40) != 0) {
                    lfnNext = first & 0x1f;
                    lfn = new char[lfnNext * 13];
                    lfnSum = data[off + 13] & 0xff;
                    lfnStart = slot;
                }
                if (lfn != null && lfnNext > 0 && (first & 0x1f) == lfnNext
                        && (data[off + 13] & 0xff) == lfnSum) {
                    lfnNext--;
                    for (int j = 0; j < 13; j++) {
                        lfn[lfnNext * 13 + j] = (char) ((data[off + LFN_CHARS[j]] & 0xff)
                                | (data[off + LFN_CHARS[j] + 1] & 0xff) << 8);
                    }
                } else {
                    lfn = null;
                }
                continue;
            }
            String name = null;
            int lfnSlots = 0;
            if (lfn != null && lfnNext == 0 && checksum(data, off) == lfnSum) {
                int len = 0;
                while (len < lfn.length && lfn[len] != 0) len++;
                name = new String(lfn, 0, len);
                lfnSlots = slot - lfnStart;
            }
            lfn = null;
            if ((attr & 0x08) != 0) {
                if (entry == null && label == null) {
                    label = new String(data, off, 11, StandardCharsets.ISO_8859_1).trim();
                }
                continue;
            }
            if (first == '.') continue;
            if (name == null) name = shortName(off, true);
            entries.add(new FatDirEntry(this, slot, lfnSlots, name));
        }
    }

    /**
     * The 8.3 name of the slot at off; withCase applies the lower-case flags of byte 12.
     */
    String shortName(int off, boolean withCase) {
        byte[] raw = Arrays.copyOfRange(data, off, off + 11);
        if ((raw[0] & 0xff) == 0x05) raw[0] = (byte) 0xe5;
        String base = new String(raw, 0, 8, StandardCharsets.ISO_8859_1).trim();
        String ext = new String(raw, 8, 3, StandardCharsets.ISO_8859_1).trim();
        int flags = withCase ? data[off + 12] : 0;
        if ((flags & 0x08) != 0) base = base.toLowerCase(Locale.ROOT);
        if ((flags & 0x10) != 0) ext = ext.toLowerCase(Locale.ROOT);
        return ext.isEmpty() ? base : base + "." + ext;
    }

    private static int checksum(byte[] b, int off) {
        int sum = 0;
        for (int i = 0; i < 11; i++) {
            sum = (((sum & 1) << 7) + (sum >> 1) + (b[off + i] & 0xff)) & 0xff;
        }
        return sum;
    }

    /**
     * Iterates a snapshot, without touching the card.
     */
    @Override
    public Iterator<FsDirectoryEntry> iterator() {
        return Collections.<FsDirectoryEntry>unmodifiableList(entries).iterator();
    }

    /**
     * Matches the long or the 8.3 name, ignoring case.
     */
    @Override
    public FsDirectoryEntry getEntry(String name) {
        return find(name);
    }

    private FatDirEntry find(String name) {
        for (FatDirEntry e : entries) {
            if (e.getName().equalsIgnoreCase(name)
                    || shortName(e.slot * 32, false).equalsIgnoreCase(name)) {
                return e;
            }
        }
        return null;
    }

    @Override
    public FsDirectoryEntry addFile(String name) throws IOException {
        synchronized (fs) {
            checkNewName(name);
            return addEntry(name, 0x20, 0);
        }
    }

    /**
     * The new folder gets one zeroed cluster holding its "." and ".." entries.
     */
    @Override
    public FsDirectoryEntry addDirectory(String name) throws IOException {
        synchronized (fs) {
            checkNewName(name);
            long cluster = fs.allocate(1, 0).get(0);
            byte[] dots = new byte[fs.getClusterSize()];
            Calendar now = Calendar.getInstance();
            Arrays.fill(dots, 0, 11, (byte) ' ');
            dots[0] = '.';
            writeShort(dots, 0, 0x10, cluster, now);
            Arrays.fill(dots, 32, 43, (byte) ' ');
            dots[32] = '.';
            dots[33] = '.';
            writeShort(dots, 32, 0x10, entry == null ? 0 : startCluster, now);
            try {
                fs.device.write(fs.clusterOffset(cluster), ByteBuffer.wrap(dots));
                return addEntry(name, 0x10, cluster);
            } catch (IOException e) {
                fs.free(cluster);
                throw e;
            }
        }
    }

    private void checkNewName(String name) throws IOException {
        checkWritable();
        if (removed) throw new IOException("directory was removed");
        boolean bad = name.isEmpty() || name.length() > 255 || name.endsWith(".") || name.endsWith(" ");
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c < 0x20 || "\"*/:<>?\\|".indexOf(c) >= 0) bad = true;
        }
        if (bad) throw new IOException("invalid file name: " + name);
        if (find(name) != null) throw new IOException("file already exists");
    }

    private FatDirEntry addEntry(String name, int attr, long cluster) throws IOException {
        byte[] shortName = makeShortName(name);
        int lfnSlots = 0;
        if (!name.equals(new String(shortName, 0, 8, StandardCharsets.ISO_8859_1).trim()
                + (shortName[8] == ' ' ? "" : "." + new String(shortName, 8, 3, StandardCharsets.ISO_8859_1).trim()))) {
            lfnSlots = (name.length() + 12) / 13;
        }
        int slot;
        while ((slot = findFree(lfnSlots + 1)) < 0) {
            extend();
        }
        int sum = 0;
        for (int i = 0; i < 11; i++) {
            sum = (((sum & 1) << 7) + (sum >> 1) + (shortName[i] & 0xff)) & 0xff;
        }
        for (int k = 0; k < lfnSlots; k++) {
            int off = (slot + k) * 32;
            int ord = lfnSlots - k;
            Arrays.fill(data, off, off + 32, (byte) 0);
            data[off] = (byte) (k == 0 ? ord | 0x40 : ord);
            data[off + 11] = 0x0f;
            data[off + 13] = (byte) sum;
            for (int j = 0; j < 13; j++) {
                int idx = (ord - 1) * 13 + j;
                int c = idx < name.length() ? name.charAt(idx) : idx == name.length() ? 0 : 0xffff;
                data[off + LFN_CHARS[j]] = (byte) c;
                data[off + LFN_CHARS[j] + 1] = (byte) (c >> 8);
            }
            markDirty(slot + k);
        }
        int off = (slot + lfnSlots) * 32;
        Arrays.fill(data, off, off + 32, (byte) 0);
        System.arraycopy(shortName, 0, data, off, 11);
        writeShort(data, off, attr, cluster, Calendar.getInstance());
        markDirty(slot + lfnSlots);
        FatDirEntry e = new FatDirEntry(this, slot + lfnSlots, lfnSlots, name);
        int pos = 0;
        while (pos < entries.size() && entries.get(pos).slot < e.slot) pos++;
        entries.add(pos, e);
        DXTdebug.debug_fat_lfn("FAT: added " + name + " as " + shortName(off, false) + ", " + lfnSlots + " lfn slots");
        return e;
    }

    private static void writeShort(byte[] b, int off, int attr, long cluster, Calendar time) {
        b[off + 11] = (byte) attr;
        ByteBuffer bb = ByteBuffer.wrap(b).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        short t = (short) FatDirEntry.fatTime(time);
        short d = (short) FatDirEntry.fatDate(time);
        bb.putShort(off + 14, t).putShort(off + 16, d).putShort(off + 18, d);
        bb.putShort(off + 20, (short) (cluster >> 16)).putShort(off + 22, t).putShort(off + 24, d);
        bb.putShort(off + 26, (short) cluster).putInt(off + 28, 0);
    }

    /**
     * Upper-cases the name and keeps the characters 8.3 names allow (others become '_'); a name
     * that does not fit as it is gets a "~n" tail that no other entry here uses.
     */
    private byte[] makeShortName(String name) {
        String upper = name.toUpperCase(Locale.ROOT);
        int dot = upper.lastIndexOf('.');
        StringBuilder base = new StringBuilder();
        StringBuilder ext = new StringBuilder();
        boolean lossy = false;
        for (int i = 0; i < upper.length(); i++) {
            char c = upper.charAt(i);
            StringBuilder to = dot > 0 && i > dot ? ext : base;
            if (i == dot && dot > 0) continue;
            if (c == ' ' || c == '.') {
                lossy = true;
            } else if ((c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || SHORT_EXTRA.indexOf(c) >= 0) {
                to.append(c);
            } else {
                to.append('_');
                lossy = true;
            }
        }
        if (base.length() == 0) {
            base.append('_');
            lossy = true;
        }
        if (base.length() > 8 || ext.length() > 3) {
            lossy = true;
            ext.setLength(Math.min(3, ext.length()));
        }
        Set<String> used = new HashSet<String>();
        for (int off = 0; off < data.length && data[off] != 0; off += 32) {
            if ((data[off] & 0xff) != 0xe5 && (data[off + 11] & 0x3f) != 0x0f) {
                used.add(new String(data, off, 11, StandardCharsets.ISO_8859_1));
            }
        }
        String b = base.length() > 8 ? base.substring(0, 8) : base.toString();
        String candidate = pad(b, 8) + pad(ext.toString(), 3);
        for (int n = 1; lossy || used.contains(candidate); n++) {
            String tail = "~" + n;
            b = base.substring(0, Math.min(base.length(), 8 - tail.length())) + tail;
            candidate = pad(b, 8) + pad(ext.toString(), 3);
            lossy = false;
        }
        return candidate.getBytes(StandardCharsets.ISO_8859_1);
    }

    private static String pad(String s, int len) {
        StringBuilder sb = new StringBuilder(s);
        while (sb.length() < len) sb.append(' ');
        return sb.toString();
    }

    private int findFree(int count) {
        int run = 0;
        for (int slot = 0; slot < data.length / 32; slot++) {
            int first = data[slot * 32] & 0xff;
            if (first == 0) {
                return data.length / 32 - slot >= count - run ? slot - run : -1;
            }
            run = first == 0xe5 ? run + 1 : 0;
            if (run == count) return slot - run + 1;
        }
        return -1;
    }

    private void extend() throws IOException {
        if (fixedRoot) throw new IOException("root directory full");
        long cluster = fs.allocate(1, chain.isEmpty() ? 0 : chain.get(chain.size() - 1)).get(0);
        int cs = fs.getClusterSize();
        fs.device.write(fs.clusterOffset(cluster), ByteBuffer.wrap(new byte[cs]));
        chain.add(cluster);
        data = Arrays.copyOf(data, data.length + cs);
    }

    void markDirty(int slot) {
        dirty.set(slot * 32 / fs.bytesPerSector);
        fs.setDirty(this, true);
    }

    /**
     * Removes the entry and frees its clusters; a folder goes with everything in it. A name not
     * here is ignored.
     */
    @Override
    public void remove(String name) throws IOException {
        synchronized (fs) {
            checkWritable();
            FatDirEntry e = find(name);
            if (e == null) return;
            if (e.isDirectory()) {
                ((FatDirectory) e.getDirectory()).removeContents();
            }
            long start = e.getStartCluster();
            if (start != 0) fs.free(start);
            for (int slot = e.slot - e.lfnSlots; slot <= e.slot; slot++) {
                data[slot * 32] = (byte) 0xe5;
                markDirty(slot);
            }
            entries.remove(e);
        }
    }

    private void removeContents() throws IOException {
        for (FatDirEntry e : entries) {
            if (e.isDirectory()) {
                ((FatDirectory) e.getDirectory()).removeContents();
            }
            if (e.getStartCluster() != 0) fs.free(e.getStartCluster());
        }
        removed = true;
        dirty.clear();
        fs.setDirty(this, false);
    }

    /**
     * Writes the changed sectors of this directory.
     */
    @Override
    public void flush() throws IOException {
        synchronized (fs) {
            int bps = fs.bytesPerSector;
            int perCluster = fs.getClusterSize() / bps;
            for (int s = dirty.nextSetBit(0); s >= 0 && !removed; ) {
                int end = s + 1;
                while (dirty.get(end) && (fixedRoot || end % perCluster != 0)) end++;
                long offset = fixedRoot ? fs.rootDirOffset + (long) s * bps
                        : fs.clusterOffset(chain.get(s / perCluster)) + (long) (s % perCluster) * bps;
                fs.device.write(offset, ByteBuffer.wrap(Arrays.copyOfRange(data, s * bps, end * bps)));
                s = dirty.nextSetBit(end);
            }
            dirty.clear();
            fs.setDirty(this, false);
        }
    }

    @Override
    public String getPath() {
        if (entry == null) return "/";
        String parent = entry.parent.getPath();
        return (parent.endsWith("/") ? parent : parent + "/") + entry.getName();
    }
}
