/*
 * Shows a Wi-Fi picker dialog that lists nearby access points from MainMenu's scan results, lets
 * the user turn local Wi-Fi on or off, and connects to, forgets or re-keys a chosen network. A
 * background scan thread repeatedly asks MainMenu to scan, waits for MainMenu.scanDone and posts
 * status codes to a Handler. That Handler rebuilds scanSSIDs and copies it into newScanSSIDs, the
 * list the ListView adapter shows. The flags stopScanThread, pauseScan, baseView and linking are
 * shared between the UI thread and the worker threads: pauseScan holds the scan loop while a menu,
 * form or connection is active, and stopScanThread ends the scan and connect-watch loops. A tap
 * goes through connectNetwork and connectDialog to either showPasswordForm or linkSSID, whose
 * watch thread reports success to MainMenu.autoConnectHandler or failure back to this dialog.
 */
package com.mellania.wsd;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.peldenex.wifi.api.DXTdebug;
import com.peldenex.wifi.api.DxtWiFi;

import java.util.ArrayList;
import java.util.List;

public class AutoConnectWiFiDialog extends Dialog {

    /**
     * Set to the newest instance in the constructor. The static handler classes below read it, so
     * they act on whichever dialog was built last.
     */
    private static AutoConnectWiFiDialog autoConnect = null;
    /**
     * Working list rebuilt by showScanResults and updateLinkView; it reaches the screen only when
     * updateView copies it into newScanSSIDs.
     */
    private ArrayList<SSIDInfo> scanSSIDs = new ArrayList<SSIDInfo>();
    /**
     * Backing list of the ListView adapter. Click positions index into this list, and it is
     * changed only inside updateView, right before notifyDataSetChanged.
     */
    private ArrayList<SSIDInfo> newScanSSIDs = new ArrayList<SSIDInfo>();
    private ArrayList<SSIDInfo> connectFailSSIDs = new ArrayList<SSIDInfo>();
    /**
     * Message codes for wifiStatusHandlers; worker threads send them so that view changes happen
     * on the handler's thread, not on the worker.
     */
    private static final int WIFI_STS_SCAN_DONE = 0;
    private static final int WIFI_STS_SCAN_START = 1;
    private static final int WIFI_STS_CONNECT_FAIL = 2;
    private static final int WIFI_STS_DISABLE_DONE = 3;
    /**
     * SSID, capabilities string and key of the network being acted on. They are set by
     * connectNetwork, editNetWork or the long-press menu and read later by the password form,
     * linkSSID and the connect-watch thread.
     */
    private String connectSSID;
    private String connectKey;
    private String connectSecurity;
    private String connectBSSID;
    private String title;
    /**
     * Set to null when the dialog closes, so the connect-watch and Wi-Fi-off threads stop posting
     * to it.
     */
    private Handler wifiStatusHandler;
    private Handler loginHandler;
    /**
     * Set true to end the scan and connect-watch threads; scanWiFi resets it to false before it
     * starts a new scan thread.
     */
    private boolean stopScanThread;
    private boolean isWifiEnabled;
    private Context context;
    private View autoConnectLayout;
    /**
     * Actions of the long-press menu; in modes 1 and 2 they equal the row index of the chosen menu
     * entry.
     */
    private final int CONNECT = 0;
    private final int FORGET = 1;
    private final int EDIT = 2;
    /**
     * True while the plain list is showing, false while a menu or password form is open; onKeyDown
     * uses it to decide what Back does.
     */
    private boolean baseView = true;
    private boolean isScanThreadRunnging = false;
    /**
     * While true, the scan loop neither starts a scan nor posts results, and showScanResults
     * returns at once, so list positions stay fixed under an open menu.
     */
    private boolean pauseScan = false;
    /**
     * Set when linkSSID starts a connection and cleared by connectFail; while it is set, Back on
     * the base view does not close the dialog.
     */
    private boolean linking = false;
    /**
     * String.matches needs the whole key to match, so only keys of exactly 10, 26 or 58 hex digits
     * pass; for example 0123456789 matches, while a 12-digit or non-hex key does not.
     */
    private static final String WEP_HEX_KEY = "[0-9A-Fa-f]{10}|[0-9A-Fa-f]{26}|[0-9A-Fa-f]{58}";
    private SSIDListViewAdapter adapter;

    public class RouterInfo {
        public String SSID = "";
        public String KEY = "";
    }

    /**
     * Pairs a scan result with how the list shows it: connected, disconnected or connecting.
     */
    public class SSIDInfo {
        ScanResult scanResult;
        int status;
        static final int AP_IS_CONNECTED = 1;
        static final int AP_IS_DISCONNECT = 2;
        static final int AP_IS_CONNECTING = 3;

