/*
 * Deletes a chosen set of card entries through DxtWiFi.sdCard while a dialog shows each name as it
 * goes. onCreate starts a thread that puts plain files into selected and requests directory
 * listings one at a time. DirectoryHandler adds each listed directory and its children, requests
 * the next queued directory, and sends MSG_DELETE_FILE to FileEventHandler once the queue is
 * empty. startDeleting then runs deleteFiles on a new thread, which removes selected in reverse
 * and reports each step and the end to DeleteEventHandler. The static handlers reach the dialog
 * only through workingDialog, and onDismiss unregisters the two handlers added in the constructor.
 */
package com.mellania.wsd;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.peldenex.wifi.api.DXTdebug;
import com.peldenex.wifi.api.DxtWiFi;

import de.waldheinz.fs.FsDirectory;
import de.waldheinz.fs.FsDirectoryEntry;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

public class DeleteDialog extends Dialog implements WiFiSDConfiguration, DialogInterface.OnDismissListener{

    /**
     * Set to the latest dialog built; the static handler classes and the search thread act on it,
     * so messages from any registered handler affect the newest dialog.
     */
    public static DeleteDialog workingDialog;

    /**
     * The dialog's own copy of the list passed in, walked once by the search thread.
     */
    private List<FsDirectoryEntry> files;

    private long accumulativeData;

    private long loadingLength;

    private Context context;

    /**
     * Set when deleteFiles ends without a cancel, and also by onDismiss.
     */
    private boolean completed = false;

    private Handler fileHandler;

    private Handler deleteHandler;

    private final DirectoryHandler directoryHandler;

    private FsDirectory directory;

    /**
     * True until collectEntry requests the first directory listing; after that every directory
     * found is queued and DirectoryHandler requests them in turn. The search thread reads it to
     * tell whether any listing is pending.
     */
    private boolean DirSearchDone;

    /**
     * Set by any IOException in deleteFiles or by any load error; deleteComplete then shows the
     * failure text instead of the success text.
     */
    private boolean download_fail = false;

    /**
     * Set only by the dismiss button; deleteFiles checks it after each entry, so the entry being
     * removed is still finished.
     */
    private boolean canceled = false;

    private String Error_str = "";

    /**
     * Entries to remove, in the order found: a directory is added when its listing arrives, ahead
     * of its children.
     */
    private ArrayList<FsDirectoryEntry> selected = new ArrayList<FsDirectoryEntry>();

    /**
     * Directories waiting for a listing, taken from the front.
     */
    private ArrayList<FsDirectoryEntry> waitingEntries = new ArrayList<FsDirectoryEntry>();

    private WifiManager wifiManager;

    /**
     * The same code is also handled by fileHandler, where it starts deletion instead of naming a
     * file.
     */
    private static final int MSG_DELETE_FILE = 100;

    private static final int MSG_DELETE_PROGRESS = 101;

    private static final int MSG_DELETE_COMPLETE = 102;

    private static final int MSG_DELETE_FAILED_BUSY = 203;

    /**
     * Count of entries reported in the current run, sent as arg1 with MSG_DELETE_FILE.
     */
    private int deleteIndex;

