/*
 * Formats an 8 MiB image before each test, mounts it through ExFatFileSystem over FileBlockDevice,
 * writes and removes files and folders, then passes fsck.exfat to sh and mounts again to compare
 * contents and free cluster counts. Each mount opens its own device on the same image, so two
 * mounts act as separate writers, and every device is closed after the test. Helpers write in
 * upload-sized chunks, read whole files back and round sizes up to clusters for the space checks.
 * Two tests edit raw image bytes to reproduce layouts that other writers leave.
 */
package unnamed;

import static com.peldenex.wifi.api.CardRig.sh;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.waldheinz.fs.FsDirectory;
import de.waldheinz.fs.FsDirectoryEntry;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * exFAT on images made with mkfs.exfat (8 MB, 1 KiB clusters: 32 entries per directory cluster),
 * written through ExFatFileSystem and checked with fsck.exfat and a fresh mount.
 */
public class ExFatFileSystemTest {
    /**
     * Must match the -c 1024 given to mkfs.exfat; clusters() and the 32-entries-per-cluster
     * arithmetic in the tests depend on it.
     */
    private static final int CLUSTER = 1024;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File image;
    /**
     * Every device opened by mount() or by a test, closed in closeDevices so the image file is
     * released.
     */
    private final List<FileBlockDevice> devices = new ArrayList<FileBlockDevice>();

    @Before
    public void format() throws Exception {
        image = tmp.newFile("card.img");
        try (RandomAccessFile f = new RandomAccessFile(image, "rw")) {
            // 8 << 20 is 8,388,608 bytes; the file has its full size before mkfs.exfat formats it.
            f.setLength(8 << 20);
        }
        sh("mkfs.exfat", "-c", "1024", "-L", "CARD", image.getPath());
    }

    @After
    public void closeDevices() throws IOException {
        for (FileBlockDevice dev : devices) {
            dev.close();
        }
    }

    /**
     * Each call opens a fresh device, so the returned file system reads the image as it is on disk
     * now and shares no cache with earlier mounts; it is null when the image holds no exFAT boot
     * sector.
     */
    private ExFatFileSystem mount() throws IOException {
        final FileBlockDevice dev = new FileBlockDevice(image);
        devices.add(dev);
        return ExFatFileSystem.create(dev, true);
    }

    private static byte[] data(int length, int seed) {
        final byte[] b = new byte[length];
        new Random(seed).nextBytes(b);
        return b;
    }

    /**
     * Writes like the upload does: 128 KiB chunks, each in its own call.
     */
    private static FsDirectoryEntry put(FsDirectory dir, String name, byte[] content) throws IOException {
        final FsDirectoryEntry e = dir.addFile(name);
        // Offsets step by 131072 bytes: a 307,323-byte file goes in as 131072, 131072 and 45179,
        // and empty content skips the loop, leaving a file of length zero.
        for (int off = 0; off < content.length; off += 128 << 10) {
            final int n = Math.min(128 << 10, content.length - off);
            e.getFile().write(off, ByteBuffer.wrap(content, off, n), false);
        }
        return e;
    }

    private static byte[] read(FsDirectory dir, String name) throws IOException {
        final FsDirectoryEntry e = dir.getEntry(name);
        assertNotNull(name, e);
        final ByteBuffer buf = ByteBuffer.allocate((int) e.getFile().getLength());
        e.getFile().read(0, buf);
        return buf.array();
    }

    private static TreeSet<String> names(FsDirectory dir) {
        final TreeSet<String> names = new TreeSet<String>();
        for (FsDirectoryEntry e : dir) {
            names.add(e.getName());
        }
        return names;
    }

    /**
     * Three entries a set, but seven for IMG_0008's long name.
     */
    private static String photo(int i) {
        return i == 8 ? "A rather long file name of more than thirty characters 8.jpeg"
                : String.format("IMG_%04d.JPG", i);
    }

    /**
     * Ceiling division: 1500 bytes take 2 clusters, 1024 take 1 and 0 take none.
     */
    private static long clusters(long bytes) {
        return (bytes + CLUSTER - 1) / CLUSTER;
    }

