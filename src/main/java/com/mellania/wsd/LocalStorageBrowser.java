package com.mellania.wsd;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.peldenex.wifi.api.DXTdebug;
import com.peldenex.wifi.api.DxtWiFi;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Browses the phone's storage, folders first, with a check box per row; the checked files and
 * folders are uploaded to the card by UploadingDialog. A photo opens PhotoViewer.
 */
public class LocalStorageBrowser extends Activity {
	/**
	 * Static so the static fileCntHandler can reach the screen; MainMenu finishes it on exit.
	 */
	public static LocalStorageBrowser workingActivity = null;
	private File rootFolder;
	private File currentFolder;
	private List<File> fileList = new ArrayList<File>();
	private LocalFileListViewAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_local_storage_browser);
		// Read by fileCntHandler, which is static; the most recently created instance wins.
		workingActivity = this;
		MainMenu.runningActivity = this;

		rootFolder = Environment.getExternalStorageDirectory();
		ListView listView = (ListView) findViewById(R.id.localStorageList);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				File file = fileList.get(position);
				if (file.isDirectory()) {
					showFolder(file);
				} else if (DxtWiFi.isSupportedImageType(file.getName())) {
					Intent intent = new Intent(LocalStorageBrowser.this, PhotoViewer.class);
					intent.putExtra("type", PhotoViewer.TYPE_LOCAL_FILE);
					intent.putExtra("filename", file.getAbsolutePath());
					startActivity(intent);
				}
			}
		});
		((Button) findViewById(R.id.localStorageUpload)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				upload();
			}
		});
		showFolder(rootFolder);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Set again on return, because another screen may have taken runningActivity while this
		// one was hidden.
		MainMenu.runningActivity = LocalStorageBrowser.this;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes up one folder; only at the top of the storage does it leave the screen.
		if (keyCode == KeyEvent.KEYCODE_BACK && !currentFolder.equals(rootFolder)) {
			showFolder(currentFolder.getParentFile());
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Lists a folder, folders first and then files, each by name; names starting with "." are
	 * left out as the upload leaves them out. A new adapter starts with nothing checked.
	 */
	private void showFolder(File folder) {
		currentFolder = folder;
		setTitle(folder.getAbsolutePath());
		fileList.clear();
		File[] files = folder.listFiles();
		if (files != null) {
			for (File file : files) {
				if (!file.getName().startsWith("."))
					fileList.add(file);
			}
		}
		// Folders sort before files. Names compare without case, e.g. "b.jpg" before "C.jpg".
		Collections.sort(fileList, new Comparator<File>() {
			@Override
			public int compare(File f1, File f2) {
				if (f1.isDirectory() != f2.isDirectory())
					return f1.isDirectory() ? -1 : 1;
				return f1.getName().compareToIgnoreCase(f2.getName());
			}
		});
		adapter = new LocalFileListViewAdapter(this, fileList, true, false, 0, false);
		adapter.updatedLength(fileList.size());
		((ListView) findViewById(R.id.localStorageList)).setAdapter(adapter);
	}

	private void upload() {
		List<String> paths = new ArrayList<String>();
		for (int i = 0; i < fileList.size(); i++) {
			// checked lines up with fileList by index, since both come from the same showFolder
			// call.
			if (adapter.checked[i])
				paths.add(fileList.get(i).getAbsolutePath());
		}
		DXTdebug.debug_brian("upload " + paths.size() + " items from " + currentFolder);
		UploadingDialog dialog = new UploadingDialog(this, paths.toArray(new String[0]),
				new FileUploadInfo(fileList, adapter.checked));
		dialog.show();
	}

	/**
	 * Called by UploadingDialog when the upload has ended and its dialog is closed.
	 */
	public void dismissMe() {
		finish();
	}

	/**
	 * Receives the checked file count in arg1 and folder count in arg2 from
	 * LocalFileListViewAdapter; the upload button is enabled while anything is checked.
	 */
	static class fileCntHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			DXTdebug.debug_brian("checked files:" + msg.arg1 + ", folders:" + msg.arg2);
			((Button) workingActivity.findViewById(R.id.localStorageUpload))
					.setEnabled(msg.arg1 + msg.arg2 > 0);
		}
	}
}
