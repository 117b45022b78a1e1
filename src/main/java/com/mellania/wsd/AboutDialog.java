package com.mellania.wsd;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.peldenex.wifi.api.DxtWiFi;

/**
 * Shows the app's and the card library's versions; setText replaces that text (MainMenu shows the
 * card's AP name and key this way).
 */
public class AboutDialog extends Dialog {
	private Context context;
	private String text;
	private TextView textView;

	public AboutDialog(Context context) {
		super(context);
		this.context = context;
		// Stays empty if the package info cannot be read, so the line still shows its label with
		// no version.
		String version = "";
		try {
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		text = context.getString(R.string.about_app_version) + version + "\n"
				+ context.getString(R.string.about_lib_version) + DxtWiFi.getLibVersionInfo();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_dialog);
		setTitle(R.string.about_title);
		// Kept so that setText can update the view once the dialog exists.
		textView = (TextView) findViewById(R.id.aboutText);
		// Shows the text given to setText before creation, if there was one, or else the two
		// version lines.
		textView.setText(text);
		Button btnOk = (Button) findViewById(R.id.aboutOk);
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	/**
	 * May be called before or after show(); the text view exists only once the dialog is created.
	 */
	public void setText(String text) {
		this.text = text;
		if (textView != null) {
			textView.setText(text);
		}
	}
}