        public SSIDInfo(ScanResult scanResult, int status) {
            this.scanResult = scanResult;
            this.status = status;
        }

        public SSIDInfo() {

        }

        public ScanResult getScanResult() {
            return scanResult;
        }

        public int getStatus() {
            return status;
        }
    }

    /**
     * Stores itself in the static autoConnect field for the handlers. isWifiEnabled sets the
     * toggle's first state and decides whether onCreate starts a scan.
     */
    public AutoConnectWiFiDialog(Context context, Boolean isWifiEnabled) {
        super(context);
        this.context = context;
        this.isWifiEnabled = isWifiEnabled;
        autoConnect = this;
    }

    /**
     * The context is cast to Activity to use its layout inflater, so this dialog has to be built
     * with an Activity. The status handler, list adapter and login handler are all set up here.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        autoConnectLayout = ((Activity) context).getLayoutInflater().inflate(R.layout.dialog_autowifi, null);
        setContentView(autoConnectLayout);
        this.setTitle(context.getString(R.string.wifiIsSelect));

        // Cancel stops the scan thread and drops the status handler so worker threads stop
        // posting. It then closes the dialog and asks the main screen to scan again.
        Button cancel = (Button) findViewById(R.id.autoWiFi_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stopScanThread = true;
                baseView = true;
                wifiStatusHandler = null;
                dismiss();
                MainMenu.mainMenu.reScanWSD();
            }
        });

        ToggleButton wifiToggleBtn = (ToggleButton) findViewById(R.id.wifiToggleButton);
        final TextView textView_WifiOff = (TextView) findViewById(R.id.textView_WifiOff);
        // With Wi-Fi off, the off notice shows and the spinner hides, and the check further down
        // starts no scan.
        if (isWifiEnabled) {
            wifiToggleBtn.setChecked(true);
            textView_WifiOff.setVisibility(View.INVISIBLE);
        } else {
            wifiToggleBtn.setChecked(false);
            textView_WifiOff.setVisibility(View.VISIBLE);
            ((ProgressBar) findViewById(R.id.autoConnectProgressBar)).setVisibility(View.INVISIBLE);
        }
        // Turning on starts a new scan thread, which itself waits until Wi-Fi is actually on.
        // Turning off stops the scan, starts a thread that waits for Wi-Fi to go off and then
        // reports DISABLE_DONE, and empties the list at once.
        wifiToggleBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    MainMenu.enableLocalWiFi();
                    textView_WifiOff.setText(context.getString(R.string.autoWifi_TurnOning));
                    ((ProgressBar) findViewById(R.id.autoConnectProgressBar)).setVisibility(View.INVISIBLE);
                    scanWiFi();

                } else {
                    textView_WifiOff.setVisibility(View.VISIBLE);
                    textView_WifiOff.setText(context.getString(R.string.autoWifi_TurnOffing));
                    MainMenu.disableLocalWiFi();
                    ((ProgressBar) findViewById(R.id.autoConnectProgressBar)).setVisibility(View.INVISIBLE);
                    stopScanThread = true;
                    waitWiFiOff();
                    scanSSIDs.clear();
                    updateView(false);
                }
            }
        });
        // Created here, on the thread running onCreate, so its messages are handled on that
        // thread. It must exist before scanWiFi below starts posting to it.
        wifiStatusHandler = new wifiStatusHandlers();

        if (isWifiEnabled) {
            scanWiFi();
        }

        final ListView listView = (ListView) findViewById(R.id.ssidListView);

        // The adapter keeps newScanSSIDs itself, so updateView refreshes the list by changing that
        // list in place and calling notifyDataSetChanged.
        adapter = new SSIDListViewAdapter(context, newScanSSIDs);
        listView.setAdapter(adapter);

        // A tap pauses scanning and leaves the base view before connecting, so the list stays
        // fixed while the password form or the connection runs.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                pauseScan = true;
                baseView = false;
                DXTdebug.debug_autoConnect("Try to Connect ssid:" + newScanSSIDs.get(position).getScanResult().SSID);
                connectNetwork(position);
            }
        });

        // A long press looks up a saved configuration matching both the SSID and the security
        // capabilities, then builds a menu whose rows depend on whether the network is saved and
        // already connected.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int position, long l) {
                int mode = 0; //0: clear/modify password, 1: connect/clear/modify password, 2: connect
                pauseScan = true;
                baseView = false;
                connectSSID = newScanSSIDs.get(position).getScanResult().SSID;
                connectSecurity = newScanSSIDs.get(position).getScanResult().capabilities;
                List<WifiConfiguration> wifiConfiguration = MainMenu.getWifiConfiguration();
                WifiConfiguration config = new WifiConfiguration();
                boolean find = false;
                // Saved SSIDs may be stored with or without quotes, so each one is compared in the
                // same form: the quoted name if it contains a quote, the bare name otherwise. The
                // first match that also passes isSameConfig is used.
                for (int i = 0; i < wifiConfiguration.size(); i++) {
                    if (wifiConfiguration.get(i).SSID.indexOf("\"") >= 0) {
                        if (wifiConfiguration.get(i).SSID.equals("\"" + connectSSID + "\"") &&
                                MainMenu.isSameConfig(wifiConfiguration.get(i), connectSecurity)) {
                            config = wifiConfiguration.get(i);
                            find = true;
                            break;
                        }
                    } else {
                        if (wifiConfiguration.get(i).SSID.equals(connectSSID) &&
                                MainMenu.isSameConfig(wifiConfiguration.get(i), connectSecurity)) {
                            config = wifiConfiguration.get(i);
                            find = true;
                            break;
                        }
                    }
                }

                final ArrayList<String> lst = new ArrayList<String>();
                // Example: a saved network that is currently connected stays in mode 0 with rows
                // Clear and Modify; a saved one that is not connected gets mode 1 with Connect,
                // Clear and Modify; an unsaved one gets mode 2 with Connect only.
                if (find) {
                    if (newScanSSIDs.get(position).getStatus() != SSIDInfo.AP_IS_CONNECTED) {
                        lst.add(context.getString(R.string.ssid_Connect));
                        mode = 1;
                    }
                    lst.add(context.getString(R.string.ssid_ClrPassword));
                    lst.add(context.getString(R.string.ssid_ModifyPasseord));
                } else {
                    mode = 2;
                    lst.add(context.getString(R.string.ssid_Connect));
                }
                // Copied into a final local so the menu's click listener can read it.
                final int finalMode = mode;

                ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
                        android.R.layout.simple_list_item_1, lst);
                AlertDialog dia = new AlertDialog.Builder(context).setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int action;
                        // In mode 0 the menu lacks Connect, so row 0 is Clear (FORGET) and row 1
                        // is Modify (EDIT). In modes 1 and 2 the row index already equals the
                        // action. In mode 2 the only row, 0, means Connect.
                        if (finalMode == 0) {
                            if (which == 0) {
                                action = FORGET;
                            } else {
                                action = EDIT;
                            }
                        } else {
                            action = which;
                        }
                        if(action == CONNECT) {
                            connectNetwork(position);
                        } else if (action == FORGET) {
                            // Forget removes the saved config and resumes scanning at once.
                            // Connect and Edit leave pauseScan set.
                            editNetWork(true, position);
                            pauseScan = false;
                        } else if (action == EDIT) {
                            editNetWork(false, position);
                        }
                        DXTdebug.debug_autoConnect("pos:" + position + ", which:" + which );
                    }

                }).create();
                dia.show();
                return true;
            }
        });

        loginHandler = new LoginResultHandler();
        // LoginResultHandler closes this dialog when it receives DEVICE_FOUND.
        DxtWiFi.sdCard.addLoginHandler(loginHandler);
    }

    /**
     * Finds a saved config for the tapped row by SSID, quoted or bare, and by security. A match is
     * connected directly; otherwise a key form is shown first. config keeps a new empty
     * WifiConfiguration when nothing matches, but it is passed on only when find is true.
     */
    private void connectNetwork(int position) {
        connectSSID = newScanSSIDs.get(position).getScanResult().SSID;
        connectSecurity = newScanSSIDs.get(position).getScanResult().capabilities;
        List<WifiConfiguration> wifiConfiguration = MainMenu.getWifiConfiguration();
        WifiConfiguration config = new WifiConfiguration();
        boolean find = false;
        for (int i = 0; i < wifiConfiguration.size(); i++) {
            DXTdebug.debug_autoConnect("wifiConfiguration.get(" + i + ").SSID: "+wifiConfiguration.get(i).SSID);
            if (wifiConfiguration.get(i).SSID.indexOf("\"") >= 0) {
                if (wifiConfiguration.get(i).SSID.equals("\"" + connectSSID + "\"") &&
                        MainMenu.isSameConfig(wifiConfiguration.get(i), connectSecurity)) {
                    config = wifiConfiguration.get(i);
                    find = true;
                    break;
                }
            } else {
                if (wifiConfiguration.get(i).SSID.equals(connectSSID) &&
                        MainMenu.isSameConfig(wifiConfiguration.get(i), connectSecurity)) {
                    config = wifiConfiguration.get(i);
                    find = true;
                    break;
                }
            }
        }
        if (!find) {
            DXTdebug.debug_autoConnect("not find in config");
            connectDialog(false, null);
        } else {
            DXTdebug.debug_autoConnect("find in config");
            connectDialog(true, config);
        }
    }

