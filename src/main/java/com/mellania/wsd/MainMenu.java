/*
 * Runs the main menu screen and manages the link to a Wi-Fi storage card through the static
 * DxtWiFi.sdCard object. onCreate checks whether station Wi-Fi or the hotspot is on and whether
 * the card is already connected. It then either shows the auto-connect form or starts the card
 * session through linkSetting, the polling-mode message and loginResult. Auto-connection runs as
 * chains of background threads (hotspot wait, Wi-Fi scan, join wait, card monitor) that post to
 * Handler subclasses, which start the next step or fall back to reScanWSD. Static fields such as
 * mainMenu, connectDialog, isBusy and the handlers are the shared state that ties these steps
 * together.
 */
package com.mellania.wsd;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.peldenex.wifi.api.DXTdebug;
import com.peldenex.wifi.api.DxtWiFi;
import com.peldenex.wifi.protocol.WiFiInfo;
import com.varma.android.aws.app.AppSettings;
import com.varma.android.aws.service.HTTPService;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * onCreate sets mainMenu and runningActivity, and every static method here dereferences mainMenu,
 * so none of them may be called before an instance has been created.
 */
public class MainMenu extends Activity implements WiFiSDConfiguration {
    /**
     * Static, so it survives new instances of the activity; together with
     * HTTPService.serviceRunning it keeps onCreate from starting the HTTP service a second time in
     * the same process.
     */
    private static Intent httpServerIntent;
    /**
     * Sleep between polls in scanWSD, in milliseconds; with the cutoff of 12 polls in loop-scan
     * mode, each candidate router gets at least 12 × 400 = 4800 ms before the next one is tried.
     */
    public final int SCAN_WSD_INTERVAL = 400;
    public final int SCAN_WSD_TIMEOUT = 5000;
    public final int scrollTextSpeed = 200;
    public DisplayMetrics displayMetrics;
    public WifiApManager wifiApManager;
    public Handler scanHandler;
    /**
     * Candidate router networks in the order they were added by setSSID; wifiReConnect works on
     * index 0, and scanWSD and wifiReConnect remove the head to move on to the next candidate.
     */
    public ArrayList<MainMenu.SSID> staSSIDs = new ArrayList();
    /**
     * Signal between the two threads started by showSpaceThread: false while free space is still
     * being read, set true by the "space" thread, which stops the dot animation and lets
     * fileEventHandler case 10 stop rewriting the text.
     */
    boolean StartShowSpace;
    private boolean closeMonitorWSDConnectStatus = false;
    /**
     * Non-null only while the scanWSD loop is alive; scanWSD returns at once when it is set, so at
     * most one monitor thread runs.
     */
    Thread monitorWSDThread;
    /**
     * Read by loginResult to choose between starting a full card session and only updating the
     * stored account.
     */
    protected boolean waitingAdmin;

    private WifiManager wifiManager;
    private BroadcastReceiver wifiEventReceiver;
    private IntentFilter filter;
    /**
     * Lock that serialises registering and unregistering scanWiFiReceiver between
     * registerScanReceiver and unRegisterScanRecevie.
     */
    private Object wifiScanRegister = new Object();
    /**
     * This class only ever sets it to true, when a scan started by scanWiFibySettingSSID delivers
     * results.
     */
    public static boolean scanDone;
    private boolean intentIsRegistered;
    private IntentFilter scanWiFiFilter;
    private static Handler fileHandler;
    private static Handler devHandler;
    public static ArrayList<ScanResult> scanResultsBySetting;
    private BroadcastReceiver scanWiFiReceiver;
    private BroadcastReceiver scanForSwapModeReceiver;
    /**
     * Written by scanForSwapModeReceiver on every scan broadcast; it stays null until the first
     * broadcast arrives. The scanLocalWiFi thread and wifiReConnect read it by index.
     */
    private List<ScanResult> scanResults;
    private IntentFilter scanWiFiForSwapModeFilter;
    private boolean wifiScanForSwapModeIsRegistered;
    /**
     * Set to the result count by the swap-mode receiver; the scanLocalWiFi thread counts it down
     * while searching, so one broadcast's list is searched once.
     */
    private int scanSize = 0;
    public static MainMenu mainMenu;
    public static boolean stayMenu = false;
    private static AlertDialog connectDialog;
    private static Dialog blankDialog;
    /**
     * AUTO_CONNECT_* values are ScrollTextIndex codes that choose the status text in
     * autoConnecting_ScrollText; note that SCAN_WIFI is 2 and LINK_SSID is 3.
     */
    public static final int AUTO_CONNECT_TURN_ON_AP = 0;
    public static final int AUTO_CONNECT_TURN_ONWIFI = 1;
    public static final int AUTO_CONNECT_LINK_SSID = 3;
    public static final int AUTO_CONNECT_SCAN_WIFI = 2;
    public static final int AUTO_CONNECT_LINKWIFI_SHAREDISK = 4;
    /**
     * WIFICONNECT_* values are message codes for wifiConnectHandlers, except SHOW_TEXT, which goes
     * to scrollTextHandlers, and POLLING_MODE, which goes to PollingModeHandlers; POLLING_MODE
     * sharing 0 with TOAST_IP does not clash because the two go to different handlers.
     */
    public static final int WIFICONNECT_TOAST_IP = 0;
    public static final int WIFICONNECT_CONNECT_TO_AP_ROUTER = 1;
    public static final int WIFICONNECT_SHOW_TEXT = 2;
    public static final int WIFICONNECT_POLLING_MODE = 0;
    public static final int WIFICONNECT_DONE = 3;
    public static final int WIFICONNECT_FAIL = 4;
    public static final int WIFICONNECT_APROUTER_NOTFOUND = 5;
    public static final int WIFICONNECT_CONNECTING = 6;
    public static Handler autoConnectHandler;
    public static WifiConfiguration wifiAPConfiguration;
    public static Activity runningActivity;
    private static Handler PollingModeHandler;
    private static Handler wifiInfoHandler;
    /**
     * Set by onCreate, showSpaceThread and showConnectDialog; cleared by showSpace and by
     * DEVICE_READY in LoginResultHandler. While it is set, the card buttons open the busy dialog
     * instead of their screens.
     */
    public static boolean isBusy;
    public static WifiConfiguration wifiConfiguration;
    public static Bitmap logo;
    public static String ipStr = "";
    public static String ssid = "";
    /**
     * The card's MAC address from DxtWiFi.sdCard.getMacAddress; waitWSDConnectToMyAP passes it to
     * getClientList to detect the card joining this phone's hotspot.
     */
    private String BSSID;
    /**
     * True when wifiReConnect sees more than one candidate; it lets scanWSD drop the head
     * candidate after 12 failed polls, and WIFICONNECT_FAIL clears it.
     */
    private boolean currIsLoopScanMode = false;
    /**
     * Holds one of two literal strings set in scanLocalWiFi; wifiConnectHandlers compares msg.obj
     * against them to pick the AP-mode path or the other-router path.
     */
    private String connectInfo = "";
    private Object activityNetworkChanging = new Object();
    /**
     * The last active network type seen by networkReceiver, or -1 when none was active at
     * registration; only a change in type triggers its check.
     */
    private int prevActivityNetworkType;
    private IntentFilter networkFilter;
    private BroadcastReceiver networkReceiver;
    private Handler loginHandler;
    private Handler logoDisplayHandler;
    /**
     * When true, the next toastIPAddress starts the free-space display even if the card supports a
     * logo; it is reset as soon as it is used.
     */
    private boolean runShowLogo = false;
    private Handler scrollTextHandler;
    /**
     * Set just before each WIFICONNECT_SHOW_TEXT message or direct autoConnecting_ScrollText call,
     * which read it to choose the text.
     */
    private int ScrollTextIndex = 0;
    private Handler wifiConnectHandler;
    /**
     * Shared by the three menu buttons. Opening a screen clears stayMenu, so onResume refreshes
     * the free space when the user comes back.
     */
    private View.OnClickListener onClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // imageButton4 maps to LocalStorageBrowser, the one screen that is opened without a
            // connected, idle card.
            if (v.getId() != R.id.imageButton4) {
                if (! DxtWiFi.sdCard.isCardConnected()) {
                    showNoDeviceFoundDialog();
                    return;
                }
                if (isBusy) {
                    showDeviceBusyDialog();
                    return;
                }
            }