    @Test
    public void mountsWhatMkfsMade() throws Exception {
        final ExFatFileSystem fs = mount();
        assertTrue(names(fs.getRoot()).isEmpty());
        assertEquals("/", fs.getRoot().getPath());
        // 8 MB less the 2 MB before the cluster heap: 6144 clusters, 8 of them used (bitmap,
        // 6 of up-case table, root); space in 512-byte sectors
        assertEquals(6144 * 2, fs.getTotalSpace());
        assertEquals(6136, fs.getFreeClusterCnt());
        assertEquals(6136 * 2, fs.getFreeSpace());

        // no exFAT boot sector: no file system (the card is reported unformatted)
        try (RandomAccessFile f = new RandomAccessFile(image, "rw")) {
            // Truncating to zero and growing again zero-fills the whole image, boot sector
            // included.
            f.setLength(0);
            f.setLength(1 << 20);
        }
        assertNull(mount());
    }

    @Test
    public void writesFilesAndFoldersThatFsckAndANewMountAccept() throws Exception {
        final ExFatFileSystem fs = mount();
        final long free0 = fs.getFreeClusterCnt();
        final FsDirectory root = fs.getRoot();

        // a 16-entry set: the folder's own set comes after a sector of the root
        final String bigName = "Contiguous " + "0123456789".repeat(18) + ".bin";
        // 307,323 bytes, so 301 clusters; the first file on a fresh volume gets one free run and
        // is contiguous.
        final byte[] big = data(300 * 1024 + 123, 1);
        final FsDirectoryEntry bigEntry = put(root, bigName, big);
        assertTrue(((ExFatNode) bigEntry.getFile()).isContiguous());

        final FsDirectory photos = root.addDirectory("Photos").getDirectory();
        assertEquals("/Photos", photos.getPath());
        final TreeSet<String> kept = new TreeSet<String>();
        for (int i = 0; i < 40; i++) {
            put(photos, photo(i), data(1500 + i, i));
            kept.add(photo(i));
        }
        final FsDirectory sub = photos.addDirectory("sub").getDirectory();
        put(sub, "inner.txt", data(10, 99));
        sub.addDirectory("deeper");
        put(photos, "empty.dat", new byte[0]);
        kept.add("empty.dat");
        // appended to after the folder took the clusters behind it: chained through the FAT
        final byte[] tail = data(5000, 2);
        // Writing at the current length appends: 312,323 bytes in all, 305 clusters.
        bigEntry.getFile().write(big.length, ByteBuffer.wrap(tail), false);
        assertFalse(((ExFatNode) bigEntry.getFile()).isContiguous());
        fs.flush();

        // the same entry object, with its progress, on each listing; names match as exFAT does
        photos.getEntry("img_0001.jpg").setProgress(42);
        assertEquals(42, photos.getEntry("IMG_0001.JPG").getProgress());
        // The name differs from IMG_0002.JPG only in case, so addFile must throw IOException.
        try {
            photos.addFile("img_0002.JPG");
            fail("a second entry of the same name");
        } catch (IOException expected) {
        }

        // every third (IMG_0009's set spans two clusters) and IMG_0020, whose set starts a cluster
        for (int i = 0; i < 40; i++) {
            // Removes i = 0, 3, ..., 39 and 20: fifteen files, leaving 25 photos plus empty.dat in
            // kept.
            if (i % 3 == 0 || i == 20) {
                photos.remove(photo(i));
                kept.remove(photo(i));
            }
        }
        // sub still holds inner.txt and deeper; their clusters must be freed too, or the final
        // free count would be off.
        photos.remove("sub");
        photos.flush();
        sh("fsck.exfat", "-n", image.getPath());

        final ExFatFileSystem again = mount();
        final FsDirectory root2 = again.getRoot();
        assertEquals(new TreeSet<String>(List.of(bigName, "Photos")), names(root2));
        final byte[] both = Arrays.copyOf(big, big.length + tail.length);
        System.arraycopy(tail, 0, both, big.length, tail.length);
        assertArrayEquals(both, read(root2, bigName.toLowerCase()));
        final FsDirectory photos2 = root2.getEntry("Photos").getDirectory();
        assertEquals(kept, names(photos2));
        // Starts from the big file's 305 clusters; each surviving photo adds its own and empty.dat
        // adds none.
        long used = clusters(both.length);
        for (int i = 0; i < 40; i++) {
            if (kept.contains(photo(i))) {
                assertArrayEquals(photo(i), data(1500 + i, i), read(photos2, photo(i)));
                used += clusters(1500 + i);
            }
        }
        assertEquals(0, read(photos2, "empty.dat").length);
        final long photosClusters = clusters(root2.getEntry("Photos").getFile().getLength());
        // 39 three-entry sets, IMG_0008's seven and the sets for sub and empty.dat exceed the 96
        // entries three clusters hold.
        assertTrue(photosClusters > 3);
        // Holds only if every removed file and folder gave its clusters back to the bitmap.
        assertEquals(free0 - used - photosClusters, again.getFreeClusterCnt());

        // what another writer did shows after reset
        put(root2, "other.txt", data(3000, 5));
        again.flush();
        // fs still keeps its earlier view of the root, so the file written through the other mount
        // is not seen yet.
        assertNull(root.getEntry("other.txt"));
        fs.reset();
        assertArrayEquals(data(3000, 5), read(fs.getRoot(), "other.txt"));
        assertEquals(again.getFreeClusterCnt(), fs.getFreeClusterCnt());
    }

