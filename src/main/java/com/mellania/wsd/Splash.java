/*
 * Shows a full-screen splash, makes sure the app holds its runtime permissions, starts the SD card
 * library and then hands over to MainMenu. When no permission request is pending, the zero-length
 * fade's end listener starts MainMenu. Otherwise onRequestPermissionsResult does, and on API 23 to
 * 25 the write-settings screen's result can do so as well. Meanwhile LogoDisplayHandler,
 * registered with the card library, receives a logo bitmap and stores it in the static logo field
 * through the static splash reference, so other screens can read it after this activity has
 * finished.
 */
package com.mellania.wsd;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.peldenex.wifi.api.DXTdebug;
import com.peldenex.wifi.api.DxtWiFi;

import java.lang.reflect.Field;

public class Splash extends Activity  implements WiFiSDConfiguration  {
	/**
	 * Static so the logo received from the card survives this activity finishing; it stays null
	 * until message 1 arrives.
	 */
	public static Bitmap logo;
	public boolean gotLogo=false;
	/**
	 * Set in onCreate; LogoDisplayHandler is a static class and reaches the current instance only
	 * through this field.
	 */
	public static Splash splash;
	
    private ImageView imagelogo;
	private Handler logoDisplayHandler;
	/**
	 * Request code that lets onActivityResult recognise the result of the system write-settings
	 * screen.
	 */
	private final int WRITE_SETTING_REQUEST_CODE = 544;
	/**
	 * The same twelve permissions are checked one by one in onCreate, and if any of them is
	 * missing this whole list is requested at once.
	 */
	private static final String[] INITIAL_PERMS = {
        Manifest.permission.INTERNET,
        Manifest.permission.WAKE_LOCK,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.ACCESS_WIFI_STATE,
        Manifest.permission.CHANGE_WIFI_STATE,
        Manifest.permission.ACCESS_NETWORK_STATE,
        Manifest.permission.CHANGE_NETWORK_STATE,
        Manifest.permission.CHANGE_WIFI_MULTICAST_STATE,
        Manifest.permission.READ_PHONE_STATE,
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
    };
    /**
     * Matched in onRequestPermissionsResult; results with any other code are ignored there.
     */
    private static final int INITIAL_REQUEST = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
        		WindowManager.LayoutParams.FLAG_FULLSCREEN);      
		setContentView(R.layout.activity_splash);
		// Published before the logo handler is registered below, so the handler never finds this
		// field unset for the current launch.
		splash=this;

        // when permissions are requested, the result callback continues to the main menu
        boolean reqPermission=false;

        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M){
            // Only API levels 23 through 25 open the write-settings screen, and only while the app
            // cannot yet write system settings; its answer arrives in onActivityResult.
            if(android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.O && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !android.provider.Settings.System.canWrite(this)){
                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                // The package: URI opens the settings page for this app alone.
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent,WRITE_SETTING_REQUEST_CODE);
            }
            if(!wakeLockPermissionIsOn()||!internetPermissionIsOn()||!writeExternalStoragePermissionIsOn()||!accessWiFiStatePermissionIsOn()||!changeWiFiStatePermissionIsOn()||!accessNetworkStatePermissionIsOn()||!accessFineLocationPermissionIsOn()||!accessCoarseLocationPermissionIsOn()||!changeNetworkStatePermissionIsOn()||!changeWifiMulticastStatePermissionIsOn()||!readPhoneStatePermissionIsOn()||!readExternalStoragePermissionIsOn()){
                requestPermissions(INITIAL_PERMS,INITIAL_REQUEST);
                reqPermission=true;
            }
        }

        // While a permission request is pending the fade is not attached, so MainMenu is not
        // opened until the user answers the dialog.
        if(!reqPermission)setSplashAnimation();
		setOverflowShowingAlways();	
        DXTdebug.debug_brian("call start sd Card!!");
		// The application context is passed, so the library gets a context that lives as long as
		// the app, not this short-lived screen.
		DxtWiFi.startSDCard(getApplicationContext());
		logoDisplayHandler = new LogoDisplayHandler();
		// LogoDisplayHandler acts on message 1, whose obj is the logo bitmap.
		DxtWiFi.sdCard.setLogoDisplayHandler(logoDisplayHandler);
	    DXTdebug.fileLog("App start");
		}
	private void setSplashAnimation(){
		DXTdebug.debug_brian("run!!");

		imagelogo = (ImageView)findViewById(R.id.imageView31);        
        // Fading from 0 to 1 over 0 ms ends as soon as it runs, so the listener below fires as
        // soon as the logo view is drawn.
        AlphaAnimation aAnimation = new AlphaAnimation( 0.0F, 1.0F );
        aAnimation.setDuration(0);
        final Intent intent = new Intent(Splash.this, MainMenu.class);        
        aAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
         public void onAnimationStart(Animation animation) {
            }
            @Override
         public void onAnimationRepeat(Animation animation) {
            }
            @Override
         public void onAnimationEnd(Animation animation) {
                 // Finishing removes the splash from the back stack, so Back from MainMenu does
                 // not return here.
                 startActivity(intent);
                 finish();
            }
         });        
         // setAnimation only attaches the animation, unlike startAnimation; it begins when the
         // view is next drawn.
         imagelogo.setAnimation(aAnimation);	
		}

	// forces the overflow menu to show even on devices with a hardware menu key
	private void setOverflowShowingAlways() {
        // Reflection writes a private platform field; if the field does not exist or access is
        // refused, the exception is swallowed and the menu keeps its default behaviour.
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            menuKeyField.setAccessible(true);
            menuKeyField.setBoolean(config, false);
        } catch (Exception e) {
        }
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.splash, menu);
		return true;
	}
	

	static class LogoDisplayHandler extends Handler {

		@Override
		public void handleMessage(android.os.Message msg) {
			switch(msg.what) {          
		       case 1:
		    	   // Other message codes are ignored; the cast expects msg.obj to hold a Bitmap.
		    	   Splash.splash.setLogoVaild((Bitmap) msg.obj);
		    	break;
			}
		}

	}
	
	/**
	 * Keeps the logo in a static field so it outlives this activity, then drops its own reference
	 * (the card library keeps the handler until MainMenu sets its own).
	 */
	public void setLogoVaild(Bitmap logo) {
		Splash.logo=logo;
		gotLogo=true;
		DxtWiFi.sdCard.removeLoginHandler(this.logoDisplayHandler);
		this.logoDisplayHandler=null;
		
	}



	/**
	 * Below API 23 permissions are granted at install time, so every check passes.
	 */
	private boolean hasPermission(String permission) {
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M){
            return (checkSelfPermission( permission )== PackageManager.PERMISSION_GRANTED);
        }else{
            return true;
        }
    }
    private boolean wakeLockPermissionIsOn(){
        return hasPermission(android.Manifest.permission.WAKE_LOCK);
    }
    private boolean internetPermissionIsOn(){
        return hasPermission(android.Manifest.permission.INTERNET);
    }
    private boolean writeExternalStoragePermissionIsOn(){
        return hasPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }
    private boolean accessWiFiStatePermissionIsOn(){
        return hasPermission(android.Manifest.permission.ACCESS_WIFI_STATE);
    }
    private boolean changeWiFiStatePermissionIsOn(){
        return hasPermission(android.Manifest.permission.CHANGE_WIFI_STATE);
    }
    private boolean accessNetworkStatePermissionIsOn(){
        return hasPermission(android.Manifest.permission.ACCESS_NETWORK_STATE);
    }
    private boolean changeNetworkStatePermissionIsOn(){
        return hasPermission(android.Manifest.permission.CHANGE_NETWORK_STATE);
    }
    private boolean changeWifiMulticastStatePermissionIsOn(){
        return hasPermission(android.Manifest.permission.CHANGE_WIFI_MULTICAST_STATE);
    }
    private boolean readPhoneStatePermissionIsOn(){
        return hasPermission(android.Manifest.permission.READ_PHONE_STATE);
    }
    private boolean readExternalStoragePermissionIsOn(){
        return hasPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE);
    }
    private boolean accessFineLocationPermissionIsOn(){
        return hasPermission(android.Manifest.permission.ACCESS_FINE_LOCATION);
    }
    private boolean accessCoarseLocationPermissionIsOn(){
        return hasPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only for the write-settings request on 23 and later: if writing is still refused the app
        // closes, otherwise it moves on to MainMenu.
        if(requestCode == WRITE_SETTING_REQUEST_CODE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!android.provider.Settings.System.canWrite(this)) {
                finish();
            }else{
                startActivity(new Intent(this, MainMenu.class));
                finish();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == INITIAL_REQUEST) {
            boolean ok=true;
            DXTdebug.debug_brian("permissions.length:" + permissions.length +", grantResults.length:"+grantResults.length);
            for(String permission:permissions){
                DXTdebug.debug_brian("permission:" + permission );
            }
            // An empty result array means the request was interrupted; it falls through to the
            // finish below, closing the splash without opening MainMenu.
            if (grantResults.length>0 ){
                // Every entry must be granted. For example, results {GRANTED, DENIED} set ok to
                // false and the splash just finishes.
                for(int result:grantResults){
                    if(result != PackageManager.PERMISSION_GRANTED){
                        ok=false;
                    }
                    DXTdebug.debug_brian("Result:"+result);
                }
                if(ok){


                    startActivity(new Intent(this, MainMenu.class));
                    finish();                    return;
                }else {
                    finish();
                    return;
                }
            }
            finish();
        }

    }


   
}
