package com.mellania.wsd;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldenex.wifi.api.DXTdebug;
import com.peldenex.wifi.api.DxtWiFi;

import de.waldheinz.fs.FsDirectoryEntry;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;

/**
 * Array adapter over the entries of one card directory, each row with a check box; the file and
 * folder check counts go to SDBrowser.fileCntHandler as message arg1 and arg2.
 */
public class FileListViewAdapter extends ArrayAdapter<FsDirectoryEntry> {
	/**
	 * Thumbnails of card photos by entry, filled by SDBrowser from the thumbnail messages and
	 * shown by LoadingDialog too. A null value marks a thumbnail asked for that has not come.
	 */
	public static HashMap<FsDirectoryEntry, Bitmap> fsToBmp = new HashMap<FsDirectoryEntry, Bitmap>();
	private final Context context;
	private final List<FsDirectoryEntry> fileList;
	public int fileCheckCnt = 0, folderCheckCnt = 0;
	public Handler fileCntHandler;
	boolean[] checked;

	public FileListViewAdapter(Context context, List<FsDirectoryEntry> fileList) {
		super(context, R.layout.file_list_selectable, fileList);
		this.context = context;
		this.fileList = fileList;
		// One check flag per row by position, sized once here. A listing of another size needs a
		// new adapter, which SDBrowser makes for each folder.
		checked = new boolean[fileList.size()];
		fileCntHandler = new SDBrowser.fileCntHandler();
		// Sends the zero counts at once, so the download and delete buttons start out disabled for
		// each new listing.
		Message message = fileCntHandler.obtainMessage(0, fileCheckCnt, folderCheckCnt);
		fileCntHandler.sendMessage(message);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		FsDirectoryEntry entry = fileList.get(position);

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = inflater.inflate(R.layout.file_list_selectable, parent, false);
		TextView text1 = (TextView) rowView.findViewById(R.id.filename);
		text1.setText(entry.getName());
		TextView filesize = (TextView) rowView.findViewById(R.id.filesize);
		ImageView imgView = (ImageView) rowView.findViewById(R.id.thumb);
		if (entry.isDirectory()) {
			imgView.setImageResource(R.drawable.browse_folders);
			filesize.setText("");
		} else {
			try {
				// in mebibytes with up to two decimals, as the phone's rows show it
				double len = (double) entry.getFile().getLength() / (1024 * 1024);
				// E.g. 3670016 bytes is 3.5 and shows as "3.5MB"; a length that cannot be read
				// leaves the size blank.
				filesize.setText(new DecimalFormat("#.##").format(len) + "MB");
			} catch (Exception e) {
				e.printStackTrace();
			}
			String name = entry.getName();
			if (DxtWiFi.isSupportedImageType(name)) {
				int idx = name.lastIndexOf(".");
				// Only a name ending in ".jpg", in any case, after at least one character gets a
				// card thumbnail. A name with no dot, or one that starts with its only dot, goes
				// on to the RAW check.
				if (idx > 0 && name.substring(idx + 1).equalsIgnoreCase("jpg")) {
					Bitmap bmp = fsToBmp.get(entry);
					if (bmp != null) {
						imgView.setImageBitmap(bmp);
					} else {
						imgView.setImageResource(R.drawable.browse_btn4);
						// Asked once per entry; the card answers with a thumbnail message that
						// SDBrowser puts here before the list is drawn again.
						if (!fsToBmp.containsKey(entry)) {
							DXTdebug.debug_brian("load thumbnail:" + name);
							// The null value records the request, so this row does not ask again
							// on later draws until a thumbnail replaces it or the cache is
							// cleared.
							fsToBmp.put(entry, null);
							DxtWiFi.sdCard.loadThumb(entry);
						}
					}
				} else if (DxtWiFi.isSupportedRAWType(name)) {
					imgView.setImageResource(R.drawable.browse_btn_raw);
				} else {
					imgView.setImageResource(R.drawable.browse_btn4);
				}
			} else if (DxtWiFi.isSupportedMusicType(name))
				imgView.setImageResource(R.drawable.browse_btn2);
			else if (DxtWiFi.isSupportedVideoType(name))
				imgView.setImageResource(R.drawable.browse_btn3);
			else
				imgView.setImageResource(R.drawable.browse_btn5);
		}

		CheckBox chkFileSlct = (CheckBox) rowView.findViewById(R.id.file_selected);
		// Set before the listener exists, so restoring the row's state is not counted as a change.
		chkFileSlct.setChecked(checked[position]);
		// Rows are inflated fresh per call, so the listener reads its row back from the tag.
		chkFileSlct.setTag(position);
		chkFileSlct.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				int position = (Integer) buttonView.getTag();
				// A call that does not change the stored state is ignored, so the counts can never
				// go below zero or count a row twice.
				if (checked[position] == isChecked)
					return;
				checked[position] = isChecked;
				int step = isChecked ? 1 : -1;
				if (fileList.get(position).isDirectory())
					folderCheckCnt += step;
				else
					fileCheckCnt += step;
				Message message = fileCntHandler.obtainMessage(0, fileCheckCnt, folderCheckCnt);
				fileCntHandler.sendMessage(message);
			}
		});

		return rowView;
	}
}
