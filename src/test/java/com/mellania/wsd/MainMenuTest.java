package com.mellania.wsd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.peldenex.wifi.api.CardRig;
import com.peldenex.wifi.api.DxtWiFi;
import com.varma.android.aws.service.HTTPService;

import card.CardStandIn;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;

import unnamed.AuthenticatePacket;
import unnamed.InitPacket;
import unnamed.Packet;
import unnamed.ResetPacket;
import unnamed.SetAddressPacket;

/**
 * MainMenu's flows (jobs 2, 14, 16, 17, 18) against the card stand-in; System.exit is recorded,
 * not run (ExitRunner).
 */
@RunWith(ExitRunner.class)
public class MainMenuTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private CardStandIn card;
    private MainMenu menu;

    @Before
    public void setUp() {
        System.clearProperty("wsd.exit");
    }

    @After
    public void tearDown() throws Exception {
        Screens.close(card);
    }

    @Test
    public void wifiPickerListsRescansTogglesJoinsAndClosesWhenTheCardIsFound() throws Exception {
        card = Screens.card(CardRig.emptyFat32(tmp.getRoot()));
        // Stopped before launch so the menu comes up with the WiFi picker instead of reaching the
        // card.
        card.stop();
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        // One secured and one open network, so the picker first lists two rows.
        shadowOf(wifi).setScanResults(new ArrayList<ScanResult>(Arrays.asList(
                ShadowScanResult.newInstance("HomeNet", "02:00:00:00:00:01", "[WPA2-PSK-CCMP][ESS]", -50, 2412),
                ShadowScanResult.newInstance("Cafe", "02:00:00:00:00:02", "[ESS]", -60, 2437))));
        menu = Screens.launch(false).get();
        Dialog picker = ShadowDialog.getLatestDialog();
        ListView list = picker.findViewById(R.id.ssidListView);
        CardRig.await(() -> list.getCount() == 2);
        // A third network is added without any click; the list reaching 3 shows that the picker
        // rescans by itself.
        shadowOf(wifi).setScanResults(new ArrayList<ScanResult>(Arrays.asList(wifi.getScanResults().get(0),
                wifi.getScanResults().get(1), ShadowScanResult.newInstance("Office", "02:00:00:00:00:03", "[WPA2-PSK-CCMP]", -70, 2462))));
        CardRig.await(() -> list.getCount() == 3);

        ToggleButton toggle = picker.findViewById(R.id.wifiToggleButton);
        // Turning the toggle off must disable WiFi, show the disabled text and empty the list;
        // turning it back on must bring all three rows back.
        toggle.setChecked(false);
        TextView off = picker.findViewById(R.id.textView_WifiOff);
        CardRig.await(() -> off.getText().toString().equals(menu.getString(R.string.autoWifi_WifiDisable)));
        assertFalse(wifi.isWifiEnabled());
        assertEquals(0, list.getCount());
        toggle.setChecked(true);
        CardRig.await(() -> wifi.isWifiEnabled() && list.getCount() == 3);

        // HomeNet is found by its row text because the test does not rely on the list's order.
        for (int i = 0; i < list.getCount(); i++) {
            TextView row = list.getAdapter().getView(i, null, list).findViewById(R.id.ssidname);
            if (row.getText().toString().equals("HomeNet")) {
                shadowOf(list).performItemClick(i);
            }
        }
        AlertDialog password = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) password.findViewById(R.id.ssid_key_for_Scan_edit)).setText("homepass1");
        password.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work posted to the main looper, so the join is done before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
        WifiConfiguration joined = wifi.getConfiguredNetworks().get(0);
        // Both the SSID and the passphrase are stored in double quotes, as WifiConfiguration
        // expects for ASCII values.
        assertEquals("\"HomeNet\"", joined.SSID);
        assertEquals("\"homepass1\"", joined.preSharedKey);
        // The network the picker enabled must be the one it just configured.
        assertEquals(joined.networkId, (int) shadowOf(wifi).getLastEnabledNetwork().first);

        // Once the card is back, the space display appearing and the picker closing show that
        // finding the card ends the picker.
        card.start();
        Screens.awaitSpace(menu);
        assertFalse(picker.isShowing());
    }

    @Test
    public void changingASavedKeyThenOkOrBackResumesScanning() throws Exception {
        card = Screens.card(CardRig.emptyFat32(tmp.getRoot()));
        card.stop();
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        // A saved WPA network, so its row offers the change-key action on long click.
        WifiConfiguration saved = new WifiConfiguration();
        saved.SSID = "\"HomeNet\"";
        saved.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        saved.preSharedKey = "\"homepass1\"";
        wifi.addNetwork(saved);
        ArrayList<ScanResult> results = new ArrayList<ScanResult>(Arrays.asList(
                ShadowScanResult.newInstance("HomeNet", "02:00:00:00:00:01", "[WPA2-PSK-CCMP][ESS]", -50, 2412)));
        shadowOf(wifi).setScanResults(results);
        menu = Screens.launch(false).get();
        Dialog picker = ShadowDialog.getLatestDialog();
        ListView list = picker.findViewById(R.id.ssidListView);
        CardRig.await(() -> list.getCount() == 1);
        // Two rounds: the first changes the key and confirms with OK, the second dismisses the
        // form with Back; each round then adds a network and waits for the list to show it,
        // showing that scanning resumes either way.
        for (String next : new String[] {"Cafe", "Office"}) {
            // HomeNet's position is searched again each round because added networks may change
            // the order.
            int home = 0;
            while (!((TextView) list.getAdapter().getView(home, null, list).findViewById(R.id.ssidname)).getText().toString().equals("HomeNet")) {
                home++;
            }
            list.getOnItemLongClickListener().onItemLongClick(list, null, home, 0);
            AlertDialog actions = ShadowAlertDialog.getLatestAlertDialog();
            ListView rows = actions.getListView();
            shadowOf(actions).clickOnItem(rows.getCount() - 1);
            // The last action in the long-click list must be the change-key item.
            assertEquals(menu.getString(R.string.ssid_ModifyPasseord), rows.getItemAtPosition(rows.getCount() - 1));
            AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
            if (next.equals("Cafe")) {
                ((EditText) form.findViewById(R.id.ssid_key_for_Scan_edit)).setText("homepass2");
                form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            } else {
                form.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                form.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            }
            shadowOf(Looper.getMainLooper()).idle();
            results.add(ShadowScanResult.newInstance(next, "02:00:00:00:00:0" + results.size(), "[ESS]", -60, 2437));
            shadowOf(wifi).setScanResults(results);
            // Copied into a local, since the lambda needs an effectively final value.
            int count = results.size();
            CardRig.await(() -> list.getCount() == count);
        }
        // Only the OK round may change the key; Back must leave homepass2 in place.
        assertEquals("\"homepass2\"", wifi.getConfiguredNetworks().get(0).preSharedKey);
        card.start();
        Screens.awaitSpace(menu);
    }

    @Test
    public void aWepHexKeyIsSavedAsHexAndBackWhileJoiningKeepsThePicker() throws Exception {
        card = Screens.card(CardRig.emptyFat32(tmp.getRoot()));
        card.stop();
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setScanResults(new ArrayList<ScanResult>(Arrays.asList(
                ShadowScanResult.newInstance("OldCafe", "02:00:00:00:00:04", "[WEP][ESS]", -50, 2412))));
        menu = Screens.launch(false).get();
        Dialog picker = ShadowDialog.getLatestDialog();
        ListView list = picker.findViewById(R.id.ssidListView);
        CardRig.await(() -> list.getCount() == 1);
        shadowOf(list).performItemClick(0);
        // A WEP network, so the entered key is handled as a WEP key.
        AlertDialog password = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) password.findViewById(R.id.ssid_key_for_Scan_edit)).setText("0123456789");
        password.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Ten hex digits are saved as given, unquoted, while the WPA passphrase in the first test
        // was quoted.
        assertEquals("0123456789", wifi.getConfiguredNetworks().get(0).wepKeys[0]);
        // Back while the card is still absent must leave the picker showing.
        picker.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        picker.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(picker.isShowing());
        card.start();
        Screens.awaitSpace(menu);
        assertFalse(picker.isShowing());
    }

    @Test
    public void optionsMenuSetsTheLocalPathAndShowsAboutAndTheCardsSsid() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // A stale SSID is stored first, so the later wait shows the value really came from the
        // card.
        prefs.edit().putString("ApSSID", "old name").commit();
        ready(CardRig.emptyFat32(tmp.getRoot()));
        // Creates the folders so the folder browser has Pictures/WSD to step into.
        new File(Environment.getExternalStorageDirectory(), "Pictures/WSD").mkdirs();

        shadowOf(menu).clickMenuItem(R.id.action_edit_local_path);
        Dialog folders = ShadowDialog.getLatestDialog();
        ListView list = folders.findViewById(R.id.folderList);
        // Goes up one level, then down into Pictures and WSD, clicking each row by its name.
        for (String name : new String[] {"..", "Pictures", "WSD"}) {
            shadowOf(list).performItemClick(indexOf(list, name));
        }
        folders.findViewById(R.id.folderOk).performClick();
        // The chosen folder is saved as a relative path both in the preferences and in the
        // library's card object.
        assertEquals("Pictures/WSD", prefs.getString("localPath", ""));
        assertEquals("Pictures/WSD", DxtWiFi.sdCard.getFolder());

        shadowOf(menu).clickMenuItem(R.id.action_about);
        assertTrue(aboutText().contains(DxtWiFi.getLibVersionInfo()));

        // Rebuilds the options menu, then waits until the stored SSID changes to the card's.
        menu.invalidateOptionsMenu();
        CardRig.await(() -> "WSD-CARD".equals(prefs.getString("ApSSID", "")));
        shadowOf(menu).clickMenuItem(R.id.action_showSSID);
        // The SSID dialog shows the SSID, key and user limit on three lines in this exact format.
        assertEquals("SSID:WSD-CARD\nKEY:12345678\n" + menu.getString(R.string.max_users) + ":5", aboutText());
    }

    @Test
    public void cardLostWhilePollingShowsTheDisconnectedDialogWhoseButtonExits() throws Exception {
        File image = CardRig.emptyFat32(tmp.getRoot());
        card = Screens.card(image);
        card.setApMode(false);
        menu = Screens.launch().get();
        Screens.awaitSpace(menu);
        card.stop();
        String lost = menu.getString(R.string.wifi_disconnected);
        // Waits up to 60 for an alert whose message starts with the disconnected text, since the
        // loss is only seen on a later poll.
        CardRig.await(60, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith(lost));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // "0" shows that System.exit(0) was called and recorded instead of ending the run.
        assertEquals("0", System.getProperty("wsd.exit"));
        assertTrue(menu.isFinishing());
    }

    @Test
    public void anotherPhonesWriteShowsNewDataAndRefreshesTheSpace() throws Exception {
        File image = CardRig.emptyFat32(tmp.getRoot());
        ready(image);
        File photo = tmp.newFile("PHOTO.JPG");
        // A 3 MiB file (3 << 20 = 3145728 bytes) is written and copied onto the image with mtools,
        // changing the card's free space behind the app's back.
        java.nio.file.Files.write(photo.toPath(), new byte[3 << 20]);
        CardRig.sh("mcopy", "-i", image.getPath(), photo.getPath(), "::/");
        // A second UDP socket acts as the other phone; the 2000 ms timeout makes a missing reply
        // fail the test instead of hanging it.
        try (DatagramSocket phone = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            phone.setSoTimeout(2000);
            // Sends the four packets in order and waits for a reply to each before sending the
            // next.
            for (Packet p : new Packet[] {new AuthenticatePacket("", ""), new ResetPacket(),
                    new SetAddressPacket(System.currentTimeMillis()), new InitPacket()}) {
                phone.send(new DatagramPacket(p.getData(), p.getLength(), InetAddress.getLoopbackAddress(), CardStandIn.PORT));
                phone.receive(new DatagramPacket(new byte[1500], 1500));
            }
        }
        // The expected text comes from the image's FAT free space and the image's size.
        String expected = Screens.spaceText(menu, Screens.fatFree(image), image.length());
        // Both the new-data toast and the refreshed space text must appear.
        CardRig.await(() -> ShadowToast.showedToast(menu.getString(R.string.newData_In)) && Screens.spaceText(menu).equals(expected));
    }

    @Test
    public void backAsksToExitAndConfirmingStopsTheServiceRemovesTempFilesAndFinishes() throws Exception {
        ready(CardRig.emptyFat32(tmp.getRoot()));
        // A running service is created so the test can check that exiting stops it.
        HTTPService service = Robolectric.buildService(HTTPService.class).create().get();
        File temp = new File(menu.getFilesDir(), "temp/part.jpg");
        // createNewFile returns true only for a new file, so the temp folder must already exist
        // for the setup to pass.
        assertTrue(temp.createNewFile());
        menu.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(menu.getString(R.string.prompt_exiting), shadowOf(prompt).getMessage().toString());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(service).isStoppedBySelf());
        // The whole temp folder is removed, not just the file in it.
        assertFalse(temp.getParentFile().exists());
        assertTrue(menu.isFinishing());
        assertEquals("0", System.getProperty("wsd.exit"));
    }

    /**
     * Starts a running card, launches the menu and waits until the space display shows, so each
     * test begins with the card found.
     */
    private void ready(File image) throws Exception {
        card = Screens.card(image);
        menu = Screens.launch().get();
        Screens.awaitSpace(menu);
    }

    private static String aboutText() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.aboutText)).getText().toString();
    }

    private static int indexOf(ListView list, String name) {
        for (int i = 0; i < list.getCount(); i++) {
            if (name.equals(list.getItemAtPosition(i))) {
                return i;
            }
        }
        // Fails the test with the missing name instead of clicking a wrong row.
        throw new AssertionError(name + " not listed");
    }
}
