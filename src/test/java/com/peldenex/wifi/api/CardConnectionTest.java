/*
 * Drives DxtWiFi directly through a CardRig, which starts a card on an image and records login
 * messages. The tests check discovery, login, mounting, free space, a dropped card and lost data
 * packets. The full sequence is DEVICE_FOUND, then start with the credentials, then LOGIN_RESULT
 * and DEVICE_READY; tests that only need a mounted card call rig.ready instead. Free space is
 * compared in 512-byte sectors against what mtools or dump.exfat report for the same image.
 */
package com.peldenex.wifi.api;

import static com.peldenex.wifi.api.CardRig.awaitMessage;
import static com.peldenex.wifi.api.CardRig.sh;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Message;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.Random;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.SdDevice;

/**
 * Job 1's card side: DxtWiFi finds the card stand-in, logs in and mounts FAT32 or exFAT.
 */
@RunWith(RobolectricTestRunner.class)
public class CardConnectionTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private CardRig rig;

    @After
    public void tearDown() throws Exception {
        if (rig != null) {
            rig.close();
        }
    }

    @Test
    public void fat32CardIsFoundLoggedInAndMounted() throws Exception {
        File image = CardRig.fat32(tmp.getRoot());
        // The second argument is the password the card accepts; start logs in with admin, so this
        // login succeeds.
        rig = new CardRig(image, "admin");
        Message found = awaitMessage(rig.login, DxtWiFi.DEVICE_FOUND);
        assertEquals("127.0.0.1", ((SdDevice) found.obj).getAddress());
        DxtWiFi.sdCard.start("admin", "admin", "shareFolder");
        // arg1 0 marks the accepted login; the wrong-password test expects 1.
        assertEquals(0, awaitMessage(rig.login, DxtWiFi.LOGIN_RESULT).arg1);
        awaitMessage(rig.login, DxtWiFi.DEVICE_READY);
        CardRig.await(() -> DxtWiFi.sdCard.getRootDirectoryReady());
        assertEquals("127.0.0.1", DxtWiFi.sdCard.getIP());
        assertEquals("FAT32", DxtWiFi.sdCard.getFatType());
        assertEquals(image.length(), DxtWiFi.sdCard.getCapacity());
        // mdir prints free bytes, and dividing by 512 gives sectors; for example, 10240000 bytes
        // free is 20000 sectors.
        assertEquals(CardRig.number(sh("mdir", "-i", image.getPath(), "::"), "([\\d ]+) bytes free") / 512,
                DxtWiFi.sdCard.getFreeSpace());
    }

    @Test
    public void exfatCardIsMounted() throws Exception {
        File image = CardRig.exfat(tmp.getRoot());
        rig = new CardRig(image, "admin");
        rig.ready();
        CardRig.await(() -> DxtWiFi.sdCard.getRootDirectoryReady());
        assertEquals("exFAT", DxtWiFi.sdCard.getFatType());
        String dump = sh("dump.exfat", image.getPath());
        assertEquals(CardRig.number(dump, "Free Clusters:\\s*(\\d+)") * CardRig.number(dump, "Cluster size:\\s*(\\d+)") / 512,
                DxtWiFi.sdCard.getFreeSpace());
    }

    @Test
    public void volumeBehindAnMbrIsMountedFromItsFirstPartition() throws Exception {
        File image = tmp.newFile("mbr.img");
        // The 41M image holds a 40960 KiB FAT32 volume that starts 2048 sectors (1 MiB) in,
        // leaving the first megabyte for the MBR.
        sh("truncate", "-s", "41M", image.getPath());
        sh("mkfs.fat", "-F", "32", "--offset", "2048", image.getPath(), "40960");
        // Writes the first partition entry at 0x1be and the 0x55 0xaa boot signature at 510, so
        // the card sees a partitioned disk and must mount the volume from that partition.
        try (RandomAccessFile f = new RandomAccessFile(image, "rw")) {
            byte[] entry = {0, 0, 0, 0, 0x0c, 0, 0, 0, 0, 8, 0, 0, 0, 0x40, 1, 0};
            f.seek(0x1be);
            f.write(entry);
            f.seek(510);
            f.write(new byte[] {0x55, (byte) 0xaa});
        }
        rig = new CardRig(image, "admin");
        rig.ready();
        // @@1M makes mtools open the volume at the 1 MiB offset where the partition starts.
        assertEquals(CardRig.number(sh("mdir", "-i", image.getPath() + "@@1M", "::"), "([\\d ]+) bytes free") / 512,
                DxtWiFi.sdCard.getFreeSpace());
    }

    @Test
    public void freeSpaceStopsWaitingWhenTheCardIsDropped() throws Exception {
        rig = new CardRig(CardRig.emptyFat32(tmp.getRoot()), "admin");
        rig.ready();
        WiFiSDManager manager = WiFiSDManager.instance;
        manager.prepareFormat();
        // getFreeSpace runs on its own thread, and the sleep gives it time to be waiting on the
        // card. Stopping the card and clearing manager.device must then let it return within 5
        // seconds.
        Thread space = new Thread(() -> DxtWiFi.sdCard.getFreeSpace());
        space.start();
        Thread.sleep(1500);
        // the card goes away and is dropped, as the file system builders drop it
        rig.card.stop();
        manager.device = null;
        space.join(5000);
        assertFalse(space.isAlive());
    }

    @Test
    public void wrongPasswordIsRefusedAndReported() throws Exception {
        rig = new CardRig(CardRig.exfat(tmp.getRoot()), "secret");
        awaitMessage(rig.login, DxtWiFi.DEVICE_FOUND);
        DxtWiFi.sdCard.start("admin", "admin", "shareFolder");
        assertEquals(1, awaitMessage(rig.login, DxtWiFi.LOGIN_RESULT).arg1);
        // The pause gives a refused login time to make the file system ready if it wrongly did,
        // before the assertion.
        Thread.sleep(500);
        assertFalse(DxtWiFi.sdCard.isFileSystemReady());
    }

    @Test
    public void lostDataPacketsAreAskedAgainAndWritesLandOnTheCard() throws Exception {
        File image = CardRig.emptyFat32(tmp.getRoot());
        rig = new CardRig(image, "admin");
        rig.ready();
        // find returns the already recorded DEVICE_FOUND message, whose obj is the SdDevice used
        // for raw reads and writes.
        SdDevice device = (SdDevice) CardRig.find(rig.login, DxtWiFi.DEVICE_FOUND).obj;
        byte[] written = new byte[20000];
        new Random(7).nextBytes(written);
        // Writes 20000 bytes at 40000001, then reads 200000 bytes from 39900001 while the card
        // drops three data packets. The read must still match the image file, so the lost packets
        // were asked for again.
        device.write(40000001L, ByteBuffer.wrap(written));
        rig.card.dropDataPackets(3);
        ByteBuffer read = ByteBuffer.allocate(200000);
        device.read(39900001L, read);
        byte[] expected = new byte[200000];
        try (RandomAccessFile f = new RandomAccessFile(image, "r")) {
            f.seek(39900001L);
            f.readFully(expected);
        }
        assertArrayEquals(expected, read.array());
        byte[] onCard = new byte[20000];
        // The write starts 40000001 − 39900001 = 100000 bytes into the read, so bytes 100000 to
        // 119999 must be the written data.
        System.arraycopy(expected, 100000, onCard, 0, 20000);
        assertArrayEquals(written, onCard);
    }
}