    /**
     * Looks up the saved config the same way as connectNetwork, then deletes it when del is true
     * or opens the key form to change it. It is reached only from menu rows that are shown when
     * the long press found a saved config.
     */
    private void editNetWork(final boolean del, final int position) {
        connectSSID = newScanSSIDs.get(position).getScanResult().SSID;
        connectSecurity = newScanSSIDs.get(position).getScanResult().capabilities;
        List<WifiConfiguration> wifiConfiguration = MainMenu.getWifiConfiguration();
        WifiConfiguration config = new WifiConfiguration();
        for (int i = 0; i < wifiConfiguration.size(); i++) {
            if (wifiConfiguration.get(i).SSID.indexOf("\"") >= 0) {
                if (wifiConfiguration.get(i).SSID.equals("\"" + connectSSID + "\"") &&
                        MainMenu.isSameConfig(wifiConfiguration.get(i), connectSecurity)) {
                    config = wifiConfiguration.get(i);
                    break;
                }
            } else {
                if (wifiConfiguration.get(i).SSID.equals(connectSSID) &&
                        MainMenu.isSameConfig(wifiConfiguration.get(i), connectSecurity)) {
                    config = wifiConfiguration.get(i);
                    break;
                }
            }
        }
        if (del){
            MainMenu.deleteWifiConfig(config);
        } else {
            showPasswordForm(false, config);
        }
    }

