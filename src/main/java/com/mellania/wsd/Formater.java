package com.mellania.wsd;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.peldenex.wifi.api.DXTdebug;
import com.peldenex.wifi.api.DxtWiFi;

/**
 * Formats the card after a confirmation, showing the progress the card library reports to the
 * format handler, then the result.
 */
public class Formater extends Activity {
	/**
	 * Set in onCreate so the static FormatHandler can reach the current instance.
	 */
	public static Formater formater;
	private Handler formatHandler;
	private ProgressBar progressBar;
	private TextView statusText;
	private Button btnDone;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.formater);
		// Taken by FormatHandler, which is static; a later Formater replaces it.
		formater = this;
		progressBar = (ProgressBar) findViewById(R.id.formatProgress);
		statusText = (TextView) findViewById(R.id.formatStatus);
		btnDone = (Button) findViewById(R.id.formatDone);
		btnDone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Done is enabled only once the format has ended or failed.
		btnDone.setEnabled(false);

		// Not cancelable: the user must confirm or cancel. Cancel leaves the screen with the card
		// untouched.
		new AlertDialog.Builder(this)
				.setTitle(R.string.setting_format)
				.setMessage(R.string.formater_confirm)
				.setCancelable(false)
				.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						startFormat();
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						finish();
					}
				})
				.create()
				.show();
	}

	private void startFormat() {
		statusText.setText(R.string.formater_formatting);
		// Handed to the library before formatSDCard, so a handler is in place for the first
		// message.
		formatHandler = new FormatHandler();
		DxtWiFi.sdCard.setFormatHandler(formatHandler);
		DXTdebug.debug_Format("format start");
		DxtWiFi.sdCard.formatSDCard();
	}

	/**
	 * progress and total are bytes written and bytes to write; progress reaching total ends it.
	 */
	private void showProgress(int progress, int total) {
		// Multiplied as long so large byte counts do not overflow. E.g. 1000000000 of 2000000000
		// gives 50; in int the product would wrap. A zero total shows 0.
		int percent = (total == 0) ? 0 : (int) (progress * 100L / total);
		progressBar.setProgress(percent);
		// The handler is cleared from the library and nulled here, so onDestroy does not clear it
		// a second time.
		if (total > 0 && progress == total) {
			statusText.setText(R.string.formater_done);
			DxtWiFi.sdCard.clrFormatHandler();
			formatHandler = null;
			btnDone.setEnabled(true);
		} else {
			statusText.setText(getString(R.string.formater_progress, percent));
		}
	}

	/**
	 * The card was not ready or a write failed; the library stops writing.
	 */
	private void showFailed() {
		statusText.setText(R.string.formater_failed);
		btnDone.setEnabled(true);
	}

	@Override
	protected void onDestroy() {
		// Leaving mid-format clears the library's handler, which still refers to this screen.
		if (formatHandler != null) {
			DxtWiFi.sdCard.clrFormatHandler();
			formatHandler = null;
		}
		super.onDestroy();
	}

	/**
	 * what is the library's command id: 0 the card was not ready or a write failed, 1 progress (arg1
	 * of arg2 bytes).
	 */
	static class FormatHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0:
					formater.showFailed();
					break;
				case 1:
					formater.showProgress(msg.arg1, msg.arg2);
					break;
			}
		}
	}
}
