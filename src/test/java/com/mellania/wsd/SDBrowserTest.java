package com.mellania.wsd;

import static com.peldenex.wifi.api.CardRig.await;
import static com.peldenex.wifi.api.CardRig.sh;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.peldenex.wifi.api.CardRig;

import card.CardStandIn;

import de.waldheinz.fs.FsDirectoryEntry;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import unnamed.AuthenticatePacket;
import unnamed.Packet;
import unnamed.ResetPacket;

/**
 * The card browser from MainMenu's first button, against the card stand-in on the image of
 * stubs/make-card-image.sh with a file NOTES.TXT added at the root: folders, thumbnails,
 * download, delete, a video and a photo.
 */
@RunWith(RobolectricTestRunner.class)
public class SDBrowserTest {
    /**
     * Holds the card image, NOTES.TXT and the card-copy scratch file; JUnit deletes it after each
     * test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private CardStandIn card;
    private File image;
    private SDBrowser browser;
    /**
     * Downloads and video copies are expected here, under the external storage directory.
     */
    private final File phoneFolder = new File(Environment.getExternalStorageDirectory(), "shareFolder");

    @Before
    public void setUp() throws Exception {
        image = CardRig.fat32(tmp.getRoot());
        File notes = tmp.newFile("NOTES.TXT");
        Files.write(notes.toPath(), "notes".getBytes());
        sh("mcopy", "-i", image.getPath(), notes.getPath(), "::/");
        card = Screens.card(image);
        MainMenu menu = Screens.launch().get();
        // Waits until the card is logged in and mounted and MainMenu is not busy, so the browser
        // opens on a ready file system.
        Screens.awaitSpace(menu);
        menu.findViewById(R.id.imageButton1).performClick();
        // Robolectric only records the started intent; the browser is built from it and taken
        // through setup by hand.
        browser = Robolectric.buildActivity(SDBrowser.class, shadowOf(menu).getNextStartedActivity()).setup().get();
        // The root listing arrives asynchronously, so tests start only once DCIM is listed.
        await(() -> names().contains("DCIM"));
    }

    @After
    public void tearDown() throws Exception {
        Screens.close(card);
    }

    /**
     * Measures and lays out the list at 480 by 2000 pixels so the ListView creates its row views;
     * getChildAt works only on laid-out rows.
     */
    private ListView list() {
        ListView lv = (ListView) browser.findViewById(R.id.sdbrowser_list);
        lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        lv.layout(0, 0, 480, 2000);
        return lv;
    }

