/*
 * Formats small FAT12, FAT16, FAT32 and exFAT images by passing mkfs commands to sh, parses their
 * first sector with FatParameters.parse and checks the computed layout against the image itself.
 * The root directory is located from the parsed fields and the label mkfs wrote there is read
 * back, while cluster counts are compared with the count found in the fsck.fat output. Each test
 * gets a fresh temporary folder that is emptied and removed afterwards.
 */
package unnamed;

import static com.peldenex.wifi.api.CardRig.sh;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Boot sectors made by mkfs.fat / mkfs.exfat: the parsed layout must point at the root directory,
 * where mkfs put the volume label entry.
 */
public class FatParametersTest {
    private File dir;

    @Before
    public void setUp() throws Exception {
        dir = Files.createTempDirectory("fatparams").toFile();
    }

    @After
    public void tearDown() {
        // listFiles returns only the folder's direct files, which is all these tests create; the
        // folder can be deleted only once it is empty.
        for (File f : dir.listFiles()) f.delete();
        dir.delete();
    }

    @Test
    public void fat16LayoutFindsRootDirectory() throws Exception {
        // The null argument is replaced by the image path in image(); mkfs.fat -C takes the size
        // in KiB, so 16384 gives 32768 sectors of 512 bytes.
        File img = image("f16.img", "mkfs.fat", "-F", "16", "-s", "4", "-n", "LBL16", "-C", null, "16384");
        FatParameters p = FatParameters.parse(sector(img, 0));
        assertTrue(p.isFat16());
        assertEquals(4, p.sectorsPerCluster);
        assertEquals(32768, p.totalSectors);
        assertEquals(32, p.rootDirSectors);
        assertEquals(dataClusters(img), p.clusterCount);
        // Cluster numbers start at 2, so lastCluster sits two above the count.
        assertEquals(p.clusterCount + 2, p.lastCluster);
        // On FAT16 the fixed root directory fills the sectors just before dataStart, so its first
        // sector is dataStart minus rootDirSectors.
        assertLabel("LBL16", sector(img, p.dataStart - p.rootDirSectors));
    }

    @Test
    public void fat12With128SectorsPerCluster() throws Exception {
        // 65536 KiB of image, with 128 sectors, 64 KiB, per cluster.
        File img = image("f12.img", "mkfs.fat", "-F", "12", "-s", "128", "-C", null, "65536");
        FatParameters p = FatParameters.parse(sector(img, 0));
        assertEquals(128, p.sectorsPerCluster);
        assertEquals(dataClusters(img), p.clusterCount);
    }

    @Test
    public void fat32LayoutFindsRootCluster() throws Exception {
        File img = image("f32.img", "mkfs.fat", "-F", "32", "-s", "1", "-n", "LBL32", "-C", null, "65536");
        FatParameters p = FatParameters.parse(sector(img, 0));
        assertTrue(p.isFat32());
        assertEquals(0, p.rootDirSectors);
        assertEquals(dataClusters(img), p.clusterCount);
        assertEquals(2, p.rootDirCluster);
        // FAT32 keeps the root in the data area, found by cluster number; cluster 2 is the first,
        // starting at dataStart itself.
        long root = p.dataStart + (long) (p.rootDirCluster - 2) * p.sectorsPerCluster;
        assertLabel("LBL32", sector(img, root));
    }

    @Test
    public void exFatLayoutFindsRootCluster() throws Exception {
        File img = new File(dir, "ex.img");
        try (RandomAccessFile raf = new RandomAccessFile(img, "rw")) {
            raf.setLength(32L << 20);
        }
        // An 8 KiB cluster is 16 sectors of 512 bytes, as the next assertion expects.
        sh("mkfs.exfat", "-c", "8K", "-L", "LBLEX", img.getPath());
        FatParameters p = FatParameters.parse(sector(img, 0));
        assertTrue(p.isExFat());
        assertEquals(16, p.sectorsPerCluster);
        long root = p.clusterHeapOffset + (long) (p.exFatRootCluster - 2) * p.sectorsPerCluster;
        byte[] entry = sector(img, root);
        assertEquals((byte) 0x83, entry[0]); // volume label entry
        // Byte 1 of the label entry counts characters; LBLEX has five, stored as 10 UTF-16LE
        // bytes.
        assertEquals(5, entry[1]);
        assertEquals("LBLEX", new String(entry, 2, 10, "UTF-16LE"));
        // The FAT lies between the boot region and the cluster heap.
        assertTrue(p.fatOffset > 0 && p.fatOffset + p.fatLength <= p.clusterHeapOffset);
    }

    @Test
    public void unknownBootSectorGivesNull() throws Exception {
        // A blank sector matches none of the layouts.
        assertNull(FatParameters.parse(new byte[512]));
    }

    private static void assertLabel(String label, byte[] rootDir) {
        // Label entries pad the name with spaces to 11 bytes.
        assertEquals(String.format("%-11s", label), new String(rootDir, 0, 11));
        assertEquals(0x08, rootDir[11]); // volume label attribute
    }

    private File image(String name, String... cmd) throws Exception {
        File img = new File(dir, name);
        for (int i = 0; i < cmd.length; i++) if (cmd[i] == null) cmd[i] = img.getPath();
        sh(cmd);
        return img;
    }

    /** The data cluster count fsck.fat reports for the image. */
    private static int dataClusters(File img) throws Exception {
        // The text sh returns is searched for the cluster count fsck.fat prints; no match fails
        // the test.
        Matcher m = Pattern.compile("(\\d+) data clusters").matcher(sh("fsck.fat", "-nv", img.getPath()));
        assertTrue(m.find());
        return Integer.parseInt(m.group(1));
    }

    private static byte[] sector(File img, long lba) throws Exception {
        byte[] b = new byte[512];
        try (RandomAccessFile raf = new RandomAccessFile(img, "r")) {
            raf.seek(lba * 512);
            raf.readFully(b);
        }
        return b;
    }
}
