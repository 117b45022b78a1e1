package com.mellania.wsd;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The start command's example (stubs/start.sh, which starts the card stand-in first): Android's
 * part under Robolectric. It launches Splash, follows it to MainMenu and prints what the screens
 * show until the card is ready.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() throws Exception {
        MainMenu menu = Screens.launch().get();
        System.out.println("Splash -> MainMenu");
        String remain = menu.getString(R.string.show_space_remian);
        String shown = "";
        int toasts = 0;
        long end = System.currentTimeMillis() + 60000;
        // Runs until the card is ready or 60 s pass. Each pass runs pending main-thread work, then
        // sleeps 50 ms.
        while (System.currentTimeMillis() < end && !(shown.startsWith(remain) && !MainMenu.isBusy)) {
            shadowOf(Looper.getMainLooper()).idle();
            // Compares the toast count so each toast is printed once.
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            }
            if (!Screens.spaceText(menu).equals(shown)) {
                shown = Screens.spaceText(menu);
                System.out.println("space: " + shown.replace("\n", " "));
            }
            Thread.sleep(50);
        }
        System.out.println(MainMenu.isBusy ? "the card was not ready within 60 s" : "card ready");
    }
}
