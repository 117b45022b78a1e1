package com.mellania.wsd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.text.format.Formatter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TextView;

import com.peldenex.wifi.api.CardRig;
import com.peldenex.wifi.api.DxtWiFi;

import card.CardStandIn;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The screens behind Settings (jobs 10 to 13) and the logo at start (job 15), against the card
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * The card images are made here and deleted after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Set by openSettings or by the test itself, so tearDown can close whatever card was started;
     * Screens.close skips a null card.
     */
    private CardStandIn card;
    private MainMenu menu;

    @After
    public void tearDown() throws Exception {
        Screens.close(card);
    }

    @Test
    public void settingDialogChangesTheApNameAndKey() throws Exception {
        Settings settings = openSettings(CardRig.emptyFat32(tmp.getRoot()));
        Dialog dialog = click(settings, R.string.setting_setting);
        // OK before the card's settings have come in does nothing
        dialog.findViewById(R.id.setting_confirm).performClick();
        // The dialog stays open because its OK was tapped before the card's settings arrived.
        assertTrue(dialog.isShowing());
        EditText name = dialog.findViewById(R.id.ap_ssid_name);
        EditText key = dialog.findViewById(R.id.ap_ssid_key);
        // The name field fills in once the card's current settings arrive.
        CardRig.await(() -> name.getText().toString().equals("WSD-CARD"));
        // a blank new station entry adds nothing, not even a second add button
        TableLayout table = dialog.findViewById(R.id.settings_table);
        // Opens the new station entry, then confirms it blank.
        table.findViewWithTag("btnAddSTA").performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the main looper so the confirm's handling reaches the table before its rows are
        // counted.
        shadowOf(Looper.getMainLooper()).idle();
        int adds = 0;
        for (int i = 0; i < table.getChildCount(); i++) {
            adds += "btnAddSTA".equals(table.getChildAt(i).getTag()) ? 1 : 0;
        }
        // Exactly one row tagged btnAddSTA means the blank entry added no row and no second add
        // button.
        assertEquals(1, adds);
        name.setText("My card");
        key.setText("new key 42");
        dialog.findViewById(R.id.setting_confirm).performClick();
        // The submission alert shows once the card has taken the new name and key.
        CardRig.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && settings.getString(R.string.wifi_info_submission_alert).equals(
                        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        // Reopening reads the settings back from the card, so the new name and key must have been
        // stored there.
        Dialog again = click(settings, R.string.setting_setting);
        EditText newName = again.findViewById(R.id.ap_ssid_name);
        CardRig.await(() -> newName.getText().toString().equals("My card"));
        assertEquals("new key 42", ((EditText) again.findViewById(R.id.ap_ssid_key)).getText().toString());
    }

    @Test
    public void infoDialogShowsTheCardsIpCapacityAndFatType() throws Exception {
        File image = CardRig.emptyFat32(tmp.getRoot());
        Settings settings = openSettings(image);
        String info = ((TextView) click(settings, R.string.setting_info).findViewById(R.id.sdInfoText)).getText().toString();
        assertTrue(info, info.contains(settings.getString(R.string.sdinfo_ip) + "127.0.0.1\n"));
        // The capacity is the image's byte length, formatted the way Android's Formatter formats
        // file sizes.
        assertTrue(info, info.contains(settings.getString(R.string.sdinfo_capacity) + Formatter.formatFileSize(settings, image.length()) + "\n"));
        assertTrue(info, info.contains(settings.getString(R.string.sdinfo_fat_type) + "FAT32\n"));
    }

    @Test
    public void formaterFormatsTheCardToAnEmptyFat32() throws Exception {
        File image = tmp.newFile("big.img");
        // A 2100 MB file formatted as exFAT, so the FAT32 seen after formatting can only come from
        // the formatter.
        CardRig.sh("truncate", "-s", "2100M", image.getPath());
        CardRig.sh("mkfs.exfat", image.getPath());
        Settings settings = openSettings(image);
        click(settings, R.string.setting_format);
        Formater formater = Robolectric.buildActivity(Formater.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        // Confirms the format in the Formater's alert.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TextView status = formater.findViewById(R.id.formatStatus);
        CardRig.await(() -> status.getText().toString().equals(formater.getString(R.string.formater_done)));
        assertEquals(100, ((ProgressBar) formater.findViewById(R.id.formatProgress)).getProgress());
        // Waits for the card link to report a ready root directory and FAT32, then checks that the
        // root is empty.
        CardRig.await(() -> DxtWiFi.sdCard.getRootDirectoryReady() && "FAT32".equals(DxtWiFi.sdCard.getFatType()));
        assertFalse(DxtWiFi.sdCard.getRootDirectory().iterator().hasNext());
        CardRig.sh("fsck.fat", "-n", image.getPath());
    }

    @Test
    public void modeSwitchFromTheSettingDialogReachesSettings() throws Exception {
        Settings settings = openSettings(CardRig.emptyFat32(tmp.getRoot()));
        // the card knows another network; the reduced form replaces it with the hotspot
        card.setStation("Home", "homekey1");
        WifiConfiguration hotspot = new WifiConfiguration();
        hotspot.SSID = "PhoneAP";
        hotspot.preSharedKey = "phonekey";
        ((WifiManager) settings.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setWifiApConfiguration(hotspot);
        // as Settings offers it when the card lacks this phone's hotspot
        new SDInfoSettingDialog(settings, settings.getString(R.string.hotspot), true).show();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The station rows exist only once the card's settings have arrived.
        CardRig.await(() -> dialog.findViewById(R.id.sta_ssid_1_name) != null);
        dialog.findViewById(R.id.setting_confirm).performClick();
        // Each step checks for null, since the alert and its button may not exist yet while the
        // card replies.
        CardRig.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE) != null
                && settings.getString(R.string.swap_to_sta_mode).equals(
                        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        String complete = settings.getString(R.string.op_mode_swapping_complete);
        CardRig.await(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith(complete));
        assertEquals("PhoneAP", card.joined());
    }

    @Test
    public void cardWithALogoShowsItAtStart() throws Exception {
        // A blank 32 by 24 PNG is made with ImageIO and put on the card before the app starts.
        BufferedImage logo = new BufferedImage(32, 24, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(logo, "png", png);
        card = Screens.card(CardRig.emptyFat32(tmp.getRoot()));
        card.setLogo(png.toByteArray());
        menu = Screens.launch().get();
        // MainMenu starts the logo screen itself; the test waits for that start and builds the
        // screen from its intent.
        CardRig.await(() -> shadowOf(menu).peekNextStartedActivity() != null);
        LogoDisplayDialog shown = Robolectric.buildActivity(LogoDisplayDialog.class, shadowOf(menu).getNextStartedActivity()).setup().get();
        ImageView image = shown.findViewById(R.id.imageView);
        // The logo shown is the card's 32 pixel wide image.
        assertEquals(32, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        // After the logo, the menu still goes on to show the card's space.
        Screens.awaitSpace(menu);
    }

    /** Launches the app on this card image, waits for the card and opens Settings. */
    private Settings openSettings(File image) throws Exception {
        card = Screens.card(image);
        menu = Screens.launch().get();
        Screens.awaitSpace(menu);
        // The third button opens Settings, built by hand from its recorded intent.
        menu.findViewById(R.id.imageButton3).performClick();
        return Robolectric.buildActivity(Settings.class, shadowOf(menu).getNextStartedActivity()).setup().get();
    }

    /** Taps the Settings row with this label; returns the dialog it shows. */
    private static Dialog click(Settings settings, int label) {
        ListView list = settings.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            // Every row whose text equals the label is clicked; with no match nothing is clicked
            // and the dialog returned is whichever one showed last.
            if (settings.getString(label).equals(list.getItemAtPosition(i))) {
                shadowOf(list).performItemClick(i);
            }
        }
        return ShadowDialog.getLatestDialog();
    }
}
