package com.mellania.wsd;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.peldenex.wifi.api.DXTdebug;
import com.peldenex.wifi.api.DxtWiFi;

import de.waldheinz.fs.FsDirectory;
import de.waldheinz.fs.FsDirectoryEntry;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Browses the card, starting at its root: folders open and Back goes up, videos and documents go
 * to VideoPlayer, photos to PhotoViewer, and the checked entries are downloaded by LoadingDialog
 * or deleted by DeleteDialog.
 */
public class SDBrowser extends Activity implements WiFiSDConfiguration {
	/**
	 * Static so the static handlers can reach the screen; MainMenu finishes it on exit.
	 */
	public static SDBrowser workingActivity = null;
	private Handler directoryHandler;
	/** The directories opened from the root down; the last one is listed. */
	private ArrayList<FsDirectory> dirStack = new ArrayList<FsDirectory>();
	/** The folder asked of the card; other directory messages (DeleteDialog's) are not ours. */
	private FsDirectoryEntry openingEntry = null;
	private List<FsDirectoryEntry> fileList = new ArrayList<FsDirectoryEntry>();
	private FileListViewAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sdbrowser);
		workingActivity = this;
		MainMenu.runningActivity = this;
		// Each visit starts with no thumbnails, so rows ask the card again.
		FileListViewAdapter.fsToBmp.clear();

		directoryHandler = new DirectoryEventHandler();
		// Removed in onDestroy; until then the card's folder and thumbnail messages come here.
		DxtWiFi.sdCard.addDirectoryHandler(directoryHandler);

		ListView listView = (ListView) findViewById(R.id.sdbrowser_list);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openEntry(fileList.get(position));
			}
		});
		((Button) findViewById(R.id.sdbrowser_download)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new LoadingDialog(SDBrowser.this, getChecked()).show();
			}
		});
		((Button) findViewById(R.id.sdbrowser_delete)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new DeleteDialog(SDBrowser.this, getChecked()).show();
			}
		});

		// The root is read off the UI thread, as it may go to the card.
		new Thread() {
			@Override
			public void run() {
				// A null root makes the handler close the screen.
				FsDirectory root = DxtWiFi.sdCard.getRootDirectory();
				Message msg = directoryHandler.obtainMessage(DxtWiFi.DIRECTORY_MSG_ROOT_READY, root);
				directoryHandler.sendMessage(msg);
			}
		}.start();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MainMenu.runningActivity = SDBrowser.this;
	}

	@Override
	public void onDestroy() {
		DxtWiFi.sdCard.removeDirectoryHandler(directoryHandler);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes up one folder; only at the root does it leave the screen.
		if (keyCode == KeyEvent.KEYCODE_BACK && dirStack.size() > 1) {
			// Drops a folder that was asked for but has not yet come, so its late message is
			// ignored instead of opening over the parent.
			openingEntry = null;
			dirStack.remove(dirStack.size() - 1);
			showDirectory(dirStack.get(dirStack.size() - 1));
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Lists a directory, folders first and then files, each by name; names starting with "."
	 * are left out as DeleteDialog leaves them out. A new adapter starts with nothing checked.
	 */
	private void showDirectory(FsDirectory dir) {
		setTitle(dir.getPath());
		fileList.clear();
		for (FsDirectoryEntry entry : dir) {
			if (!entry.getName().startsWith("."))
				fileList.add(entry);
		}
		Collections.sort(fileList, new Comparator<FsDirectoryEntry>() {
			@Override
			public int compare(FsDirectoryEntry e1, FsDirectoryEntry e2) {
				if (e1.isDirectory() != e2.isDirectory())
					return e1.isDirectory() ? -1 : 1;
				return e1.getName().compareToIgnoreCase(e2.getName());
			}
		});
		// A new adapter for each listing, as its checked flags are sized to this list.
		adapter = new FileListViewAdapter(this, fileList);
		((ListView) findViewById(R.id.sdbrowser_list)).setAdapter(adapter);
	}

	private void openEntry(FsDirectoryEntry entry) {
		String name = entry.getName();
		if (entry.isDirectory()) {
			// listed when the card's directory message for this entry comes
			openingEntry = entry;
			DxtWiFi.sdCard.getDirectory(entry);
		} else if (DxtWiFi.isSupportedVideoType(name) || DxtWiFi.isSupportedMiscType(name)) {
			// VideoPlayer copies processingFile to the phone folder under the filename extra.
			VideoPlayer.processingFile = entry;
			Intent intent = new Intent(this, VideoPlayer.class);
			intent.putExtra("type", DxtWiFi.isSupportedVideoType(name)
					? VideoPlayer.TYPE_SD_BROWSE : VideoPlayer.TYPE_OPEN_MISC);
			intent.putExtra("filename", name);
			startActivity(intent);
		} else if (DxtWiFi.isSupportedImageType(name)) {
			PhotoViewer.processingFile = entry;
			startActivity(new Intent(this, PhotoViewer.class));
		}
	}

	private List<FsDirectoryEntry> getChecked() {
		ArrayList<FsDirectoryEntry> checked = new ArrayList<FsDirectoryEntry>();
		for (int i = 0; i < fileList.size(); i++) {
			// adapter.checked follows fileList by index; showDirectory replaces both together.
			if (adapter.checked[i])
				checked.add(fileList.get(i));
		}
		DXTdebug.debug_brian("checked " + checked.size() + " entries");
		return checked;
	}

	/**
	 * MIME type from the file's extension; any type when the extension is not known.
	 */
	public static String getMIMEType(File file) {
		String name = file.getName();
		// E.g. "IMG.JPG" gives "jpg". A name with no dot gives the whole name in lower case, since
		// lastIndexOf returns -1.
		String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
		return type != null ? type : "*/*";
	}

	/**
	 * Directory messages from the card: a listed folder, a thumbnail, and the root (which the
	 * screen also sends itself once it has read it).
	 */
	static class DirectoryEventHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DxtWiFi.DIRECTORY_MSG_ROOT_READY:
				// A null root closes the screen.
				if (msg.obj == null) {
					workingActivity.finish();
					break;
				}
				// The stack restarts with the root as its only folder.
				workingActivity.dirStack.clear();
				workingActivity.dirStack.add((FsDirectory) msg.obj);
				workingActivity.showDirectory((FsDirectory) msg.obj);
				break;
			case DxtWiFi.DIRECTORY_MSG_READY:
				// Compared by reference: a folder is opened only if it is the entry this screen is
				// still waiting for.
				if (msg.obj != workingActivity.openingEntry)
					break;
				workingActivity.openingEntry = null;
				try {
					// On an IOException the current listing stays; openingEntry is already
					// cleared.
					FsDirectory dir = ((FsDirectoryEntry) msg.obj).getDirectory();
					workingActivity.dirStack.add(dir);
					workingActivity.showDirectory(dir);
				} catch (IOException e) {
					e.printStackTrace();
				}
				break;
			case DxtWiFi.DIRECTORY_MSG_THUMBNAIL:
				HashMap hmap = (HashMap) msg.obj;
				// At most MAX_CACHE_THUMB are kept; rows drawn again ask for theirs anew.
				if (FileListViewAdapter.fsToBmp.size() >= MAX_CACHE_THUMB)
					FileListViewAdapter.fsToBmp.clear();
				// Keyed by the entry that getView looks up, so the row shows the image when it is
				// drawn again.
				FileListViewAdapter.fsToBmp.put((FsDirectoryEntry) hmap.get("file"), (Bitmap) hmap.get("image"));
				// adapter stays null until the root has been listed.
				if (workingActivity.adapter != null)
					workingActivity.adapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Checked file count in arg1 and folder count in arg2 from FileListViewAdapter: download
	 * takes files only, delete takes both.
	 */
	static class fileCntHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			((Button) workingActivity.findViewById(R.id.sdbrowser_download))
					.setEnabled(msg.arg1 > 0 && msg.arg2 == 0);
			((Button) workingActivity.findViewById(R.id.sdbrowser_delete))
					.setEnabled(msg.arg1 + msg.arg2 > 0);
		}
	}
}
