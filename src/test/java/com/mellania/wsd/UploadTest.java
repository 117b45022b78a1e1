/*
 * Puts random files in the phone's external storage and opens LocalStorageBrowser from MainMenu
 * once the card's space is shown. It then picks entries in the browser's list and uploads them,
 * and copies the card image out with mtools to compare bytes. The helpers build on one another:
 * open starts the card and the browser, list populates the ListView, names and row map views by
 * file name, and check ticks checkboxes. Tests that read the image close the card first and null
 * the field, so tearDown passes null. The failure cases wait for an alert whose text matches a
 * string resource.
 */
package com.mellania.wsd;

import static com.peldenex.wifi.api.CardRig.sh;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.peldenex.wifi.api.CardRig;

import card.CardStandIn;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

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
 * Jobs 8 and 9: the phone's storage is browsed in LocalStorageBrowser and the chosen files and
 * folders are uploaded to the card stand-in by UploadingDialog.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private CardStandIn card;
    /**
     * The fixed seed makes every run write the same contents; the bytes phoneFile returns are what
     * the card must later hold.
     */
    private final Random random = new Random(9);

    @After
    public void tearDown() throws Exception {
        Screens.close(card);
    }

    /**
     * Starts the card on image and waits for the space line, so the card is ready before the
     * upload button is pressed. The started intent must carry type 1, and the browser is built
     * from that same intent.
     */
    private LocalStorageBrowser open(File image) throws Exception {
        card = Screens.card(image);
        MainMenu menu = Screens.launch().get();
        Screens.awaitSpace(menu);
        menu.findViewById(R.id.imageButton4).performClick();
        Intent intent = shadowOf(menu).getNextStartedActivity();
        assertEquals(1, intent.getIntExtra("type", 0));
        return Robolectric.buildActivity(LocalStorageBrowser.class, intent).setup().get();
    }

    /**
     * Writes length random bytes at path under external storage, making parent folders first so
     * nested paths such as Folder/sub/deep.dat work.
     */
    private byte[] phoneFile(String path, int length) throws Exception {
        File f = new File(Environment.getExternalStorageDirectory(), path);
        f.getParentFile().mkdirs();
        byte[] data = new byte[length];
        random.nextBytes(data);
        Files.write(f.toPath(), data);
        return data;
    }

    /**
     * populateItems turns the adapter's rows into child views so getChildAt in row and check finds
     * them; call it again after each folder change, because the adapter's items change.
     */
    private static ListView list(LocalStorageBrowser browser) {
        ListView listView = (ListView) browser.findViewById(R.id.localStorageList);
        shadowOf(listView).populateItems();
        return listView;
    }

    /**
     * Each adapter item is cast to File, so the adapter must hold File objects; the order returned
     * is the adapter's order.
     */
    private static String[] names(ListView listView) {
        String[] names = new String[listView.getAdapter().getCount()];
        for (int i = 0; i < names.length; i++) {
            names[i] = ((File) listView.getAdapter().getItem(i)).getName();
        }
        return names;
    }

    /**
     * Child index is taken to equal adapter position, which holds once every row is populated; an
     * unknown name gives index -1, getChildAt returns null, and the caller then fails on that
     * null.
     */
    private static View row(ListView listView, String name) {
        return listView.getChildAt(Arrays.asList(names(listView)).indexOf(name));
    }

    /**
     * Clicks each named row's checkbox, then drains the main looper so selection listeners run and
     * the upload button's state is current before the caller asserts.
     */
    private static void check(ListView listView, String... names) {
        for (String name : names) {
            ((CheckBox) row(listView, name).findViewById(R.id.file_selected)).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void chosenFilesAndFolderLandInADatedBackupFolder() throws Exception {
        File image = CardRig.emptyFat32(tmp.getRoot());
        byte[] a = phoneFile("a.txt", 3000);
        byte[] big = phoneFile("b.bin", 300000);
        byte[] inner = phoneFile("Folder/inner.dat", 1000);
        byte[] deep = phoneFile("Folder/sub/deep.dat", 513);
        phoneFile("left.txt", 10);
        phoneFile(".hidden", 10);
        LocalStorageBrowser browser = open(image);
        Button upload = (Button) browser.findViewById(R.id.localStorageUpload);

        // The listing leaves out .hidden and puts folders before files, each group in name order,
        // as the expected array shows.
        ListView listView = list(browser);
        // shareFolder is the app's own phone folder
        assertArrayEquals(new String[] {"Folder", "shareFolder", "a.txt", "b.bin", "left.txt"}, names(listView));
        // Clicking position 0 opens Folder, whose listing again puts the folder sub before the
        // file inner.dat.
        listView.performItemClick(listView.getChildAt(0), 0, 0);
        assertArrayEquals(new String[] {"sub", "inner.dat"}, names(list(browser)));
        // Back returns to the storage root, so the list holds the same five entries again.
        browser.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        listView = list(browser);
        assertEquals(5, listView.getAdapter().getCount());
        shadowOf(Looper.getMainLooper()).idle();
        // Nothing is ticked yet, so upload stays disabled until check ticks at least one entry.
        assertFalse(upload.isEnabled());
        check(listView, "Folder", "a.txt", "b.bin");
        assertTrue(upload.isEnabled());

        upload.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView status = (TextView) dialog.findViewById(R.id.textLoadingFile);
        String done = browser.getString(R.string.upload_complete);
        // The status text turns to upload_complete only after UploadingDialog has written every
        // chosen item; CardRig.await polls until then.
        CardRig.await(() -> done.contentEquals(status.getText()));
        dialog.findViewById(R.id.buttonDismiss).performClick();
        assertTrue(browser.isFinishing());

        // The card is closed before mtools reads the image, and card is nulled so tearDown does
        // not close it a second time.
        Screens.close(card);
        card = null;
        File out = tmp.newFolder("out");
        // -s copies shared_folder and everything under it into out.
        sh("mcopy", "-s", "-n", "-i", image.getPath(), "::/shared_folder", out.getPath());
        String[] backups = new File(out, "shared_folder").list();
        assertEquals(1, backups.length);
        // Exactly one backup folder exists, named backup_ then eight digits, an underscore and six
        // digits; the name is the assertion message, so a mismatch prints it.
        assertTrue(backups[0], backups[0].matches("backup_\\d{8}_\\d{6}"));
        out = new File(out, "shared_folder/" + backups[0]);
        assertArrayEquals(a, Files.readAllBytes(new File(out, "a.txt").toPath()));
        assertArrayEquals(big, Files.readAllBytes(new File(out, "b.bin").toPath()));
        assertArrayEquals(inner, Files.readAllBytes(new File(out, "Folder/inner.dat").toPath()));
        assertArrayEquals(deep, Files.readAllBytes(new File(out, "Folder/sub/deep.dat").toPath()));
        // Three entries (a.txt, b.bin, Folder) show that the unticked left.txt was not uploaded.
        assertEquals(3, out.list().length);
        // fsck.fat -n checks the written FAT structures without repairing them.
        sh("fsck.fat", "-n", image.getPath());
    }

    @Test
    public void samePhotoUploadedTwiceFromTheViewerIsRenamed() throws Exception {
        File image = CardRig.emptyFat32(tmp.getRoot());
        byte[] photo = phoneFile("IMG_1.jpg", 5000);
        LocalStorageBrowser browser = open(image);
        ListView listView = list(browser);
        // Clicking a photo's row opens PhotoViewer with type 1 instead of toggling its checkbox.
        listView.performItemClick(row(listView, "IMG_1.jpg"), 1, 0);
        Intent started = shadowOf(browser).getNextStartedActivity();
        assertEquals(PhotoViewer.class.getName(), started.getComponent().getClassName());
        assertEquals(1, started.getIntExtra("type", 0));
        PhotoViewer viewer = Robolectric.buildActivity(PhotoViewer.class, started).setup().get();
        String done = viewer.getString(R.string.upload_complete);
        // Uploads the same photo twice. The first lands as IMG_1.jpg; the second finds the name
        // taken, proposes IMG_1_1.jpg, and the positive button accepts it.
        for (int i = 0; i < 2; i++) {
            viewer.findViewById(R.id.photo_viewer_upload).performClick();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (i == 1) {
                String title = viewer.getString(R.string.upload_fileExist_title);
                // The file-exists prompt comes from the upload's own work, so its appearance is
                // polled rather than expected at once.
                CardRig.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                        && title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
                AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
                assertTrue(shadowOf(prompt).getMessage().toString().contains("IMG_1_1.jpg"));
                prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
            TextView status = (TextView) dialog.findViewById(R.id.textLoadingFile);
            CardRig.await(() -> done.contentEquals(status.getText()));
            dialog.findViewById(R.id.buttonDismiss).performClick();
            // Dismiss closes only the dialog; PhotoViewer stays open, unlike the browser after its
            // upload.
            assertFalse(dialog.isShowing());
        }
        assertFalse(viewer.isFinishing());
        Screens.close(card);
        card = null;
        File out = tmp.newFolder("out");
        // A photo sent from the viewer goes to shared_folder/backup_photo, not to a dated backup
        // folder.
        sh("mcopy", "-s", "-n", "-i", image.getPath(), "::/shared_folder/backup_photo", out.getPath());
        assertEquals(2, new File(out, "backup_photo").list().length);
        assertArrayEquals(photo, Files.readAllBytes(new File(out, "backup_photo/IMG_1.jpg").toPath()));
        assertArrayEquals(photo, Files.readAllBytes(new File(out, "backup_photo/IMG_1_1.jpg").toPath()));
        sh("fsck.fat", "-n", image.getPath());
    }

    @Test
    public void aBackupFolderTheCardCannotMakeShowsTheFailure() throws Exception {
        File image = new File(tmp.getRoot(), "fat16.img");
        // -C creates a 20480 KiB image and -r 16 gives its FAT16 root directory room for only 16
        // entries.
        sh("mkfs.fat", "-C", "-a", "-F", "16", "-r", "16", image.getPath(), "20480");
        List<String> fill = new ArrayList<String>(Arrays.asList("mcopy", "-i", image.getPath()));
        // Sixteen empty files, F0 to F15, fill the root's entries, so the upload cannot create its
        // folder there and upload_failed_maxretry is expected.
        for (int i = 0; i < 16; i++) {
            fill.add(tmp.newFile("F" + i).getPath());
        }
        fill.add("::/");
        sh(fill.toArray(new String[0]));
        phoneFile("a.txt", 100);
        LocalStorageBrowser browser = open(image);
        check(list(browser), "a.txt");
        ((Button) browser.findViewById(R.id.localStorageUpload)).performClick();
        String failed = browser.getString(R.string.upload_failed_maxretry);
        CardRig.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && failed.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
    }

    @Test
    public void uploadLargerThanTheFreeSpaceIsRefused() throws Exception {
        File image = CardRig.emptyFat32(tmp.getRoot());
        // setLength makes a 64 MiB file (64 << 20 = 67108864 bytes) without writing its bytes; the
        // test expects this to exceed the empty card's free space.
        File huge = new File(Environment.getExternalStorageDirectory(), "huge.bin");
        try (RandomAccessFile f = new RandomAccessFile(huge, "rw")) {
            f.setLength(64L << 20);
        }
        LocalStorageBrowser browser = open(image);
        check(list(browser), "huge.bin");
        ((Button) browser.findViewById(R.id.localStorageUpload)).performClick();
        String full = browser.getString(R.string.upload_discFull_msg);
        CardRig.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && full.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Draining the looper lets the positive button's handling run, and that handling finishes
        // the browser.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(browser.isFinishing());
        Screens.close(card);
        card = null;
        // mdir -b lists the card's root in bare form; the absence of shared_folder shows the
        // refused upload created nothing.
        assertFalse(sh("mdir", "-b", "-i", image.getPath(), "::").contains("shared_folder"));
    }
}
