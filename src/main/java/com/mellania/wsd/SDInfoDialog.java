/*
 * Reads each value from the card library once, when the dialog is created, and joins them into one
 * text of labelled lines, so the dialog shows the card as it was at that moment. DxtWiFi.sdCard
 * must be set before the dialog is shown, because every line calls it directly.
 */
package com.mellania.wsd;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.peldenex.wifi.api.DxtWiFi;

/**
 * Shows the connected card's IP, MAC, versions, capacity, free space, file system type and label.
 */
public class SDInfoDialog extends Dialog {
	private Context context;
	private String title;

	public SDInfoDialog(Context context, String title) {
		super(context);
		this.context = context;
		this.title = title;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sd_info_dialog);
		setTitle(title);

		// The free space is counted in 512-byte sectors, the capacity in bytes.
		StringBuilder info = new StringBuilder();
		info.append(context.getString(R.string.sdinfo_ip)).append(DxtWiFi.sdCard.getIP()).append("\n");
		info.append(context.getString(R.string.sdinfo_mac)).append(DxtWiFi.sdCard.getMacAddress()).append("\n");
		info.append(context.getString(R.string.sdinfo_firmware)).append(DxtWiFi.sdCard.getFirmwareVersion()).append("\n");
		info.append(context.getString(R.string.sdinfo_sub_version)).append(DxtWiFi.sdCard.getSubVersion()).append("\n");
		// The capacity is passed to formatFileSize in bytes as it comes from the card.
		info.append(context.getString(R.string.sdinfo_capacity)).append(Formatter.formatFileSize(context, DxtWiFi.sdCard.getCapacity())).append("\n");
		// For example, 2,000,000 free sectors become 1,024,000,000 bytes before they are
		// formatted.
		info.append(context.getString(R.string.sdinfo_free)).append(Formatter.formatFileSize(context, DxtWiFi.sdCard.getFreeSpace() * 512)).append("\n");
		info.append(context.getString(R.string.sdinfo_fat_type)).append(DxtWiFi.sdCard.getFatType()).append("\n");
		info.append(context.getString(R.string.sdinfo_label)).append(DxtWiFi.sdCard.getVolumeLabel());
		((TextView) findViewById(R.id.sdInfoText)).setText(info.toString());

		Button btnOk = (Button) findViewById(R.id.sdInfoOk);
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// OK only closes the dialog; nothing here is saved or sent to the card.
				dismiss();
			}
		});
	}
}
