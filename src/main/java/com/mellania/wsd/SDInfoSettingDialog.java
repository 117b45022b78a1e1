/*
 * Reads the card's WiFi settings, shows them in an editable form, and sends any changes back to
 * the card. onCreate registers an InfoHandler and asks the card for its info. The first
 * INFO_MSG_READY reply fills wifiInfo, and updateView then builds the station (STA) rows, which
 * the user can edit, delete or add to, either by typing or by picking from a WiFi scan. Confirm
 * builds a new WiFiInfo from the form and compares it with wifiInfo; if anything differs, a thread
 * resends it until the card answers or the dialog closes. The answer arrives through the same
 * InfoHandler, is kept in wifiInfo_afterSetting, and is then saved to preferences and the phone's
 * WiFi configuration before a final alert. The static handlers reach the dialog only through the
 * static wifiSetting field.
 */
package com.mellania.wsd;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.wifi.WifiConfiguration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.peldenex.wifi.api.DXTdebug;
import com.peldenex.wifi.api.DxtWiFi;
import com.peldenex.wifi.protocol.WiFiInfo;
import com.peldenex.wifi.protocol.WiFiInfoSSID;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A dialog whose state is shared between the UI thread and two worker threads, the scan poller and
 * the settings resender; the shared lock, condition and flags below link them.
 */
public class SDInfoSettingDialog extends Dialog implements WiFiSDConfiguration
{
	/**
	 * Set by every constructor call, so both static handler classes act on the most recently
	 * constructed dialog.
	 */
	private static SDInfoSettingDialog	 wifiSetting;
    /**
     * Set by the resend thread before each send; InfoHandler uses it to tell a reply to an update
     * apart from the first read of the card's info.
     */
    private boolean							submitSetting		= false;
    /**
     * Static, so all instances share one lock and condition; the resend thread waits on the
     * condition for up to 8 seconds, and InfoHandler signals it when the reply arrives.
     */
    private static final Lock				lock			    = new ReentrantLock();
	private static final Condition			updateInfoCondition	= lock.newCondition();
    /**
     * Written on the UI thread by InfoHandler and read by the resend thread's loop condition.
     */
    private boolean						    receiveInfo		= false;
	/**
	 * scanHandler carries two messages: what 0 (scan finished) and what 1 (update timed out). It
	 * is replaced by each scan or submit, and nulled once a reply arrives.
	 */
	private Handler							scanHandler, infoHandler;
	private String							title;
	/**
	 * In reduced mode the mode, IP, channel, max-user and AP SSID controls are never read; the STA
	 * list starts as the single AP-mode entry from MainMenu.
	 */
	private boolean							reduce;
	private Context							context;

	/**
	 * wifiInfo is the baseline read from the card, and every change check compares against it.
	 * wifiInfo_afterSetting is the card's answer to an update.
	 */
	private WiFiInfo						wifiInfo, wifiInfo_afterSetting;
	/**
	 * Position i in this list matches the "titleRow"+i, "row_1_"+i and "row_2_"+i tags and the
	 * i-th STA edit ids. i must stay below 3, because three-entry id arrays are indexed by it.
	 */
	private ArrayList<WiFiInfoSSID>			staSSIDs			= new ArrayList<WiFiInfoSSID>();
	private View							dialogLayout;
	private AlertDialog						scanWifiDialog;
	private AlertDialog						scanWifiResultsDialog;
	/**
	 * Filled by the scan and password dialogs and consumed by fillWiFiInfo.
	 */
	private String							setSSID, setKey;
	private boolean							isHighDensity				= false;
	/**
	 * These flags are only ever ORed in submitWiFiInfo, so once set they stay set for the life of
	 * the dialog; showAlertInfoSubmission reads them after the reply.
	 */
	private boolean							changeWSD_SSID_KEY	= false, changeWSD_MaxUser = false;
	/**
	 * Polled by the scan thread. It is set by the scan dialog's cancel button and by the thread
	 * itself once the scan is done.
	 */
	private boolean							stopScanThread;

