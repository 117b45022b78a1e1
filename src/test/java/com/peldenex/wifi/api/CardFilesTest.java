/*
 * Mounts an image through start, which also registers recorders for DxtWiFi's directory, file and
 * delete messages. The tests cover folder reads, thumbnails, copying out, writing and deleting,
 * and a write session taken by a second UDP client. Results are checked against the image itself
 * with mtools and fsck, and recorded messages are awaited by their what code. The second client
 * talks to the card on loopback with packets from the unnamed package and checks single reply
 * bytes.
 */
package com.peldenex.wifi.api;

import static com.peldenex.wifi.api.CardRig.awaitMessage;
import static com.peldenex.wifi.api.CardRig.find;
import static com.peldenex.wifi.api.CardRig.sh;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.Message;

import de.waldheinz.fs.FsDirectory;
import de.waldheinz.fs.FsDirectoryEntry;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.AuthenticatePacket;
import unnamed.InitPacket;
import unnamed.Packet;
import unnamed.ResetPacket;
import unnamed.SetAddressPacket;

/**
 * The card's files through DxtWiFi against the card stand-in: folders, thumbnails, copying out,
 * writing, deleting, and the write session shared with another phone.
 */
@RunWith(RobolectricTestRunner.class)
public class CardFilesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private CardRig rig;
    /**
     * Each list is filled by the CardRig.Recorder passed to the matching handler call in start,
     * and searched with awaitMessage and find.
     */
    private final List<Message> dir = new ArrayList<Message>();
    private final List<Message> files = new ArrayList<Message>();
    private final List<Message> deleted = new ArrayList<Message>();

    @After
    public void tearDown() throws Exception {
        if (rig != null) {
            rig.close();
        }
    }

    /**
     * Registers the three recorders before any folder or file request, so no message from the
     * test's calls is missed, and returns the mounted root.
     */
    private FsDirectory start(File image) throws Exception {
        rig = new CardRig(image, "admin");
        rig.ready();
        DxtWiFi.sdCard.addDirectoryHandler(new CardRig.Recorder(dir));
        DxtWiFi.sdCard.addFileHandler(new CardRig.Recorder(files));
        DxtWiFi.sdCard.setdeleteHandler(new CardRig.Recorder(deleted));
        return DxtWiFi.sdCard.getRootDirectory();
    }

    @Test
    public void foldersThumbnailsAndCopiesOfPhotos() throws Exception {
        File image = CardRig.fat32(tmp.getRoot());
        FsDirectory root = start(image);
        FsDirectoryEntry folder = root.getEntry("DCIM").getDirectory().getEntry("100PHOTO");
        DxtWiFi.sdCard.getDirectory(folder);
        // The folder is read asynchronously; the ready message carries the very entry passed in,
        // hence the identity check.
        assertTrue(awaitMessage(dir, DxtWiFi.DIRECTORY_MSG_READY).obj == folder);
        List<String> names = new ArrayList<String>();
        for (FsDirectoryEntry e : folder.getDirectory()) {
            names.add(e.getName());
        }
        assertTrue(names.toString(), names.containsAll(Arrays.asList("IMG_0001.JPG", "IMG_0003.NEF", "CLIP0001.MP4")));

        // The thumbnail is the EXIF one (64x48), not the 320x240 photo scaled (80x60).
        DxtWiFi.sdCard.loadThumb(folder.getDirectory().getEntry("IMG_0001.JPG"));
        // The thumbnail message's obj is a Map whose image key holds the Bitmap.
        Bitmap thumb = (Bitmap) ((Map) awaitMessage(dir, DxtWiFi.DIRECTORY_MSG_THUMBNAIL).obj).get("image");
        assertEquals(64, thumb.getWidth());
        assertEquals(48, thumb.getHeight());

        FsDirectoryEntry photo = folder.getDirectory().getEntry("IMG_0002.JPG");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Copies the whole file from offset 0; the bytes must equal mtools' copy, and a progress
        // message must be recorded before the completion message.
        DxtWiFi.sdCard.writeFileTo(out, photo, 0, photo.getFile().getLength());
        assertArrayEquals(cardFile(image, "IMG_0002.JPG"), out.toByteArray());
        CardRig.await(() -> find(files, DxtWiFi.FILE_MSG_LOADING_COMPLETE) != null);
        assertTrue(files.indexOf(find(files, DxtWiFi.FILE_MSG_LOADING_PROGRESS))
                < files.indexOf(find(files, DxtWiFi.FILE_MSG_LOADING_COMPLETE)));

        byte[] raw = cardFile(image, "IMG_0003.NEF");
        out.reset();
        DxtWiFi.sdCard.writeFileTo(out, folder.getDirectory().getEntry("IMG_0003.NEF"), 0, raw.length);
        // For this NEF file the output is the file without its first 4134 bytes.
        assertArrayEquals(Arrays.copyOfRange(raw, 4134, raw.length), out.toByteArray());
    }

    @Test
    public void writeReadBackAndDeleteOnFat32() throws Exception {
        writeReadBackAndDelete(CardRig.emptyFat32(tmp.getRoot()), "fsck.fat");
    }

    @Test
    public void writeReadBackAndDeleteOnExfat() throws Exception {
        writeReadBackAndDelete(CardRig.exfat(tmp.getRoot()), "fsck.exfat");
    }

    /**
     * Shared by the FAT32 and exFAT tests, with fsck naming the checker for the image. Writing
     * happens between writeDataStart and writeDataStop, with chkPreWriteStatus right after start.
     * The folder and the directory entry are made before the data is written.
     */
    private void writeReadBackAndDelete(File image, String fsck) throws Exception {
        start(image);
        assertTrue(DxtWiFi.sdCard.writeDataStart());
        DxtWiFi.sdCard.chkPreWriteStatus();
        FsDirectory upload = DxtWiFi.sdCard.addDirectory(DxtWiFi.sdCard.getRootDirectory(), "Upload folder").getDirectory();
        byte[] data = new byte[70000];
        new Random(3).nextBytes(data);
        File phoneFile = tmp.newFile();
        Files.write(phoneFile.toPath(), data);
        FsDirectoryEntry entry = DxtWiFi.sdCard.addFile(upload, "A long file name.bin", phoneFile);
        // written as UploadingDialog does, padded to whole sectors: the file keeps 70000 bytes
        DxtWiFi.sdCard.WriteDataToFile(entry.getFile(), 0, ByteBuffer.wrap(Arrays.copyOf(data, 70144)));
        awaitMessage(dir, DxtWiFi.DIRECTORY_MSG_WRITE_FILE_DONE);
        // The folder and the file system are flushed before the session stops, so the image holds
        // the new entries for the read back and fsck.
        upload.flush();
        DxtWiFi.sdCard.flush();
        DxtWiFi.sdCard.writeDataStop();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DxtWiFi.sdCard.writeFileTo(out, "/Upload folder/A long file name.bin", 1);
        assertArrayEquals(data, out.toByteArray());
        sh(fsck, "-n", image.getPath());

        DxtWiFi.sdCard.deleteFile(entry);
        // The delete recorder is awaited for what 1, the code this test takes as a finished
        // delete.
        assertEquals(1, awaitMessage(deleted, 1).what);
        // A fresh walk from the root no longer finds the file.
        assertNull(DxtWiFi.sdCard.getRootDirectory().getEntry("Upload folder").getDirectory().getEntry("A long file name.bin"));
        sh(fsck, "-n", image.getPath());
    }

    @Test
    public void aWriteTheCardRefusesIsReported() throws Exception {
        FsDirectory root = start(CardRig.emptyFat32(tmp.getRoot()));
        File phoneFile = tmp.newFile();
        Files.write(phoneFile.toPath(), new byte[512]);
        FsDirectoryEntry entry = DxtWiFi.sdCard.addFile(root, "A.BIN", phoneFile);
        // With another client holding the write session, the write must fail with arg1 2 and post
        // no done message.
        takeWriteSession();
        DxtWiFi.sdCard.WriteDataToFile(entry.getFile(), 0, ByteBuffer.wrap(new byte[512]));
        assertEquals(2, awaitMessage(dir, DxtWiFi.DIRECTORY_MSG_WRITE_FILE_ERROR).arg1);
        assertNull(find(dir, DxtWiFi.DIRECTORY_MSG_WRITE_FILE_DONE));
    }

    /** Another phone logs in and takes the card's write session, so this phone's writes are refused. */
    static void takeWriteSession() throws Exception {
        // Logs in and resets from its own loopback socket. The test requires byte 14 of the login
        // reply and byte 13 of the reset reply to be 0.
        try (DatagramSocket phone = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            // With a 2 s timeout, receive throws SocketTimeoutException instead of hanging if the
            // card does not answer.
            phone.setSoTimeout(2000);
            assertEquals(0, ask(phone, new AuthenticatePacket("admin", "admin"))[14]);
            assertEquals(0, ask(phone, new ResetPacket())[13]);
        }
    }

    @Test
    public void anotherPhonesWriteSessionIsExclusiveAndReportedAsNewData() throws Exception {
        start(CardRig.emptyFat32(tmp.getRoot()));
        try (DatagramSocket phone = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            phone.setSoTimeout(2000);
            assertEquals(0, ask(phone, new AuthenticatePacket("admin", "admin"))[14]);
            assertEquals(0, ask(phone, new ResetPacket())[13]);
            // While the other client holds the session, this phone cannot start a write session.
            assertFalse(DxtWiFi.sdCard.writeDataStart());
            // The other client's address and init packets count as a write: after it closes, the
            // card reports new data carrying the address value as the last write time, and this
            // phone may write again.
            ask(phone, new SetAddressPacket(1234567890000L));
            ask(phone, new InitPacket());
        }
        awaitMessage(files, DxtWiFi.FILE_MSG_DATA_UPDATED);
        assertEquals(1234567890000L, DxtWiFi.sdCard.getLastWriteDateTime(false));
        assertTrue(DxtWiFi.sdCard.writeDataStart());
        DxtWiFi.sdCard.writeDataStop();
    }

    /**
     * Sends to port 28000 on loopback and returns the whole 1500-byte buffer, so bytes past the
     * reply's length stay zero.
     */
    private static byte[] ask(DatagramSocket phone, Packet packet) throws Exception {
        phone.send(new DatagramPacket(packet.getData(), packet.getLength(), InetAddress.getLoopbackAddress(), 28000));
        DatagramPacket reply = new DatagramPacket(new byte[1500], 1500);
        phone.receive(reply);
        return reply.getData();
    }

    private byte[] cardFile(File image, String name) throws Exception {
        File out = new File(tmp.getRoot(), name);
        // -o lets mcopy overwrite a file left under the same name in the temporary root.
        sh("mcopy", "-o", "-i", image.getPath(), "::/DCIM/100PHOTO/" + name, out.getPath());
        return Files.readAllBytes(out.toPath());
    }
}
