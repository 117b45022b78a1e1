/*
 * Shows a settings list for the connected card and drives a switch of its Wi-Fi operating mode.
 * Below Android O, with the card connected, the list starts with a mode row (AP-on or
 * auto-connect, chosen by the card's current mode) ahead of the setting, info and format rows;
 * otherwise only those three rows appear. Choosing a mode row registers an InfoHandler, requests
 * Wi-Fi info and starts a five-second watcher thread. The INFO_MSG_READY reply and the timeout
 * both clear itemRunning under a shared lock, and a reply that arrives while the request is still
 * pending opens one of the confirmation dialogs. When OP_MODE_CHANGED arrives, the handler either
 * finishes this activity and hands off to MainMenu or shows the shutdown dialog.
 */
package com.mellania.wsd;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.peldenex.wifi.api.DXTdebug;
import com.peldenex.wifi.api.DxtWiFi;
import com.peldenex.wifi.protocol.WiFiInfo;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Does all the settings on the Android device.
 */
public class Settings extends ListActivity {
	/**
	 * Set in onCreate and read by the static handlers and setInfoHandler, so they act on the last
	 * created instance.
	 */
	public static Settings settings;
	/**
	 * The handler currently registered with the card for info replies; null once it has been
	 * removed.
	 */
	private static Handler infoHandler;
	/**
	 * Message code the watcher thread posts to toastHandler when no info reply came in time.
	 */
	private final static int SETTING_OP_MODE_CHANGE = 0;
	private final static int SETTING_WIFI_INFO = 1;
	private final static int DISPLAY_SD_INFO = 2;

	/**
	 * Guards the hand-off between the watcher thread and InfoHandler: the handler clears
	 * itemRunning and signals while holding the lock, and the thread reads itemRunning after its
	 * wait while holding it.
	 */
	private final static Lock lock = new ReentrantLock();
	private final static Condition opModeChangeCondition = lock.newCondition();

	private WiFiInfo wifiInfo;
	/**
	 * True from a mode-row tap until the reply is handled; InfoHandler ignores INFO_MSG_READY
	 * while it is false.
	 */
	private boolean opModeChanging = false;
	/**
	 * The row tapped to start a mode change; it is disabled meanwhile and re-enabled by the reply
	 * or by the timeout toast.
	 */
	private View modeRowView;
	private Handler toastHandler;
	/**
	 * True when the tap asked to turn AP mode on; it picks the wording in noStaSsid and, on
	 * OP_MODE_CHANGED, whether changeToMyApMode or connectToAPRouter runs.
	 */
	private boolean changeToMyAp = false;
	/**
	 * Blocks repeat taps on a mode row while a request is pending; cleared by the reply, the
	 * timeout or setInfoHandler.
	 */
	private boolean itemRunning = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String values[] = null;
		settings = this;
		MainMenu.runningActivity = Settings.this;
		// The mode row is offered only on a connected card below Android O; its label follows the
		// card's current mode, AP-on in AP mode and auto-connect otherwise.
		if (DxtWiFi.sdCard.isCardConnected()&& Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			if(DxtWiFi.sdCard.isAPMode()) {
				values = new String[] { getString(R.string.setting_opMode_APOn), //SETTING OP_MODE
						getString(R.string.setting_setting), //SETTING SETTING
						getString(R.string.setting_info), //SETTING INFO
						getString(R.string.setting_format) //SETTING FORMAT
						};
			} else {
				values = new String[] { getString(R.string.setting_opMode_AutoConnect), //SETTING OP_MODE
						getString(R.string.setting_setting), //SETTING SETTING
						getString(R.string.setting_info), //SETTING INFO
						getString(R.string.setting_format) //SETTING FORMAT
						};
			}
		} else {
			values = new String[] { 
					getString(R.string.setting_setting), //SETTING SETTING
					getString(R.string.setting_info), //SETTING INFO
					getString(R.string.setting_format) //SETTING FORMAT
					};
		}
		setListAdapter(new ArrayAdapter<String>(
				Settings.this, // Define the Context of the view
				android.R.layout.simple_list_item_1, // Define the new layout
														// of the list
				values // define the values of the list
				));

