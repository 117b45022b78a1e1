/*
 * Drives the app from Splash to MainMenu against a CardStandIn card serving a FAT32 or exFAT image
 * made by CardRig, then checks the found-device toast and the space line MainMenu shows. Each test
 * builds its image in a fresh temporary folder and starts the card on it. It waits through
 * Screens.awaitSpace before asserting, and tearDown closes whichever card the test started. The
 * expected total is always the image file's length.
 */
package com.mellania.wsd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.peldenex.wifi.api.CardRig;

import card.CardStandIn;

import java.io.File;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Job 1 through the screens: Splash, then MainMenu finds the card, logs in, mounts it and shows
 * "device found" with the IP and the free/total space.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private CardStandIn card;

    @After
    public void tearDown() throws Exception {
        Screens.close(card);
    }

    @Test
    public void fat32CardIsFoundAndItsSpaceShown() throws Exception {
        // For FAT32 the expected free bytes come from Screens.fatFree on the same image.
        File image = CardRig.fat32(tmp.getRoot());
        card = Screens.card(image);
        MainMenu menu = Screens.launch().get();
        Screens.awaitSpace(menu);
        // The toast is the device_found string with the card's loopback address appended, since
        // the card is reached on 127.0.0.1.
        assertTrue(ShadowToast.showedToast(menu.getString(R.string.device_found) + "127.0.0.1"));
        assertEquals(Screens.spaceText(menu, Screens.fatFree(image), image.length()), Screens.spaceText(menu));
    }

    @Test
    public void exfatCardIsFoundAndItsSpaceShown() throws Exception {
        File image = CardRig.exfat(tmp.getRoot());
        card = Screens.card(image);
        // a phone without a mobile radio
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the mobile network info makes the launch path run on a phone that reports no
        // mobile network.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        MainMenu menu = Screens.launch().get();
        Screens.awaitSpace(menu);
        String dump = CardRig.sh("dump.exfat", image.getPath());
        // Free bytes are free clusters times cluster size, as dump.exfat prints them; for example,
        // 1000 free clusters of 4096 bytes give 4096000.
        long free = CardRig.number(dump, "Free Clusters:\\s*(\\d+)") * CardRig.number(dump, "Cluster size:\\s*(\\d+)");
        assertEquals(Screens.spaceText(menu, free, image.length()), Screens.spaceText(menu));
    }
}
