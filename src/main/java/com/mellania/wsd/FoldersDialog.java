/*
 * Keeps one current folder, which starts at the saved path or at the storage root when that path
 * is not a directory. Each list click moves it into a child folder or, through the ".." row, up to
 * its parent, and then the list is read again from disk. OK turns the folder back into a relative
 * path, commits it and, when a card is connected, passes it to the card library's updateFolder;
 * Cancel only closes. The adapter owns the folders list, so showFolder refills that list in place
 * and notifies the adapter instead of making a new one.
 */
package com.mellania.wsd;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.peldenex.wifi.api.DXTdebug;
import com.peldenex.wifi.api.DxtWiFi;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Lets the user walk the folders under external storage and pick the one downloads go to. The
 * choice is saved as PREF_LOCAL_PATH, relative to external storage, the way MainMenu and the
 * download screens read it.
 */
public class FoldersDialog extends Dialog implements WiFiSDConfiguration {
	private static final String PARENT = "..";
	private Context context;
	private String title;
	private File root;
	private File current;
	private ArrayList<String> folders = new ArrayList<String>();
	private ArrayAdapter<String> adapter;

	public FoldersDialog(Context context, String title) {
		super(context);
		this.context = context;
		this.title = title;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.folders_dialog);
		setTitle(title);

		root = Environment.getExternalStorageDirectory();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// The saved path is relative, so it is resolved under root; a saved folder that no longer
		// exists falls back to root.
		current = new File(root, prefs.getString(PREF_LOCAL_PATH, DEFAULT_LOCAL_PATH));
		if (!current.isDirectory()) {
			current = root;
		}

		ListView listView = (ListView) findViewById(R.id.folderList);
		adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, folders);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String name = folders.get(position);
				if (name.equals(PARENT)) {
					// The ".." row is only listed when current is not root, so going up never
					// passes above root.
					current = current.getParentFile();
				} else {
					current = new File(current, name);
				}
				showFolder();
			}
		});

		Button btnOk = (Button) findViewById(R.id.folderOk);
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String localPath = getLocalPath();
				DXTdebug.debug_trace("DXT: localPath:" + localPath);
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
				editor.putString(PREF_LOCAL_PATH, localPath);
				// commit writes the preference before the dialog closes, so a screen that reads
				// PREF_LOCAL_PATH next sees the new folder.
				editor.commit();
				if (DxtWiFi.sdCard != null && DxtWiFi.sdCard.isCardConnected()) {
					DxtWiFi.sdCard.updateFolder(localPath);
				}
				dismiss();
			}
		});
		Button btnCancel = (Button) findViewById(R.id.folderCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		showFolder();
	}

	/**
	 * The current folder relative to external storage, e.g. "DCIM/Camera"; empty for the root.
	 */
	private String getLocalPath() {
		// Cuts the root's prefix off the absolute path. For example, root /storage/emulated/0 and
		// current /storage/emulated/0/DCIM/Camera give "/DCIM/Camera", and the leading slash is
		// then dropped. This works only while current lies under root.
		String path = current.getAbsolutePath().substring(root.getAbsolutePath().length());
		return path.startsWith("/") ? path.substring(1) : path;
	}

	private void showFolder() {
		((TextView) findViewById(R.id.folderPath)).setText("/" + getLocalPath());
		folders.clear();
		// listFiles returns null for a folder it cannot read, and the list then holds only "..",
		// if anything.
		File[] files = current.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isDirectory() && !f.isHidden()) {
					folders.add(f.getName());
				}
			}
		}
		// This is case-sensitive String order, so "Zeta" sorts before "alpha". ".." is inserted
		// after the sort so that it stays first.
		Collections.sort(folders);
		// The root of external storage is as far up as the list goes.
		if (!current.equals(root)) {
			folders.add(0, PARENT);
		}
		adapter.notifyDataSetChanged();
	}
}