    /**
     * link true means the typed key is used for a new connection through linkSSID. link false
     * means it is written into the given saved config and stored with
     * MainMenu.addWifiConfig(false, ...).
     */
    private void showPasswordForm(final boolean link, final WifiConfiguration config) {
        LayoutInflater factory = LayoutInflater.from(context);
        final View textEntryView = factory.inflate(R.layout.dialog_new_password, null);
        EditText text = (EditText) textEntryView.findViewById(R.id.ssid_key_for_Scan_edit);
        int pwdLen = 0;
        DXTdebug.debug_autoConnect("connectSecurity :"+connectSecurity);

        // Minimum key length by security: 8 characters for WPA, 10 for WEP, 0 for anything else,
        // meaning no key is asked for. For example, capabilities [WPA2-PSK-CCMP][ESS] contain WPA,
        // so confirm enables only from 8 characters.
        if (connectSecurity.indexOf("WPA") >= 0) {
            pwdLen = 8;
        } else if (connectSecurity.indexOf("WEP") >= 0) {
            pwdLen = 10;
        } else {
            pwdLen = 0;
        }

        // An open network needs no key: with link it connects at once, otherwise the config is
        // saved with no key management.
        if (pwdLen == 0) {
            if (link) {
                DXTdebug.debug_autoConnect("Link to SSID");
                linkSSID(true, null);
            } else {
                DXTdebug.debug_autoConnect("Add config");
                if (connectSecurity.indexOf("WPA") >= 0) {
                    config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                    config.preSharedKey = "\"" + connectKey + "\"";
                } else if (connectSecurity.indexOf("WEP") >= 0) {
                    config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                    config.wepKeys[0] = "\"" + connectKey + "\"";
                    config.wepTxKeyIndex = 0;
                } else {
                    config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                }
                MainMenu.addWifiConfig(false, config);
            }
            return;
        }
        final int finalPwdLen = pwdLen;

        // Confirm reads the typed key into connectKey. For a new link it goes to linkSSID;
        // otherwise it updates the saved config's key fields, saves it, returns to the base view
        // and resumes scanning.
        final AlertDialog addNewPasswordDialog = new AlertDialog.Builder(context)
                .setTitle(connectSSID)
                .setView(textEntryView)
                .setPositiveButton(
                        R.string.confirm,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                EditText text = (EditText) textEntryView.findViewById(R.id.ssid_key_for_Scan_edit);
                                connectKey = text.getText().toString();
                                if (link) {
                                    linkSSID(true, null);
                                } else {
                                    if (connectSecurity.indexOf("WPA") >= 0) {
                                        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                                        config.preSharedKey = "\"" + connectKey + "\"";
                                    } else if (connectSecurity.indexOf("WEP") >= 0) {
                                        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                                        // A WEP key of exactly 10, 26 or 58 hex digits is stored
                                        // unquoted as a hex key; anything else is quoted as an
                                        // ASCII string.
                                        config.wepKeys[0] = connectKey.matches(WEP_HEX_KEY) ? connectKey : "\"" + connectKey + "\"";
                                        config.wepTxKeyIndex = 0;
                                    } else {
                                        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                                    }
                                    MainMenu.addWifiConfig(false, config);
                                    pauseScan = false;
                                    baseView = true;
                                }
                            }
                        }
                )
                .setNegativeButton(
                        R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            // Cancel and Back both restore the base view and resume scanning
                            // without saving anything.
                            public void onClick(DialogInterface dialog, int whichButton) {

                                pauseScan = false;
                                baseView = true;
                            }
                        }
                )
                .setOnKeyListener(new DialogInterface.OnKeyListener() {
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            pauseScan = false;
                            baseView = true;
                        }
                        return false; // Propagate event if it was not handled by this listener //
                    }
                })
                .create();

        // Enables confirm only once the key reaches the minimum length; for WEP, 9 characters keep
        // it disabled and the 10th enables it.
        text.addTextChangedListener(new TextWatcher() {
            int minLen = finalPwdLen;
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if( text.getText().length() >= minLen){
                    addNewPasswordDialog.getButton(Dialog.BUTTON_POSITIVE).setEnabled(true);
                } else {
                    addNewPasswordDialog.getButton(Dialog.BUTTON_POSITIVE).setEnabled(false);
                }
            }
            @Override
            public void afterTextChanged(Editable editable) {}
        });
        addNewPasswordDialog.show();
        // Starts disabled so an empty key cannot be confirmed; the watcher above enables it once
        // the minimum length is typed.
        addNewPasswordDialog.getButton(Dialog.BUTTON_POSITIVE).setEnabled(false);
    }

    /**
     * find false means no saved config, so a key is asked for first; find true connects with the
     * saved config directly.
     */
    private void connectDialog(final boolean find, final WifiConfiguration config) {

        if (!find) {
            DXTdebug.debug_autoConnect("check password");

            showPasswordForm(true, config);
        } else {
            DXTdebug.debug_autoConnect("direct Link ");
            linkSSID(false, config);
        }

    }
    /**
     * Back while a menu or form is open only returns to the base view and resumes scanning. On the
     * base view it closes the dialog like Cancel, unless a connection is in progress.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!baseView) {
                baseView = true;
                pauseScan = false;
            } else {
                if (!linking) {
                    stopScanThread = true;
                    wifiStatusHandler = null;
                    dismiss();
                    MainMenu.mainMenu.reScanWSD();
                }
            }
            // Back is taken here, so the base dialog does not cancel itself as well.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Starts a connection. For a new SSID it builds a config from connectSSID, connectSecurity and
     * connectKey, saves it and rereads the saved list to connect the stored copy; otherwise it
     * connects the given saved config. It then shows the target as connecting, enables MainMenu's
     * auto-connect handler and starts a thread that watches for the result.
     */
    private void linkSSID(boolean newSSID, WifiConfiguration config) {
        linking = true;
        final WifiConfiguration newWifiConfig = new WifiConfiguration();
        if (newSSID) {
            DXTdebug.debug_autoConnect("save config before Link");

            // Each allowed set is emptied first, so only the bits set below end up in the new
            // config.
            newWifiConfig.allowedKeyManagement.clear();
            newWifiConfig.allowedAuthAlgorithms.clear();
            newWifiConfig.allowedGroupCiphers.clear();
            newWifiConfig.allowedPairwiseCiphers.clear();
            newWifiConfig.allowedProtocols.clear();

            // The key is wrapped in quotes so it is taken as an ASCII passphrase or key string; a
            // WEP key of 10, 26 or 58 hex digits is given as it is.
            if (connectSecurity.indexOf("WPA") >= 0) {
                newWifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                newWifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                newWifiConfig.preSharedKey = "\"" + connectKey + "\"";
            } else if (connectSecurity.indexOf("WEP") >= 0) {
                newWifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                newWifiConfig.wepKeys[0] = connectKey.matches(WEP_HEX_KEY) ? connectKey : "\"" + connectKey + "\"";
                newWifiConfig.wepTxKeyIndex = 0;
            } else {
                newWifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            }

            // For WPA, all four group ciphers, both the WPA and RSN protocols, and CCMP and TKIP
            // pairwise ciphers are allowed.
            if (connectSecurity.indexOf("WPA") >= 0) {
                newWifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                newWifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                newWifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                newWifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                newWifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                newWifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                newWifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                newWifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            }
            // The SSID is wrapped in quotes to mark it as a plain-text name.
            newWifiConfig.SSID = "\"" + connectSSID + "\"";
            MainMenu.addWifiConfig(true, newWifiConfig);
            // The saved list is reread to find the stored copy by SSID, quoted or bare; the first
            // match wins. If none is found, the method returns before the watch thread starts.
            List<WifiConfiguration> wifiConfigurations = MainMenu.getWifiConfiguration();
            int j;
            for (j = 0; j < wifiConfigurations.size(); j++) {
                if (wifiConfigurations.get(j).SSID.indexOf("\"") >= 0) {
                    if (wifiConfigurations.get(j).SSID.equals("\"" + connectSSID + "\"")){
                        break;
                    }
                } else {
                    if (wifiConfigurations.get(j).SSID.equals(connectSSID)) {
                        break;
                    }
                }
            }
            // j equals the size only when the loop ran to the end without a match, for example 0
            // for an empty list.
            if (j == wifiConfigurations.size()) {
                DXTdebug.debug_autoConnect("out of range");
                return;
            }
            WifiConfiguration connectConfig = wifiConfigurations.get(j);
            MainMenu.connectWifi(connectConfig);
            updateLinkView(connectConfig);

        } else {
            DXTdebug.debug_autoConnect("config.SSID :" + config.SSID);

            DXTdebug.debug_autoConnect("config.allowedAuthAlgorithms :" + config.allowedAuthAlgorithms.get(0, config.allowedAuthAlgorithms.length()));
            DXTdebug.debug_autoConnect("config.allowedGroupCiphers :" + config.allowedGroupCiphers.get(0, config.allowedGroupCiphers.length()));
            DXTdebug.debug_autoConnect("config.allowedKeyManagement :" + config.allowedKeyManagement.get(0, config.allowedKeyManagement.length()));
            DXTdebug.debug_autoConnect("config.allowedPairwiseCiphers :" + config.allowedPairwiseCiphers.get(0, config.allowedPairwiseCiphers.length()));
            DXTdebug.debug_autoConnect("config.allowedProtocols :" + config.allowedProtocols.get(0, config.allowedProtocols.length()));
            DXTdebug.debug_autoConnect("config.BSSID :" + config.BSSID);

            DXTdebug.debug_autoConnect("config.networkId :" + config.networkId);
            DXTdebug.debug_autoConnect("config.priority :" + config.priority);
            DXTdebug.debug_autoConnect("config.status :" + config.status);

            DXTdebug.debug_autoConnect("config.hiddenSSID :" + config.hiddenSSID);
            MainMenu.connectWifi(config);
            updateLinkView(config);
        }
        // The list now shows the target as connecting, so the view counts as the base one again,
        // and Back from here depends on linking.
        baseView = true;

        MainMenu.turnOnAutoConnectHandler();

        new Thread("waitConnect") {
            public void run() {
                // Polls every 20 ms. The loop ends once the target SSID reaches COMPLETED or
                // DISCONNECTED, or the dialog is closed.
                while (!stopScanThread) {
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    WifiInfo wifiInfo = MainMenu.getWifiInfo();
                    // The SSID from WifiInfo may be quoted, so the quotes are stripped before
                    // comparing with connectSSID; "Home" with quotes becomes Home. Any other
                    // supplicant state, or another SSID, keeps the loop polling.
                    if( wifiInfo.getSSID() != null && wifiInfo.getSSID().length() > 0 ){
                        String setSSID = wifiInfo.getSSID();
                        if (setSSID.substring(0, 1).equals("\"") && setSSID.substring(setSSID.length() - 1).equals("\"")) {
                            setSSID = setSSID.substring(1, setSSID.length() - 1);
                        }
                        // Success: message 0 goes to MainMenu.autoConnectHandler, the scan thread
                        // is told to stop and the dialog closes.
                        if (wifiInfo.getSupplicantState() == SupplicantState.COMPLETED && setSSID.equals(connectSSID)) {

                            DXTdebug.debug_autoConnect("wifiInfo.getSSID() is " + wifiInfo.getSSID());
                            Message msg = MainMenu.autoConnectHandler.obtainMessage(0);
                            MainMenu.autoConnectHandler.sendMessage(msg);
                            stopScanThread = true;
                            dismiss();
                            break;
                        } else if (wifiInfo.getSupplicantState() == SupplicantState.DISCONNECTED && setSSID.equals(connectSSID)) {
                            Message msg = MainMenu.autoConnectHandler.obtainMessage(1);
                            MainMenu.autoConnectHandler.sendMessage(msg);
                            DXTdebug.debug_autoConnect("Get connect fail");
                            // The handler is null once the dialog was closed.
                            Handler handler = wifiStatusHandler;
                            if (handler != null) {
                                handler.sendEmptyMessage(WIFI_STS_CONNECT_FAIL);
                            }
                            break;
                        }
                    }

                }
            }
        }.start();
    }

    /**
     * Runs on the handler's thread after a failed connect. It clears pauseScan and linking so the
     * scan loop resumes and Back can close the dialog again.
     */
    private void connectFail() {
        DXTdebug.debug_autoConnect("running");
        pauseScan = false;
        linking = false;

    }

    /**
     * Rebuilds the list from MainMenu's last scan: the target SSID goes first as connecting, then
     * every other entry as disconnected in scan order, and the list scrolls to the top. Example: a
     * scan of A, B, C with target B gives B (connecting), A, C; with no match, all three are
     * disconnected.
     */
    private void updateLinkView(WifiConfiguration connectConfig) {
        scanSSIDs.clear();
        List<ScanResult> wifiList = new ArrayList<ScanResult>();
        wifiList.addAll(MainMenu.scanResultsBySetting);
        boolean found = false;
        int i;
        for (i = 0; i < wifiList.size(); i++) {
            // Scan SSIDs are compared quoted or bare in the same way as saved configs; the first
            // match wins.
            if (wifiList.get(i).SSID.indexOf("\"") >= 0) {
                if (wifiList.get(i).SSID.equals("\"" + connectSSID+ "\"")) {
                    found = true;
                    break;
                }
            } else {
                if (wifiList.get(i).SSID.equals(connectSSID) ) {
                    found = true;
                    break;
                }
            }
        }
        if (found) {
            SSIDInfo info = new SSIDInfo(wifiList.get(i), SSIDInfo.AP_IS_CONNECTING);
            scanSSIDs.add(info);
        }
        for (int j = 0; j < wifiList.size(); j++) {
            if (!found || j != i) {
                SSIDInfo info = new SSIDInfo(wifiList.get(j), SSIDInfo.AP_IS_DISCONNECT);
                scanSSIDs.add(info);
            }
        }
        updateView(true);

    }

    /**
     * Copies scanSSIDs into the adapter's list and refreshes it, so it has to run on the thread
     * that owns the views. goTop scrolls back to the first row, and the spinner is hidden whenever
     * the list is redrawn.
     */
    private void updateView(boolean goTop) {

        newScanSSIDs.clear();
        newScanSSIDs.addAll(scanSSIDs);
        ListView list = (ListView) findViewById(R.id.ssidListView);
        ((SSIDListViewAdapter) list.getAdapter()).notifyDataSetChanged();
        if (goTop) {
            list.setSelection(0);
        }
        ((ProgressBar) findViewById(R.id.autoConnectProgressBar)).setVisibility(View.INVISIBLE);
    }

    /**
     * Polls once a second until MainMenu reports Wi-Fi off, then posts DISABLE_DONE if the
     * dialog's handler still exists. It checks no stop flag, so it ends only when Wi-Fi reports
     * off.
     */
    private void waitWiFiOff() {
        Thread waitWiFiOffThread = new Thread("waitWiFiOff") {
            public void run() {
                while (true) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (!MainMenu.isLocalWiFiEnabled()) {
                        break;
                    }
                }
                if (wifiStatusHandler != null) {
                    Message msg = wifiStatusHandler.obtainMessage(WIFI_STS_DISABLE_DONE);
                    wifiStatusHandler.sendMessage(msg);
                }
            }
        };
        waitWiFiOffThread.start();
    }

    /**
     * Each round waits until Wi-Fi is on, posts SCAN_START, holds while paused, asks MainMenu to
     * scan, waits for scanDone, posts SCAN_DONE, then sleeps 3 seconds. So a round takes at least
     * about 3.11 seconds (100 + 10 + 3000 ms) plus the scan time, and stopScanThread is checked
     * between steps.
     */
    private void scanWiFi() {
        stopScanThread = false;
        Thread scanThread = new Thread("scanWiFi") {
            public void run() {
                isScanThreadRunnging = true;

                while (true) {
                    if (stopScanThread) {
                        break;
                    }
                    // Waits, checking every 100 ms, until Wi-Fi is on or the thread is stopped. This
                    // covers the case right after the toggle is switched on.
                    do {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                    } while (MainMenu.isLocalWiFiEnabled() == false && !stopScanThread);
                    // scanDone is cleared before the scan is requested, so the wait below sees
                    // only this round's completion.
                    MainMenu.scanDone = false;
                    if (stopScanThread) {
                        break;
                    }
                    if (!pauseScan) {
                        Message msg = wifiStatusHandler.obtainMessage(WIFI_STS_SCAN_START);
                        wifiStatusHandler.sendMessage(msg);
                    }
                    // Holds in 500 ms steps while a menu, form or connection has paused scanning.
                    if( pauseScan ) {
                        while (pauseScan) {
                            if (stopScanThread) {
                                break;
                            }
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    if (stopScanThread) {
                        break;
                    }
                    // pauseScan is checked again, because a tap on the UI thread can set it at any
                    // moment after the hold above.
                    if (!pauseScan) {
                        DXTdebug.debug_autoConnect("Scan Start!");
                        MainMenu.scanWiFibySettingSSID();
                    }
                    // Polls every 10 ms and also ends if scanning is paused; in that case no
                    // result is posted below.
                    do {
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } while (MainMenu.scanDone == false && !stopScanThread && !pauseScan);

                    if (stopScanThread) {
                        break;
                    }

                    if (MainMenu.scanDone && !pauseScan) {
                        Message msg = wifiStatusHandler.obtainMessage(WIFI_STS_SCAN_DONE);
                        wifiStatusHandler.sendMessage(msg);
                    }
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                isScanThreadRunnging = false;
            }
        };
        scanThread.start();
    }

    /**
     * Skipped while paused so an open menu keeps its positions. If Wi-Fi is connected, the access
     * point whose BSSID equals the current one goes first as connected. Every other entry with a
     * non-empty SSID follows as disconnected, so entries with an empty SSID are left out unless
     * they are the connected one.
     */
    private void showScanResults() {
        if (pauseScan){
            return;
        }
        int i = 0, j;
        boolean found = false;
        scanSSIDs.clear();
        List<ScanResult> wifiList = new ArrayList<ScanResult>();
        wifiList.addAll(MainMenu.scanResultsBySetting);
        WifiInfo wifiInfo = MainMenu.getWifiInfo();
        String currBssid = wifiInfo.getBSSID();
        if (wifiInfo.getSupplicantState() == SupplicantState.COMPLETED) {
            for (i = 0; i < wifiList.size(); i++) {
                // A BSSID starting with a quote is compared to the quoted current BSSID, otherwise
                // to the bare one.
                if (wifiList.get(i).BSSID.indexOf("\"") == 0) {
                    if (wifiList.get(i).BSSID.equals("\"" + currBssid + "\"") ) {
                        found = true;
                        break;
                    }
                } else {
                    if (wifiList.get(i).BSSID.equals(currBssid)) {
                        found = true;
                        break;
                    }
                }
            }
        }

        // Example: a scan of A, B, C where B's BSSID is the current one gives B (connected), A, C.
        if (found) {
            SSIDInfo info = new SSIDInfo(wifiList.get(i), SSIDInfo.AP_IS_CONNECTED);
            scanSSIDs.add(info);
        }

        for (j = 0; j < wifiList.size(); j++) {
            if (found && j == i) {
                continue;
            }
            if (!wifiList.get(j).SSID.equals("") ) {
                SSIDInfo info = new SSIDInfo(wifiList.get(j), SSIDInfo.AP_IS_DISCONNECT);
                scanSSIDs.add(info);
            }
        }
        updateView(false);
    }

    /**
     * Applies status codes from the worker threads to the views, always on the dialog held in
     * autoConnect.
     */
    static class wifiStatusHandlers extends Handler {
        public void handleMessage(android.os.Message msg) {
            TextView textView_WifiOff = (TextView) autoConnect.findViewById(R.id.textView_WifiOff);
            // SCAN_START shows the spinner. SCAN_DONE fills the list, which hides the spinner
            // again, and hides the off notice. CONNECT_FAIL resumes scanning, and DISABLE_DONE
            // reports that Wi-Fi is off.
            switch (msg.what) {
                case WIFI_STS_SCAN_START:
                    ((ProgressBar) autoConnect.findViewById(R.id.autoConnectProgressBar)).setVisibility(View.VISIBLE);
                    break;
                case WIFI_STS_SCAN_DONE:
                    autoConnect.showScanResults();
                    textView_WifiOff.setVisibility(View.INVISIBLE);
                    break;
                case WIFI_STS_CONNECT_FAIL:
                    autoConnect.connectFail();
                    break;
                case WIFI_STS_DISABLE_DONE:
                    textView_WifiOff.setText(autoConnect.context.getString(R.string.autoWifi_WifiDisable));
                    break;
                default:
                    break;
            }
        }
    }
    /**
     * Registered with DxtWiFi.sdCard in onCreate; it acts on the dialog in autoConnect and ignores
     * every other message code.
     */
    static class LoginResultHandler extends Handler {
        public void handleMessage(android.os.Message msg) {
            // DEVICE_FOUND: the card was found. The scan is stopped, the dialog is closed and the
            // main screen's WSD scan starts.
            if( msg.what == DxtWiFi.DEVICE_FOUND ){
                autoConnect.stopScanThread = true;
                autoConnect.wifiStatusHandler = null;
                autoConnect.dismiss();
                MainMenu.mainMenu.scanWSD();
            }
        }
    }
}