		ListView listviewSettings = getListView();
		listviewSettings.setTextFilterEnabled(true);
		listviewSettings.setOnItemClickListener(
		new AdapterView.OnItemClickListener() {
			@Override
		    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Rows are matched by their displayed label, compared without regard to case,
				// against the same string resources used to build the list.
				String items = (String)parent.getItemAtPosition(position);
				if (items.equalsIgnoreCase(settings.getString(R.string.setting_op_mode))) {
					swapOPMode();
				} else if (items.equalsIgnoreCase(settings.getString(R.string.setting_opMode_APOn))) {
					// A tap while a request is pending is ignored. toastHandler is created here on
					// the UI thread before the watcher starts, because the thread posts its
					// timeout message to it.
					if(!itemRunning) {
						opModeChanging = true;
						changeToMyAp = true;
						itemRunning = true;
						// Installs a fresh InfoHandler before asking for Wi-Fi info, so the reply
						// arrives as INFO_MSG_READY on this handler.
						infoHandler = new InfoHandler();
						DxtWiFi.sdCard.setInfoHandler(infoHandler);
						DxtWiFi.sdCard.getWifiInfo();
						toastHandler = new toastTimeoutHandler();
						view.setEnabled(false);
						modeRowView = view;
						f_ModeChangingThread();
						
					}
				} else if (items.equalsIgnoreCase(settings.getString(R.string.setting_opMode_AutoConnect))) {
					// Same sequence as the AP-on row, but with changeToMyAp false, so a reply
					// leads to the auto-connect branches of InfoHandler.
					if(!itemRunning) {
						opModeChanging = true;
						changeToMyAp = false;
						itemRunning = true;
						infoHandler = new InfoHandler();
						DxtWiFi.sdCard.setInfoHandler(infoHandler);
						DxtWiFi.sdCard.getWifiInfo();
						toastHandler = new toastTimeoutHandler();
						view.setEnabled(false);
						modeRowView = view;
						f_ModeChangingThread();
					}
				} else if (items.equalsIgnoreCase(settings.getString(R.string.setting_setting))) {
					SDInfoSettingDialog sdInfoSettingDialog = new SDInfoSettingDialog(
							Settings.this, items, false);
					// Unregisters any pending info handler before the setting dialog opens, so
					// INFO_MSG_READY handling is not left attached while that dialog is in use.
					if (infoHandler != null) {
						DxtWiFi.sdCard.removeInfoHandler();
						infoHandler = null;
					}
					sdInfoSettingDialog.show();
				} else if (items.equalsIgnoreCase(settings.getString(R.string.setting_info))) {
					SDInfoDialog sdInfoDialog = new SDInfoDialog(
							Settings.this, items);
					sdInfoDialog.show();
					
				} else if(items.equalsIgnoreCase(settings.getString(R.string.setting_format))) {
					Intent intent = new Intent();
	        intent.setClass(Settings.this, Formater.class);
	        Settings.this.startActivity(intent);
				}
		    }});
	}

	/**
	 * Runs on the UI thread through toastHandler after the watcher gives up. It leaves
	 * opModeChanging true with itemRunning false, so a reply arriving later falls through
	 * InfoHandler without opening a dialog.
	 */
	public void toastTimeout() {
		String message = settings.getString(R.string.autoConnect_ModeChangingTimeout);
		Toast.makeText(settings, message, Toast.LENGTH_LONG).show();
		modeRowView.setEnabled(true);
	}
	
	/**
	 * Waits up to five seconds on opModeChangeCondition. If itemRunning is still set afterwards,
	 * no reply came, so the thread clears the flag and posts SETTING_OP_MODE_CHANGE for the
	 * timeout toast. If the reply already cleared it, the thread only drops toastHandler. A signal
	 * from InfoHandler ends the wait early.
	 */
	public void f_ModeChangingThread() {
		new Thread("modeChanging"){
			  public void run() {
				  try{          
					  // The lock must be held before await, which releases it while waiting and
					  // takes it back before returning.
					  lock.lock();
					  opModeChangeCondition.await(5, TimeUnit.SECONDS);
					  if(itemRunning) {
						itemRunning = false;
						Message m = toastHandler.obtainMessage(SETTING_OP_MODE_CHANGE);
						toastHandler.sendMessage(m);
					  } else {
						toastHandler = null;
					  }
					  lock.unlock();
				  } catch (Exception e) {
				  }
		  }}.start();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Set here as well as in onCreate, so MainMenu.runningActivity points at this activity
		// whenever it comes back to the front.
		MainMenu.runningActivity = Settings.this;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.setting, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_about) {
			AboutDialog aboutdialog = new AboutDialog(this);
			aboutdialog.show();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Asks the user to confirm a mode swap, showing the current mode and a button labelled with
	 * the target mode. On confirm it calls SwapWiFiOPMode(false, 0) and shows the completion
	 * dialog straight away rather than waiting for OP_MODE_CHANGED.
	 */
	private void swapOPMode() {
		String title = settings.getString(R.string.setting_op_mode);
		boolean opMode = DxtWiFi.sdCard.isAPMode();
		StringBuilder message = new StringBuilder();
		message.append(settings.getString(R.string.op_mode)).append(settings.getString(opMode ? R.string.ap_mode : R.string.sta_mode));
		int confirmMessage = opMode ? R.string.swap_to_sta_mode
				: R.string.swap_to_ap_mode;
		new AlertDialog.Builder(Settings.this)
				.setTitle(title)
				.setMessage(message.toString())
				.setPositiveButton(confirmMessage,	new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int whichButton) {
												DxtWiFi.sdCard.SwapWiFiOPMode(false, 0);
												opModeChanged();
											}
								 })
				.setNegativeButton(R.string.cancel,
											new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int whichButton) {
												}
								 })
				.create()
				.show();
	}

	/**
	 * Tells the user the swap finished and the app must shut down; the only button finishes this
	 * activity and exits through MainMenu. Reached from swapOPMode and, on Android O and above,
	 * from OP_MODE_CHANGED.
	 */
	private void opModeChanged() {
		String title = getString(R.string.setting_op_mode);
		StringBuilder message = new StringBuilder();
		message.append(getString(R.string.op_mode_swapping_complete)).append("\n");
		message.append(getString(R.string.alert_shutdown));
		new AlertDialog.Builder(Settings.this)
		.setTitle(title)
		.setMessage(message.toString())
		.setPositiveButton(R.string.confirm_shutdown,	new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										finish();
										MainMenu.exit();
									}
						 })
		.create()
		.show();
	}

	/**
	 * Reports that no usable station SSID is saved, using the hotspot wording when changeToMyAp is
	 * set. Confirming unregisters the info handler and opens the setting dialog in its hotspot
	 * form (third argument true); cancel does nothing.
	 */
	private void noStaSsid() {
		String message = getString(settings.changeToMyAp ?
				R.string.setting_Message_noHotspotSSID :  R.string.setting_Message_noStaSSID);
		new AlertDialog.Builder(Settings.this)
				.setTitle(R.string.setting_Title_noStaSSID)
				.setMessage(message)
				.setPositiveButton(
						R.string.setting_confirmToSetting,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								String title = settings.getString(R.string.hotspot);
								DxtWiFi.sdCard.removeInfoHandler();
								infoHandler = null;
								SDInfoSettingDialog sdInfoSettingDialog = new SDInfoSettingDialog(
										Settings.this, title,
										true);
								sdInfoSettingDialog.show();
							}
						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						}).create().show();
	}

	/**
	 * Confirms a swap that ends in auto-connecting. On confirm, MainMenu's SSID list is cleared
	 * and refilled from wifiInfo before the swap is sent. In AP mode it receives every saved
	 * station entry except one matching MainMenu's AP-mode SSID and key; otherwise it receives the
	 * card's AP SSID. Cancel unregisters the info handler.
	 */
	private void onModeChangeAndAutoConnect() {
		String title = settings.getString(R.string.setting_op_mode);
		boolean opMode = DxtWiFi.sdCard.isAPMode();
		StringBuilder message = new StringBuilder();
		message.append(settings.getString(R.string.op_mode)).append(settings.getString(opMode ? R.string.ap_mode : R.string.sta_mode));
		message.append("\n").append("\n");
		message.append(settings.getString(R.string.autoConnect_AutoConnect_Msg));
		
		int confirmMessage = opMode ? R.string.swap_to_sta_mode : R.string.swap_to_ap_mode;
		new AlertDialog.Builder(Settings.this)
		.setTitle(title)
		.setMessage(message.toString())
		.setPositiveButton(confirmMessage,	new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										MainMenu.mainMenu.clrSSID();
										if(opMode) {
											// Example: with three saved entries where entry 1
											// equals the AP-mode SSID and key, MainMenu receives
											// entries 0 and 2. An entry whose read throws
											// IOException keeps the empty defaults.
											for (int i=0; i < settings.wifiInfo.getNrStaSSID(); i++) {
												String ssid = "";
												String password = "";
												try {
													ssid = settings.wifiInfo.getStaSSID(i).getName();
													password = settings.wifiInfo.getStaSSID(i).getKey();
												} catch(IOException e) {
													e.printStackTrace();
												}
												if(ssid.equals(MainMenu.getApModeSSID())
															&& password.equals(MainMenu.getApModeKey())) {
													continue;
												}
												MainMenu.mainMenu.setSSID(ssid, password);
											}
										} else {
											String ssid = settings.wifiInfo.getApSSID().getName();
											String password = settings.wifiInfo.getApSSID().getKey();
											MainMenu.mainMenu.setSSID(ssid, password);
										}
										// Sent with the same arguments swapOPMode uses; when
										// OP_MODE_CHANGED arrives, InfoHandler carries out the
										// hand-off.
										DxtWiFi.sdCard.SwapWiFiOPMode(false, 0);
									}
						 })
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										DxtWiFi.sdCard.removeInfoHandler();
										infoHandler = null;
									}
						 })
		.create()
		.show();
	
	}


	/**
	 * Confirms turning AP mode on, naming MainMenu's AP-mode SSID. On confirm it finds the index
	 * of the saved station entry whose name and key match MainMenu's AP-mode SSID and key, and
	 * passes that index with true to SwapWiFiOPMode.
	 */
	private void onModeChangeAndTurnOnAPMode() {
		String title = settings.getString(R.string.setting_op_mode);
		String apModeSSID = MainMenu.getApModeSSID();
		StringBuilder message = new StringBuilder();
		message.append(settings.getString(R.string.op_mode)).append(settings.getString(R.string.ap_mode)).append("\n").append("\n");
		message.append(settings.getString(R.string.autoConnect_ApOn_Msg)).append("\n");
		message.append(apModeSSID);
		
		new AlertDialog.Builder(Settings.this)
		.setTitle(title)
		.setMessage(message.toString())
		.setPositiveButton(R.string.swap_to_sta_mode,	new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										String apModeKey;
										String apModeSSID = MainMenu.getApModeSSID();
										apModeKey = MainMenu.getApModeKey();

										int nextSsid;
										// The loop stops at the first match, so with two entries
										// matching at index 1 the call becomes
										// SwapWiFiOPMode(true, 1). This dialog is only opened
										// after compareToMyAPSSID has found such an entry.
										for (nextSsid = 0; nextSsid < wifiInfo.getNrStaSSID(); nextSsid++) {
											String ssid = "";
											String password = "";
											try {
												ssid = wifiInfo.getStaSSID(nextSsid).getName();
												password = wifiInfo.getStaSSID(nextSsid).getKey();
											} catch(IOException e) {
												e.printStackTrace();
											}
											if(ssid.equals(apModeSSID) && password.equals(apModeKey)) {
												break;
											}
										}
										DxtWiFi.sdCard.SwapWiFiOPMode(true, nextSsid);
									}
						 })
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										DxtWiFi.sdCard.removeInfoHandler();
										infoHandler = null;
									}
						 })
		.create()
		.show();
	
	}

	/**
	 * Returns true when some saved station entry in wifiInfo has both the name and the key of
	 * MainMenu's AP-mode network, stopping at the first match; with no entries it returns false.
	 * Each field's IOException is caught separately and leaves only that field empty.
	 */
	private boolean compareToMyAPSSID() {
		boolean isSame = false;

		String apModeKey;
		String apModeSSID = MainMenu.getApModeSSID();
		apModeKey = MainMenu.getApModeKey();

		for (int i = 0; i < wifiInfo.getNrStaSSID(); i++) {
			String ssid = "";
			String key = "";
			try {
				ssid = wifiInfo.getStaSSID(i).getName();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				key = wifiInfo.getStaSSID(i).getKey();
			} catch (IOException e) {
				e.printStackTrace();
			}

			if (ssid.equals(apModeSSID) && key.equals(apModeKey)) {
				isSame = true;
				break;
			}

		}
		return isSame;
	}

	/**
	 * Unregisters MainMenu's receiver and finishes this activity before MainMenu switches to AP
	 * mode; connectToAPRouter below does the same but ends in auto-connect.
	 */
	private void changeToMyApMode() {
		MainMenu.unregisterReeceive();
		Settings.this.finish();
		MainMenu.changeToApMode();
	}
	private void connectToAPRouter() {
		MainMenu.unregisterReeceive();
		Settings.this.finish();
		MainMenu.autoConnectToWSD();
	}

	/**
	 * Static entry point that resets the pending mode-change flags on the last created Settings
	 * and registers a fresh InfoHandler with the card; it needs settings to have been set by
	 * onCreate.
	 */
	public static void setInfoHandler() {
		settings.opModeChanging = false;
		settings.itemRunning = false;
		infoHandler = new InfoHandler();
		DxtWiFi.sdCard.setInfoHandler(infoHandler);
	}

	
	/**
	 * Created on the UI thread in the click listener, so the watcher thread's message makes
	 * toastTimeout run there.
	 */
	static class toastTimeoutHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == SETTING_OP_MODE_CHANGE) {
				settings.toastTimeout();
			}
		}
	}
	
	static class InfoHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DxtWiFi.INFO_MSG_READY:
				DXTdebug.debug_autoConnect("Running!!");
				// Only a reply to a pending mode-row request is acted on: after a timeout,
				// itemRunning is already false and the reply is dropped.
				if (settings.opModeChanging) {
					if (settings.itemRunning) {
					settings.modeRowView.setEnabled(true);
					settings.opModeChanging = false;
					// Clearing itemRunning and signalling while holding the lock wakes the watcher
					// early and sends it into its no-timeout branch.
					lock.lock();
					settings.itemRunning = false;
					opModeChangeCondition.signal();
					lock.unlock();
					settings.wifiInfo = (WiFiInfo) msg.obj;
					boolean isAPMode = DxtWiFi.sdCard.isAPMode();
					// In AP mode with saved entries, an AP-on request needs an entry equal to
					// MainMenu's AP-mode network, and an auto-connect request needs anything other
					// than a lone entry equal to it; if either check fails, noStaSsid is shown. In
					// AP mode with no entries, noStaSsid is shown, and outside AP mode
					// auto-connect is confirmed.
					if (settings.wifiInfo.getNrStaSSID() > 0 && isAPMode) {
						if (isAPMode && settings.changeToMyAp) {
							if (settings.compareToMyAPSSID()) {
								settings.onModeChangeAndTurnOnAPMode();
							} else {
								settings.noStaSsid();
							}
						} else { // card in AP mode, change to saved SSID
							String ssid = "";
							String password = "";
							try {
								ssid = settings.wifiInfo.getStaSSID(0).getName();
								password = settings.wifiInfo.getStaSSID(0).getKey();
							} catch (IOException e) {
								e.printStackTrace();
							}
							// Example: with one saved entry equal to the AP-mode network there is
							// nothing else to join; with two entries, auto-connect goes ahead even
							// if the first equals it.
							if (settings.wifiInfo.getNrStaSSID() == 1 && ssid.equals(MainMenu.getApModeSSID())
									&& password.equals(MainMenu.getApModeKey())) {
									settings.noStaSsid();
							} else {
								settings.onModeChangeAndAutoConnect();
							}
						}
					} else {
						if (isAPMode) {
							DxtWiFi.sdCard.removeInfoHandler();
							infoHandler = null;
							settings.noStaSsid();
						} else {
							settings.onModeChangeAndAutoConnect();
						}
					}
				} 
			}
				break;
			// Below Android O the activity finishes and MainMenu takes over, heading for AP mode
			// when changeToMyAp was set and auto-connect otherwise; on O and above the shutdown
			// dialog is shown instead.
			case DxtWiFi.OP_MODE_CHANGED:
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
					if (settings.changeToMyAp) {
						// Reset before the hand-off, so a later OP_MODE_CHANGED takes the
						// connectToAPRouter path.
						settings.changeToMyAp = false;
						settings.changeToMyApMode();
					} else {
						settings.connectToAPRouter();
					}
				} else {
					settings.opModeChanged();
				}
				break;
			}
		}
	}
}
