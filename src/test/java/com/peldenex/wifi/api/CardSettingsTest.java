package com.peldenex.wifi.api;

import static com.peldenex.wifi.api.CardRig.awaitMessage;
import static com.peldenex.wifi.api.CardRig.sh;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.Message;

import com.peldenex.wifi.protocol.WiFiInfo;
import com.peldenex.wifi.protocol.WiFiInfoSSID;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.SdDeviceListener;

/**
 * The card's Wi-Fi settings, mode switch, logo, format and polling through DxtWiFi against the
 * card stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CardSettingsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Null until a test's CardRig constructor returns; tearDown then has nothing to close.
     */
    private CardRig rig;
    /**
     * Filled by each test's handler Recorder, which adds under this list's lock, so code that
     * reads it locks it too.
     */
    private final List<Message> messages = new ArrayList<Message>();

    @After
    public void tearDown() throws Exception {
        if (rig != null) {
            rig.close();
        }
    }

    @Test
    public void wifiSettingsAreQueriedAndChangedAndTheModeSwitched() throws Exception {
        rig = new CardRig(CardRig.emptyFat32(tmp.getRoot()), "admin");
        rig.card.setApMode(false);
        rig.ready();
        assertFalse(DxtWiFi.sdCard.isAPMode());
        DxtWiFi.sdCard.setInfoHandler(new CardRig.Recorder(messages));
        DxtWiFi.sdCard.getWifiInfo();
        assertEquals("WSD-CARD", ((WiFiInfo) awaitMessage(messages, DxtWiFi.INFO_MSG_READY).obj).getApSSID().getName());

        WiFiInfo changed = WiFiInfo.createNew();
        changed.setApSSID(new WiFiInfoSSID("My card", "new key 42"));
        changed.setUsername("admin");
        changed.setPassword("admin");
        DxtWiFi.sdCard.updateWiFiInfo(changed);
        // An update is answered with an INFO_MSG_READY message of its own, so a second one marks
        // the update as done; the next query makes three.
        CardRig.await(() -> count(DxtWiFi.INFO_MSG_READY) == 2);
        DxtWiFi.sdCard.getWifiInfo();
        CardRig.await(() -> count(DxtWiFi.INFO_MSG_READY) == 3);
        // The newest message is taken as the third query's answer, because the wait ran only until
        // that third INFO_MSG_READY arrived.
        WiFiInfo now = (WiFiInfo) messages.get(messages.size() - 1).obj;
        assertEquals("My card", now.getApSSID().getName());
        assertEquals("new key 42", now.getApSSID().getKey());

        // OP_MODE_CHANGED only says the swap was done; the new mode is read from the query that
        // follows.
        DxtWiFi.sdCard.SwapWiFiOPMode(false, 0);
        awaitMessage(messages, DxtWiFi.OP_MODE_CHANGED);
        DxtWiFi.sdCard.getWifiInfo();
        CardRig.await(() -> count(DxtWiFi.INFO_MSG_READY) == 4);
        assertEquals(WiFiInfo.WIFI_MODE_AP, ((WiFiInfo) messages.get(messages.size() - 1).obj).getWifiMode());
    }

    @Test
    public void theCardsLogoIsReadAndShown() throws Exception {
        // Random pixels from a fixed seed hardly compress, so the PNG is the same, and larger than
        // 4096 bytes, on every run.
        BufferedImage noise = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        Random random = new Random(5);
        for (int y = 0; y < 48; y++) {
            for (int x = 0; x < 64; x++) {
                noise.setRGB(x, y, random.nextInt());
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(noise, "png", png);
        assertTrue(png.size() > 4096);
        rig = new CardRig(CardRig.emptyFat32(tmp.getRoot()), "admin");
        rig.card.setLogo(png.toByteArray());
        // Hung on before ready(), so the recorder is already in place however early the logo
        // message (what 1, a Bitmap in obj) comes.
        DxtWiFi.sdCard.setLogoDisplayHandler(new CardRig.Recorder(messages));
        rig.ready();
        assertTrue(DxtWiFi.sdCard.isSupportLogo());
        Bitmap logo = (Bitmap) awaitMessage(messages, 1).obj;
        assertEquals(64, logo.getWidth());
        assertEquals(48, logo.getHeight());
    }

    @Test
    public void formatLeavesAnEmptyFat32CardMountedAgain() throws Exception {
        File image = tmp.newFile("big.img");
        // A 2100 MiB exFAT image, so the FAT32 type checked after formatting can only come from
        // formatSDCard.
        sh("truncate", "-s", "2100M", image.getPath());
        sh("mkfs.exfat", image.getPath());
        rig = new CardRig(image, "admin");
        rig.ready();
        DxtWiFi.sdCard.setFormatHandler(new CardRig.Recorder(messages));
        DxtWiFi.sdCard.formatSDCard();
        // Waits until the newest format message has arg1 equal to arg2, with arg1 above zero.
        CardRig.await(() -> {
            synchronized (messages) {
                return !messages.isEmpty() && messages.get(messages.size() - 1).arg1 > 0
                        && messages.get(messages.size() - 1).arg1 == messages.get(messages.size() - 1).arg2;
            }
        });
        // The login list already holds one DEVICE_READY from ready(); a second one means the card
        // came up again after the format.
        CardRig.await(() -> countIn(rig.login, DxtWiFi.DEVICE_READY) == 2);
        assertEquals("FAT32", DxtWiFi.sdCard.getFatType());
        assertFalse(DxtWiFi.sdCard.getRootDirectory().iterator().hasNext());
        sh("fsck.fat", "-n", image.getPath());
        // mdir reports free bytes, possibly with spaces between digit groups. Divided by 512 this
        // must equal getFreeSpace; for example, 2 097 152 bytes free gives 4096.
        assertEquals(CardRig.number(sh("mdir", "-i", image.getPath(), "::"), "([\\d ]+) bytes free") / 512,
                DxtWiFi.sdCard.getFreeSpace());
    }

    @Test
    public void formatStopsWhenTheCardIsNotReadyOrAWriteFails() throws Exception {
        rig = new CardRig(CardRig.emptyFat32(tmp.getRoot()), "admin");
        // Waits only for DEVICE_FOUND and skips ready(), so the first format runs before login.
        awaitMessage(rig.login, DxtWiFi.DEVICE_FOUND);
        DxtWiFi.sdCard.setFormatHandler(new CardRig.Recorder(messages));
        // not logged in yet: reported as failed, and no progress follows
        DxtWiFi.sdCard.formatSDCard();
        awaitMessage(messages, 0);
        // Keeps running the looper for a full second, so a stray progress message has time to be
        // recorded before the count.
        long end = System.currentTimeMillis() + 1000;
        CardRig.await(() -> System.currentTimeMillis() > end);
        assertEquals(0, count(1));

        rig.ready();
        CardFilesTest.takeWriteSession();
        // Drops the first round's failure, so awaitMessage and count see only the second format's
        // messages.
        synchronized (messages) {
            messages.clear();
        }
        // Now logged in, and after CardFilesTest.takeWriteSession, the format must record exactly
        // one what-1 message along with the what-0 failure.
        DxtWiFi.sdCard.formatSDCard();
        awaitMessage(messages, 0);
        assertEquals(1, count(1));
    }

    @Test
    public void aWifiQueryTheCardLeavesUnansweredIsReported() throws Exception {
        rig = new CardRig(CardRig.emptyFat32(tmp.getRoot()), "admin");
        rig.ready();
        List<Object> errors = Collections.synchronizedList(new ArrayList<Object>());
        // A dynamic proxy stands in for SdDeviceListener. It keeps the first argument of each
        // onDeviceError call and returns null for every method.
        WiFiSDManager.instance.addDeviceListener((SdDeviceListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {SdDeviceListener.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onDeviceError")) {
                        errors.add(args[0]);
                    }
                    return null;
                }));
        rig.card.stop();
        CardRig.await(15, () -> errors.contains(100));
    }

    @Test
    public void pollingReportsACardThatStopsAnswering() throws Exception {
        rig = new CardRig(CardRig.emptyFat32(tmp.getRoot()), "admin");
        rig.card.setApMode(false);
        rig.ready();
        DxtWiFi.sdCard.addDevHandler(new CardRig.Recorder(messages));
        DxtWiFi.sdCard.enablePollingWSD(true);
        // For five seconds the card still answers, and polling must report nothing to the device
        // handler.
        long answered = System.currentTimeMillis() + 5000;
        CardRig.await(() -> System.currentTimeMillis() > answered);
        assertTrue(messages.isEmpty());
        rig.card.stop();
        awaitMessage(messages, 0);
        // Polling is switched off at the end of the test, before tearDown closes the device.
        DxtWiFi.sdCard.enablePollingWSD(false);
    }

    private int count(int what) {
        return countIn(messages, what);
    }

    /**
     * Locks the list as Recorder does while adding, so a count never sees a list that is being
     * changed.
     */
    private static int countIn(List<Message> list, int what) {
        int n = 0;
        synchronized (list) {
            for (Message m : list) {
                if (m.what == what) {
                    n++;
                }
            }
        }
        return n;
    }
}