    /**
     * Registers both handlers with DxtWiFi.sdCard at construction, before the dialog is shown, and
     * onDismiss removes them. The handlers are created without a Looper, so they run on the thread
     * that builds the dialog.
     */
    public DeleteDialog(Context context, List<FsDirectoryEntry> files) {
        super(context);
        this.files = new ArrayList<FsDirectoryEntry>();
        accumulativeData = 0;
        this.context = context;
        this.files.addAll(files);

        workingDialog = this;
        fileHandler = new FileEventHandler();
        DxtWiFi.sdCard.addFileHandler(fileHandler);

        setOnDismissListener(this);
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        deleteHandler = new DeleteEventHandler();

        directoryHandler = new DirectoryHandler();
        DxtWiFi.sdCard.addDirectoryHandler(directoryHandler);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutInflater inflater = ((Activity) context).getLayoutInflater();

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(inflater.inflate(R.layout.dialog_loading, null));

        setTitle(context.getString(R.string.delete_file));
        setCanceledOnTouchOutside(false);

        TextView tv = (TextView) findViewById(R.id.textLoadingFile);
        tv.setText(R.string.search_delete_count);

        // The search runs off the UI thread; DirSearchDone is set true first so the first
        // directory met is requested at once.
        new Thread() {
            @Override
            public void run(){
                DirSearchDone = true;
                try {
                    for (FsDirectoryEntry entry : files) {
                        collectEntry(entry);
                    }
                    // Deletion starts from here only when no directory was requested; otherwise
                    // DirectoryHandler starts it after the last listing. Example: two plain files
                    // leave DirSearchDone true and selected of size 2, so MSG_DELETE_FILE is
                    // posted.
                    if (DirSearchDone && waitingEntries.size() == 0) {
                        // The spinner is a view, so it is hidden on the UI thread.
                        fileHandler.post(new Runnable() {
                            public void run() {
                                workingDialog.findViewById(R.id.progressBar1).setVisibility(View.GONE);
                                fileHandler.sendEmptyMessage(MSG_DELETE_FILE);
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
        // These views are hidden from the start; progress is shown only through textLoadingFile.
        ImageView imgView = (ImageView) workingDialog.findViewById(R.id.thumb);
        imgView.setVisibility(ImageView.INVISIBLE);
        TextView tv2 = (TextView) findViewById(R.id.textLoadingIndicator);
        tv2.setVisibility(View.GONE);
        ProgressBar p = (ProgressBar) findViewById(R.id.total_progressing);
        p.setVisibility(View.GONE);
    }

    private StatFs getStatFs(String path) {
        try {
            return new StatFs(path);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Back dismisses the dialog but leaves canceled unset, so a deleteFiles thread already running
     * keeps going.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            dismiss();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Runs on deleteHandler's thread; the alert's button only closes the alert, and dismissing the
     * working dialog unregisters its handlers.
     */
    private void showBusyDialog() {
        String message = context.getResources().getString(R.string.write_busy);

        AlertDialog busyAlert = new AlertDialog.Builder(context)
        .setTitle(R.string.shared_disc_connection_title)
        .setMessage(message)
        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        })
        .create();
        busyAlert.show();
        workingDialog.dismiss();
    }

    /**
     * Runs on its own thread from startDeleting. If writeDataStart fails, nothing is removed and
     * the busy alert is shown; otherwise clearBuffer and writeDataStop follow the loop whether or
     * not the run was canceled.
     */
    private void deleteFiles() {
        if (!DxtWiFi.sdCard.writeDataStart()) {
            deleteHandler.sendEmptyMessage(MSG_DELETE_FAILED_BUSY);
            return;
        }
        deleteIndex = 0;
        // Reverse order: a directory sits in selected before the entries found in it, so its
        // contents are removed before it.
        for (int i = selected.size() - 1; i >= 0; i--) {
            FsDirectoryEntry entry = selected.get(i);
            // The name is posted before the removal, so the text shows the entry currently being
            // removed.
            Message msg = deleteHandler.obtainMessage(MSG_DELETE_FILE, deleteIndex, 0);
            deleteHandler.sendMessage(msg);

            deleteIndex++;
            try {
                // An IOException on one entry marks the run failed, and the loop goes on to the
                // next entry.
                DxtWiFi.sdCard.removeEntry(entry);
                DxtWiFi.sdCard.flush();
            } catch (IOException e) {
                e.printStackTrace();
                download_fail = true;
            }

            // A cancel takes effect only between entries.
            if (canceled) {
                break;
            }
        }
        DxtWiFi.sdCard.clearBuffer();

        // A canceled run sends no completion message, so the final text is never set.
        if (!canceled) {
            completed = true;
            deleteHandler.sendEmptyMessage(MSG_DELETE_COMPLETE);
        }

        DxtWiFi.sdCard.writeDataStop();
    }

    /**
     * Shows the failure and relabels the button; it does not stop a running delete.
     */
    private void loadFail() {
        DXTdebug.debug_brian("loadFail");
        download_fail = true;

        TextView tv = (TextView) findViewById(R.id.textLoadingFile);
        tv.setText(R.string.download_failed);

        Button b = (Button) findViewById(R.id.buttonDismiss);
        b.setText(R.string.confirm);
    }

    private void progressIndicator(long p, int percent) {
    }

    /**
     * Called for message 900 with the text WifiMonitor builds.
     */
    private void progressIndicator(String p) {
        TextView text = (TextView) findViewById(R.id.textLoadingIndicator);
        text.setText(p);
    }

    /**
     * Runs however the dialog closes (back key, button or busy alert), removing the handlers
     * registered in the constructor so later card events no longer reach this dialog.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        if (!completed) {
            completed = true;
        }
        DxtWiFi.sdCard.removeFileHandler(fileHandler);
        DxtWiFi.sdCard.removeDirectoryHandler(directoryHandler);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Unlike loadFail(), it changes no view; the text is only kept in Error_str.
     */
    public void loadFail(String str) {
        download_fail = true;
        Error_str = context.getString(R.string.download_failed) + " " + str;
        DXTdebug.debug_brian("loadFail:" + Error_str);
    }

    private void startDeleting(int len) {
        ProgressBar p = (ProgressBar) findViewById(R.id.total_progressing);
        p.setMax(100);
        p.setProgress(0);
        Button b = (Button) findViewById(R.id.buttonDismiss);
        // During a run this cancels it; after deleteComplete the same click closes the dialog and
        // finishes MainMenu.runningActivity.
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                canceled = true;
                dismiss();
                MainMenu.runningActivity.finish();
            }
        });
        new Thread() {
            @Override
            public void run() {
                deleteFiles();
            }
        }.start();
    }

    /**
     * Example: with three selected entries, index 0 maps to selected[2] and the text reads "name
     * (1/3)", with the path cut after its last slash.
     */
    private void deletingFile(int index) {
        // deleteFiles walks selected backwards, so the index-th entry handled is this one.
        String fileName = selected.get(selected.size() - 1 - index).getName();
        fileName = fileName.substring(fileName.lastIndexOf("/") + 1);

        TextView tv = (TextView) findViewById(R.id.textLoadingFile);
        tv.setText(fileName + " (" + (index + 1) + "/" + selected.size() + ")");
    }

    /**
     * Picks the failure or completion text by download_fail, hides the spinner and relabels the
     * button as a confirm.
     */
    private void deleteComplete() {
        TextView tv = (TextView) findViewById(R.id.textLoadingFile);
        if (download_fail) {
            tv.setText(R.string.download_failed);
        } else {
            tv.setText(R.string.delete_file_complete);
        }
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar1);
        progressBar.setVisibility(View.GONE);
        Button b = (Button) findViewById(R.id.buttonDismiss);
        b.setText(R.string.confirm);
    }

    /**
     * Handles card load events and the internal start message, acting on workingDialog in each
     * case.
     */
    static class FileEventHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case DxtWiFi.FILE_MSG_LOADING_ERROR:
                // Code 1002 carries a text in obj that goes into the stored error string; other
                // codes get the visible failure text.
                if (msg.arg1 == 1002) {
                    workingDialog.loadFail((String) msg.obj);
                } else {
                    workingDialog.loadFail();
                }
                break;
            case MSG_DELETE_FILE:
                // Sent once the search ends, either from the search thread or from
                // DirectoryHandler.
                workingDialog.startDeleting(msg.arg1);
                break;

            case DxtWiFi.FILE_MSG_LOADING_COMPLETE:
                // Adds the length of the finished item to the running total that
                // FILE_MSG_LOADING_PROGRESS offsets its progress from.
                workingDialog.accumulativeData += workingDialog.loadingLength;
                break;

            case DxtWiFi.FILE_MSG_LOADING_PROGRESS:
                long progress = ((FsDirectoryEntry) msg.obj).getProgress();
                workingDialog.progressIndicator(workingDialog.accumulativeData + progress, msg.arg2);
                break;
            case 900:
                // wifi strength text posted by WifiMonitor
                workingDialog.progressIndicator((String) msg.obj);
                break;

            default:
                break;
            }
        }
    }

