/*
 * Runs each test against real disk images. image() makes a FAT12, FAT16 or FAT32 file with
 * mkfs.fat and remembers it, mtools() fills that last image, and FatLoader mounts it on a
 * FileBlockDevice. Reads are checked against the random bytes copied in. Writes are checked with
 * fsck.fat, mdir and mtype run on the same image, so flush() must come before those tools look at
 * it. run() starts every external tool and returns its exit code and merged output; free() and
 * clusterSize() read values from outside the code under test.
 */
package de.waldheinz.fs.fat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.waldheinz.fs.FileSystem;
import de.waldheinz.fs.FsDirectory;
import de.waldheinz.fs.FsDirectoryEntry;
import de.waldheinz.fs.FsFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import unnamed.FatLoader;
import unnamed.FileBlockDevice;

/**
 * FAT12/16/32 images made with mkfs.fat and filled with mtools, read and written through
 * FatLoader, then checked with fsck.fat and mtools.
 */
public class FatFileSystemTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Pairs of FAT width and image size in KiB, as mkfs.fat takes it; each image is labelled CARD
     * plus the width.
     */
    private static final int[][] TYPES = {{12, 1440}, {16, 20480}, {32, 40960}};
    /**
     * A fixed seed gives the same file contents on every run, so a failure repeats.
     */
    private final Random random = new Random(3);

    @Test
    public void readsTreeWithLongAndShortNamesAndContents() throws Exception {
        for (int[] type : TYPES) {
            File img = image(type[0], type[1]);
            byte[] photo = bytes(5000);
            byte[] jpg = bytes(3000);
            File readme = local("readme.txt", "hello".getBytes());
            // mcopy -m keeps this modification time, which getLastModified must return to the
            // millisecond.
            readme.setLastModified(1262347384000L);
            mtools("mcopy", "-m", readme.getPath(), local("Photo of the day.jpeg", photo).getPath(),
                    local("gone.txt", bytes(10)).getPath(), "::/");
            mtools("mmd", "::/DCIM", "::/DCIM/100CANON");
            mtools("mcopy", local("IMG_0001.JPG", jpg).getPath(), "::/DCIM/100CANON/");
            // Deleting after copying leaves a deleted entry between live ones. The listing must
            // skip it and getEntry must not find it.
            mtools("mdel", "::/gone.txt");

            CountingDevice dev = new CountingDevice(img);
            FileSystem fs = FatLoader.loadFileSystem(dev, true);
            FatFileSystem fat = (FatFileSystem) fs;
            assertEquals(FatType.valueOf("FAT" + type[0]), fat.getFatType());
            assertEquals("CARD" + type[0], fat.getVolumeLabel());
            FsDirectory root = fs.getRoot();
            // Names come back in directory order, with the deleted file left out.
            assertEquals(Arrays.asList("readme.txt", "Photo of the day.jpeg", "DCIM"), names(root));
            if (type[0] == 32) {
                // Mount, root and FSInfo read a few sectors, not the FAT.
                assertTrue(dev.bytesRead + " bytes read", dev.bytesRead < 24 * 512);
                assertEquals(free(img), fs.getFreeClusterCnt());
            }

            FsDirectoryEntry readmeEntry = root.iterator().next();
            // getEntry ignores case and returns the same object the iterator gave, so state set on
            // an entry, such as progress, is seen by later lookups.
            assertSame(readmeEntry, root.getEntry("README.TXT"));
            assertTrue(readmeEntry.isFile());
            assertEquals(1262347384000L, readmeEntry.getLastModified());
            readmeEntry.setProgress(42);
            assertEquals(42, root.getEntry("readme.txt").getProgress());
            // The 8.3 alias mtools gave the long name finds the same entry.
            assertSame(root.getEntry("Photo of the day.jpeg"), root.getEntry("photoo~1.jpe"));
            assertNull(root.getEntry("gone.txt"));

            FsFile photoFile = root.getEntry("photo of the DAY.jpeg").getFile();
            assertEquals(5000, photoFile.getLength());
            assertArrayEquals(photo, read(photoFile, 0, 5000));
            // Reads from inside the file: 2200 bytes starting at offset 700.
            assertArrayEquals(Arrays.copyOfRange(photo, 700, 2900), read(photoFile, 700, 2200));
            ByteBuffer tail = ByteBuffer.allocate(100);
            // Only 10 bytes are left after offset 4990, so the read stops at the end of the file
            // with the buffer at position 10.
            photoFile.read(4990, tail);
            assertEquals(10, tail.position());

            FsDirectoryEntry dcim = root.getEntry("dcim");
            assertTrue(dcim.isDirectory());
            FsDirectory canon = dcim.getDirectory().getEntry("100canon").getDirectory();
            // Two spellings of the subfolder give the same FsDirectory object, whose path keeps
            // the names as they are stored on disk.
            assertSame(canon, dcim.getDirectory().getEntry("100CANON").getDirectory());
            assertEquals("/DCIM/100CANON", canon.getPath());
            FsDirectoryEntry img1 = canon.getEntry("IMG_0001.JPG");
            // getParent returns the directory the entry was found in.
            assertSame(canon, img1.getParent());
            assertArrayEquals(jpg, read(img1.getFile(), 0, 3000));
            dev.close();
        }
    }

    @Test
    public void writesFilesAndFoldersThatFsckAndMtoolsRead() throws Exception {
        for (int[] type : TYPES) {
            File img = image(type[0], type[1]);
            mtools("mmd", "::/old folder", "::/old folder/sub");
            mtools("mcopy", local("a.bin", bytes(9000)).getPath(), "::/old folder/");
            mtools("mcopy", local("b.bin", bytes(4000)).getPath(), "::/old folder/sub/");
            mtools("mcopy", local("delete me.bin", bytes(3000)).getPath(), "::/");
            FileBlockDevice dev = new FileBlockDevice(img);
            FileSystem fs = FatLoader.loadFileSystem(dev, false);
            int cs = clusterSize(img);
            // Free clusters before any write, the base for the counts that follow. getFreeSpace is
            // in 512-byte units; for example, 100 free clusters of 2048 bytes give 400.
            long free = fs.getFreeClusterCnt();
            assertEquals(free * cs / 512, fs.getFreeSpace());

            FsDirectory root = fs.getRoot();
            FsDirectory folder = root.addDirectory("New Folder with a long name").getDirectory();
            assertEquals("/New Folder with a long name", folder.getPath());
            // A new directory takes one cluster.
            assertEquals(free - 1, fs.getFreeClusterCnt());
            // Three clusters plus 100 bytes need 4 clusters, so with the directory 5 are gone. The
            // data is written in two parts, the second extending the file from byte 1000.
            byte[] data = bytes(3 * cs + 100);
            FsFile file = folder.addFile("A file with a long name.bin").getFile();
            file.write(0, ByteBuffer.wrap(data, 0, 1000), false);
            file.write(1000, ByteBuffer.wrap(data, 1000, data.length - 1000), false);
            assertEquals(data.length, file.getLength());
            assertEquals(free - 5, fs.getFreeClusterCnt());
            // This name starts like the previous one, so mtools later lists its short alias ending
            // in ~2.
            folder.addFile("A file with a long name (2).bin").getFile().write(0, ByteBuffer.wrap("txt".getBytes()), true);
            folder.addFile("SHORT.TXT");
            List<String> expected = new ArrayList<String>();
            // Each of the 25 long names takes 3 directory slots (two long-name slots and the short
            // one), 2400 bytes in all, which is more than one 512-byte sector holds.
            for (int i = 0; i < 25; i++) {
                folder.addFile("file number " + i + ".txt");
                expected.add("::/New Folder with a long name/file number " + i + ".txt");
            }
            try {
                // A name that differs from SHORT.TXT only in case counts as a duplicate.
                folder.addFile("short.txt");
                fail("duplicate name added");
            } catch (IOException e) {
                assertEquals("file already exists", e.getMessage());
            }
            // Removes a folder together with its contents, then a file named in different case.
            root.remove("old folder");
            root.remove("DELETE ME.BIN");
            fs.flush();

            assertEquals(0, run("fsck.fat", "-n", img.getPath()).exitCode);
            expected.add(0, "::/New Folder with a long name/");
            expected.add(1, "::/New Folder with a long name/A file with a long name.bin");
            expected.add(2, "::/New Folder with a long name/A file with a long name (2).bin");
            expected.add(3, "::/New Folder with a long name/SHORT.TXT");
            // mdir -b -/ lists recursively, one path per line. Only the new folder and its entries
            // appear, in the order they were added; nothing removed shows up.
            assertEquals(expected, Arrays.asList(mtools("mdir", "-b", "-/", "::/").split("\n")));
            assertArrayEquals(data, run("mtype", "-i", img.getPath(),
                    "::/New Folder with a long name/A file with a long name.bin").out);
            String listing = mtools("mdir", "::/New Folder with a long name");
            assertTrue(listing, listing.contains("AFILEW~2 BIN"));
            // Freed clusters are counted again, and a fresh mount (recount, or FSInfo) agrees.
            long now = fs.getFreeClusterCnt();
            assertEquals(free(img), now);
            assertEquals(now, FatLoader.loadFileSystem(dev, true).getFreeClusterCnt());

            // After another writer, reset() makes the next use read the card again.
            mtools("mcopy", local("external.txt", bytes(10)).getPath(), "::/");
            // The mounted tree still serves its cached root, so it misses the file mtools just
            // added.
            assertNull(root.getEntry("external.txt"));
            fs.reset();
            assertTrue(fs.getRoot().getEntry("external.txt").isFile());
            dev.close();
        }
    }

    @Test
    public void fullVolumeGivesFatFull() throws Exception {
        // A 100 KiB FAT12 image, small enough to fill in one write.
        File img = image(12, 100);
        FileBlockDevice dev = new FileBlockDevice(img);
        FileSystem fs = FatLoader.loadFileSystem(dev, false);
        int cs = clusterSize(img);
        long free = fs.getFreeClusterCnt();
        FsFile file = fs.getRoot().addFile("big.bin").getFile();
        try {
            // Asks for one cluster more than is free. The write must fail, and the count that
            // follows shows it kept no clusters.
            file.write(0, ByteBuffer.allocate((int) (free + 1) * cs), false);
            fail("wrote past the last free cluster");
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("FAT Full"));
        }
        assertEquals(free, fs.getFreeClusterCnt());
        // Exactly the free clusters fit, which leaves zero free space.
        file.write(0, ByteBuffer.wrap(bytes((int) free * cs)), false);
        assertEquals(0, fs.getFreeSpace());
        // n is 1 for one more byte at the end of the file and 0 for a new directory; both need a
        // cluster and must fail the same way.
        for (int n : new int[] {1, 0}) {
            try {
                if (n == 1) {
                    file.write(free * cs, ByteBuffer.allocate(1), false);
                } else {
                    fs.getRoot().addDirectory("more");
                }
                fail("no FAT Full");
            } catch (IOException e) {
                assertTrue(e.getMessage(), e.getMessage().startsWith("FAT Full"));
            }
        }
        fs.flush();
        assertEquals(0, run("fsck.fat", "-n", img.getPath()).exitCode);
        // The failed writes did not change the file's length.
        assertEquals(free * cs, file.getLength());
        fs.getRoot().remove("big.bin");
        // Removing the file returns every cluster it held.
        assertEquals(free, fs.getFreeClusterCnt());
        dev.close();
    }

    /**
     * The image made by the last image() call; mtools() always works on it, so mtools calls must
     * come after the image() they fill.
     */
    private File image;

    private File image(int fat, int kb) throws Exception {
        image = new File(tmp.getRoot(), "fat" + fat + ".img");
        assertEquals(0, run("mkfs.fat", "-C", "-F", "" + fat, "-n", "CARD" + fat, image.getPath(), "" + kb).exitCode);
        return image;
    }

    private String mtools(String cmd, String... args) throws Exception {
        List<String> list = new ArrayList<String>(Arrays.asList(cmd, "-i", image.getPath()));
        list.addAll(Arrays.asList(args));
        Result r = run(list.toArray(new String[0]));
        assertEquals(new String(r.out), 0, r.exitCode);
        return new String(r.out, "UTF-8");
    }

    /**
     * Free clusters as fsck.fat counts them ("n files, used/total clusters").
     */
    private long free(File img) throws Exception {
        String out = new String(run("fsck.fat", "-n", img.getPath()).out);
        // Takes the token after the last " files, ", such as 12/2000 in "3 files, 12/2000
        // clusters", and returns total minus used: 1988.
        String[] counts = out.substring(out.lastIndexOf(" files, ") + 8).trim().split(" ")[0].split("/");
        return Long.parseLong(counts[1]) - Long.parseLong(counts[0]);
    }

    private static int clusterSize(File img) throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(img, "r")) {
            // Reads bytes per sector (two little-endian bytes at offsets 11 and 12) times sectors
            // per cluster (offset 13); left-to-right evaluation keeps that order. For example, 512
            // and 4 give 2048.
            raf.seek(11);
            return (raf.read() | raf.read() << 8) * raf.read();
        }
    }

    private File local(String name, byte[] data) throws IOException {
        // Each file gets its own new folder, so names can repeat and mcopy copies the exact name.
        File f = new File(tmp.newFolder(), name);
        Files.write(f.toPath(), data);
        return f;
    }

    private byte[] bytes(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }

    private static List<String> names(FsDirectory dir) {
        List<String> names = new ArrayList<String>();
        for (FsDirectoryEntry e : dir) {
            names.add(e.getName());
        }
        return names;
    }

    private static byte[] read(FsFile file, long offset, int len) throws IOException {
        ByteBuffer b = ByteBuffer.allocate(len);
        file.read(offset, b);
        // A short read fails here instead of returning a half-filled array.
        assertEquals(len, b.position());
        return b.array();
    }

    private static final class Result {
        int exitCode;
        byte[] out;
    }

    private static Result run(String... cmd) throws Exception {
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
        // Tells mtools to skip its sanity checks of the image.
        pb.environment().put("MTOOLS_SKIP_CHECK", "1");
        Process p = pb.start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The output is read to its end before waitFor, so a tool with a lot of output never
        // blocks on a full pipe.
        try (InputStream in = p.getInputStream()) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        }
        Result r = new Result();
        r.exitCode = p.waitFor();
        r.out = out.toByteArray();
        return r;
    }

    /**
     * Counts the bytes asked for in every read, to limit how much of the image a mount may touch.
     */
    private static final class CountingDevice extends FileBlockDevice {
        long bytesRead;

        CountingDevice(File image) throws IOException {
            super(image);
        }

        @Override
        public void read(long devOffset, ByteBuffer dest) throws IOException {
            bytesRead += dest.remaining();
            super.read(devOffset, dest);
        }
    }
}
