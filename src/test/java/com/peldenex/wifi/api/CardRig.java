package com.peldenex.wifi.api;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import card.CardStandIn;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.RuntimeEnvironment;

/**
 * Test rig: a card image, the card stand-in serving it, and DxtWiFi started against it with a
 * login handler that records its messages. The card's ports (28000, 28001) are the machine's, so
 * a rig holds a file lock in the temp folder while it lives: test runs side by side take turns
 * (waiting 10 minutes at most).
 */
public class CardRig {
    public final File image;
    public final CardStandIn card;
    public final List<Message> login = new ArrayList<Message>();
    private final FileChannel lock;

    public CardRig(File image, String password) throws IOException {
        this.image = image;
        // The lock is taken before the card starts, so two runs never contend for ports 28000 and
        // 28001.
        lock = takeTurn();
        card = new CardStandIn(image, "admin", password);
        try {
            card.start();
        } catch (IOException e) {
            // A failed start must give the turn back, or the next run would wait out the full 10
            // minutes.
            lock.close();
            throw e;
        }
        DxtWiFi.startSDCard(RuntimeEnvironment.getApplication());
        DxtWiFi.sdCard.addLoginHandler(new Recorder(login));
    }

    /** Takes this run's turn on the card ports: the file lock, waited for 10 minutes at most. */
    public static FileChannel takeTurn() throws IOException {
        FileChannel lock = FileChannel.open(new File(System.getProperty("java.io.tmpdir"), "wsd-card-rig.lock").toPath(),
                StandardOpenOption.CREATE, StandardOpenOption.WRITE);
        long end = System.currentTimeMillis() + 600000;
        // tryLock gives null while another process holds the lock; 600000 ms is the 10 minutes,
        // polled every 200 ms.
        while (lock.tryLock() == null && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        }
        return lock;
    }

    /** The card image of stubs/make-card-image.sh (FAT32, photos, a video). */
    public static File fat32(File dir) throws IOException {
        File f = new File(dir, "fat32.img");
        sh("stubs/make-card-image.sh", f.getPath());
        return f;
    }

    /** An empty 40 MiB FAT32 image. */
    public static File emptyFat32(File dir) throws IOException {
        File f = new File(dir, "empty.img");
        sh("truncate", "-s", "40M", f.getPath());
        sh("mkfs.fat", "-F", "32", f.getPath());
        return f;
    }

    public static File exfat(File dir) throws IOException {
        File f = new File(dir, "exfat.img");
        sh("truncate", "-s", "64M", f.getPath());
        sh("mkfs.exfat", f.getPath());
        return f;
    }

    public static String sh(String... cmd) throws IOException {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // All output is read before waitFor, so a child filling its pipe cannot block it; stderr
        // is merged into the same text.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        try {
            if (p.waitFor() != 0) {
                throw new IOException(String.join(" ", cmd) + ": " + out);
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        return out;
    }

    /** The number the regex's group 1 finds in text, spaces dropped ("40 968 704" is 40968704). */
    public static long number(String text, String regex) {
        Matcher m = Pattern.compile(regex).matcher(text);
        if (!m.find()) {
            throw new AssertionError(regex + " not in " + text);
        }
        // Every non-digit is dropped, so group 1 may hold spaces; it must hold at least one digit
        // or parseLong throws.
        return Long.parseLong(m.group(1).replaceAll("\\D", ""));
    }

    /** Runs the main looper until the condition holds (20 s at most). */
    public static void await(BooleanSupplier condition) {
        await(20, condition);
    }

    /** Runs the main looper until the condition holds (seconds at most). */
    public static void await(int seconds, BooleanSupplier condition) {
        // The product is a long, so a large seconds value does not overflow int.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // Recorder handlers run only when the main looper is idled; the sleep gives the card's
            // threads time between turns.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The first recorded message with this code, waiting for it. */
    public static Message awaitMessage(List<Message> messages, int what) {
        await(() -> find(messages, what) != null);
        // await only reports a boolean, so the message is looked up again; the first match with
        // this code wins.
        return find(messages, what);
    }

    public static Message find(List<Message> messages, int what) {
        // Same lock as Recorder.handleMessage, which adds from the looper.
        synchronized (messages) {
            for (Message m : messages) {
                if (m.what == what) {
                    return m;
                }
            }
        }
        return null;
    }

    /** Logs in and waits until the file system is built. */
    public void ready() throws IOException {
        awaitMessage(login, DxtWiFi.DEVICE_FOUND);
        DxtWiFi.sdCard.start("admin", "admin", "shareFolder");
        awaitMessage(login, DxtWiFi.DEVICE_READY);
    }

    public void close() throws IOException {
        // Order matters: close the device, stop the card, and release the lock last, so the next
        // run gets the ports free.
        if (DxtWiFi.sdCard != null) {
            DxtWiFi.sdCard.closeDevice();
        }
        card.stop();
        lock.close();
    }

    /** A main-looper handler that keeps a copy of each message. */
    public static class Recorder extends Handler {
        final List<Message> messages;

        public Recorder(List<Message> messages) {
            super(Looper.getMainLooper());
            this.messages = messages;
        }

        @Override
        public void handleMessage(Message msg) {
            synchronized (messages) {
                // A copy is kept because the looper recycles the original after handleMessage
                // returns.
                messages.add(Message.obtain(msg));
            }
        }
    }
}