    private List<String> names() {
        List<String> names = new ArrayList<String>();
        ListView lv = (ListView) browser.findViewById(R.id.sdbrowser_list);
        // A null adapter gives an empty list, so an await on names() keeps polling instead of
        // throwing.
        for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) {
            names.add(((FsDirectoryEntry) lv.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    private View row(String name) {
        // getChildAt indexes laid-out children, which match adapter positions here because the
        // list starts at its top; a missing name gives -1 and so no row.
        return list().getChildAt(names().indexOf(name));
    }

    private void open(String name) {
        int i = names().indexOf(name);
        // The position is passed as the item id as well.
        list().performItemClick(row(name), i, i);
    }

    private void openFolder(String name, String child) {
        open(name);
        // The new listing loads asynchronously; until the known child appears, names() may still
        // show the old folder.
        await(() -> names().contains(child));
    }

    private void check(String... names) {
        for (String name : names) {
            // Each click toggles that row's check box, so naming a checked row again unchecks it.
            row(name).findViewById(R.id.file_selected).performClick();
        }
        // Runs work posted to the main looper, such as enabling buttons, before the caller
        // asserts.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private void back() {
        // Sends a full press, down then up.
        browser.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        browser.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    private byte[] cardFile(String path) throws Exception {
        // One scratch file is reused; -o lets mcopy overwrite it on later calls.
        File out = new File(tmp.getRoot(), "card-copy");
        sh("mcopy", "-o", "-i", image.getPath(), "::" + path, out.getPath());
        return Files.readAllBytes(out.toPath());
    }

    private static String dialogText(Dialog dialog) {
        // The progress dialog's text field, which ends on the complete or failed message.
        return ((TextView) dialog.findViewById(R.id.textLoadingFile)).getText().toString();
    }

    @Test
    public void foldersOpenAndBackGoesUpThenLeaves() {
        assertEquals(Arrays.asList("DCIM", "MISC", "NOTES.TXT"), names());
        openFolder("DCIM", "100PHOTO");
        openFolder("100PHOTO", "IMG_0001.JPG");
        // Inside a folder the title is the folder's path from the card root.
        assertEquals("/DCIM/100PHOTO", browser.getTitle().toString());
        back();
        assertEquals(Arrays.asList("100PHOTO"), names());
        back();
        assertEquals(Arrays.asList("DCIM", "MISC", "NOTES.TXT"), names());
        // At the root the first back press only returned to the top; the next one finishes the
        // activity.
        assertFalse(browser.isFinishing());
        back();
        assertTrue(browser.isFinishing());
    }

    @Test
    public void aJpegRowShowsItsThumbnail() {
        openFolder("DCIM", "100PHOTO");
        openFolder("100PHOTO", "IMG_0001.JPG");
        // Laying out the rows builds the photo's row, so its thumbnail can be loaded.
        row("IMG_0001.JPG");
        FsDirectoryEntry photo = (FsDirectoryEntry) list().getAdapter().getItem(names().indexOf("IMG_0001.JPG"));
        // Waits for the adapter's shared bitmap cache to hold an entry for this directory entry
        // before reading the row's image.
        await(() -> FileListViewAdapter.fsToBmp.get(photo) != null);
        Bitmap shown = ((BitmapDrawable) ((ImageView) row("IMG_0001.JPG").findViewById(R.id.thumb)).getDrawable()).getBitmap();
        assertEquals(64, shown.getWidth());
        // Digits and dots are stripped, so only the unit is checked and any exact size passes.
        assertEquals("MB", ((TextView) row("IMG_0001.JPG").findViewById(R.id.filesize)).getText().toString().replaceAll("[0-9.]", ""));
    }

    @Test
    public void downloadsTheCheckedFilesAndNumbersATakenName() throws Exception {
        // Registers block counts for the external storage path, so the download's free space check
        // sees room.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory().getPath(), 100000, 100000, 100000);
        // A file with the first photo's name already sits in the phone folder.
        File taken = new File(phoneFolder, "IMG_0001.JPG");
        Files.write(taken.toPath(), "already here".getBytes());
        openFolder("DCIM", "100PHOTO");
        openFolder("100PHOTO", "IMG_0001.JPG");
        check("IMG_0001.JPG", "IMG_0002.JPG");
        browser.findViewById(R.id.sdbrowser_download).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        String done = browser.getString(R.string.download_complete);
        await(() -> done.equals(dialogText(dialog)));
        // The taken name gets _1 before its extension; the second photo keeps its name, and the
        // existing file is left unchanged.
        assertArrayEquals(cardFile("/DCIM/100PHOTO/IMG_0001.JPG"), Files.readAllBytes(new File(phoneFolder, "IMG_0001_1.JPG").toPath()));
        assertArrayEquals(cardFile("/DCIM/100PHOTO/IMG_0002.JPG"), Files.readAllBytes(new File(phoneFolder, "IMG_0002.JPG").toPath()));
        assertEquals("already here", new String(Files.readAllBytes(taken.toPath())));
        dialog.findViewById(R.id.buttonDismiss).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Dismissing the finished dialog finishes the browser.
        assertTrue(browser.isFinishing());
    }

    @Test
    public void aRawFileDownloadsAsItsPreviewAndCompletes() throws Exception {
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory().getPath(), 100000, 100000, 100000);
        openFolder("DCIM", "100PHOTO");
        openFolder("100PHOTO", "IMG_0003.NEF");
        check("IMG_0003.NEF");
        browser.findViewById(R.id.sdbrowser_download).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        String done = browser.getString(R.string.download_complete);
        String failed = browser.getString(R.string.download_failed);
        // Waiting on either message lets a failure end the wait early, and the assertion then
        // shows which message came.
        await(() -> done.equals(dialogText(dialog)) || failed.equals(dialogText(dialog)));
        assertEquals(done, dialogText(dialog));
        byte[] raw = cardFile("/DCIM/100PHOTO/IMG_0003.NEF");
        // The saved file is the card file from byte 4134 to its end, under the same base name with
        // a lower-case .jpg extension.
        assertArrayEquals(Arrays.copyOfRange(raw, 4134, raw.length), Files.readAllBytes(new File(phoneFolder, "IMG_0003.jpg").toPath()));
    }

    @Test
    public void downloadTakesFilesOnlyAndDeleteTakesFolders() {
        View download = browser.findViewById(R.id.sdbrowser_download);
        View delete = browser.findViewById(R.id.sdbrowser_delete);
        check("NOTES.TXT");
        // A single checked file enables both buttons.
        assertTrue(download.isEnabled() && delete.isEnabled());
        check("MISC");
        assertFalse(download.isEnabled());
        // A checked folder disables download but leaves delete enabled.
        assertTrue(delete.isEnabled());
        // Clicking both again unchecks them, so nothing is selected and both buttons are disabled.
        check("MISC", "NOTES.TXT");
        assertFalse(download.isEnabled() || delete.isEnabled());
    }

    @Test
    public void deletesACheckedFileAndFolderFromTheCard() throws Exception {
        check("MISC", "NOTES.TXT");
        browser.findViewById(R.id.sdbrowser_delete).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        String done = browser.getString(R.string.delete_file_complete);
        await(() -> done.equals(dialogText(dialog)));
        // mdir -b lists bare names in the image's root after the delete.
        String root = sh("mdir", "-b", "-i", image.getPath(), "::/");
        assertFalse(root, root.contains("MISC") || root.contains("NOTES"));
        assertTrue(root, root.contains("DCIM"));
        // fsck.fat with -n checks the image's file system after the delete without changing it.
        sh("fsck.fat", "-n", image.getPath());
    }

    @Test
    public void deleteWhileAnotherPhoneWritesShowsTheBusyMessageAndKeepsTheFile() throws Exception {
        try (DatagramSocket phone = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            phone.setSoTimeout(2000);
            // Authenticates with the empty name and password, then sends a reset, waiting for a
            // reply to each before the browser's delete begins.
            for (Packet p : new Packet[] {new AuthenticatePacket("", ""), new ResetPacket()}) {
                phone.send(new DatagramPacket(p.getData(), p.getLength(), InetAddress.getLoopbackAddress(), CardStandIn.PORT));
                phone.receive(new DatagramPacket(new byte[1500], 1500));
            }
            check("NOTES.TXT");
            browser.findViewById(R.id.sdbrowser_delete).performClick();
            String busy = browser.getString(R.string.write_busy);
            await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && busy.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        }
        // Checked after the socket is closed: the busy delete left NOTES.TXT on the image.
        assertTrue(sh("mdir", "-b", "-i", image.getPath(), "::/").contains("NOTES.TXT"));
    }

    @Test
    public void aVideoIsCopiedThenHandedToAViewer() throws Exception {
        openFolder("DCIM", "100PHOTO");
        openFolder("100PHOTO", "CLIP0001.MP4");
        open("CLIP0001.MP4");
        // Opening the clip starts VideoPlayer, which is built here by hand from the recorded
        // intent.
        Intent intent = shadowOf(browser).getNextStartedActivity();
        assertEquals(VideoPlayer.class.getName(), intent.getComponent().getClassName());
        VideoPlayer player = Robolectric.buildActivity(VideoPlayer.class, intent).setup().get();
        // VideoPlayer copies the clip first and only then starts the viewer for a result, so the
        // test waits for that start.
        await(() -> shadowOf(player).peekNextStartedActivityForResult() != null);
        Intent view = shadowOf(player).getNextStartedActivityForResult().intent;
        File copy = new File(phoneFolder, "CLIP0001.MP4");
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("video/*", view.getType());
        assertEquals(copy.getPath(), view.getData().getPath());
        assertArrayEquals(cardFile("/DCIM/100PHOTO/CLIP0001.MP4"), Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void aVideoThatCannotBeCopiedShowsTheFailure() throws Exception {
        openFolder("DCIM", "100PHOTO");
        openFolder("100PHOTO", "CLIP0001.MP4");
        // File.delete fails on a non-empty directory, so this needs the phone folder empty; a
        // plain file then takes its place so the copy cannot be written.
        assertTrue(phoneFolder.delete() && phoneFolder.createNewFile());
        open("CLIP0001.MP4");
        VideoPlayer player = Robolectric.buildActivity(VideoPlayer.class, shadowOf(browser).getNextStartedActivity()).setup().get();
        // The player finishes on the failed copy and shows the failure as a toast.
        await(player::isFinishing);
        assertEquals(browser.getString(R.string.download_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPhotoShowsInPhotoViewer() throws Exception {
        openFolder("DCIM", "100PHOTO");
        openFolder("100PHOTO", "IMG_0002.JPG");
        open("IMG_0002.JPG");
        Intent intent = shadowOf(browser).getNextStartedActivity();
        assertEquals(PhotoViewer.class.getName(), intent.getComponent().getClassName());
        Activity viewer = Robolectric.buildActivity(PhotoViewer.class, intent).setup().get();
        ImageView photo = (ImageView) viewer.findViewById(R.id.photo_viewer_image);
        await(() -> photo.getDrawable() != null);
        // The full photo is shown 320 pixels wide, and its status view is hidden once it has
        // loaded.
        assertEquals(320, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());
        assertEquals(View.GONE, viewer.findViewById(R.id.photo_viewer_status).getVisibility());
        // Checks that no file named with a leading underscore was left in the phone folder.
        assertFalse(new File(phoneFolder, "_IMG_0002.JPG").exists());
    }
}