	/**
	 * Registering this instance in wifiSetting routes all later handler messages to it. Nothing is
	 * read from the card until onCreate runs.
	 */
	public SDInfoSettingDialog(Context context, String title, boolean reduce)
	{
		super(context);
		this.context = context;
		this.title = title;
		wifiSetting = this;
		this.reduce = reduce;

	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		float density = context.getResources().getDisplayMetrics().density;
		// isHighDensity is true when density is 2 or more. It picks density-scaled heights and a
		// 14sp text size.
		isHighDensity = (density >= 2);
		// The context must be an Activity, because its inflater is used; any other context throws
		// ClassCastException here.
		dialogLayout = ((Activity) context).getLayoutInflater().inflate((reduce ? R.layout.dialog_sd_setting_reduce : R.layout.dialog_sd_setting_writable), null);
		setContentView(dialogLayout);
		setTitle(title);
		setCanceledOnTouchOutside(false);

		Button btnCancel = (Button) findViewById(R.id.setting_cancel);
		btnCancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dismiss();
			}
		});
		Button btnConfirm = (Button) findViewById(R.id.setting_confirm);
		btnConfirm.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				submitWiFiInfo();

			}
		});

		// The handler is installed before getWifiInfo is called, so the reply reaches this dialog.
		// Until that reply arrives the form stays unfilled, and submitWiFiInfo returns early.
		infoHandler = new InfoHandler();
		DxtWiFi.sdCard.setInfoHandler(infoHandler);
		DxtWiFi.sdCard.getWifiInfo();

	}

	/**
	 * Runs on the UI thread when InfoHandler receives info that is not an update reply. It fills
	 * the fixed controls (full mode only) and then builds the STA rows from staSSIDs.
	 */
	void updateView()
	{
		if (!reduce)
		{
			int wifiMode = wifiInfo.getWifiMode();
			boolean apMode = wifiMode == WiFiInfo.WIFI_MODE_AP;
			((RadioGroup) findViewById(R.id.mode)).check(apMode ? R.id.ap_mode : R.id.sta_mode);

			String[] ipAddress = wifiInfo.getIP().split("\\.");
			if (ipAddress.length > 2)
			{
				EditText editIP_3 = (EditText) findViewById(R.id.edit_ip_3);
				editIP_3.setText(ipAddress[2]);
				editIP_3.addTextChangedListener(new TextWatcher()
				{
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count)
					{
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after)
					{
					}

					@Override
					public void afterTextChanged(Editable s)
					{
						try
						{
							// Empty or non-numeric text throws NumberFormatException, which is
							// ignored, so the field may be empty while the user is typing.
							int value = Integer.parseInt(s.toString());

							if (value > 255)
							{
								// drop the last digit so the octet stays within range
								String strIP_3 = String.valueOf(value / 10);

								// For example, typing "300" gives 30, and "25" replaces the text;
								// at most two characters are taken. The replacement fires this
								// watcher again, and that pass stops because the value is now 255
								// or less.
								s.replace(0, s.length(), strIP_3, 0, 2);
							}
						}
						catch (NumberFormatException e)
						{
						}
					}
				});
			}

			Spinner channelSpinner = (Spinner) findViewById(R.id.channel_spinner);
			ArrayAdapter<CharSequence> channal = ArrayAdapter.createFromResource(context, R.array.ch, android.R.layout.simple_spinner_item);
			channal.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			channelSpinner.setAdapter(channal);
			channelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
			{
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
				{
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent)
				{
				}
			});
			// Spinner position 0 is channel 1, so position = channel - 1. submitWiFiInfo reverses
			// this with position + 1.
			channelSpinner.setSelection(wifiInfo.getChannel() - 1);

			Spinner maxUsersSpinner = (Spinner) findViewById(R.id.max_users_spinner);
			ArrayAdapter<CharSequence> maxUsers = ArrayAdapter.createFromResource(context, R.array.max_users, android.R.layout.simple_spinner_item);
			maxUsers.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			maxUsersSpinner.setAdapter(maxUsers);
			maxUsersSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
			{
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
				{
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent)
				{
				}
			});
			// Values above 3 are clamped before the position is chosen; for example, 5 becomes 3,
			// which is position 2. On submit, position 2 reads back as 3, which counts as a change
			// from 5.
			int max_user = (wifiInfo.getMaxUsers() > 3 ? 3 : wifiInfo.getMaxUsers());
			maxUsersSpinner.setSelection(max_user - 1);
			((EditText) findViewById(R.id.ap_ssid_name)).setText(wifiInfo.getApSSID().getName());
			((EditText) findViewById(R.id.ap_ssid_key)).setText(wifiInfo.getApSSID().getKey());

			staSSIDs.clear();
			// At most MAX_STA_SSIDS entries are taken. Null entries and entries whose read throws
			// IOException are skipped, so later entries move up to fill the gap.
			for (int i = 0; i < wifiInfo.getNrStaSSID() && i < MAX_STA_SSIDS; i++)
			{
				try
				{
					WiFiInfoSSID info = wifiInfo.getStaSSID(i);
					if (info != null)
					{
						staSSIDs.add(info);
					}
				}
				catch (IOException e)
				{
					e.printStackTrace();

				}
			}
		}
		else
		{
			// Reduced mode: the add buttons are removed, and the only STA entry is the AP-mode
			// SSID and key from MainMenu.
			staSSIDs.clear();

			String ap_ssid = MainMenu.getApModeSSID();
			String ap_key = MainMenu.getApModeKey();

			TableLayout table = (TableLayout) findViewById(R.id.settings_table);
			Button btnAddNew = (Button) table.findViewWithTag("btnAddSTA");
			if (btnAddNew != null)
				table.removeView(btnAddNew);

			btnAddNew = (Button) table.findViewWithTag("btnAddMyAP");
			table.removeView(btnAddNew);

			WiFiInfoSSID info = new WiFiInfoSSID(ap_ssid, ap_key);
			staSSIDs.add(info);

		}

		// Rows are appended to the settings table after any rows already in it; nothing is cleared
		// first.
		constructSTASSIDViews();

		dialogLayout.invalidate();
	}

	/**
	 * Builds one three-row group per entry in list order. In full mode, while there is room, it
	 * then adds the add button (and, below Android O, possibly the add-my-AP button).
	 */
	private void constructSTASSIDViews()
	{
		for (int i = 0; i < staSSIDs.size(); i++)
		{
			createSSIDTableRow(i, staSSIDs.get(i));
		}
		if (!reduce && staSSIDs.size() < MAX_STA_SSIDS)
		{
			createNewSTASSIDButton();
		}
	}

	/**
	 * Adds a button that inserts the AP-mode SSID/key as a new STA entry. Height is 36 * density
	 * px on high-density screens, else 60 px; for example, density 3 gives 108.
	 */
	private void createMyAPSSIDButton()
	{
		float density = context.getResources().getDisplayMetrics().density;

		TableLayout table = (TableLayout) findViewById(R.id.settings_table);
		Button btnAdd = new Button(context);

		btnAdd.setTag("btnAddMyAP");

		TableLayout.LayoutParams buttonParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, (isHighDensity ? (int) (36 * density) : 60));

		btnAdd.setLayoutParams(buttonParams);
		btnAdd.setGravity(Gravity.CENTER);

		btnAdd.setText(R.string.add_MyApInfo);
		btnAdd.setTextSize((isHighDensity ? 14 : 20));
		table.addView(btnAdd);

		btnAdd.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Both add buttons are removed before the new row is appended, so the rows stay
				// above the buttons, which are re-added at the end of the table when there is
				// still room.
				String ap_ssid = MainMenu.getApModeSSID();
				String ap_key = MainMenu.getApModeKey();

				TableLayout table = (TableLayout) findViewById(R.id.settings_table);
				Button btnAddNew = (Button) table.findViewWithTag("btnAddSTA");
				if (btnAddNew != null)
					table.removeView(btnAddNew);

				btnAddNew = (Button) table.findViewWithTag("btnAddMyAP");
				table.removeView(btnAddNew);

				WiFiInfoSSID info = new WiFiInfoSSID(ap_ssid, ap_key);
				staSSIDs.add(info);
				createSSIDTableRow(staSSIDs.size() - 1, info);
				if (staSSIDs.size() < MAX_STA_SSIDS)
				{
					createNewSTASSIDButton();
				}

			}
		});

	}

	/**
	 * Appends the "new STA" button at the end of the table; its click opens showAddNewSSIDDialog.
	 * Callers must remove any existing buttons first, or duplicates appear.
	 */
	private void createNewSTASSIDButton()
	{

		float density = context.getResources().getDisplayMetrics().density;

		TableLayout table = (TableLayout) findViewById(R.id.settings_table);
		Button btnAdd = new Button(context);
		btnAdd.setTag("btnAddSTA");

		TableLayout.LayoutParams buttonParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, (isHighDensity ? (int) (36 * density) : 60));

		btnAdd.setLayoutParams(buttonParams);
		btnAdd.setGravity(Gravity.CENTER);

		btnAdd.setText(R.string.new_sta);
		btnAdd.setTextSize((isHighDensity ? 14 : 20));
		table.addView(btnAdd);

		btnAdd.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showAddNewSSIDDialog();
			}
		});

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
		{
			// offer the "add my AP" button unless the AP-mode SSID is already listed

			String ap_ssid = MainMenu.getApModeSSID();
			String ap_key = MainMenu.getApModeKey();
			boolean found = false;

			for (int i = 0; i < staSSIDs.size(); i++)
			{
				String ssid = staSSIDs.get(i).getName();
				String key = staSSIDs.get(i).getKey();
				// An entry counts as already present only when both name and key match the AP-mode
				// values; a different key still offers the button.
				if (ssid.equals(ap_ssid) && key.equals(ap_key))
				{
					found = true;
					break;
				}
			}

			if (!found)
			{
				createMyAPSSIDButton();
			}
		}

	}

	/**
	 * Appends the network picked in the scan flow, using setSSID and setKey, then re-adds the add
	 * buttons if the list is not yet full.
	 */
	private void fillWiFiInfo()
	{

		TableLayout table = (TableLayout) findViewById(R.id.settings_table);
		Button btnAddNew = (Button) table.findViewWithTag("btnAddSTA");
		if (btnAddNew != null)
			table.removeView(btnAddNew);

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
		{
			btnAddNew = (Button) table.findViewWithTag("btnAddMyAP");
			if (btnAddNew != null)
				table.removeView(btnAddNew);
		}

		WiFiInfoSSID info = new WiFiInfoSSID(setSSID, setKey);
		staSSIDs.add(info);
		createSSIDTableRow(staSSIDs.size() - 1, info);
		if (staSSIDs.size() < MAX_STA_SSIDS)
		{
			createNewSTASSIDButton();
		}

	}

	/**
	 * whichSSID is an index into MainMenu.scanResultsBySetting. WPA in the capabilities requires 8
	 * key characters, WEP requires 10, and anything else is treated as open. For example,
	 * "[WPA2-PSK-CCMP][ESS]" contains "WPA", so the minimum is 8.
	 */
	private void showSettingPassword(final int whichSSID)
	{
		LayoutInflater factory = LayoutInflater.from(context);

		// SSID Key
		final View textEntryView = factory.inflate(R.layout.dialog_new_password, null);
		final EditText editText = (EditText) textEntryView.findViewById(R.id.ssid_key_for_Scan_edit);

		editText.setFocusable(true);

		int minLen = 0;
		DXTdebug.debug_autoConnect("MainMenu.scanResultsBySetting.get(whichSSID).capabilities:" + MainMenu.scanResultsBySetting.get(whichSSID).capabilities);
		if (MainMenu.scanResultsBySetting.get(whichSSID).capabilities.indexOf("WPA") >= 0)
			minLen = 8;
		else
			if (MainMenu.scanResultsBySetting.get(whichSSID).capabilities.indexOf("WEP") >= 0)
				minLen = 10;

		// An open network is added straight away with an empty key, without showing the password
		// dialog.
		if (minLen == 0)
		{
			DXTdebug.debug_autoConnect("No KEY!!");
			setKey = "";

			fillWiFiInfo();
			return;
		}

		final int minLen_ = minLen;

		final AlertDialog dlgSSIDKey = new AlertDialog.Builder(context).setTitle(R.string.newPassowrd_Title).setView(textEntryView).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(final DialogInterface dialog, final int whichButton)
			{

				EditText textSSID = (EditText) textEntryView.findViewById(R.id.ssid_key_for_Scan_edit);
				setKey = textSSID.getText().toString();

				fillWiFiInfo();
			}
		}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(final DialogInterface dialog, final int whichButton)
			{
				// Cancel returns to the scan list instead of dropping the user out of the flow.
				showScanResults();
			}
		}).create();

		editText.addTextChangedListener(new TextWatcher()
		{

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{

				// The confirm button is enabled only once the key reaches the minimum length; for
				// WEP, 9 characters keep it disabled.
				if (editText.getText().length() >= minLen_)
				{
					dlgSSIDKey.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
				}
				else
				{
					dlgSSIDKey.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
			}
		});

		// getButton returns a button only after show(), so the initial disable has to come after
		// it.
		dlgSSIDKey.show();
		dlgSSIDKey.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);

	}

	/**
	 * Lists the scan results by name; picking one stores its SSID and moves on to the key prompt.
	 * "Scan again" starts a new scanWifi round, and cancel ends the flow.
	 */
	private void showScanResults()
	{
		DXTdebug.debug_autoConnect("Running");
		ArrayList<String> nameList = new ArrayList<String>();
		final ArrayList<Integer> indexList = new ArrayList<Integer>();

		for (int i = 0; i < MainMenu.scanResultsBySetting.size(); i++)
		{
			DXTdebug.debug_autoConnect("SSID:" + MainMenu.scanResultsBySetting.get(i).SSID);
			// Networks with an empty name are skipped; indexList keeps each row's index in
			// scanResultsBySetting.
			if (!MainMenu.scanResultsBySetting.get(i).SSID.equals("")) {
				nameList.add(MainMenu.scanResultsBySetting.get(i).SSID);
				indexList.add(i);
			}

		}

		scanWifiResultsDialog = new AlertDialog.Builder(context).setTitle(R.string.scanWifi_Title).setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, nameList), new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick(final DialogInterface dialog, final int which)
			{
				// which is the row in nameList; indexList gives its entry in scanResultsBySetting.
				setSSID = MainMenu.scanResultsBySetting.get(indexList.get(which)).SSID;

				showSettingPassword(indexList.get(which));
				DXTdebug.debug_autoConnect("which:" + which);

			}
		}).setPositiveButton(R.string.scanWifiAgain_Buttion, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(final DialogInterface dialog, final int whichButton)
			{
				scanWifi();
			}
		}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(final DialogInterface dialog, final int whichButton)
			{
			}
		}).create();
		scanWifiResultsDialog.show();

	}

	/**
	 * Shows a waiting dialog, asks MainMenu to scan, and starts a thread that polls
	 * MainMenu.scanDone. When the scan finishes, the thread posts what 0 to scanHandler, which
	 * closes the waiting dialog and shows the results.
	 */
	private void scanWifi()
	{

		LayoutInflater factory = LayoutInflater.from(context);

		final View textEntryView = factory.inflate(R.layout.dialog_wifiscan, null);

		scanWifiDialog = new AlertDialog.Builder(context).setTitle(R.string.scanWifi_Title).setView(textEntryView).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(final DialogInterface dialog, final int whichButton)
			{
				stopScanThread = true;

			}
		}).create();

		scanWifiDialog.show();
		// Both flags are reset before the scan and thread start, so a finished earlier scan cannot
		// end this one at once.
		stopScanThread = false;
		MainMenu.scanDone = false;

		// Created on the UI thread before the poller starts, so messages from the thread are
		// handled on the UI thread.
		scanHandler = new ScanHandler();

		DXTdebug.debug_autoConnect("Start Scan");
		MainMenu.scanWiFibySettingSSID();

		Thread scan = new Thread("scanWiFi")
		{
			@Override
			public void run()
			{
				// Cancel ends the loop without posting, so the results list is not shown for a
				// cancelled scan.
				while (!stopScanThread)
				{
					if (MainMenu.scanDone)
					{
						DXTdebug.debug_autoConnect("Scan Done");
						stopScanThread = true;

						Message msg = scanHandler.obtainMessage(0, textEntryView);
						scanHandler.sendMessage(msg);
					}
				}
			}
		};
		scan.start();

	}

	/**
	 * Asks for a name and key by hand. When the phone's own hotspot is off, a neutral button
	 * offers a WiFi scan instead.
	 */
	private void showAddNewSSIDDialog()
	{
		LayoutInflater factory = LayoutInflater.from(context);

		// New SSID
		final View textEntryView = factory.inflate(R.layout.dialog_new_ssid, null);

		final AlertDialog dlgNewSSID = new AlertDialog.Builder(context).setTitle(R.string.new_sta).setView(textEntryView).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(final DialogInterface dialog, final int whichButton)
			{

				// SSID Name
				// Empty name is not acceptable
				String setName = ((EditText) textEntryView.findViewById(R.id.ssid_name_edit)).getText().toString();
				// This local setKey shadows the field, so a typed key never reaches fillWiFiInfo.
				String setKey = ((EditText) textEntryView.findViewById(R.id.ssid_key_edit)).getText().toString();

				// A blank name adds nothing, and the add button already shown stays as it is.
				if (!setName.isEmpty())
				{
					TableLayout table = (TableLayout) findViewById(R.id.settings_table);
					Button btnAddNew = (Button) table.findViewWithTag("btnAddSTA");
					if (btnAddNew != null)
						table.removeView(btnAddNew);

					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
					{
						btnAddNew = (Button) table.findViewWithTag("btnAddMyAP");
						if (btnAddNew != null)
							table.removeView(btnAddNew);
					}

					WiFiInfoSSID info = new WiFiInfoSSID(setName, setKey);
					staSSIDs.add(info);
					createSSIDTableRow(staSSIDs.size() - 1, info);
				}
				// Because re-adding happens only after a row was added, there is always at most
				// one add button, and none once MAX_STA_SSIDS entries exist.
				if (!setName.isEmpty() && staSSIDs.size() < MAX_STA_SSIDS)
				{
					createNewSTASSIDButton();
				}

			}
		}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(final DialogInterface dialog, final int whichButton)
			{
			}
		}).create();

		// Scanning is offered only when isWifiApEnabled reports the hotspot as off.
		if (!(MainMenu.mainMenu.wifiApManager.isWifiApEnabled()))
		{
			dlgNewSSID.setButton(DialogInterface.BUTTON_NEUTRAL, context.getString(R.string.scanWifi_Title), new DialogInterface.OnClickListener()
			{

				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					scanWifi();
				}
			});
		}
		dlgNewSSID.show();
	}

	/**
	 * Uses staSSIDs.size() to know which row tags exist, so it must run before the list shrinks;
	 * deleteSTASSID depends on that order.
	 */
	private void clearSTASSIDViews()
	{

		TableLayout table = (TableLayout) findViewById(R.id.settings_table);

		for (int i = 0; i < staSSIDs.size(); i++)
		{

			table.removeView(table.findViewWithTag("titleRow" + i));
			table.removeView(table.findViewWithTag("row_1_" + i));
			table.removeView(table.findViewWithTag("row_2_" + i));
		}

		Button btnAddNew = (Button) table.findViewWithTag("btnAddSTA");
		table.removeView(btnAddNew);

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
		{
			btnAddNew = (Button) table.findViewWithTag("btnAddMyAP");
			if (btnAddNew != null)
				table.removeView(btnAddNew);
		}
	}

	//create simple and normal layout sta sssid.
	@SuppressLint("NewApi")
	private void createSSIDTableRow(final int index, WiFiInfoSSID info)
	{

		// Only XLARGE screens count as not normal. Row height is 50 on XLARGE and 60 otherwise,
		// and high density overrides both.
		int screenType = (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);

		boolean isNormal = false;
		if (screenType == Configuration.SCREENLAYOUT_SIZE_XLARGE)
			isNormal = false;
		else
			isNormal = true;
		int height = 50;
		if (isNormal)
			height = 60;
		if (isHighDensity)
		{
			float density = context.getResources().getDisplayMetrics().density;
			// For example 2.625 gives 91.
			height = (int) (density * 35);
		}
		TableLayout table = (TableLayout) findViewById(R.id.settings_table);

		//Title Layout
		RelativeLayout titleRow = new RelativeLayout(context);

		// This tag, and the "row_1_"/"row_2_" tags below, are what clearSTASSIDViews uses to find
		// and remove the rows later.
		titleRow.setTag("titleRow" + index);
		TableLayout.LayoutParams params = new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		titleRow.setLayoutParams(params);
		titleRow.setBackgroundColor(0xFF99D9EA);
		LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, height);

		TextView title = new TextView(context);
		title.setLayoutParams(titleParams);
		int[] titles =
		{R.string.sta_ssid_1, R.string.sta_ssid_2, R.string.sta_ssid_3};
		// index selects from three-entry arrays here and for the edit ids, so an index of 3 or
		// more throws ArrayIndexOutOfBoundsException.
		title.setText(titles[index]);
		title.setTextSize((isHighDensity ? 14 : (isNormal?18:20)));
		title.setGravity(Gravity.CENTER);
		title.setTextColor(0xFF0000FF);
		titleRow.addView(title);

		Button btnDelete = new Button(context);

		LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, height + 2);

		btnDelete.setLayoutParams(buttonParams);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			btnDelete.setRight(4);
		}
		btnDelete.setGravity(Gravity.CENTER_VERTICAL);
		btnDelete.setText(R.string.delete_sta);
		btnDelete.setTextSize((isHighDensity ? 14 : (isNormal?18:20)));

		// The captured index stays valid because every delete rebuilds all rows, renumbering them
		// from 0.
		btnDelete.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				deleteSTASSID(index);
			}
		});

		titleRow.addView(btnDelete);
		table.addView(titleRow);

		//First row
		TableRow row_first = new TableRow(context);
		row_first.setTag("row_1_" + index);

		TableRow.LayoutParams rowParams = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		row_first.setLayoutParams(rowParams);

		TextView label_ssid_name = new TextView(context);

		TableRow.LayoutParams label_ssid_name_params = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, height);
		label_ssid_name.setLayoutParams(label_ssid_name_params);

		label_ssid_name.setText(R.string.ssid_name);
		label_ssid_name.setTextSize((isHighDensity ? 14 : (isNormal?18:20)));

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			label_ssid_name.setLeft(4);
		}
		label_ssid_name.setGravity(Gravity.CENTER_VERTICAL);

		row_first.addView(label_ssid_name);

		EditText edit_ssid_name = new EditText(context);
		int[] editids =
		{R.id.sta_ssid_1_name, R.id.sta_ssid_2_name, R.id.sta_ssid_3_name};
		// submitWiFiInfo finds this field by id, so the text in the field, not the stored entry,
		// is what gets submitted.
		edit_ssid_name.setId(editids[index]);

		TableRow.LayoutParams edit_ssid_name_params = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, height);
		edit_ssid_name.setLayoutParams(edit_ssid_name_params);
		edit_ssid_name.setTextSize((isHighDensity ? 14 : (isNormal?18:20)));
		edit_ssid_name.setInputType(InputType.TYPE_CLASS_TEXT);
		edit_ssid_name.setSingleLine(true);

		edit_ssid_name.setText(info.getName());

		edit_ssid_name.setFilters(new InputFilter[]
		{new InputFilter.LengthFilter(MAX_SSID_NAME_LENGTH)});

		row_first.addView(edit_ssid_name);

		table.addView(row_first);

		//Second row
		TableRow row_second = new TableRow(context);

		row_second.setTag("row_2_" + index);

		rowParams = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		row_second.setLayoutParams(rowParams);

		TextView label_ssid_key = new TextView(context);

		TableRow.LayoutParams label_ssid_key_params = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, height);
		label_ssid_key.setLayoutParams(label_ssid_key_params);

		label_ssid_key.setText(R.string.ssid_key);
		label_ssid_key.setTextSize((isHighDensity ? 14 : (isNormal?18:20)));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			label_ssid_key.setLeft(4);
		}
		label_ssid_key.setGravity(Gravity.CENTER_VERTICAL);

		row_second.addView(label_ssid_key);

		EditText edit_ssid_key = new EditText(context);
		int[] editkeys =
		{R.id.sta_ssid_1_key, R.id.sta_ssid_2_key, R.id.sta_ssid_3_key};
		edit_ssid_key.setId(editkeys[index]);

		TableRow.LayoutParams edit_ssid_key_params = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, height);
		edit_ssid_key.setLayoutParams(edit_ssid_key_params);
		edit_ssid_key.setTextSize((isHighDensity ? 14 : (isNormal?18:20)));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			edit_ssid_key.setLeft(4);
		}
		edit_ssid_key.setGravity(Gravity.CENTER_VERTICAL);
		edit_ssid_key.setInputType(InputType.TYPE_CLASS_TEXT);
		edit_ssid_key.setSingleLine(true);

		edit_ssid_key.setText(info.getKey());
		// Keys are limited to 32 characters, and names to MAX_SSID_NAME_LENGTH.
		edit_ssid_key.setFilters(new InputFilter[]
		{new InputFilter.LengthFilter(32)});
		row_second.addView(edit_ssid_key);

		table.addView(row_second);
	}

	/**
	 * Clears the views while the old count is still known, removes the entry, then rebuilds, so
	 * positions, tags and ids stay contiguous. For example, deleting 0 of 3 leaves the old 1 and 2
	 * shown as 0 and 1.
	 */
	private void deleteSTASSID(int index)
	{

		clearSTASSIDViews();
		staSSIDs.remove(index);
		constructSTASSIDViews();
	}

	/**
	 * Builds infoTemp from the form and compares it with wifiInfo. If anything differs, a thread
	 * sends it to the card; if nothing does, the dialog closes.
	 */
	@SuppressLint("NewApi")
	private void submitWiFiInfo()
	{
		// Nothing is compared or sent before the card's info has filled the form.
		if (wifiInfo == null)
			return;
		try
		{
			final WiFiInfo infoTemp = WiFiInfo.createNew();
			boolean settingsChanged;

			if (reduce)
			{
				// In reduced mode the fixed settings are copied unchanged, so only the STA list
				// can make settingsChanged true.
				infoTemp.setWifiMode(wifiInfo.getWifiMode());
				infoTemp.setIP(wifiInfo.getIP());
				infoTemp.setChannel(wifiInfo.getChannel());
				infoTemp.setMaxUsers(wifiInfo.getMaxUsers());
				infoTemp.setApSSID(wifiInfo.getApSSID());
				settingsChanged = false;
			}
			else
			{

				RadioGroup mode = (RadioGroup) findViewById(R.id.mode);
				int modeCheckedID = mode.getCheckedRadioButtonId();

				infoTemp.setWifiMode(modeCheckedID == R.id.ap_mode ? WiFiInfo.WIFI_MODE_AP : WiFiInfo.WIFI_MODE_STA);

				// settingsChanged collects every difference from the info read at start. If nothing
				// differs, the dialog just closes and nothing is sent to the card.
				settingsChanged = (infoTemp.getWifiMode() == wifiInfo.getWifiMode() ? false : true);

				String[] ipAddress = wifiInfo.getIP().split("\\.");
				if (ipAddress.length >= 4)
				{
					EditText editIp3 = (EditText) findViewById(R.id.edit_ip_3);
					infoTemp.setIP(ipAddress[0] + "." + ipAddress[1] + "." + editIp3.getText().toString() + "." + ipAddress[3]);
				}

				settingsChanged |= !(infoTemp.getIP().equals(wifiInfo.getIP()));

				Spinner channelSpinner = (Spinner) findViewById(R.id.channel_spinner);
				// Position + 1 reverses the channel - 1 used when the spinner was filled.
				infoTemp.setChannel(channelSpinner.getSelectedItemPosition() + 1);

				settingsChanged |= !(infoTemp.getChannel() == wifiInfo.getChannel());

				Spinner maxUsersSpinner = (Spinner) findViewById(R.id.max_users_spinner);
				infoTemp.setMaxUsers(maxUsersSpinner.getSelectedItemPosition() + 1);

				settingsChanged |= !(infoTemp.getMaxUsers() == wifiInfo.getMaxUsers());
				changeWSD_MaxUser |= !(infoTemp.getMaxUsers() == wifiInfo.getMaxUsers());

				EditText wsdSSIDName = (EditText) findViewById(R.id.ap_ssid_name);
				EditText wsdSSIDKey = (EditText) findViewById(R.id.ap_ssid_key);

				infoTemp.setApSSID(new WiFiInfoSSID(wsdSSIDName.getText().toString(), wsdSSIDKey.getText().toString()));

				settingsChanged |= !(infoTemp.getApSSID().getName().equals(wifiInfo.getApSSID().getName()));

				changeWSD_SSID_KEY |= !(infoTemp.getApSSID().getName().equals(wifiInfo.getApSSID().getName()));

				settingsChanged |= !(infoTemp.getApSSID().getKey().equals(wifiInfo.getApSSID().getKey()));

				changeWSD_SSID_KEY = changeWSD_SSID_KEY | !(infoTemp.getApSSID().getKey().equals(wifiInfo.getApSSID().getKey()));

			}

			int[] nameResource =
			{R.id.sta_ssid_1_name, R.id.sta_ssid_2_name, R.id.sta_ssid_3_name};
			int[] keyResource =
			{R.id.sta_ssid_1_key, R.id.sta_ssid_2_key, R.id.sta_ssid_3_key};

			// STA entries are read from the edit fields by position, so edits typed into the rows
			// are what get sent.
			for (int i = 0; i < staSSIDs.size(); i++)
			{
				try
				{
					EditText ssid_name = (EditText) findViewById(nameResource[i]);
					EditText ssid_key = (EditText) findViewById(keyResource[i]);

					WiFiInfoSSID info = new WiFiInfoSSID(ssid_name.getText().toString(), ssid_key.getText().toString());

					infoTemp.addStaSSID(info);
				}
				catch (IOException e)
				{
					DXTdebug.debug_exception(e.getLocalizedMessage());
					e.printStackTrace();
				}
			}

			//check the STA SSID settings are changed or not
			if (infoTemp.getNrStaSSID() != wifiInfo.getNrStaSSID())
			{
				settingsChanged = true;
			}
			else
			{
				for (int i = 0; i < infoTemp.getNrStaSSID(); i++)
				{
					WiFiInfoSSID infoNew, infoOld;
					infoNew = infoTemp.getStaSSID(i);
					infoOld = wifiInfo.getStaSSID(i);

					if (!(infoNew.getName().equals(infoOld.getName())))
					{
						settingsChanged = true;

					}
					if (!(infoNew.getKey().equals(infoOld.getKey())))
					{
						settingsChanged = true;

					}
				}
			}
			if (settingsChanged)
			{
				DXTdebug.debug_autoConnect("1.changeWSD_SSID_KEY:" + changeWSD_SSID_KEY);
				// Reset before the thread starts, so an earlier reply cannot end the new loop at
				// once.
				receiveInfo = false;
				// One update at a time: a second tap would start a second resend thread.
				findViewById(R.id.setting_confirm).setEnabled(false);

				// This handler receives the timeout messages (what 1), which show a toast on the
				// UI thread.
				scanHandler = new ScanHandler();

				// resend the settings every 8 seconds until the card answers
				Thread updateSetting = new Thread("updateWiFiInfo")
				{
					@Override
					public void run()
					{
						try
						{
							// The loop keeps resending the same infoTemp until the info handler
							// sets receiveInfo or the dialog is closed.
							while (!receiveInfo && isShowing())
							{
								submitSetting = true;
								DxtWiFi.sdCard.updateWiFiInfo(infoTemp);
								DXTdebug.debug_autoConnect("Send UpdateInfo:");

								// await returns early when InfoHandler signals, and otherwise
								// after 8 seconds; without a reply, a toast is shown and the same
								// infoTemp is sent again.
								lock.lock();
								updateInfoCondition.await(8, TimeUnit.SECONDS);
								lock.unlock();
								// The reply may null scanHandler on the UI thread meanwhile.
								Handler handler = scanHandler;
								if (!receiveInfo && handler != null)
								{
									handler.sendEmptyMessage(1);
								}

							}
						}
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}

					}
				};
				updateSetting.start();
			}
			else
			{
				// Nothing differs from what the card reported, so the dialog closes without
				// contacting the card.
				dismiss();
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Shows the warning text in an alert whose only button closes it.
	 */
	private void showInvalidInputData(String warning)
	{
		new AlertDialog.Builder(context).
				setTitle(R.string.no_device_title).
				setMessage(warning).
				setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		}).
				create().show();
	}

	/**
	 * Runs after the card's reply. In reduced mode it offers to switch the card to station mode;
	 * in full mode it only confirms and closes.
	 */
	private void alertInfoSubmission()
	{
		if (reduce)
		{
			String title = context.getString(R.string.setting_op_mode);
			final String ssid = MainMenu.getApModeSSID();
			String msg = context.getString(R.string.op_mode) + context.getString(R.string.ap_mode) + "\n\n" + context.getString(R.string.autoConnect_ApOn_Msg) + "\n" + ssid;
			AlertDialog dialog = new AlertDialog.Builder(context)
					.setTitle(title)
					.setMessage(msg)
					.setPositiveButton(R.string.swap_to_sta_mode, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int whichButton)
						{

							String ap_ssid = MainMenu.getApModeSSID();
							String ap_key = MainMenu.getApModeKey();

							String ssid;
							String key;
							int i;
							// The entry is looked up in the info the card answered the update with.
							// When no entry matches, i ends at the count, and that value is what
							// gets passed to SwapWiFiOPMode.
							for (i = 0; i < wifiInfo_afterSetting.getNrStaSSID(); i++)
							{

								ssid = "";
								key = "";
								try
								{
									ssid = wifiInfo_afterSetting.getStaSSID(i).getName();
									key = wifiInfo_afterSetting.getStaSSID(i).getKey();
								}
								catch (IOException e)
								{
									e.printStackTrace();
								}

								if (ssid.equals(ap_ssid) && key.equals(ap_key))
								{
									break;
								}
							}

							// Passes true and the found index to the card, then hands info
							// messages over to Settings before closing.
							DxtWiFi.sdCard.SwapWiFiOPMode(true, i);
							Settings.setInfoHandler();
							dismiss();

						}
					})
					.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Cancel detaches the handler from the card so later info messages no longer
					// reach this dialog.
					DxtWiFi.sdCard.removeInfoHandler();
					infoHandler = null;
					dismiss();
				}
			}).create();
			dialog.show();

		}
		else
		{
			AlertDialog dialog = new AlertDialog.Builder(context)
					.setTitle(R.string.upadte_wifi_info)
					.setMessage(R.string.wifi_info_submission_alert)
					.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int whichButton)
						{
							dismiss();
						}
					})

					.create();
			dialog.show();

		}
	}

	/**
	 * Reports that the operation mode swap is complete; its confirm button closes the dialog and
	 * calls MainMenu.exit.
	 */
	private void opModeChanged()
	{

		AlertDialog dialog = new AlertDialog.Builder(context)
				.setTitle(R.string.setting_op_mode)
				.setMessage(context.getString(R.string.op_mode_swapping_complete) + "\n" + context.getString(R.string.alert_shutdown))
				.setPositiveButton(R.string.confirm_shutdown, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int whichButton)
					{
						dismiss();
						MainMenu.exit();
					}
				})
				.create();
		dialog.show();
	}

	/**
	 * Runs on the UI thread once the reply is in. When the AP SSID, key or max users changed, it
	 * saves the reply's values to default shared preferences and, for SSID/key changes, updates
	 * the phone's saved WiFi configuration before showing the final alert.
	 */
	private void showAlertInfoSubmission()
	{

		if (changeWSD_SSID_KEY || changeWSD_MaxUser)
		{
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
			editor.putString("ApSSID", wifiInfo_afterSetting.getApSSID().getName());
			editor.putString("ApKEY", wifiInfo_afterSetting.getApSSID().getKey());
			editor.putString("MaxUser", String.valueOf(wifiInfo_afterSetting.getMaxUsers()));
			// commit writes synchronously, so the values are stored before the alert appears.
			editor.commit();

			DXTdebug.debug_autoConnect("changeWSD_SSID_KEY:" + changeWSD_SSID_KEY);

			if (changeWSD_SSID_KEY)
			{

				List<WifiConfiguration> currConfig = MainMenu.getWifiConfiguration();

				if (currConfig != null)
				{
					boolean findOldConfig = false;

					WifiConfiguration wifiConfig = new WifiConfiguration();
					DXTdebug.debug_autoConnect("currConfig:" + currConfig.size());
					// The search uses the new name from the reply and accepts either form; for
					// example, name Card matches a saved SSID of "\"Card\"" or "Card". The first
					// match wins.
					for (int i = 0; i < currConfig.size(); i++)
					{
						if (currConfig.get(i).SSID != "")
						{
							if (currConfig.get(i).SSID.indexOf("\"") >= 0)
							{
								if (currConfig.get(i).SSID.equals("\"" + wifiInfo_afterSetting.getApSSID().getName() + "\""))
								{
									findOldConfig = true;
									wifiConfig = currConfig.get(i);
									break;
								}
							}
							else
							{
								if (currConfig.get(i).SSID.equals(wifiInfo_afterSetting.getApSSID().getName()))
								{
									findOldConfig = true;
									wifiConfig = currConfig.get(i);
									break;
								}
							}
						}
					}

					DXTdebug.debug_autoConnect("findOldConfig:" + findOldConfig);
					if (findOldConfig)
					{
						// An existing configuration is switched to WPA-PSK only if it was not
						// already; otherwise its settings are kept.
						if (!wifiConfig.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK))
						{
							wifiConfig.allowedKeyManagement.clear();
							wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
							wifiConfig.allowedAuthAlgorithms.clear();
						}
					}
					else
					{
						// With no match, a new configuration is filled in with WPA-PSK and the
						// listed protocols and ciphers.
						wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
						wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
						wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
						wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
						wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
						wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
						wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
						wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
						wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
						wifiConfig.allowedPairwiseCiphers.set(3);
					}
					// ssid_changed compares the reply's name with the name first read, so a
					// key-only change passes false.
					boolean ssid_changed = (wifiInfo_afterSetting.getApSSID().getName().equals(wifiInfo.getApSSID().getName()) ? false : true);
					// Android expects the SSID and the passphrase wrapped in double quotes, so
					// both are quoted here.
					wifiConfig.SSID = "\"" + wifiInfo_afterSetting.getApSSID().getName() + "\"";
					wifiConfig.preSharedKey = "\"" + wifiInfo_afterSetting.getApSSID().getKey() + "\"";
					MainMenu.addWifiConfig(ssid_changed, wifiConfig);
				}
			}
		}

		alertInfoSubmission();

	}

	/**
	 * Called through ScanHandler (what 1) each time an update wait of 8 seconds passes without a
	 * reply.
	 */
	public void toastTimeout()
	{
		String msg = context.getString(R.string.updateInfo_Timeout);
		Toast.makeText(context, msg, Toast.LENGTH_LONG).show();

	}

	/**
	 * Static handler that dispatches through wifiSetting. INFO_MSG_READY is either the first read,
	 * which fills the form, or the answer to an update, which ends the resend loop.
	 */
	static class InfoHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case DxtWiFi.INFO_MSG_READY:
				{
					DXTdebug.debug_autoConnect("Receive wifi Info1");

					if (wifiSetting.submitSetting)
					{
						DXTdebug.debug_autoConnect("Receive wifi Info");
						wifiSetting.submitSetting = false;
						wifiSetting.wifiInfo_afterSetting = (WiFiInfo) msg.obj;
						wifiSetting.receiveInfo = true;
		
						// Signalling under the lock wakes the resend thread early; it then sees
						// receiveInfo set and stops without sending again.
						lock.lock();
						updateInfoCondition.signal();
						lock.unlock();
		
						// Dropping scanHandler here means a timeout that is already running can't
						// post another toast after the reply.
						wifiSetting.scanHandler = null;
						wifiSetting.showAlertInfoSubmission();
					}
					else
					{
						wifiSetting.wifiInfo = (WiFiInfo) msg.obj;
						wifiSetting.updateView();
					}
				}

				default:
					break;

			}

		}
	}

	/**
	 * Handles what 0 from the scan poller (close the waiting dialog, show results) and what 1 from
	 * the resend thread (timeout toast), both on the UI thread.
	 */
	static class ScanHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case 0:
				{
					wifiSetting.scanWifiDialog.cancel();
					DXTdebug.debug_autoConnect("Run ScanResults");
					wifiSetting.showScanResults();
				}
				break;

				case 1:
				{
					wifiSetting.toastTimeout();
				}
				break;
			}
		}
	}
}
