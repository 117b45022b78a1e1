package com.mellania.wsd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.peldenex.wifi.api.CardRig;

import card.CardStandIn;

import java.io.File;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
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
        File image = CardRig.fat32(tmp.getRoot());
        card = Screens.card(image);
        MainMenu menu = Screens.launch().get();
        Screens.awaitSpace(menu);
        assertTrue(ShadowToast.showedToast(menu.getString(R.string.device_found) + "127.0.0.1"));
        long free = Long.parseLong(CardRig.sh("mdir", "-i", image.getPath(), "::").replaceAll("(?s).*?([\\d ]+) bytes free.*", "$1").replace(" ", ""));
        assertEquals(spaceText(menu, free, image.length()), Screens.spaceText(menu));
    }

    @Test
    public void exfatCardIsFoundAndItsSpaceShown() throws Exception {
        File image = CardRig.exfat(tmp.getRoot());
        card = Screens.card(image);
        MainMenu menu = Screens.launch().get();
        Screens.awaitSpace(menu);
        String dump = CardRig.sh("dump.exfat", image.getPath());
        long free = number(dump, "Free Clusters:\\s*(\\d+)") * number(dump, "Cluster size:\\s*(\\d+)");
        assertEquals(spaceText(menu, free, image.length()), Screens.spaceText(menu));
    }

    /** The text MainMenu.showSpace makes for these byte counts (GB, two decimals below 10). */
    private static String spaceText(MainMenu menu, long free, long total) {
        return menu.getString(R.string.show_space_remian) + "\n" + gb(free) + " GB\n"
                + menu.getString(R.string.show_space_total) + "\n" + gb(total) + " GB";
    }

    private static String gb(long bytes) {
        return String.valueOf((float) Math.round((float) bytes / 1024 / 1024 / 1024 * 100) / 100);
    }

    private static long number(String text, String regex) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile(regex).matcher(text);
        m.find();
        return Long.parseLong(m.group(1));
    }
}