    /**
     * Handles one directory listing per ready message; each either requests the next queued
     * directory or, once the queue is empty, starts deletion.
     */
    static class DirectoryHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == DxtWiFi.DIRECTORY_MSG_READY) {
                try {
                    DXTdebug.debug_brian("directory ready");
                    FsDirectoryEntry dir = (FsDirectoryEntry) msg.obj;
                    // Only a directory's own entry is added here. Its children pass through
                    // collectEntry, so hidden ones are skipped and subdirectories are queued.
                    if (dir.isDirectory()) {
                        workingDialog.selected.add(dir);

                        Iterable<FsDirectoryEntry> files = dir.getDirectory();
                        for (FsDirectoryEntry entry : files) {
                            workingDialog.collectEntry(entry);
                        }
                    }

                    // The oldest queued directory is listed next, so directories are walked
                    // breadth first.
                    if (workingDialog.waitingEntries.size() > 0) {
                        FsDirectoryEntry entry = workingDialog.waitingEntries.get(0);
                        workingDialog.waitingEntries.remove(0);
                        DXTdebug.debug_brian("get dir:" + entry.getName());
                        DxtWiFi.sdCard.getDirectory(entry);
                    }
                    else {
                        DXTdebug.debug_brian("DXT: start delete " + workingDialog.selected.size() + " files");
                        workingDialog.fileHandler.sendEmptyMessage(MSG_DELETE_FILE);
                    }
                } catch (Exception e) {
                    // The queue stops advancing and deletion is not started, so the failure is
                    // shown.
                    e.printStackTrace();
                    workingDialog.loadFail();
                }
            }
        }
    }

    /**
     * Called from the search thread for the given entries and from DirectoryHandler for each
     * listed child.
     */
    private void collectEntry(FsDirectoryEntry entry) {
        // hidden entries are skipped
        if (!entry.getName().startsWith(".")) {
            // Example: given a file, folder A and folder B on the first pass, the file goes to
            // selected, A is requested and B is queued.
            if (entry.isDirectory()) {
                DXTdebug.debug_brian("directory:" + waitingEntries.size());
                // only one directory listing is requested at a time; the rest wait in the queue
                if (DirSearchDone) {
                    DirSearchDone = false;
                    DxtWiFi.sdCard.getDirectory(entry);
                } else {
                    waitingEntries.add(entry);
                }
            } else {
                selected.add(entry);
            }
        }
    }

    /**
     * Applies to the dialog the messages deleteFiles posts from its worker thread, so the view
     * changes happen on this handler's thread.
     */
    static class DeleteEventHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_DELETE_FILE:
                workingDialog.deletingFile(msg.arg1);
                break;
            case MSG_DELETE_COMPLETE:
                workingDialog.deleteComplete();
                break;
            case MSG_DELETE_PROGRESS:
                break;
            case MSG_DELETE_FAILED_BUSY:
                workingDialog.showBusyDialog();
                break;
            }
        }
    }

    private String getExternalMemoryPath() {
        String path = "/mnt/sdcard";
       
        return path;
    }

    /**
     * Builds a status line from the text before the first space in textLoadingIndicator plus the
     * current RSSI and posts it as message 900. Cutting at the space keeps repeated runs from
     * stacking: "x wifi strength:-60" becomes "x", then "x wifi strength:-55".
     */
    class WifiMonitor extends TimerTask {
        @Override
        public void run() {
            TextView tv = (TextView) findViewById(R.id.textLoadingIndicator);
            String indicator = tv.getText().toString();
            int position = indicator.indexOf(" ");
            if (position != -1)
                indicator = indicator.substring(0, position);
            indicator += " wifi strength:" + wifiManager.getConnectionInfo().getRssi();

            Message msg = fileHandler.obtainMessage(900, 0, 0, indicator);
            fileHandler.sendMessage(msg);
        }
    }

}
