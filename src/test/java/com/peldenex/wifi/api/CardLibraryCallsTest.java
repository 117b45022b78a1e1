/*
 * Builds a small FAT32 card with mtools, starts it through CardRig and records file and directory
 * messages. It then calls DxtWiFi directly: new-file scans relative to a write start time, queued
 * loads to the phone and their cancelling, folder comparison, cancelled folder reads, video checks
 * and logins. start makes and mounts the image and sets root, entry walks a path from root, and of
 * filters recorded messages by code under the list's lock. bytes is seeded with the length, so a
 * length always gives the same contents and the expected data can be rebuilt.
 */
package com.peldenex.wifi.api;

import static com.peldenex.wifi.api.CardRig.awaitMessage;
import static com.peldenex.wifi.api.CardRig.sh;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.os.Message;

import de.waldheinz.fs.FsDirectory;
import de.waldheinz.fs.FsDirectoryEntry;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 19: the DxtWiFi calls no screen makes, against the card stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CardLibraryCallsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private CardRig rig;
    private final List<Message> files = new ArrayList<Message>();
    private final List<Message> dir = new ArrayList<Message>();
    private FsDirectory root;

    @After
    public void tearDown() throws Exception {
        if (rig != null) {
            rig.close();
        }
    }

    /** Files (name, date, length) put on an empty FAT32 card with their dates kept. */
    private void start(Object... spec) throws Exception {
        File image = CardRig.emptyFat32(tmp.getRoot());
        // mmd makes every folder the specs put files into, each parent before its children.
        sh("mmd", "-i", image.getPath(), "::/DCIM", "::/DCIM/A", "::/DCIM/B", "::/COPY", "::/COPY/A");
        // spec is read in triples of card path, day and length. Each file gets its modification
        // time at noon UTC of that day, and mcopy -m keeps that time on the card.
        for (int i = 0; i < spec.length; i += 3) {
            File f = tmp.newFile();
            Files.write(f.toPath(), bytes((Integer) spec[i + 2]));
            Files.setLastModifiedTime(f.toPath(), FileTime.from(Instant.parse(spec[i + 1] + "T12:00:00Z")));
            sh("mcopy", "-m", "-i", image.getPath(), f.getPath(), "::" + spec[i]);
        }
        rig = new CardRig(image, "admin");
        rig.ready();
        DxtWiFi.sdCard.addFileHandler(new CardRig.Recorder(files));
        DxtWiFi.sdCard.addDirectoryHandler(new CardRig.Recorder(dir));
        root = DxtWiFi.sdCard.getRootDirectory();
    }

    private static byte[] bytes(int length) {
        byte[] b = new byte[length];
        // Seeding with the length lets bytes(70000) rebuild SMALL.BIN's contents in the load test.
        new Random(length).nextBytes(b);
        return b;
    }

    /** The recorded messages with this code. */
    private static List<Message> of(List<Message> messages, int what) {
        // The list is locked while the stream runs, since the recorders may add to it from another
        // thread.
        synchronized (messages) {
            return messages.stream().filter(m -> m.what == what).collect(Collectors.toList());
        }
    }

    private FsDirectoryEntry entry(String path) throws Exception {
        FsDirectory d = root;
        // path must start with a slash, which substring drops; every name but the last is opened
        // as a folder. For example, /DCIM/B/MID.JPG walks DCIM, then B, and returns MID.JPG's
        // entry.
        String[] names = path.substring(1).split("/");
        for (int i = 0; i < names.length - 1; i++) {
            d = d.getEntry(names[i]).getDirectory();
        }
        return d.getEntry(names[names.length - 1]);
    }

    @Test
    public void newestFileAndItsFolderSinceTheWriteTime() throws Exception {
        start("/OLD.TXT", "2020-01-01", 10, "/DCIM/A/MID.JPG", "2021-06-01", 20,
                "/DCIM/B/NEW.JPG", "2022-03-03", 30, "/DCIM/A/LATE.JPG", "2021-09-01", 40);
        // Only files dated after this time count: OLD.TXT falls before it, and NEW.JPG is the
        // newest of the other three.
        DxtWiFi.sdCard.setWriteFileStartTime(Instant.parse("2021-05-01T00:00:00Z").toEpochMilli());
        // FindNewFileThread reports the newest file as a load at 0 %; it copies nothing
        DxtWiFi.sdCard.loadNewShotImage(800, 600);
        Message shot = awaitMessage(files, DxtWiFi.FILE_MSG_LOADING_PROGRESS);
        assertEquals("NEW.JPG", ((FsDirectoryEntry) shot.obj).getName());
        assertEquals(0, shot.arg1);

        DxtWiFi.sdCard.getNewFile();
        // The scan reports the folder holding the newest file, /DCIM/B.
        assertEquals("/DCIM/B", ((FsDirectory) awaitMessage(files, DxtWiFi.FILE_MSG_FILE_SCAN).obj).getPath());

        // nothing written since: the scan reports no folder
        synchronized (files) {
            files.clear();
        }
        // The new start time is later than every file, so the scan's obj is null.
        DxtWiFi.sdCard.setWriteFileStartTime(Instant.parse("2023-01-01T00:00:00Z").toEpochMilli());
        DxtWiFi.sdCard.loadNewReceiveFile();
        assertNull(awaitMessage(files, DxtWiFi.FILE_MSG_FILE_SCAN).obj);
    }

    @Test
    public void loadFileCopiesIntoThePhoneFolderAndCancelStopsOrDropsALoad() throws Exception {
        start("/BIG.BIN", "2019-01-01", 6 << 20, "/OTHER.BIN", "2019-01-01", 1000, "/SMALL.BIN", "2019-01-01", 70000);
        FsDirectoryEntry big = entry("/BIG.BIN");
        FsDirectoryEntry other = entry("/OTHER.BIN");
        FsDirectoryEntry small = entry("/SMALL.BIN");
        List<Message> bigMsgs = new ArrayList<Message>();
        List<Message> otherMsgs = new ArrayList<Message>();
        List<Message> smallMsgs = new ArrayList<Message>();
        // Three loads are queued in order big, other, small.
        DxtWiFi.sdCard.loadFile(big, new CardRig.Recorder(bigMsgs), 6 << 20);
        DxtWiFi.sdCard.loadFile(other, new CardRig.Recorder(otherMsgs), 1000);
        DxtWiFi.sdCard.loadFile(small, new CardRig.Recorder(smallMsgs), 70000);
        // other is cancelled while still queued; it is dropped without posting any message.
        DxtWiFi.sdCard.cancelFileLoading(other);
        // Waits until big is the load in progress, so the cancel stops a running load rather than
        // a queued one.
        CardRig.await(() -> WiFiSDManager.fileLoading.get() && WiFiSDManager.loadingEntry == big);
        DxtWiFi.sdCard.cancelFileLoading(big);
        Message cancelled = awaitMessage(bigMsgs, DxtWiFi.FILE_MSG_LOADING_ERROR);
        // A cancelled running load reports error code 1002 with obj Cancel.
        assertEquals(1002, cancelled.arg1);
        assertEquals("Cancel", cancelled.obj);

        awaitMessage(smallMsgs, DxtWiFi.FILE_MSG_LOADING_COMPLETE);
        File phone = new File(Environment.getExternalStorageDirectory(), "shareFolder");
        // Loads land in shareFolder under external storage with a leading underscore, so SMALL.BIN
        // becomes _SMALL.BIN, byte for byte.
        assertArrayEquals(bytes(70000), Files.readAllBytes(new File(phone, "_SMALL.BIN").toPath()));
        // Neither cancelled load leaves a file behind.
        assertFalse(new File(phone, "_BIG.BIN").exists());
        assertFalse(new File(phone, "_OTHER.BIN").exists());
        assertTrue(otherMsgs.isEmpty());
    }

    @Test
    public void aLoadThatCannotWriteThePhoneFileReportsAnError() throws Exception {
        start("/SMALL.BIN", "2019-01-01", 1000);
        // a file stands where the phone folder should be
        File phone = new File(Environment.getExternalStorageDirectory(), "shareFolder");
        phone.getParentFile().mkdirs();
        assertTrue(phone.createNewFile());
        List<Message> msgs = new ArrayList<Message>();
        DxtWiFi.sdCard.loadFile(entry("/SMALL.BIN"), new CardRig.Recorder(msgs), 1000);
        // The load cannot create its phone file, reports the same 1002 code as a cancel, and
        // clears fileLoading.
        assertEquals(1002, awaitMessage(msgs, DxtWiFi.FILE_MSG_LOADING_ERROR).arg1);
        assertFalse(WiFiSDManager.fileLoading.get());
    }

    @Test
    public void foldersComparedReadsCancelledVideosCheckedAndLogin() throws Exception {
        start("/DCIM/A/MID.JPG", "2021-06-01", 20, "/COPY/A/MID.JPG", "2021-06-01", 20,
                "/DCIM/B/MID.JPG", "2021-06-01", 21, "/DCIM/B/CLIP.MP4", "2021-06-01", 30);
        FsDirectoryEntry a = entry("/DCIM/A");
        FsDirectoryEntry b = entry("/DCIM/B");
        FsDirectoryEntry copy = entry("/COPY/A");
        // A and its copy hold the same MID.JPG, while B's MID.JPG is 21 bytes long and B also
        // holds CLIP.MP4.
        assertTrue(DxtWiFi.sdCard.compareDirectory(a.getDirectory(), copy.getDirectory()));
        assertFalse(DxtWiFi.sdCard.compareDirectory(a.getDirectory(), b.getDirectory()));

        DxtWiFi.sdCard.getDirectory(a);
        DxtWiFi.sdCard.getDirectory(b);
        // b is cancelled right after being queued behind a.
        DxtWiFi.sdCard.cancelDirectoryReading(b);
        DxtWiFi.sdCard.getDirectory(copy);
        // a read cancelled while queued is dropped; the folder queued after it is read
        CardRig.await(() -> of(dir, DxtWiFi.DIRECTORY_MSG_READY).size() >= 2);
        // Ready messages arrive for a and then copy, in request order, and none arrives for b.
        assertEquals(List.of(a, copy), of(dir, DxtWiFi.DIRECTORY_MSG_READY).stream().map(m -> m.obj).collect(Collectors.toList()));

        FsDirectoryEntry clip = entry("/DCIM/B/CLIP.MP4");
        DxtWiFi.sdCard.checkVideoStreamability(clip);
        DxtWiFi.sdCard.checkVideoStreamability(entry("/DCIM/B/MID.JPG"));
        DxtWiFi.sdCard.checkVideoStreamability(b);
        // The three checks answer in call order: the clip gives arg1 1, and the JPEG and the
        // folder give 0.
        CardRig.await(() -> of(files, DxtWiFi.FILE_MSG_VIDEO_STREAMING_CAPABILITY).size() == 3);
        List<Message> videos = of(files, DxtWiFi.FILE_MSG_VIDEO_STREAMING_CAPABILITY);
        assertEquals(List.of(1, 0, 0), videos.stream().map(m -> m.arg1).collect(Collectors.toList()));
        assertSame(clip, videos.get(0).obj);

        // Counts the login results already recorded, so the two new ones can be found by index.
        int logins = of(rig.login, DxtWiFi.LOGIN_RESULT).size();
        DxtWiFi.sdCard.authenticate("admin", "wrong");
        CardRig.await(() -> of(rig.login, DxtWiFi.LOGIN_RESULT).size() == logins + 1);
        DxtWiFi.sdCard.authenticate("admin", "admin");
        CardRig.await(() -> of(rig.login, DxtWiFi.LOGIN_RESULT).size() == logins + 2);
        // The wrong password yields 1 and the right one 0.
        assertEquals(1, of(rig.login, DxtWiFi.LOGIN_RESULT).get(logins).arg1);
        assertEquals(0, of(rig.login, DxtWiFi.LOGIN_RESULT).get(logins + 1).arg1);
    }
}