    @Test
    public void chainsAcrossFragmentedSpaceAndReportsFatFull() throws Exception {
        final ExFatFileSystem fs = mount();
        final FsDirectory root = fs.getRoot();
        for (int i = 0; i < 12; i++) {
            put(root, "small" + i, data(CLUSTER, i));
        }
        // one run up to the last cluster, then six one-cluster holes below it
        final long rest = fs.getFreeClusterCnt();
        // rest clusters of data exactly fill what is left, as one run reaching the last cluster.
        final byte[] filler = data((int) rest * CLUSTER, 100);
        assertTrue(((ExFatNode) put(root, "filler", filler).getFile()).isContiguous());
        // Removes small1, small3, ..., small11: six holes of one cluster each.
        for (int i = 1; i < 12; i += 2) {
            root.remove("small" + i);
        }
        assertEquals(6, fs.getFreeClusterCnt());

        // 6134 bytes need all six holes, so the file must be chained through the FAT; 10 bytes of
        // its last cluster stay unused.
        final byte[] chained = data(6 * CLUSTER - 10, 200);
        final FsDirectoryEntry e = put(root, "chained", chained);
        assertFalse(((ExFatNode) e.getFile()).isContiguous());
        assertEquals(0, fs.getFreeSpace());
        try {
            // 20 more bytes overflow those 10 spare bytes and need a seventh cluster, which does
            // not exist.
            e.getFile().write(chained.length, ByteBuffer.wrap(new byte[20]), true);
            fail("no cluster left");
        } catch (IOException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().startsWith("FAT Full"));
        }
        fs.flush();
        sh("fsck.exfat", "-n", image.getPath());

        // holes made below a run that leaves the last two clusters are found again
        final ExFatFileSystem again = mount();
        final FsDirectory root2 = again.getRoot();
        assertArrayEquals(chained, read(root2, "chained"));
        assertArrayEquals(filler, read(root2, "filler"));
        root2.remove("filler");
        // Removing filler frees rest clusters and refill takes all but two; removing small0 and
        // small2 adds two holes, so chained2's four clusters use every free cluster.
        final byte[] refill = data((int) (rest - 2) * CLUSTER, 300);
        put(root2, "refill", refill);
        root2.remove("small0");
        root2.remove("small2");
        final byte[] chained2 = data(4 * CLUSTER, 400);
        put(root2, "chained2", chained2);
        assertEquals(0, again.getFreeClusterCnt());
        root2.remove("chained");
        // Removing chained gives back its six clusters: 12 sectors of 512 bytes.
        assertEquals(6 * 2, again.getFreeSpace());
        again.flush();
        sh("fsck.exfat", "-n", image.getPath());

