/*
 * Adapts a list of SSIDInfo entries into rows of the ssid_list layout, one row per entry. Each row
 * shows the network name as a scrolling single line, plus a link-status text chosen from the
 * entry's status. Counts and rows come from the list passed to the constructor, not from the
 * ArrayAdapter's own storage, which that super call leaves empty.
 */
package com.mellania.wsd;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.peldenex.wifi.api.DXTdebug;

import java.util.ArrayList;

/**
 * Sets the view of the SSID list dialog.
 */
public class SSIDListViewAdapter extends ArrayAdapter<AutoConnectWiFiDialog.SSIDInfo> implements WiFiSDConfiguration {
	private final Context context;
	/**
	 * Kept by reference, so entries the caller later adds or removes change what getCount and
	 * getView return.
	 */
	private final ArrayList<AutoConnectWiFiDialog.SSIDInfo> SSIDList;
	
	
	public SSIDListViewAdapter(Context c, ArrayList<AutoConnectWiFiDialog.SSIDInfo> ssidList) {
		super(c, R.layout.ssid_list);
		context = c;
		this.SSIDList = ssidList;
		DXTdebug.debug_autoConnect("SSIDList.size() :" + SSIDList.size());
	}
	
	
	@Override
    public int getCount() {
        return SSIDList.size();
    }
	
	/**
	 * Inflates a new row on every call and never reuses convertView; the row is not attached to
	 * parent.
	 */
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
		
		String label = SSIDList.get(position).getScanResult().SSID;
		// An entry whose scan result has no SSID gets a row with an empty name.
		if (label == null) {
			label = "";
		}

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(
			      Context.LAYOUT_INFLATER_SERVICE);
				View rowView = inflater.inflate(R.layout.ssid_list, parent, false);
				TextView ssidname = (TextView) rowView.findViewById(R.id.ssidname);
		TextView linkStatusText = (TextView) rowView.findViewById(R.id.linkStatusText);

		ssidname.setText(label);
		// Marquee scrolling only runs on a single-line view that is selected, hence the two calls
		// that follow.
		ssidname.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		ssidname.setSingleLine(true);
		ssidname.setSelected(true);

		// AP_IS_CONNECTING shows "connecting" and AP_IS_CONNECTED "already connected"; any other
		// status keeps the layout's default text.
		if (SSIDList.get(position).getStatus() == AutoConnectWiFiDialog.SSIDInfo.AP_IS_CONNECTING) {
			linkStatusText.setText(context.getString(R.string.wifiConnecting));
		}
		else if (SSIDList.get(position).getStatus() == AutoConnectWiFiDialog.SSIDInfo.AP_IS_CONNECTED) {
			linkStatusText.setText(context.getString(R.string.wifiAlreadyConnect));
		}
		return rowView;
	}

}
