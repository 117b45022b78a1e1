package com.mellania.wsd;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.peldenex.wifi.api.CardRig;
import com.peldenex.wifi.api.DxtWiFi;

import card.CardStandIn;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Test helper: Android's part of the start (permissions, Splash, MainMenu) against the card
 * stand-in, which logs in with the app's default account (empty name and password).
 */
public class Screens {
    /**
     * Held from card() until close(), so only one test at a time uses the card ports.
     */
    private static FileChannel lock;

    /** Starts the stand-in on the image, taking turns on the card ports as CardRig does. */
    public static CardStandIn card(File image) throws IOException {
        lock = CardRig.takeTurn();
        CardStandIn card = new CardStandIn(image, "", "");
        try {
            card.start();
        } catch (IOException e) {
            lock.close();
            throw e;
        }
        return card;
    }

    /** As launch(true). */
    public static ActivityController<MainMenu> launch() {
        return launch(true);
    }

    /**
     * Grants Splash's permissions, launches it and follows it to MainMenu; with cardFound, once
     * Splash's link has found the card. (Found while MainMenu opens its Wi-Fi picker, between its
     * check and the picker's login handler, the card is not logged in until the user acts.)
     */
    public static ActivityController<MainMenu> launch(boolean cardFound) {
        Application app = RuntimeEnvironment.getApplication();
        // Every permission is granted before Splash starts, so it never stops to ask for one.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.WAKE_LOCK,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.CHANGE_NETWORK_STATE, Manifest.permission.CHANGE_WIFI_MULTICAST_STATE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        // Splash has finished once it has started its next activity.
        CardRig.await(() -> shadowOf(splash).peekNextStartedActivity() != null);
        if (cardFound) {
            CardRig.await(() -> DxtWiFi.sdCard.isCardConnected());
        }
        Intent next = shadowOf(splash).getNextStartedActivity();
        return Robolectric.buildActivity(MainMenu.class, next).setup();
    }

    public static String spaceText(MainMenu menu) {
        return ((TextView) menu.findViewById(R.id.textTotalCapa)).getText().toString();
    }

    /** Waits until the menu shows the card's space (the card is logged in and mounted). */
    public static void awaitSpace(MainMenu menu) {
        String remain = menu.getString(R.string.show_space_remian);
        try {
            // Both must hold: the space text is shown and MainMenu is no longer busy.
            CardRig.await(() -> spaceText(menu).startsWith(remain) && !MainMenu.isBusy);
        } catch (AssertionError e) {
            // Rethrown with the menu text and link state, so a timeout shows how far the start
            // got.
            throw new AssertionError("menu shows \"" + spaceText(menu) + "\", busy " + MainMenu.isBusy
                    + ", card connected " + DxtWiFi.sdCard.isCardConnected() + ", file system "
                    + DxtWiFi.sdCard.isFileSystemReady());
        }
    }

    /** The text MainMenu.showSpace makes for these byte counts (GB, two decimals below 10). */
    public static String spaceText(MainMenu menu, long free, long total) {
        return menu.getString(R.string.show_space_remian) + "\n" + gb(free) + " GB\n"
                + menu.getString(R.string.show_space_total) + "\n" + gb(total) + " GB";
    }

    private static String gb(long bytes) {
        // Example: 2,202,009,600 bytes is 2.0508 GB, times 100 is 205.08, rounded to 205, divided
        // by 100 gives "2.05".
        return String.valueOf((float) Math.round((float) bytes / 1024 / 1024 / 1024 * 100) / 100);
    }

    /** Free bytes of a FAT image, as mtools counts them. */
    public static long fatFree(File image) throws IOException {
        // The pattern allows spaces between digit groups, as mdir prints them.
        return CardRig.number(CardRig.sh("mdir", "-i", image.getPath(), "::"), "([\\d ]+) bytes free");
    }

    /** Closes the card link (a later Splash builds a new one), stops the stand-in, frees the ports. */
    public static void close(CardStandIn card) throws IOException {
        if (DxtWiFi.sdCard != null) {
            DxtWiFi.sdCard.closeDevice();
            DxtWiFi.sdCard = null;
        }
        if (card != null) {
            card.stop();
        }
        if (lock != null) {
            lock.close();
        }
    }
}