        final FsDirectory root3 = mount().getRoot();
        assertArrayEquals(refill, read(root3, "refill"));
        assertArrayEquals(chained2, read(root3, "chained2"));
    }

    @Test
    public void growsAFolderThatAnotherWriterKeptWithoutFatChain() throws Exception {
        ExFatFileSystem fs = mount();
        // The cast to EntryRef exposes the node, whose entry index and start cluster locate DCIM's
        // entry set and FAT entry below.
        final ExFatNode dcim = ((EntryRef) fs.getRoot().addDirectory("DCIM")).getNode();
        fs.getRoot().addDirectory("next");
        fs.flush();
        // DCIM's stream extension says NoFatChain (checksum renewed), and its FAT entry is gone
        try (RandomAccessFile f = new RandomAccessFile(image, "rw")) {
            final ByteBuffer boot = ByteBuffer.allocate(512).order(ByteOrder.LITTLE_ENDIAN);
            f.getChannel().read(boot, 0);
            // Boot sector fields of the exFAT layout: offset 88 is the cluster heap's start sector
            // and 96 the root directory's first cluster; with 32-byte entries, DCIM's set lies
            // entryIndex * 32 bytes into that first root cluster.
            final long at = boot.getInt(88) * 512L + (boot.getInt(96) - 2) * (long) CLUSTER + dcim.entryIndex * 32;
            // 96 bytes: the file entry, the stream extension and one name entry, enough for a
            // four-letter name.
            final byte[] set = new byte[96];
            f.seek(at);
            f.readFully(set);
            // Byte 33 is the stream extension's flags byte; bit value 2 marks the data as one run
            // without a FAT chain.
            set[33] |= 2;
            int sum = 0;
            // The exFAT entry set checksum: rotate the 16-bit sum right by one and add each byte,
            // skipping bytes 2 and 3, where the checksum itself is stored.
            for (int i = 0; i < set.length; i++) {
                sum = i == 2 || i == 3 ? sum : ((((sum & 1) << 15) | (sum >> 1)) + (set[i] & 0xff)) & 0xffff;
            }
            set[2] = (byte) sum;
            set[3] = (byte) (sum >> 8);
            f.seek(at);
            f.write(set);
            // Offset 80 is the FAT's start sector; each FAT entry is 4 bytes, so this zeroes
            // DCIM's entry.
            f.seek(boot.getInt(80) * 512L + dcim.getStartCluster() * 4);
            f.write(new byte[4]);
        }
        sh("fsck.exfat", "-n", image.getPath());

        fs = mount();
        final FsDirectory dir = fs.getRoot().getEntry("DCIM").getDirectory();
        // 20 three-entry sets need 60 entries, more than one 32-entry cluster, so DCIM must grow
        // beyond its first cluster.
        for (int i = 0; i < 20; i++) {
            put(dir, "IMG_" + i + ".JPG", data(100, i));
        }
        dir.remove("IMG_3.JPG");
        fs.flush();
        sh("fsck.exfat", "-n", image.getPath());
        final FsDirectory again = mount().getRoot().getEntry("DCIM").getDirectory();
        assertEquals(19, names(again).size());
        assertArrayEquals(data(100, 19), read(again, "IMG_19.JPG"));
    }
    @Test
    public void addsAndRemovesSetsThatStartADirectoryCluster() throws Exception {
        final List<Long> writes = new ArrayList<Long>();
        // Records the offset of every write so the test can see which clusters a removal touched.
        final FileBlockDevice dev = new FileBlockDevice(image) {
            @Override
            public void write(long devOffset, ByteBuffer src) throws IOException {
                writes.add(devOffset);
                super.write(devOffset, src);
            }
        };
        devices.add(dev);
        final FsDirectory root = ExFatFileSystem.create(dev, true).getRoot();
        final FsDirectory dir = root.addDirectory("DCIM").getDirectory();
        // 8 sets of 3 entries and 2 of 4 fill DCIM's first cluster: IMG_10's starts the second
        for (int i = 0; i < 11; i++) {
            // i = 8 and 9 get the longer names with four-entry sets; the others have three-entry
            // sets.
            put(dir, i < 8 || i == 10 ? "IMG_" + i + ".JPG" : "A name of twenty " + i, data(100, i));
        }
        final ExFatNode img0 = (ExFatNode) dir.getEntry("IMG_0.JPG").getFile();
        writes.clear();
        dir.remove("IMG_10.JPG");
        // Removing the set at the start of the second cluster must issue no write at the offset of
        // IMG_0.JPG's first data cluster.
        assertFalse(writes.contains(img0.getVolume().getClusterOffset(img0.getStartCluster())));

        // the second cluster full of unused entries, no end mark: as other writers leave one
        final byte[] unused = new byte[CLUSTER];
        Arrays.fill(unused, (byte) 5);
        final ExFatNode dcim = ((EntryRef) root.getEntry("DCIM")).getNode();
        // Written straight to the device, past the file system, then read back by a fresh mount.
        dev.write(img0.getVolume().getClusterOffset(dcim.getClusters().get(1)), ByteBuffer.wrap(unused));
        final FsDirectory again = mount().getRoot().getEntry("DCIM").getDirectory();
        put(again, "next.jpg", data(100, 12));
        again.flush();
        sh("fsck.exfat", "-n", image.getPath());
        final FsDirectory third = mount().getRoot().getEntry("DCIM").getDirectory();
        // Ten files remain after IMG_10.JPG was removed, plus next.jpg.
        assertEquals(11, names(third).size());
        assertArrayEquals(data(100, 12), read(third, "next.jpg"));
    }
}