            // Parallel arrays: index i pairs a button id with the activity it opens, and the id
            // order must match the array in onCreate.
            int [] btnID = {R.id.imageButton1, R.id.imageButton4, R.id.imageButton3};
            Class [] actClass = {SDBrowser.class, LocalStorageBrowser.class, Settings.class};
            int i;
            for (i = 0; i < 3 ; i++) {
                if (btnID[i] == v.getId()) {
                    Intent intent = new Intent(MainMenu.this, actClass[i]);
                    // The card browser starts with the card library's buffer cleared.
                    if (i == 0)
                        DxtWiFi.sdCard.clearBuffer();
                    if (i == 1) {
                        // The local browser starts with PhotoViewer.processingFile reset and the
                        // extra "type" set to 1.
                        PhotoViewer.processingFile = null;
                        intent.putExtra("type", 1);
                    }
                    stayMenu = false;
                    startActivity(intent);
                    break;
                }
            }
        }
    };

    /**
     * The order matters: Wi-Fi state is read first, then the HTTP service and the card-library
     * handlers are set up, and only then is a session started or the auto-connect form shown, so
     * that results from the card library reach registered handlers.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu_udriver);
        mainMenu = this;
        runningActivity = this;

        this.wifiManager = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        this.wifiApManager = new WifiApManager(this);

        // Stays set until the card reports DEVICE_READY or showSpace finishes, so buttons cannot
        // open card screens during setup.
        isBusy = true;

        boolean haveNetwork;
        // haveNetwork is true when either station Wi-Fi or the hotspot is on.
        if (!this.wifiManager.isWifiEnabled() && !this.wifiApManager.isWifiApEnabled()) {
            haveNetwork = false;
        } else {
            haveNetwork = true;
        }

        // The disconnect and connectivity receivers are registered only in station mode;
        // waitConnectToApRouterDone registers them later after a successful join.
        if(this.wifiApManager.isWifiApEnabled() == false && this.wifiManager.isWifiEnabled()){
            registerWiFiReceive();
        }

        // A full-screen translucent dialog that is shown under the auto-connect form and removed
        // by blankDialogDismiss.
        blankDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        blankDialog.setContentView(R.layout.dialog_blank);
        ConnectivityManager connectivityManager = (ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE);
        DXTdebug.debug_autoConnect("connec.getNetworkInfo(0).getState() : " + connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE));
        DXTdebug.debug_autoConnect("connec.getNetworkInfo(1).getState() : " + connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI));
        DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);
        this.displayMetrics = dm;


        // The service is started only when neither the saved intent nor HTTPService.serviceRunning
        // shows an earlier start.
        if (httpServerIntent == null && !HTTPService.serviceRunning){
            httpServerIntent = new Intent(this, HTTPService .class);
            startService(httpServerIntent);
            AppSettings.setServiceStarted(this, true);
        }else if (HTTPService.serviceRunning){
            DXTdebug.debug_trace("DXT: HTTPService.serviceRunning");
        }

        // These handlers are registered with the card library before any session starts, so login,
        // device and logo messages can be delivered.
        this.loginHandler = new LoginResultHandler();
        DxtWiFi.sdCard.addLoginHandler(this.loginHandler);
        DxtWiFi.sdCard.setDisplayMetrics(this.displayMetrics);
        PollingModeHandler = new MainMenu.PollingModeHandlers();
        this.logoDisplayHandler = new LogoDisplayHandler();
        DxtWiFi.sdCard.setLogoDisplayHandler(this.logoDisplayHandler);
        DXTdebug.debug_logodisplay("setLogoDisplayHandler done!!");

        // Three cases: network but no card goes to the auto-connect form; network with a card goes
        // to linkSetting, the polling mode and loginResult(0); no network at all skips both
        // branches and reaches autoConnectForm further down.
        if (!DxtWiFi.sdCard.isCardConnected() && haveNetwork) {
            this.autoConnectForm();
        }else if (haveNetwork) {
            this.linkSetting();
            String polling;
            // In station mode the card is polled (POLLING_MODE); when the card is in AP mode,
            // DETECT_MODE turns polling off.
            if (!DxtWiFi.sdCard.isAPMode()) {
                polling = "POLLING_MODE";
            } else {
                polling = "DETECT_MODE";
            }

            // The mode is posted instead of applied directly, so PollingModeHandlers runs on its
            // looper after onCreate returns.
            Message msg = PollingModeHandler.obtainMessage(WIFICONNECT_POLLING_MODE, polling);
            PollingModeHandler.sendMessage(msg);
            DXTdebug.debug_brian("call loginResult(0)");
            if( DxtWiFi.sdCard.isCardConnected() ){
                this.loginResult(0);
            }


        }

        // This does nothing until the card library reports an IP address.
        this.toastIPAddress();
        // A scratch folder under the app's files dir; exit() empties it and deletes it.
        String tmpPath = this.getApplicationContext().getFilesDir() + "/temp/";
        File f = new File(tmpPath);
        f.mkdirs();
        fileHandler = new fileEventHandler();
        DxtWiFi.sdCard.addFileHandler(fileHandler);

        if (!haveNetwork) {
            this.autoConnectForm();
        }

        // Attaches the shared listener; the id list must stay in step with the one in onClick.
        int [] btnID = {R.id.imageButton1, R.id.imageButton4, R.id.imageButton3};
        for (int i = 0; i < 3 ; i++) {
            ImageButton btn = (ImageButton) findViewById(btnID[i]);
            btn.setOnClickListener(onClick);
        }

    }

    /**
     * Fills the static ssid and ipStr from the current station connection and gives the phone's IP
     * to the card library; in hotspot mode ssid becomes null and the library's own IP is set back
     * unchanged.
     */
    private void linkSetting() {

        WifiInfo wifiInfo = this.wifiManager.getConnectionInfo();
        if (wifiInfo != null) {
            if (!this.wifiApManager.isWifiApEnabled()) {
                ssid = wifiInfo.getSSID();
                DXTdebug.debug_autoConnect("ssid:" + ssid);
                DXTdebug.debug_autoConnect("ssid substring:" + ssid.substring(ssid.length() - 1));
                DXTdebug.debug_autoConnect("ssid substring:" + ssid.substring(0));
                // The pattern matches six colon-separated pairs of any characters followed by a
                // space; when it matches, the SSID is taken from the saved network whose status is
                // CURRENT instead.
                if (ssid.matches("..:..:..:..:..:.. ")) {
                    DXTdebug.debug_autoConnect("SSID Matches!!");
                    List<WifiConfiguration> configedNetworks = getWifiConfiguration();
                    Iterator<WifiConfiguration> iterator = configedNetworks.iterator();

                    while (iterator.hasNext()) {
                        WifiConfiguration entry = iterator.next();
                        // If more than one entry were CURRENT, the last one wins. A leading quote
                        // is taken to mean quotes at both ends, so one character is cut from each
                        // end.
                        if (entry.status == WifiConfiguration.Status.CURRENT) {
                            DXTdebug.debug_autoConnect("Get current!!");
                            if (entry.SSID.indexOf("\"") == 0) {
                                ssid = entry.SSID.substring(1, entry.SSID.length() - 1);
                            } else {
                                ssid = entry.SSID;
                            }
                        }
                    }
                } else if (ssid.substring(0, 1).equals("\"") && ssid.substring(ssid.length() - 1).equals("\"")) {
                    ssid = ssid.substring(1, ssid.length() - 1);
                    DXTdebug.debug_autoConnect("ssid:" + ssid);
                }


                int ipAddress = wifiInfo.getIpAddress();
                ipStr = String.format("%d.%d.%d.%d", ipAddress & 255, ipAddress >> 8 & 255, ipAddress >> 16 & 255, ipAddress >> 24 & 255);
                DxtWiFi.sdCard.setMyIp(ipStr);
            } else {
                ssid = null;
                String ip = DxtWiFi.sdCard.getMyIp();
                DxtWiFi.sdCard.setMyIp(ip);
            }

        }

    }

    /**
     * Unregisters any earlier pair first, so it can be called again (waitConnectToApRouterDone
     * does so) without doubling receivers; the exception from unregistering a receiver that is not
     * registered is ignored.
     */
    private void registerWiFiReceive() {
        // register Wifi handles
        try{
            if(this.wifiEventReceiver != null) this.unregisterReceiver(this.wifiEventReceiver);
        }catch(Exception e){}

        try{
            if(this.networkReceiver != null) this.unregisterReceiver(this.networkReceiver);
        }catch(Exception e){}

        this.filter = new IntentFilter();
        this.filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);

        wifiEventReceiver = new BroadcastReceiver(){
            public void onReceive(Context context, Intent intent) {
                if(intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                    NetworkInfo theNetInfo = (NetworkInfo)
                            intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

                    // Only DISCONNECTED takes action, and only while the card library still
                    // reports the card as connected; the dialog's only choice exits the app.
                    if (theNetInfo.getState() == NetworkInfo.State.CONNECTED) {
                        //  WIFI is connected
                    } else if (theNetInfo.getState() == NetworkInfo.State.CONNECTING) {
                        //  WIFI is connecting
                    } else if (theNetInfo.getState() == NetworkInfo.State.DISCONNECTED) {
                        //  WIFI is disconnected.
                        if( DxtWiFi.sdCard.isCardConnected() ){
                            showWiFiDisconnectedDialog(false);
                        }
                    } else if(theNetInfo.getState() == NetworkInfo.State.DISCONNECTING) {
                        // WIFI is disconnecting.
                    } else if(theNetInfo.getState() == NetworkInfo.State.SUSPENDED) {
                    } else if(theNetInfo.getState() == NetworkInfo.State.UNKNOWN){
                        // WIFI state is unknown
                    } else {
                    }
                }
            }
        };
        this.registerReceiver(this.wifiEventReceiver, this.filter);
        ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        // The starting value for the change check in networkReceiver; -1 means no active network,
        // so the first real network type counts as a change.
        if(connectivityManager.getActiveNetworkInfo() != null){
            this.prevActivityNetworkType = connectivityManager.getActiveNetworkInfo().getType();
        }else{
            this.prevActivityNetworkType = -1;
        }
        this.networkFilter = new IntentFilter();
        this.networkFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        networkReceiver = new BroadcastReceiver(){

            public void onReceive(Context context, Intent intent) {
                // On API 25 (N_MR1) and above only; on earlier versions the receiver ignores every
                // broadcast.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                    if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                        NetworkInfo activeNet = connectivityManager.getActiveNetworkInfo();
                        if (activeNet != null) {
                            int activityNetworkType = activeNet.getType();
                            // The lock keeps the read-compare-write of prevActivityNetworkType
                            // together.
                            synchronized(activityNetworkChanging) {
                                if (prevActivityNetworkType != activityNetworkType) {
                                    // When mobile data becomes the active network while Wi-Fi
                                    // is still on, the card library is asked to use the Wi-Fi
                                    // network.
                                    if (activityNetworkType == ConnectivityManager.TYPE_MOBILE && wifiManager.isWifiEnabled()) {
                                        DxtWiFi.sdCard.enableWifiNetWork();
                                    }

                                    prevActivityNetworkType = activityNetworkType;
                                }
                            }
                        }
                    }
                }
            }
        };
        this.registerReceiver(this.networkReceiver, this.networkFilter);
    }

    /**
     * The card's IP being set is the sign of a found device. This toasts it, restores the drive
     * button image, dismisses any connect dialog and starts the free-space display. When the card
     * supports a logo, displayLogoForm starts the display instead, unless runShowLogo asks for it
     * here.
     */
    public void toastIPAddress() {
        if (DxtWiFi.sdCard.getIP() != "") {
            String warning = mainMenu.getString(R.string.device_found) + DxtWiFi.sdCard.getIP();
            Toast.makeText(mainMenu, warning, Toast.LENGTH_LONG).show();
            ((ImageButton) this.findViewById(R.id.imageButton1)).setImageResource(R.drawable.menu_udriver);
            if (connectDialog != null) {
                // The login handler is added to the card library again before the connect dialog
                // is dropped.
                DxtWiFi.sdCard.addLoginHandler(this.loginHandler);
                connectDialog.dismiss();
                connectDialog = null;
            }
            TextView totalCapa = (TextView)this.findViewById(R.id.textTotalCapa);
            totalCapa.setText("");
            
            if(!DxtWiFi.sdCard.isSupportLogo() || runShowLogo)
            {
            	runShowLogo = false;
	            this.showSpaceThread();
            }
        }
    }

    /**
     * Starts two threads. "wait" posts message 10 every 300 ms to animate dots, and "space" polls
     * getFreeSpace every 100 ms until it is non-zero. "space" then sets StartShowSpace and posts
     * message 9, which runs showSpace on fileHandler's thread. Returns at once, leaving isBusy
     * unchanged, when the card is not connected.
     */
    void showSpaceThread()
    {
        if( ! DxtWiFi.sdCard.isCardConnected() ) return;
        isBusy = true;
        String sString = getString(R.string.wait_space_calculate);
        TextView totalCapa = (TextView)this.findViewById(R.id.textTotalCapa);
        totalCapa.setText(sString);
        totalCapa.setTextColor(Color.WHITE);
        StartShowSpace = false;

        new Thread("wait"){
            public void run()
            {
                int cnt = 0;
                while(! StartShowSpace){
                	try {
						Thread.sleep(300);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
	                cnt++;
                    // cnt runs 1, 2, 3 and then resets, so message arg1 cycles through one, two
                    // and three dots.
                    Message aMessage = fileHandler.obtainMessage(10, cnt, 0);
                    fileHandler.sendMessage(aMessage);
	                if(cnt == 3)  cnt = 0;
                }
            }
        }.start();
        
        new Thread("space"){
            public void run() {
                long freeSpace;
    	        do{
                	try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
    			    freeSpace = DxtWiFi.sdCard.getFreeSpace();
                }while(freeSpace == 0);
                
            	DXTdebug.debug_brian( freeSpace);
    	        StartShowSpace = true;
                fileHandler.sendEmptyMessage(9);
            }    		
    	}.start();
    }
    
    /**
     * Capacity is divided by 1024 three times. Free space is divided by 1024 twice and then by 2,
     * so for example a free value of 31,457,280 shows as 15.0 GB. Ends the busy state started by
     * showSpaceThread.
     */
    public void showSpace()
    {
        float cap = (float) DxtWiFi.sdCard.getCapacity() / 1024 / 1024 / 1024;
        float free = (float) DxtWiFi.sdCard.getFreeSpace() / 1024 / 1024 / 2;
        TextView totalCapa = (TextView)findViewById(R.id.textTotalCapa);
        totalCapa.setTextColor(Color.WHITE);
        String showString = this.getString(R.string.show_space_remian) + "\n";
        // Rounding depends on size: below 10 to two decimals (3.14159 to 3.14), below 100 to one
        // (45.67 to 45.7), otherwise to a whole number (123.4 to 123.0 as printed by
        // String.valueOf).
        if( free < 10)
            free = (float) Math.round(free*100) / 100;
        else if( free < 100)
                free = (float) Math.round(free*10) / 10;
            else
                free = (float) Math.round(free);
        showString += String.valueOf(free)+" GB\n";

        showString += (this.getString(R.string.show_space_total)+"\n");
        // Capacity gets the same rounding; for example 16,000,000,000 bytes is 14.90 after
        // division and shows as 14.9.
        if( cap < 10)
            cap = (float) Math.round(cap*100) / 100;
        else if( cap < 100)
                cap = (float) Math.round(cap*10) / 10;
            else
                cap = (float) Math.round(cap);
        showString += String.valueOf(cap)+" GB";

        totalCapa.setText(showString);
        // The card buttons become usable again once the space text is shown.
        isBusy = false;
        DXTdebug.setStopReadSpace(true);
        DXTdebug.debug_brian("end");
    }

    //shared disk link fail or detect sd card when app run
    public void scanWSD() {
        // Polls every SCAN_WSD_INTERVAL ms, restarting the card library each time, until the card
        // is connected. It then runs the same session start as onCreate and tells
        // wifiConnectHandler that connecting is done. In loop-scan mode it gives up on the head
        // candidate after 12 polls.
        DXTdebug.debug_brian("scanWSD Start");
        if(this.monitorWSDThread != null) return;

        this.monitorWSDThread = new Thread("Monitor") {
            public void run() {
                int count = 0;
                while(true) {
                    try {
                        Thread.sleep(SCAN_WSD_INTERVAL);
                    } catch (Exception e) {
                    }

                    // Runs on the monitor thread, so linkSetting and loginResult run off the main
                    // thread here. The TOAST_IP and DONE messages are posted in that order, so the
                    // IP toast is handled before the handler field is cleared.
                    if(DxtWiFi.sdCard.isCardConnected()) {
                        MainMenu.this.linkSetting();
                        DXTdebug.debug_brian("call loginResult(0)");
                        MainMenu.this.loginResult(0);
                        String polling;
                        if (!DxtWiFi.sdCard.isAPMode()) {
                            polling = "POLLING_MODE";
                        } else {
                            polling = "DETECT_MODE";
                        }
                        Message msg = MainMenu.PollingModeHandler.obtainMessage(WIFICONNECT_POLLING_MODE, polling);
                        MainMenu.PollingModeHandler.sendMessage(msg);
                        if (MainMenu.this.wifiConnectHandler != null) {
                            Message toastIpMsg = MainMenu.this.wifiConnectHandler.obtainMessage(WIFICONNECT_TOAST_IP);
                            MainMenu.this.wifiConnectHandler.sendMessage(toastIpMsg);
                            Message doneMsg = MainMenu.this.wifiConnectHandler.obtainMessage(WIFICONNECT_DONE);
                            MainMenu.this.wifiConnectHandler.sendMessage(doneMsg);
                            MainMenu.this.scrollTextHandler = null;
                        }
                        break;
                    } else {
                        DXTdebug.debug_brian("call start sd Card!!");
                        DxtWiFi.startSDCard(MainMenu.this.getApplicationContext());                        
                        DXTdebug.debug_brian("currIsLoopScanMode:"+currIsLoopScanMode);

                        // count grows only in loop-scan mode because of the short-circuit. On the
                        // 12th poll the head candidate is dropped and CONNECT_TO_AP_ROUTER is
                        // posted, so the next candidate is tried.
                        if (currIsLoopScanMode && (++count) == 12 )  {
                            MainMenu.this.staSSIDs.remove(0);
                            currIsLoopScanMode = false;
                            Message monitorWSD = MainMenu.this.wifiConnectHandler.obtainMessage(WIFICONNECT_CONNECT_TO_AP_ROUTER, MainMenu.this.connectInfo);
                            MainMenu.this.wifiConnectHandler.sendMessage(monitorWSD);
                            break;
                        }
                    }
                }
                // Cleared on both exit paths, so a later scanWSD can start a fresh monitor.
                MainMenu.this.monitorWSDThread = null;
            }
        };
        this.monitorWSDThread.start();
    }

    protected void onResume() {
        super.onResume();

        runningActivity = this;
        // Refreshes the space display after returning from a screen opened by the menu, but only
        // once an earlier read has finished.
        if( stayMenu == false && StartShowSpace )  this.showSpaceThread();

    }

    /**
     * up chooses the reconnected text over the disconnected one; in both cases the dialog cannot
     * be dismissed by touching outside it, and its only button exits the app.
     */
    protected void showWiFiDisconnectedDialog(boolean up) {
        String warning;
        if (up) {
            warning = this.getString(R.string.wifi_reconnected);
        } else {
            warning =this.getString(R.string.wifi_disconnected);
        }

        warning = warning + "\n" + this.getString(R.string.alert_shutdown);
        AlertDialog alertDialog = (new AlertDialog.Builder(runningActivity)).setTitle(R.string.wifi_state).setMessage(warning).setPositiveButton(R.string.confirm_shutdown, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                MainMenu.exit();
            }
        }).create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    private void loginResult(int loginStatus) {

        // Does nothing when waitingAdmin is set and loginStatus is 1. Otherwise, without
        // waitingAdmin it creates the local folder and starts the session; with waitingAdmin it
        // only stores the account.
        if (!this.waitingAdmin || loginStatus != 1) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // PREF_LOCAL_PATH and DEFAULT_LOCAL_PATH come from the WiFiSDConfiguration interface;
            // the path is resolved under external storage.
            String localPath = prefs.getString(PREF_LOCAL_PATH, DEFAULT_LOCAL_PATH);
            if (!this.waitingAdmin) {
                String externalStorage = Environment.getExternalStorageDirectory().toString();
                File f = new File(externalStorage, localPath);
                f.mkdirs();
                String email = prefs.getString(PREF_USERNAME, "");
                String passwd = prefs.getString(PREF_PASSWORD, "");
                // The same rule as networkReceiver: on API 25 and above, when mobile data is the
                // active network while Wi-Fi is on, the card library is switched to Wi-Fi before
                // start.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                    ConnectivityManager connectivityManager = (ConnectivityManager) this.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
                    if (activeNetInfo != null && this.wifiManager.isWifiEnabled()) {
                        int activityNetworkType = activeNetInfo.getType();
                        if (activityNetworkType == ConnectivityManager.TYPE_MOBILE) {
                            DxtWiFi.sdCard.enableWifiNetWork();
                        }
                    }
                }

                DXTdebug.debug_brian("call start!!!!!");
                DxtWiFi.sdCard.start(email, passwd, localPath);

            } else {

                String email = prefs.getString(PREF_USERNAME, "");
                String passwd = prefs.getString(PREF_PASSWORD, "");
                DxtWiFi.sdCard.setUserAccount(email, passwd);
            }
        }
    }

    /**
     * The SSID item is visible only when ApSSID is already stored. When shown, it also asks the
     * card for fresh Wi-Fi info, which WiFiInfoHandler passes to checkSSID to update the stored
     * values.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.menu, menu);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String SSID = prefs.getString("ApSSID","");

        for(int i = 0; i < menu.size() ; i++) {
            MenuItem item = menu.getItem(i);
            if(item.getItemId() == R.id.action_showSSID){
                if(SSID.isEmpty()){
                    item.setVisible(false);
                }else {
                    item.setVisible(true);
                    wifiInfoHandler = new MainMenu.WiFiInfoHandler();
                    DxtWiFi.sdCard.setInfoHandler(wifiInfoHandler);
                    DxtWiFi.sdCard.getWifiInfo();
                }
            }
        }
        return true;
    }

    /**
     * The showSSID case has no return, so after showing its dialog it continues into default and
     * returns the superclass result.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.action_edit_local_path:
                FoldersDialog fsd = new FoldersDialog(this, this.getString(R.string.action_edit_local_path));
                fsd.show();
                return true;
            case R.id.action_about:
                AboutDialog about = new AboutDialog(this);
                about.show();
                return true;
            case R.id.action_showSSID:
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                String SSID = prefs.getString("ApSSID", "" );
                String KEY = prefs.getString("ApKEY", "" );
                String MUSER = prefs.getString("MaxUser", "" );
                AboutDialog info = new AboutDialog(this);
                info.show();
                // The dialog must be shown before setText is called on it.
                info.setText("SSID:"+SSID +"\nKEY:"+KEY + "\n"+ this.getString(R.string.max_users) + ":"+MUSER);
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed and replaced by a confirmation dialog whose confirm button exits the
        // app.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            this.promptExiting();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Stops the HTTP service, empties and deletes the temp folder, finishes the other known
     * activities and this one, and ends the process. A partial download of a running SDBrowser is
     * deleted before that browser closes.
     */
    public static void exit() {

        if (HTTPService.serviceRunning) {
            try {
                HTTPService.instance.stopSelf();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        String tmpPath;
        File f;

        String str[] = mainMenu.fileList();
        for(String s:str) {
            DXTdebug.debug_trace("DXT: before delete:"+s);
        }

        try {
            tmpPath = mainMenu.getApplicationContext().getFilesDir() + "/temp/";
            f = new File(tmpPath);
            // listFiles returns null when the folder is missing; the resulting exception is
            // caught, so deletion is skipped and exit goes on.
            for (File temp : f.listFiles()) {
                temp.delete();
            }
            f.delete();
        } catch(Exception e){
            e.printStackTrace();
        }

        str = mainMenu.fileList();
        for(String s:str) {
            DXTdebug.debug_trace("DXT: after delete:"+s);
        }


        if (SDBrowser.workingActivity != null && ! SDBrowser.workingActivity.isFinishing()) {
            if(LoadingDialog.workingDialog != null && LoadingDialog.workingDialog.loadingFile != null)
                LoadingDialog.workingDialog.loadingFile.delete();
            SDBrowser.workingActivity.finish();
        }
        if (LocalStorageBrowser.workingActivity != null && ! LocalStorageBrowser.workingActivity.isFinishing()){
            LocalStorageBrowser.workingActivity.finish();
        }
        if( Settings.settings != null && ! Settings.settings.isFinishing() )
        {
            Settings.settings.finish();
        }
        mainMenu.finish();
        // Ending the process also resets every static field in this class.
        System.exit(0);
    }

    private void showDeviceBusyDialog() {
        // Stored in connectDialog so that DEVICE_READY in LoginResultHandler can dismiss it once
        // checkDEVICE_READY gets an answer.
        connectDialog = (new AlertDialog.Builder(this)).setTitle(R.string.browse_loading).create();
        connectDialog.show();
        DxtWiFi.sdCard.checkDEVICE_READY();
    }

    private void showNoDeviceFoundDialog() {
        // Any blank overlay from the auto-connect form is removed before the alert is shown.
        this.blankDialogDismiss();
        String warning = this.getString(R.string.no_shared_disc);
        (new AlertDialog.Builder(this)).setTitle(R.string.shared_disc_connection_title).setMessage(warning).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        }).create().show();
    }

    private void promptExiting() {
        (new AlertDialog.Builder(this)).setTitle(R.string.exiting_title).setIcon(R.drawable.ic_launcher).setMessage(R.string.prompt_exiting).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                MainMenu.exit();
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        }).create().show();
    }

    public void showDeviceErrorDialog(int warningId) {
        // The text is the given resource plus the shutdown notice, and the only button exits the
        // app.
        String warning = this.getString(warningId) + "\n"+ this.getString(R.string.alert_shutdown);
        (new AlertDialog.Builder(this)).setTitle(R.string.device_error_title).setMessage(warning).setPositiveButton(R.string.confirm_shutdown, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                MainMenu.exit();
            }
        }).create().show();
    }

    private void showNewFileToast() {
        // Uses runningActivity rather than this for resources and the toast context.
        Resources res = runningActivity.getResources();
    	String showString = res.getString(R.string.newData_In);
        Toast.makeText(runningActivity, showString, Toast.LENGTH_LONG).show();
	}

	public void waitWSDConnectToMyAP() {
        // Waits up to about 31 one-second ticks for the card to join this phone's hotspot. In
        // phase 0 it waits for the hotspot to be up, then switches to phase 1 and shows the link
        // text. In phase 1 it checks the client list for BSSID each tick. A match starts scanWSD,
        // and a timeout posts WIFICONNECT_FAIL.
        new Thread("MonitorWSD") {
            public void run() {
                int index=0, phase=0;
                while(true) {
                    try {
                        Thread.sleep(1000L);
                        // index counts only uninterrupted sleeps, so an interrupt stretches the
                        // timeout.
                        ++index;
                    } catch (Exception e) {
                    }

                    // Each tick re-shows connectDialog if it was hidden, through the CONNECTING
                    // case.
                    MainMenu.this.wifiConnectHandler.sendEmptyMessage(WIFICONNECT_CONNECTING);

                    if(phase == 0) { 
	                    if(MainMenu.this.wifiApManager.isWifiApEnabled()) {
	                    	// The phase 0 branch still continues after switching, so the first
	                    	// client check happens on the next tick.
	                    	phase = 1;
	                        MainMenu.mainMenu.ScrollTextIndex = AUTO_CONNECT_LINKWIFI_SHAREDISK;
	                        Message stateMsg = MainMenu.this.scrollTextHandler.obtainMessage(WIFICONNECT_SHOW_TEXT);
	                        MainMenu.this.scrollTextHandler.sendMessage(stateMsg);
	                    }
	                    // until the hotspot is up, only the timeout is checked
	                    if(index < 31) continue;
                    }else{
	            	    if(MainMenu.this.wifiApManager.getClientList(MainMenu.this.BSSID) ) {
	                        DXTdebug.debug_brian("call scanWSD");
	            	    	MainMenu.mainMenu.scanWSD();
	                    	// Makes the next toastIPAddress start the space display even for a
	                    	// card that supports a logo.
	                    	MainMenu.this.runShowLogo = true;
	                        break;
	            	    }
                    }
                    
                    // Reached at index 31 from either phase; for example, if the hotspot never
                    // comes up, ticks 1 to 30 all continue and tick 31 posts the failure.
                    if(index == 31) {
                        Message status = MainMenu.this.wifiConnectHandler.obtainMessage(WIFICONNECT_FAIL);
                        MainMenu.this.wifiConnectHandler.sendMessage(status);
                        break;
                    }
                }
            }
        }.start();
    }

    /**
     * Compares the card's hotspot name, key and user limit with the stored values and rewrites all
     * three when any differs. It then removes the info handler, so only the first response is
     * handled.
     */
    public void checkSSID(WiFiInfo Info){
        DXTdebug.debug_brian("enter");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String SSID = prefs.getString("ApSSID", "");
        String KEY = prefs.getString("ApKEY", "");
        String maxUser =prefs.getString("MaxUser","");
        boolean differsFromPrefs;
        // The user limit is stored as text, so the number is compared by its String.valueOf form.
        if( ! SSID.equals(Info.getApSSID().getName()) ||
                ! KEY.equals(Info.getApSSID().getKey()) ||
                ! maxUser.equals(String.valueOf(Info.getMaxUsers())) ){
            differsFromPrefs = true;
        }else{
            differsFromPrefs = false;
        }

        if (differsFromPrefs) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("ApSSID", Info.getApSSID().getName());
            editor.putString("ApKEY", Info.getApSSID().getKey());
            editor.putString("MaxUser", String.valueOf(Info.getMaxUsers()));
            editor.commit();
        }
        DxtWiFi.sdCard.removeInfoHandler();
    }

    public static void setCloseMonitorWSDConnectStatus(boolean close) {
        // Writes through the static mainMenu instance.
        mainMenu.closeMonitorWSDConnectStatus = close;
    }

    public void setScanHandler(Handler handler) {
        this.scanHandler = handler;
    }

    /**
     * Needs scanWiFiReceiver and scanWiFiFilter to be set first, as scanWiFibySettingSSID does;
     * any earlier registration is dropped before registering again.
     */
    public void registerScanReceiver() {
        DXTdebug.debug_autoConnect("Running");
        synchronized(this.wifiScanRegister) {
            try {
                if(this.scanWiFiReceiver != null) {
                    this.unregisterReceiver(this.scanWiFiReceiver);
                }
            } catch (Exception e) {
            }

            this.registerReceiver(this.scanWiFiReceiver, this.scanWiFiFilter);
            DXTdebug.debug_autoConnect("WifiScan receive Start");
        }
    }

    private void unRegisterScanRecevie() {
        DXTdebug.debug_autoConnect("Running");
        synchronized(this.wifiScanRegister) {
            try {
                this.unregisterReceiver(this.scanWiFiReceiver);
            } catch (Exception e) {
            }
            DXTdebug.debug_autoConnect("WifiScan receive Stop");
        }
    }

    public static void unregisterScanReceiver() {
        mainMenu.unRegisterScanRecevie();
    }

    /**
     * Builds a one-shot receiver that copies the scan results into scanResultsBySetting, sets
     * scanDone and unregisters itself. It then registers that receiver and starts a scan.
     */
    public static void scanWiFibySettingSSID() {
        mainMenu.scanWiFiFilter = new IntentFilter();
        mainMenu.scanWiFiFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        mainMenu.scanWiFiReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                MainMenu.scanResultsBySetting = (ArrayList)MainMenu.mainMenu.wifiManager.getScanResults();
                DXTdebug.debug_autoConnect("Scan Done");
                MainMenu.scanDone = true;
                MainMenu.mainMenu.unRegisterScanRecevie();
            }
        };
        mainMenu.registerScanReceiver();
        DXTdebug.debug_autoConnect("Scan Start");
        mainMenu.wifiManager.startScan();
    }

    /**
     * Registers a receiver that keeps scanResults and scanSize current and stores the connectInfo
     * for the target mode. It then starts a thread that scans once a second while Wi-Fi is on,
     * looking for any staSSIDs name. A hit posts CONNECT_TO_AP_ROUTER; 30 scans without a hit post
     * WIFICONNECT_FAIL.
     */
    public void scanLocalWiFi(boolean wsdToApMode) {
        try{
            if(this.scanForSwapModeReceiver != null) {
                this.unregisterReceiver(this.scanForSwapModeReceiver);
            }
        }catch(Exception e){}

        this.scanWiFiForSwapModeFilter = new IntentFilter();
        this.scanWiFiForSwapModeFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        this.scanForSwapModeReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                scanResults = MainMenu.this.wifiManager.getScanResults();
                scanSize = scanResults.size();
            }
        };
        // This flag tells the CONNECT_TO_AP_ROUTER case to unregister this receiver.
        this.wifiScanForSwapModeIsRegistered = true;
        this.registerReceiver(this.scanForSwapModeReceiver, this.scanWiFiForSwapModeFilter);

        if (!wsdToApMode) {
            this.connectInfo = "WSD CONNECT TO OTHER ROUTER";
        } else {
            this.connectInfo = "WSD CHANGE TO AP MODE";
        }
        
        new Thread("scanWiFi") {
            public void run() {
                int index=0,scanTextShown = 0;
                while(true) {
                    try {
                        Thread.sleep(1000L);
                    } catch (Exception e) {
                    }

                    MainMenu.this.wifiConnectHandler.sendEmptyMessage(WIFICONNECT_CONNECTING);
                    // While Wi-Fi is off, nothing is counted, so the loop waits for Wi-Fi with no
                    // timeout, posting only CONNECTING.
                    if(MainMenu.this.wifiManager.isWifiEnabled()){
	                	if(scanTextShown == 0){
	                		scanTextShown = 1;
	                        MainMenu.this.ScrollTextIndex = AUTO_CONNECT_SCAN_WIFI;
	                        Message stateMsg = MainMenu.this.scrollTextHandler.obtainMessage(WIFICONNECT_SHOW_TEXT);
	                        MainMenu.this.scrollTextHandler.sendMessage(stateMsg);
	                	}             
                        MainMenu.this.wifiManager.startScan();
                    
                        ++index;
                        try {
                        	// Searches from the last result down. For example, with results [A, B,
                        	// C] and staSSIDs [C], scanSize goes from 3 to 2 and get(2) matches C.
                        	// After a full pass scanSize is negative until the next broadcast
                        	// resets it.
                        	MainMenu.this.scanSize = MainMenu.this.scanSize - 1;
                            boolean bFind = false;
                            while(MainMenu.this.scanSize >= 0) {
                                String resultSSID = MainMenu.this.scanResults.get(MainMenu.this.scanSize).SSID;
                                for(int i = 0; i < MainMenu.this.staSSIDs.size(); ++i) {
                                    if(resultSSID.equals(MainMenu.this.staSSIDs.get(i).getName())  && !bFind) {
                                        bFind = true;
                                        break;
                                    }
                                }

                                if(bFind) {
                                    break;
                                }

                                MainMenu.this.scanSize = MainMenu.this.scanSize - 1;
                            }

                            if(bFind) {
                                Message status = MainMenu.this.wifiConnectHandler.obtainMessage(WIFICONNECT_CONNECT_TO_AP_ROUTER, MainMenu.this.connectInfo);
                                MainMenu.this.wifiConnectHandler.sendMessage(status);
                                break;
                            }
                        } catch (Exception e) {
                            continue;
                        }

                        if(index >= 30) {
                            Message failMsg = MainMenu.this.wifiConnectHandler.obtainMessage(WIFICONNECT_FAIL);
                            MainMenu.this.wifiConnectHandler.sendMessage(failMsg);
                            break;
                        }
                    }
                }
            }
        }.start();
    }

    /**
     * Uses the application context's WifiManager.
     */
    public static List<WifiConfiguration> getWifiConfiguration() {
        WifiManager wm = (WifiManager)mainMenu.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wm.getConfiguredNetworks();
    }

    /**
     * Looks for the head candidate in scanResults, with or without quotes. If it is missing, it
     * drops the head and recurses when others remain, otherwise returns false. If it is found, it
     * joins a saved config with matching security or builds and adds a new one. Returns true
     * whenever the candidate was in the scan.
     */
    private boolean wifiReConnect(boolean wsdToApMode) {
        DXTdebug.debug_autoConnect("wsdToApMode : " + wsdToApMode);
        WifiManager wifiManager = (WifiManager)mainMenu.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
        boolean wifiConnect = false;
        boolean needConfig = false;
        // Recomputed on each call. For example, with [A, B, C] and none in the scan: A is dropped
        // (loop mode), then B (loop mode), then C is tried with loop mode off and the call returns
        // false. An empty list makes getRecSSID(0) throw.
        this.currIsLoopScanMode = this.staSSIDs.size() == 1?false:true;
        String recSSID = this.getRecSSID(0);
        int scanIndex=0;
        // After this loop, scanIndex is the index of the matching scan result. The config checks
        // below rely on it.
        while(scanIndex < this.scanResults.size()) {
            if(this.scanResults.get(scanIndex).SSID != null) {
                if(this.scanResults.get(scanIndex).SSID.indexOf("\"") >= 0) {
                    if(this.scanResults.get(scanIndex).SSID.equals("\"" + recSSID + "\"")) {
                        wifiConnect = true;
                        break;
                    }
                } else if(this.scanResults.get(scanIndex).SSID.equals(recSSID)) {
                    wifiConnect = true;
                    break;
                }
            }
            ++scanIndex;
        }

        if(!wifiConnect) {
            DXTdebug.debug_autoConnect("Not Found in Scan, SSID: " + recSSID);
            if(this.currIsLoopScanMode) {
                this.staSSIDs.remove(0);
                return this.wifiReConnect(wsdToApMode);
            } else {
                return false;
            }
        } else {
            DXTdebug.debug_autoConnect("Found in Scan, SSID: " + recSSID);
            for(int i = 0; i < configuredNetworks.size(); ++i) {
                if(configuredNetworks.get(i).SSID != null) {
                    if(configuredNetworks.get(i).SSID.indexOf("\"") >= 0) {
                        // isSameConfig must also accept the saved entry's security for this scan
                        // result's capabilities; a name match alone is not enough.
                        if(configuredNetworks.get(i).SSID.equals("\"" + recSSID + "\"") && isSameConfig(configuredNetworks.get(i), this.scanResults.get(scanIndex).capabilities)) {
                            DXTdebug.debug_autoConnect("Found in Config, SSID:" + recSSID);
                            connectWifi(configuredNetworks.get(i));
                            needConfig = true;
                            break;
                        }
                    } else if(configuredNetworks.get(i).SSID.equals(recSSID) && isSameConfig(configuredNetworks.get(i), this.scanResults.get(scanIndex).capabilities)) {
                        DXTdebug.debug_autoConnect("Found in Config, SSID:" + recSSID);
                        connectWifi(configuredNetworks.get(i));
                        needConfig = true;
                        break;
                    }
                }
            }

            if(!needConfig) {
                WifiConfiguration config = new WifiConfiguration();
                config.allowedKeyManagement.clear();
                config.allowedAuthAlgorithms.clear();
                config.allowedGroupCiphers.clear();
                config.allowedPairwiseCiphers.clear();
                config.allowedProtocols.clear();
                String word;
                // Any capabilities string containing "WPA" (WPA2 entries too) gets a quoted
                // pre-shared key from the head candidate; "WEP" puts the quoted key in wepKeys[0];
                // anything else is set up as an open network.
                if(this.scanResults.get(scanIndex).capabilities.indexOf("WPA") >= 0) {
                    config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                    word = this.staSSIDs.get(0).getKey();
                    config.preSharedKey = "\"" + word + "\"";
                } else if (this.scanResults.get(scanIndex).capabilities.indexOf("WEP") >= 0) {
                    config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                    word = this.staSSIDs.get(0).getKey();
                    config.wepKeys[0] = "\"" + word + "\"";
                    config.wepTxKeyIndex = 0;
                } else {
                    config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                }

                // Every group cipher and both protocols are allowed, whatever security the scan
                // showed.
                config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                config.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                config.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                config.allowedPairwiseCiphers.set(3);
                // The SSID is wrapped in quotes, the form WifiConfiguration uses for a plain-text
                // network name.
                config.SSID = "\"" + recSSID + "\"";
                int configIDTmp = addWifiConfig(true, config);
                List<WifiConfiguration> configuredNetworksTmp = getWifiConfiguration();

                int i;
                // This finds the config just added by its network ID. If none matches (adding
                // failed), nothing is joined and the wait below reports the failure.
                for(i = 0; i < configuredNetworksTmp.size() && configuredNetworksTmp.get(i).networkId != configIDTmp; ++i) {
                }

                if(i < configuredNetworksTmp.size()) connectWifi(configuredNetworksTmp.get(i));
            }

            // In AP mode the caller in wifiConnectHandlers starts waitConnectToApRouterDone itself
            // after a true result, so it is skipped here to avoid two waiting threads.
            if(!wsdToApMode) {
                this.waitConnectToApRouterDone(recSSID);
            }

            return true;
        }
    }

    private void waitConnectToApRouterDone(final String connectSSID) {
        DXTdebug.debug_autoConnect("Running : " + connectSSID);
        (new Thread("waitConnectToApRouterDone") {
            public void run() {
                try {
                    // A 100 ms head start, then polling every 20 ms. The thread runs until the
                    // supplicant reports COMPLETED or DISCONNECTED for this SSID, or for 30 s.
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // 1500 ticks of 20 ms give the timeout; each tick reads the current connection
                // fresh.
                for(int tick = 0; ; ++tick) {
                    try {
                        Thread.sleep(20L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if(tick == 1500) {
                        MainMenu.this.wifiConnectHandler.sendEmptyMessage(WIFICONNECT_FAIL);
                        break;
                    }

                    WifiInfo mWifiInfo = MainMenu.getWifiInfo();
                    String routerAP = mWifiInfo.getSSID();
                    if(routerAP != null) {
                        // Quotes are stripped so the name compares with the plain connectSSID.
                        if(routerAP.substring(0, 1).equals("\"") && routerAP.substring(routerAP.length() - 1).equals("\"")) {
                            routerAP = routerAP.substring(1, routerAP.length() - 1);
                        }

                        // On success the station-mode receivers are registered, the link text is
                        // shown and the card monitor starts; return ends the thread.
                        if(mWifiInfo.getSupplicantState() == SupplicantState.COMPLETED && routerAP.equals(connectSSID)) {
                            DXTdebug.debug_autoConnect("Completed");
                            MainMenu.this.registerWiFiReceive();
                            MainMenu.this.ScrollTextIndex = AUTO_CONNECT_LINKWIFI_SHAREDISK;
                            Message showTextMsg = MainMenu.this.scrollTextHandler.obtainMessage(WIFICONNECT_SHOW_TEXT);
                            MainMenu.this.scrollTextHandler.sendMessage(showTextMsg);
                            DXTdebug.debug_brian("call scanWSD");
                            MainMenu.this.scanWSD();
                            return;
                        }

                        // A DISCONNECTED state for the target network fails at once instead of
                        // waiting out the timeout.
                        if(mWifiInfo.getSupplicantState() == SupplicantState.DISCONNECTED && routerAP.equals(connectSSID)) {
                            DXTdebug.debug_autoConnect("Disconnected, SSID is :" + routerAP + ", connectSSID:" + connectSSID);
                            Message failMsg = MainMenu.this.wifiConnectHandler.obtainMessage(WIFICONNECT_FAIL);
                            MainMenu.this.wifiConnectHandler.sendMessage(failMsg);
                            break;
                        }

                        DXTdebug.debug_autoConnect("SSID is :" + routerAP + ", Status:" + mWifiInfo.getSupplicantState());
                    } else if(mWifiInfo.getSupplicantState() == SupplicantState.INACTIVE) {
                        DXTdebug.debug_autoConnect("routerAP NULL");
                    }
                }
            }
        }).start();
        // Runs on the calling thread right after the waiter starts; LINK_SSID adds the target name
        // to the status text.
        mainMenu.ScrollTextIndex = AUTO_CONNECT_LINK_SSID;
        mainMenu.autoConnecting_ScrollText(connectSSID);
    }

    public String getRecSSID(int idx) {
        // Throws IndexOutOfBoundsException when idx is past the end of staSSIDs.
        return this.staSSIDs.get(idx).getName();
    }

    public static void unregisterReeceive() {
        try {
            // Only the Wi-Fi state receiver is removed; networkReceiver stays registered. A
            // failure such as not being registered is ignored.
            mainMenu.unregisterReceiver(mainMenu.wifiEventReceiver);
        } catch (Exception e) {
            ;
        }
    }

    private void turnOnMyAPFail() {
        // The only choice offered after the hotspot fails to start is to exit the app.
        String warning = this.getString(R.string.autoConnect_TurnOnApModeFail_Msg);
        (new AlertDialog.Builder(this)).setTitle(R.string.autoConnect_TurnOnApModeFail_Title).setMessage(warning).setPositiveButton(R.string.confirm_shutdown, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                MainMenu.exit();
            }
        }).create().show();
    }

    private static void showConnectDialog() {
        // Marks the app busy and keeps the dialog in connectDialog, where toastIPAddress and
        // DEVICE_READY dismiss it and CONNECTING messages re-show it.
        isBusy = true;
        connectDialog = (new AlertDialog.Builder(mainMenu)).setTitle(R.string.wifiConnecting).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        }).create();
        connectDialog.show();
    }

    /**
     * Switches the phone into hotspot mode for the card. The scroll text handler is set before any
     * text is posted, and the connect handler is set before waitWSDConnectToMyAP starts, because
     * that thread posts to both. The card's MAC address is read before closeDevice.
     */
    public static void changeToApMode() {
        showConnectDialog();
        mainMenu.scrollTextHandler = new MainMenu.scrollTextHandlers();
        mainMenu.ScrollTextIndex = AUTO_CONNECT_TURN_ON_AP;
        mainMenu.autoConnecting_ScrollText("");
        wifiAPConfiguration = mainMenu.wifiApManager.getWifiApConfiguration();
        // Clearing hiddenSSID makes the hotspot name visible in scans.
        wifiAPConfiguration.hiddenSSID = false;
        boolean result = mainMenu.wifiApManager.turnOnHotspot(wifiAPConfiguration);
        if(result) {
            mainMenu.wifiConnectHandler = new MainMenu.wifiConnectHandlers();
            mainMenu.BSSID = DxtWiFi.sdCard.getMacAddress();
            DxtWiFi.sdCard.closeDevice();
            DXTdebug.debug_brian("call start sd Card!!");
            DxtWiFi.startSDCard(mainMenu.getApplicationContext());
            mainMenu.waitWSDConnectToMyAP();
        } else {
            // On failure Wi-Fi is turned back on and a dialog whose only choice is exit is shown.
            mainMenu.wifiManager.setWifiEnabled(true);
            mainMenu.turnOnMyAPFail();
        }

    }

    /**
     * Switches the card to the other mode. It turns off the phone's hotspot if it is on, closes
     * and restarts the card library, and starts a thread that turns Wi-Fi on if needed and then
     * runs scanLocalWiFi once.
     */
    public static void autoConnectToWSD() {
        showConnectDialog();
        mainMenu.scrollTextHandler = new MainMenu.scrollTextHandlers();
        mainMenu.BSSID = DxtWiFi.sdCard.getMacAddress();
        // True when the card is in station mode now and so goes to AP mode;
        // scanLocalWiFi takes the mode being switched to.
        final boolean wsdToApMode = !DxtWiFi.sdCard.isAPMode();
        
        if(mainMenu.wifiApManager.isWifiApEnabled()) {
            mainMenu.ScrollTextIndex = AUTO_CONNECT_TURN_ONWIFI;
            mainMenu.autoConnecting_ScrollText("");
            wifiAPConfiguration = mainMenu.wifiApManager.getWifiApConfiguration();
            mainMenu.wifiApManager.turnOffHotspot(wifiAPConfiguration);
        } else {
            mainMenu.ScrollTextIndex = AUTO_CONNECT_SCAN_WIFI;
            mainMenu.autoConnecting_ScrollText("");
        }

        DxtWiFi.sdCard.closeDevice();
        // Created before the thread below, because scanLocalWiFi posts to it.
        mainMenu.wifiConnectHandler = new wifiConnectHandlers();
        DXTdebug.debug_brian("call start sd Card!!");
        DxtWiFi.startSDCard(mainMenu.getApplicationContext());
        (new Thread() {
            public void run() {
                // Checks every 100 ms. When Wi-Fi is off it enables it and waits a further 4.9 s,
                // so each attempt takes 5 s. Once Wi-Fi is on, scanLocalWiFi runs and the thread
                // ends. An interrupt retries.
                while(true) {
                    try {
                        Thread.sleep(100L);
                        if(!mainMenu.wifiManager.isWifiEnabled()) {
                            mainMenu.wifiManager.setWifiEnabled(true);
                            Thread.sleep(4900L);
                            continue;
                        }

                        mainMenu.scanLocalWiFi(wsdToApMode);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        continue;
                    }

                    return;
                }
            }
        }).start();
    }

    /**
     * addNew true adds a new network; false updates the config by its networkId. Both paths persist
     * with saveConfiguration. -1 means failure.
     */
    public static int addWifiConfig(boolean addNew, WifiConfiguration wifiConfig) {
        int netId = -1;
        if(addNew) {
            netId = mainMenu.wifiManager.addNetwork(wifiConfig);
        } else {
            netId = mainMenu.wifiManager.updateNetwork(wifiConfig);
        }

        DXTdebug.debug_autoConnect("Add Config : ID is " + netId);
        mainMenu.wifiManager.saveConfiguration();
        return netId;
    }

    public static void deleteWifiConfig(WifiConfiguration wifiConfig) {
        // Removes by networkId and saves; both results are only logged.
        boolean res = mainMenu.wifiManager.removeNetwork(wifiConfig.networkId);
        DXTdebug.debug_autoConnect("res:" + res);
        boolean save = mainMenu.wifiManager.saveConfiguration();
        DXTdebug.debug_autoConnect("save:" + save);
    }
    
    public void autoConnecting_ScrollText(String val) {
        // Only AUTO_CONNECT_LINK_SSID uses the incoming val, appending it to its prefix; the other
        // cases replace val outright. The chosen text is assigned to val.
        switch(ScrollTextIndex) {
            case AUTO_CONNECT_TURN_ON_AP:
                val = this.getString(R.string.autoConnect_TurnOnAp_Toast);
                break;
            case AUTO_CONNECT_TURN_ONWIFI:
                val = this.getString(R.string.autoConnect_TurnOnWiFi_Toast);
                break;
            case AUTO_CONNECT_SCAN_WIFI:
                val = this.getString(R.string.autoConnect_ScanWiFi_Toast);
                break;
            case AUTO_CONNECT_LINK_SSID:
                val = this.getString(R.string.autoConnect_LinkSSID_Toast)+val;
                break;
            case AUTO_CONNECT_LINKWIFI_SHAREDISK:
                val = this.getString(R.string.autoConnect_LinkWSD_Toast);
        }

    }

    public static String getApModeSSID() {
        // Also refreshes the shared wifiAPConfiguration field as a side effect.
        wifiAPConfiguration = mainMenu.wifiApManager.getWifiApConfiguration();
        return wifiAPConfiguration.SSID;
    }

    public static String getApModeKey() {
        wifiAPConfiguration = mainMenu.wifiApManager.getWifiApConfiguration();
        // An open hotspot with no pre-shared key gives an empty string instead of null.
        return wifiAPConfiguration.preSharedKey != null?wifiAPConfiguration.preSharedKey:"";
    }

    public static void blankDialogDismiss() {
        // blankDialog is created in onCreate, so this must not be called before that.
        if(blankDialog.isShowing()) {
            blankDialog.dismiss();
        }

    }

    public void autoConnectForm() {
        // The overlay goes up first, under the form, which is given the current Wi-Fi on/off
        // state.
        blankDialog.show();
        (new AutoConnectWiFiDialog(this, this.wifiManager.isWifiEnabled())).show();
    }

    public static WifiInfo getWifiInfo() {
        WifiManager wm = (WifiManager) mainMenu.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wm.getConnectionInfo();
    }

    /**
     * With the hotspot on, it turns it off and polls every 200 ms until it is off, then enables
     * Wi-Fi in 10 + 4990 = 5000 ms steps until it is on. Without the hotspot it uses 200 + 4800 =
     * 5000 ms steps. The call returns at once and the thread does the waiting.
     */
    public static void enableLocalWiFi() {
        if(mainMenu.wifiApManager.isWifiApEnabled()) {
            wifiAPConfiguration = mainMenu.wifiApManager.getWifiApConfiguration();
            mainMenu.wifiApManager.turnOffHotspot(wifiAPConfiguration);
            (new Thread() {
                public void run() {
                    while(true) {
                        boolean apEnabled = false;

                        try {
                            Thread.sleep(200L);
                            apEnabled = mainMenu.wifiApManager.isWifiApEnabled();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            continue;
                        }

                        if(!apEnabled) {
                            while(true) {
                                try {
                                    Thread.sleep(10L);
                                    if(!mainMenu.wifiManager.isWifiEnabled()) {
                                        mainMenu.wifiManager.setWifiEnabled(true);
                                        Thread.sleep(4990L);
                                        continue;
                                    }

                                    DXTdebug.debug_autoConnect("mainMenu.wifiManager.isWifiEnabled(): " + mainMenu.wifiManager.isWifiEnabled());
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                    continue;
                                }

                                return;
                            }
                        }
                    }
                }
            }).start();
        } else {
            (new Thread() {
                public void run() {
                    while(true) {
                        try {
                            Thread.sleep(200L);
                            if(!mainMenu.wifiManager.isWifiEnabled()) {
                                mainMenu.wifiManager.setWifiEnabled(true);
                                Thread.sleep(4800L);
                                continue;
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            continue;
                        }

                        return;
                    }
                }
            }).start();
        }

    }

    public static void disableLocalWiFi() {
        // Only acts when Wi-Fi is currently on.
        if(mainMenu.wifiManager.isWifiEnabled()) {
            mainMenu.wifiManager.setWifiEnabled(false);
        }

    }

    public static boolean isLocalWiFiEnabled() {
        return mainMenu.wifiManager.isWifiEnabled();
    }

    /**
     * Disconnects first, then enables the given network with disableOthers set to true, so the
     * system is steered to that network.
     */
    public static void connectWifi(WifiConfiguration config) {
        DXTdebug.debug_autoConnect("config.networkId : " + config.networkId);
        WifiManager wm = (WifiManager)mainMenu.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wm.disconnect();
        boolean enSTS = wm.enableNetwork(config.networkId, true);
        DXTdebug.debug_autoConnect("enable Network Sts : " + enSTS);
    }

    /**
     * Shows the no-device dialog, installs a fresh connect handler and restarts the card monitor;
     * scanWSD does nothing if a monitor thread is still running.
     */
    public void reScanWSD() {
        this.showNoDeviceFoundDialog();
        this.wifiConnectHandler = new MainMenu.wifiConnectHandlers();
        DXTdebug.debug_brian("call scanWSD");
        this.scanWSD();
    }

    public static void turnOnAutoConnectHandler() {
        // The handler binds to the looper of the thread that calls this method.
        autoConnectHandler = new MainMenu.AutoConnectHandle();
    }

    /**
     * Decides whether a saved config's security suits a scan result's capabilities. For example,
     * "[WPA2-PSK-CCMP]" needs WPA_PSK, no NONE and a key. WEP needs NONE with wepKeys[0] equal to
     * "*". An open network needs NONE with both key fields non-null and not "*".
     */
    public static boolean isSameConfig(WifiConfiguration config, String capabilities) {
        boolean same;
        if(capabilities.indexOf("WPA") >= 0) {
            same = config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK) && !config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE) && config.preSharedKey != null;
        } else if(capabilities.indexOf("WEP") >= 0) {
            same = !config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK) && config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE) && config.wepKeys[0] != null && config.wepKeys[0].equals("*");
        } else {
            same = !config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK) && config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE) && config.wepKeys[0] != null && config.preSharedKey != null && !config.wepKeys[0].equals("*") && !config.preSharedKey.equals("*");
        }
        return same;
    }

    public void clrSSID() {
        // Clearing the list means scanLocalWiFi finds no match until setSSID adds candidates
        // again.
        this.staSSIDs.clear();
    }

    public void setSSID(String name, String key) {
        // Order of adding is the order of trying, since wifiReConnect takes the head.
        this.staSSIDs.add(new MainMenu.SSID(name, key));
    }

    /**
     * Removes the logo handler so the logo is shown once. It keeps the bitmap in the static logo
     * field, opens LogoDisplayDialog and starts the space display, which toastIPAddress skips for
     * logo-capable cards.
     */
    public void displayLogoForm(Bitmap logo) {
        DxtWiFi.sdCard.removeLogoDisplayHandler();
        DXTdebug.debug_logodisplay("show customer LOGO!!");
        this.logo = logo;
        Intent intent = new Intent(this, LogoDisplayDialog.class);
        this.startActivity(intent);
        this.showSpaceThread();
    }

    /**
     * A router name and key pair for one connection candidate in staSSIDs.
     */
    private class SSID {
        String name;
        String key;

        public SSID(String name, String key) {
            this.name = name;
            this.key = key;
        }

        public String getName() {
            return this.name;
        }

        public String getKey() {
            return this.key;
        }
    }

    static class LogoDisplayHandler extends Handler {
        public void handleMessage(Message msg) {
            // Only what 1 is handled, with the logo Bitmap in obj.
            if( msg.what == 1)
            {
            	Bitmap logo = (Bitmap)msg.obj;
                DXTdebug.debug_brian("show Logo!!");
                mainMenu.displayLogoForm(logo);
            }
        }
    }

    static class AutoConnectHandle extends Handler {
        public void handleMessage(Message msg) {
            switch(msg.what) {
                // Code 0 starts the card monitor, leaving the blank overlay up for logo-capable
                // cards; code 1 shows a connection-failure toast.
                case 0:
                    DXTdebug.debug_brian("Ready to run scanWSD!!");
                    if(! DxtWiFi.sdCard.isSupportLogo())
                    	MainMenu.blankDialogDismiss();
                    MainMenu.mainMenu.scanWSD();
                    break;
                case 1:
                    String msgStr = MainMenu.mainMenu.getString(R.string.wifiConnectFail);
                    Toast.makeText(MainMenu.mainMenu, msgStr, Toast.LENGTH_LONG).show();
            }

        }
    }

    static class scrollTextHandlers extends Handler {
        public void handleMessage(Message msg) {
            if(msg.what == WIFICONNECT_SHOW_TEXT) {
                // Passes an empty val, so LINK_SSID text shown through this path carries no
                // network name.
                MainMenu.mainMenu.autoConnecting_ScrollText("");
            }

        }
    }

    static class PollingModeHandlers extends Handler {
        public void handleMessage(Message msg) {
            // POLLING_MODE registers a new device handler and turns polling on. Any other mode
            // unregisters the current handler, makes a new one without registering it and turns
            // polling off.
            if(msg.what == WIFICONNECT_POLLING_MODE) {
                String mode = (String)msg.obj;
                if(mode.equals("POLLING_MODE")) {
                    DXTdebug.debug_autoConnect("is AP Mode Turn On Polling");
                    MainMenu.devHandler = new devEventHandler();
                    DxtWiFi.sdCard.addDevHandler(MainMenu.devHandler);
                    DxtWiFi.sdCard.enablePollingWSD(true);
                } else {
                    DxtWiFi.sdCard.removeDevHandler(MainMenu.devHandler);
                    MainMenu.devHandler = new devEventHandler();
                    DxtWiFi.sdCard.enablePollingWSD(false);
                }
            }
        }
    }

    static class wifiConnectHandlers extends Handler {
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case WIFICONNECT_TOAST_IP:
                    MainMenu.mainMenu.toastIPAddress();
                    break;
                case WIFICONNECT_CONNECT_TO_AP_ROUTER:
                    // The swap-mode scan receiver is unregistered once, and the flag stops later
                    // messages from trying again.
                    if(MainMenu.mainMenu.wifiScanForSwapModeIsRegistered) {
                        try {
                            MainMenu.mainMenu.unregisterReceiver(MainMenu.mainMenu.scanForSwapModeReceiver);
                        } catch (Exception e) {
                            ;
                        }

                        MainMenu.mainMenu.wifiScanForSwapModeIsRegistered = false;
                    }

                    String connectSSIDTemp = MainMenu.mainMenu.wifiManager.getConnectionInfo().getSSID();
                    DXTdebug.debug_autoConnect("connectSSIDTemp:"+connectSSIDTemp);
                    String connectSSID;
                    // Quotes are stripped as in linkSetting; an empty SSID would make substring
                    // throw.
                    if(connectSSIDTemp.substring(0, 1).equals("\"") && connectSSIDTemp.substring(connectSSIDTemp.length() - 1).equals("\"")) {
                        connectSSID = connectSSIDTemp.substring(1, connectSSIDTemp.length() - 1);
                    } else {
                        connectSSID = connectSSIDTemp;
                    }

                    DXTdebug.debug_autoConnect("connectSSID:"+connectSSID);
                    DXTdebug.debug_autoConnect("mainMenu.getRecSSID(0):"+MainMenu.mainMenu.getRecSSID(0));

                    // In the AP-mode path, if the phone is already on the head candidate it only
                    // waits for completion. Otherwise it rejoins and waits, and if no candidate
                    // was in the scan it falls back to reScanWSD.
                    if(msg.obj.equals("WSD CHANGE TO AP MODE")) {
                        if(connectSSID.equals(MainMenu.mainMenu.getRecSSID(0))) {
                            DXTdebug.debug_autoConnect("==1==");
                            MainMenu.mainMenu.waitConnectToApRouterDone(MainMenu.mainMenu.getRecSSID(0));
                        } else {
                            DXTdebug.debug_autoConnect("==2==");
                            boolean reC = MainMenu.mainMenu.wifiReConnect(true);
                            if(reC) {
                                MainMenu.mainMenu.waitConnectToApRouterDone(MainMenu.mainMenu.getRecSSID(0));
                            } else {
                                MainMenu.mainMenu.reScanWSD();
                            }
                        }
                    } else if(msg.obj.equals("WSD CONNECT TO OTHER ROUTER")) {
                        // In this path wifiReConnect starts its own completion waiter.
                        MainMenu.mainMenu.wifiReConnect(false);
                    }
                    break;
                case WIFICONNECT_DONE:
                    // Clearing the field makes scanWSD's later null check skip its toast and done
                    // messages.
                    MainMenu.mainMenu.wifiConnectHandler = null;
                    break;
                case WIFICONNECT_FAIL:
                case WIFICONNECT_APROUTER_NOTFOUND:
                    // Loop-scan mode is turned off so the restarted monitor does not drop more
                    // candidates.
                    MainMenu.mainMenu.currIsLoopScanMode = false;
                    MainMenu.mainMenu.reScanWSD();
                    break;
                case WIFICONNECT_CONNECTING:
                    // Re-shows the connect dialog if the user dismissed it while connecting goes
                    // on.
                    if(MainMenu.connectDialog != null && !MainMenu.connectDialog.isShowing()) {
                        MainMenu.connectDialog.show();
                    }
            }

        }
    }

    static class devEventHandler extends Handler {
        public void handleMessage(Message msg) {
            switch(msg.what) {
                // Code 0 stops polling and unregisters this handler; the disconnect dialog appears
                // only if the library still reports the card connected. Code 1 shows the
                // reconnected dialog, which also offers only exit.
                case 0:
                    //DEVICE Disconnect
                    DXTdebug.debug_autoConnect("DEVICE Disconnect!!!");
                    DxtWiFi.sdCard.enablePollingWSD(false);
                    DxtWiFi.sdCard.removeDevHandler(MainMenu.devHandler);
                    MainMenu.devHandler = null;
                    if( DxtWiFi.sdCard.isCardConnected() )
                    	MainMenu.mainMenu.showWiFiDisconnectedDialog(false);
                    break;
                case 1:
                    MainMenu.mainMenu.showWiFiDisconnectedDialog(true);
            }

        }
    }

    static class WiFiInfoHandler extends Handler {
        public void handleMessage(Message msg) {
            // The card's Wi-Fi info arrives in obj and goes to checkSSID, which also removes this
            // handler.
            if(msg.what == DxtWiFi.INFO_MSG_READY) {
                MainMenu.mainMenu.checkSSID((WiFiInfo) msg.obj);
            }
        }
    }

    static class fileEventHandler extends Handler {
        public void handleMessage(Message msg) {
	        switch(msg.what) {
		        // New data on the card refreshes the space display, sets the library's
		        // receiveNewData flag and toasts the user.
		        case DxtWiFi.FILE_MSG_DATA_UPDATED:
                    MainMenu.mainMenu.showSpaceThread();
                    DxtWiFi.sdCard.receiveNewData = true;
                 	MainMenu.mainMenu.showNewFileToast();
		           break;	
		        // Code 9 comes from the "space" thread when free space is known; code 10 comes
		        // from the "wait" thread with the dot count in arg1, e.g. 2 adds "..".
		        case 9:
                    MainMenu.mainMenu.showSpace();
		            break;
		        case 10:
		            String sString = MainMenu.mainMenu.getString(R.string.wait_space_calculate);
		            TextView textTotalCapa = (TextView) MainMenu.mainMenu.findViewById(R.id.textTotalCapa);
		            for (int i=0 ; i<msg.arg1;i++)  sString = sString +".";
		            
		            // Late dot messages are ignored once the space has been read, so they do not
		            // overwrite the figures.
		            if(! MainMenu.mainMenu.StartShowSpace)
		            	textTotalCapa.setText(sString);
		        	break;
	        }
        }
    }

    static class LoginResultHandler extends Handler {
        public void handleMessage(Message msg) {
            switch(msg.what) {
                // The login status in arg1 goes to loginResult, where 1 is ignored while
                // waitingAdmin is set.
                case DxtWiFi.LOGIN_RESULT:
                    int loginStatus = msg.arg1;
                    DXTdebug.debug_brian("DXT: login result:" + loginStatus);
                    MainMenu.mainMenu.loginResult(loginStatus);
                    break;
                case DxtWiFi.DEVICE_FOUND:
                    MainMenu.mainMenu.toastIPAddress();
                    break;
                case DxtWiFi.DEVICE_ERROR:
                    String error = (String) msg.obj;
                    DXTdebug.debug_brian(error);
                    // A null error string shows no dialog; "file already exists" gets its own text
                    // and any other error the general one.
                    if (null != error) {
                        if (error.compareTo("file already exists") == 0) {
                            MainMenu.mainMenu.showDeviceErrorDialog(R.string.device_error_file_err);
                        } else {
                            MainMenu.mainMenu.showDeviceErrorDialog(R.string.device_error);
                        }
                    }
                    break;
                case DxtWiFi.UNFORMATTED_ERROR:
                    MainMenu.mainMenu.showDeviceErrorDialog(R.string.device_error_unformatted);
                    break;
                // Unlocks the card buttons and dismisses the connect or busy dialog held in
                // connectDialog.
                case DxtWiFi.DEVICE_READY:
                    DXTdebug.debug_brian("ready");
                    MainMenu.isBusy = false;
                    if (MainMenu.connectDialog != null) {
                        MainMenu.connectDialog.dismiss();
                        MainMenu.connectDialog = null;
                    }
                    break;
            }

        }
    }
}
