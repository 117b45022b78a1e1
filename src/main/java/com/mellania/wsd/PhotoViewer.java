package com.mellania.wsd;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.peldenex.wifi.api.DXTdebug;
import com.peldenex.wifi.api.DxtWiFi;

import de.waldheinz.fs.FsDirectoryEntry;

import java.io.File;

/**
 * Shows one photo: a card photo (processingFile) loaded through the card, or with type
 * TYPE_LOCAL_FILE a phone photo at the filename extra, which can be uploaded to the card.
 */
public class PhotoViewer extends Activity implements WiFiSDConfiguration {
	final static int TYPE_SD_BROWSE = 0;
	final static int TYPE_LOCAL_FILE = 1;
	/**
	 * The card photo; the caller sets it before starting the screen without type 1.
	 */
	public static FsDirectoryEntry processingFile;
	/**
	 * Static so the static ImageEventHandler can reach the views; the most recent instance.
	 */
	private static PhotoViewer workingActivity = null;
	private Handler imageHandler;
	private boolean loading = false;
	private String path;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo_viewer);
		workingActivity = this;

		Intent intent = getIntent();
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// Without a type extra the screen shows processingFile from the card.
		if (intent.getIntExtra("type", TYPE_SD_BROWSE) == TYPE_LOCAL_FILE) {
			path = intent.getStringExtra("filename");
			setTitle(new File(path).getName());
			// A phone photo is decoded at once; a file that cannot be decoded gives a null bitmap
			// and shows the load error.
			showImage(decodeFile(path, dm.widthPixels, dm.heightPixels), null);
			Button uploadBtn = (Button) findViewById(R.id.photo_viewer_upload);
			uploadBtn.setVisibility(View.VISIBLE);
			uploadBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					uploadPhoto();
				}
			});
		} else {
			setTitle(processingFile.getName());
			imageHandler = new ImageEventHandler();
			// Stays true until the card answers, so leaving earlier cancels the load in onDestroy.
			loading = true;
			DxtWiFi.sdCard.loadImage(processingFile, imageHandler, dm.widthPixels, dm.heightPixels);
		}
	}

	@Override
	public void onDestroy() {
		// Leaving before the photo came stops its loading.
		if (loading)
			DxtWiFi.sdCard.cancelFileLoading(processingFile);
		super.onDestroy();
	}

	/**
	 * Shows the photo, or with a null bitmap the loading error and the card's reason if any.
	 */
	private void showImage(Bitmap bmp, String reason) {
		((ProgressBar) findViewById(R.id.photo_viewer_progress)).setVisibility(View.GONE);
		TextView status = (TextView) findViewById(R.id.photo_viewer_status);
		if (bmp != null) {
			((ImageView) findViewById(R.id.photo_viewer_image)).setImageBitmap(bmp);
			status.setVisibility(View.GONE);
		} else {
			String text = getString(R.string.photo_viewer_load_failed);
			status.setText(reason != null ? text + " " + reason : text);
			status.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Decodes a photo file halved until it is no more than twice the screen, so a large photo
	 * does not take the whole heap.
	 */
	private static Bitmap decodeFile(String path, int width, int height) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		// With inJustDecodeBounds only outWidth and outHeight are filled; no pixels are decoded.
		BitmapFactory.decodeFile(path, opts);
		opts.inSampleSize = 1;
		// Halves only while both sides still reach the screen after halving. E.g. a 4000x3000
		// photo on a 720x1280 screen stops at 2, decoding to 2000x1500.
		while (opts.outWidth / (opts.inSampleSize * 2) >= width
				&& opts.outHeight / (opts.inSampleSize * 2) >= height)
			opts.inSampleSize *= 2;
		opts.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, opts);
	}

	/**
	 * Uploads this one photo into the card's backup_photo folder; the dialog asks before it
	 * renames a photo already there.
	 */
	private void uploadPhoto() {
		DXTdebug.debug_brian("upload photo:" + path);
		UploadingDialog dialog = new UploadingDialog(this, new String[] { path },
				new FileUploadInfo(null, null));
		dialog.setPhotoViewer();
		dialog.show();
	}

	/**
	 * The card copies the photo to "_<name>" in the phone folder; it is shown from there and the
	 * copy removed.
	 */
	private void showLoadedImage() {
		File copy = new File(Environment.getExternalStorageDirectory(),
				DxtWiFi.sdCard.getFolder() + "/_" + processingFile.getName());
		DisplayMetrics dm = getResources().getDisplayMetrics();
		Bitmap bmp = decodeFile(copy.getPath(), dm.widthPixels, dm.heightPixels);
		// Removed once decoded; the bitmap does not need the file.
		copy.delete();
		showImage(bmp, null);
	}

	/**
	 * Messages of the card photo's loading: 0 the photo copied, 3 an error whose obj is the card's
	 * reason for code 1002.
	 */
	static class ImageEventHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DxtWiFi.FILE_MSG_LOADING_COMPLETE:
				// Cleared first, so onDestroy does not cancel a load that has finished.
				workingActivity.loading = false;
				workingActivity.showLoadedImage();
				break;
			case DxtWiFi.FILE_MSG_LOADING_ERROR:
				workingActivity.loading = false;
				// Only a String obj is shown as the reason.
				workingActivity.showImage(null, msg.obj instanceof String ? (String) msg.obj : null);
				break;
			default:
				break;
			}
		}
	}
}
