/*
 * Downloads a chosen list of SD card entries through DxtWiFi.sdCard into a folder on external
 * storage, one file at a time, while a dialog shows progress. The constructor registers
 * fileHandler with the SD card layer. onCreate then starts a thread that sums the entry lengths
 * into the static totalLength and checks free space, posting 100 to begin or 101 when the phone is
 * full. Each loadNextFile call shows the next entry and starts a writer thread;
 * FILE_MSG_LOADING_COMPLETE adds that entry's length to accumulativeData and calls loadNextFile
 * again, until the index passes the end. Dismissing closes any open stream, deletes the partial
 * file, unregisters the handler and finishes MainMenu.runningActivity.
 */
package com.mellania.wsd;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.peldenex.wifi.api.DXTdebug;
import com.peldenex.wifi.api.DxtWiFi;

import de.waldheinz.fs.FsDirectoryEntry;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

public class LoadingDialog extends Dialog implements DialogInterface.OnDismissListener, WiFiSDConfiguration {
	/**
	 * Holds its own copy of the caller's list, so later changes to that list don't alter the
	 * batch.
	 */
	private ArrayList<FsDirectoryEntry> files = new ArrayList<FsDirectoryEntry>();
	private Context context;
	/**
	 * Index of the next entry to fetch. After the increment in loadNextFile it equals the 1-based
	 * position of the file in progress, which the "(n/total)" text shows.
	 */
	private int loadingIndex;
	/**
	 * Static, so every LoadingDialog shares it. It is the sum of all entry lengths and the
	 * denominator for both the bar and the percentage text.
	 */
	private static long totalLength;
	/**
	 * Length of the entry being written; it is added to accumulativeData when that entry's
	 * completion message arrives.
	 */
	private long loadingLength;
	/**
	 * Open while a file is being written and null otherwise; onDismiss uses this to tell whether a
	 * partial file must be deleted.
	 */
	private FileOutputStream fileOutputStream;
	
	private Handler fileHandler;
	public static LoadingDialog workingDialog; 
	private WifiManager wifiManager;
	/**
	 * Total length of entries already finished, so overall progress is this plus the current
	 * entry's own progress.
	 */
	private long accumulativeData = 0;
	private boolean completed = false;//when cancel to write remain file to directory.
	public File loadingFile = null;
	/**
	 * Set by either loadFail; read when the batch ends to choose the failed or complete text.
	 */
	private boolean download_fail = false;
	private String Error_str = "";
	/**
	 * Rebuilds the indicator text from the part before its first space plus the current RSSI. For
	 * example, "45% wifi strength:-60" is cut to "45%" and becomes "45% wifi strength:-58", so
	 * readings don't pile up. The text reaches the handler as message 900.
	 */
	class WifiMonitor extends TimerTask {
	    public void run() {
	    	String s = ((TextView)findViewById(R.id.textLoadingIndicator)).getText().toString();
	    	int index = s.indexOf(" ");
	    	if( index!=-1 )
	    		s = s.substring(0, index);
	    	s = s + " wifi strength:" + wifiManager.getConnectionInfo().getRssi();
	    	Message msg = fileHandler.obtainMessage(900, 0, 0, s);
	    	fileHandler.sendMessage(msg);
	    }
	}
	public LoadingDialog(Context context, List<FsDirectoryEntry> files) {
		super(context);
		this.context = context;
		this.files.addAll(files);
		// Becomes the dialog the static FileEventHandler acts on. fileHandler is registered with
		// the SD card layer here and removed in onDismiss.
		workingDialog = this;
		fileHandler = new FileEventHandler();
		DxtWiFi.sdCard.addFileHandler(fileHandler);
		this.setOnDismissListener(this);
		wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
	}

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Activity activity = (Activity)context;
        LayoutInflater inflater = activity.getLayoutInflater();
        // Keeps the screen on during the transfer; onDismiss clears the flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(inflater.inflate(R.layout.dialog_loading, null));
		ProgressBar b = (ProgressBar)workingDialog.findViewById(R.id.progressBar1);
		b.setVisibility(ProgressBar.GONE);
		setTitle(context.getString(R.string.title_activity_batch_download)+"/"+DxtWiFi.sdCard.getFolder());
		setCanceledOnTouchOutside(false);
		final TextView tx = (TextView)findViewById(R.id.textLoadingFile);
		// Expects at least one entry, since files.get(0) throws IndexOutOfBoundsException on an
		// empty list.
		tx.setText(files.get(0).getName()+" (1/"+files.size()+")");
        // Length lookups run off the UI thread. The result comes back as message 100 to start or
        // 101 when space is short, and any exception becomes FILE_MSG_LOADING_ERROR.
        new Thread() {
            public void run() {
                try{
                	totalLength = 0;
                	for( FsDirectoryEntry f:files )
                		totalLength += f.getFile().getLength();
                	int message = 100;
                	// For example, three 2 MB files need 6 MB; with 5 MB free, 101 is sent and
                	// nothing is downloaded.
                	if( totalLength>getAvailableExternalMemorySize() )
                		message = 101;
            		final Message msg = fileHandler.obtainMessage(message);
            		fileHandler.sendMessage(msg);
            	} catch(Exception e) {
            		e.printStackTrace();
            		fileHandler.sendEmptyMessage(DxtWiFi.FILE_MSG_LOADING_ERROR);
            	}	
            }
        }.start();
    }
    /**
     * Returns null when the path cannot be read; calculateAvailableBytes then reports 0 bytes free.
     */
    private StatFs getStatFs(String path) {
        StatFs stat = null;
        try {
            stat = new StatFs(path);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return stat;
    }
    @SuppressLint("NewApi")
	private long calculateAvailableBytes(StatFs fs) {
        long size = 0; 
        if (fs != null ) {
        	// getAvailableBytes exists from API 18. Older levels multiply blocks by block size as
        	// longs, e.g. 1000 blocks of 4096 give 4096000 bytes.
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) { 
        		size = fs.getAvailableBytes();
        	} else {
	            long blocks = fs.getAvailableBlocks();
	            int blockSize = fs.getBlockSize();
	            size = blocks * blockSize;
        	}
        }
        return size ;
    }
    
    private String getExternalMemoryPath() {
        return Environment.getExternalStorageDirectory().getPath();
    }
    
    private long getAvailableExternalMemorySize() {
        return calculateAvailableBytes(getStatFs(getExternalMemoryPath()));
    }

	@Override
	// To capture the back key event and dismiss the dialog
	public boolean onKeyDown( int keyCode, KeyEvent event ) {
		if( keyCode == KeyEvent.KEYCODE_BACK ) {
			// Dismissing runs onDismiss, which deletes a half-written file and finishes the
			// activity.
			dismiss();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private void loadNextFile() {
		// Before starting the next entry, hands the previous one to the media scanner so the media
		// store indexes it. The path is built from the entry's name with the RAW-to-JPG rename, as
		// the writer thread does before its free-name search.
		if( loadingIndex > 0 ) {
			FsDirectoryEntry lastEntry = files.get(loadingIndex-1);
			SharedPreferences wifisdSettings = PreferenceManager.getDefaultSharedPreferences(context);
			// for example "/shareFolder"
			String loadingPath = wifisdSettings.getString(PREF_LOCAL_PATH, DEFAULT_LOCAL_PATH);
			loadingPath = Environment.getExternalStorageDirectory().toString()+"/"+loadingPath;
			File loadingDir = new File(loadingPath);
			if( !loadingDir.exists() ) {
				loadingDir.mkdirs();
			}
			String name = lastEntry.getName();
			if( DxtWiFi.isSupportedRAWType(name) ) {
				name = DxtWiFi.RAWtoJPG(name);
			}
			File lastLoadingFile = new File(loadingDir, name);
			if (lastLoadingFile.exists())
				try {
					MediaScannerConnection.scanFile(
							context, 
							new String[] { lastLoadingFile.toString() }, 
							null,
							new MediaScannerConnection.OnScanCompletedListener() {
								public void onScanCompleted(String path, Uri uri) {
								}
					});
				} catch( Exception e ) {
					e.printStackTrace();
				}
		}
		// Once every entry has been taken, the batch counts as failed if loadFail set
		// download_fail or if the bar stopped short of its max of 100, for example at 99.
		if( loadingIndex >= files.size() ) {
			completed = true;
			Button b = (Button)findViewById(R.id.buttonDismiss);
			TextView t = (TextView)findViewById(R.id.textLoadingFile);
			ProgressBar bar = (ProgressBar)workingDialog.findViewById(R.id.total_progressing);
			if(bar.getProgress()!=bar.getMax()){
				download_fail = true;
			}
			if(download_fail){
				t.setText(R.string.download_failed);
			}else {
				t.setText(R.string.download_complete);
			}
			b.setText(R.string.confirm);
			return;
		}
		// Post-increment moves loadingIndex past this entry, so the next call scans this one and
		// fetches the one after it.
		final FsDirectoryEntry file = files.get(loadingIndex++);
		final ImageView thumb = (ImageView)findViewById(R.id.thumb);
		// Picks a thumbnail by type: for JPG images, the cached bitmap in
		// FileListViewAdapter.fsToBmp when present, and fixed icons otherwise.
		if( DxtWiFi.isSupportedImageType(file.getName()) ) {
			int s = file.getName().lastIndexOf(".");
			// The check s>0 means a name like ".jpg", with nothing before the dot, isn't treated
			// as JPG.
			boolean isJPG = s>0 && file.getName().substring(s+1).equalsIgnoreCase("jpg");
			if(isJPG){
				if(FileListViewAdapter.fsToBmp.get( file )!=null)
					thumb.setImageBitmap(FileListViewAdapter.fsToBmp.get( file ));
				else		
					thumb.setImageResource(R.drawable.browse_btn4);
			}else if(DxtWiFi.isSupportedRAWType(file.getName())){
				thumb.setImageResource(R.drawable.browse_btn_raw);
			}else {
				thumb.setImageResource(R.drawable.browse_btn4);
			}
		} else if( DxtWiFi.isSupportedMusicType(file.getName()) ) {
			thumb.setImageResource(R.drawable.browse_btn2);
		} else if( DxtWiFi.isSupportedVideoType(file.getName()) ) {
			thumb.setImageResource(R.drawable.browse_btn3);
		} else {
			thumb.setImageResource(R.drawable.browse_btn5);
		}
		TextView tx = (TextView)findViewById(R.id.textLoadingFile);
		tx.setText(file.getName()+" ("+loadingIndex+"/"+files.size()+")");
        // If the length lookup fails, loadingLength keeps the previous entry's value, and the
        // completion handler then adds that value to accumulativeData.
        try{
			loadingLength = file.getFile().getLength();
        }catch(Exception e){
        	e.printStackTrace();
        }
        // The write blocks, so it runs on its own thread. It posts nothing on success, leaving the
        // next step to a FILE_MSG_LOADING_COMPLETE that reaches fileHandler.
        new Thread() {
            public void run() {
            	try{
	            	SharedPreferences wifisdSettings = PreferenceManager.getDefaultSharedPreferences(context);
	    			// for example "/shareFolder"
	    			String loadingPath = wifisdSettings.getString(PREF_LOCAL_PATH, DEFAULT_LOCAL_PATH);
	    			loadingPath = Environment.getExternalStorageDirectory().toString()+"/"+loadingPath;
	    			File loadingDir = new File(loadingPath);
	    			if( !loadingDir.exists() ) {
	    				loadingDir.mkdirs();
	    			}
	    			String name = file.getName();
	    			if( DxtWiFi.isSupportedRAWType(name) ) {
	    				name = DxtWiFi.RAWtoJPG(name);
	    			}
	            	loadingFile = new File(loadingDir, name);
	            	
					if (loadingFile.exists()){   // pick a free name when the file name is already taken
	    				// For example, if "IMG.JPG" is taken, it tries "IMG_1.JPG", then
	    				// "IMG_2.JPG", "IMG_3.JPG" and so on until one is free. A name without a
	    				// dot gets the suffix at its end.
	    				int i = name.lastIndexOf(".");
	    				String name_without_ext = i!=-1 ? name.substring(0, i) : name;
	    				String name_ext = i!=-1 ? name.substring(i) : "";
	    				int t = 2;
	    				String New_name = name_without_ext+"_1"+name_ext;
	    				loadingFile = new File(loadingDir, New_name);
	    				while(loadingFile.exists()){
							New_name = name_without_ext+"_"+t+name_ext;
							loadingFile = new File(loadingDir, New_name);
							t++;
	    				}
    				}
					DXTdebug.debug_trace("DXT: loadNextFile:" + file.getName());
					// The stream is kept in the field so onDismiss can close it from the UI thread
					// and cut the write short.
					fileOutputStream = new FileOutputStream(loadingFile);
					DxtWiFi.sdCard.writeFileTo( fileOutputStream, file, 0, file.getFile().getLength());
	    			fileOutputStream.close();
					fileOutputStream = null;
					// Cleared so a later dismiss doesn't delete the finished file.
					loadingFile = null;
            	}catch(Exception e){
            		e.printStackTrace();
            		// Only records the failure, since this overload touches no views and runs here
            		// on the worker thread.
            		workingDialog.loadFail("LN:" + e.getMessage());
            		try{
            			// Deletes the file only when its size differs from the entry's, keeping
            			// one written in full before the error. If the stream was never opened,
            			// the close throws and the inner catch takes it.
            			if(loadingFile!=null && loadingFile.length()!=file.getFile().getLength()){
            				loadingFile.delete();
            				loadingFile = null;
            			}
            			fileOutputStream.close();
            			fileOutputStream = null;
            		}catch(Exception f){
            			f.printStackTrace();
            		}
            		// Unless the dialog was dismissed, the failed entry is treated as done so the
            		// batch goes on with the next one.
            		if(!completed){
	            		final Message msg = fileHandler.obtainMessage(DxtWiFi.FILE_MSG_LOADING_COMPLETE);
	            		fileHandler.sendMessage(msg);
            		}
            	}
            }
        }.start();
	}
	
	 //Report the fail message and error details string
	public void loadFail( String err ) {
		download_fail = true;
		// Error_str holds the localized failure text followed by the detail the caller passed.
		Error_str = context.getString(R.string.download_failed) + " " + err;
		DXTdebug.debug_brian("loadFail:"+Error_str);
	}

	/**
	 * UI-thread variant that shows the failure text at once and relabels the button; it serves
	 * FILE_MSG_LOADING_ERROR without detail.
	 */
	private void loadFail() {
		DXTdebug.debug_brian("loadFail");
		download_fail = true;
		TextView text = (TextView)findViewById(R.id.textLoadingFile);
		text.setText(R.string.download_failed);
		Button button = (Button)findViewById(R.id.buttonDismiss);
		button.setText(R.string.confirm);
	}
	
	/**
	 * Shown when the total length exceeds free space. No download starts, and the button only
	 * dismisses.
	 */
	private void phoneFull() {
		TextView text = (TextView)findViewById(R.id.textLoadingFile);
		text.setText(R.string.phone_full);
		Button button = (Button)findViewById(R.id.buttonDismiss);
		button.setText(R.string.confirm);
		button.setOnClickListener(
				new View.OnClickListener() {
			       public void onClick(View v) {
			    	   dismiss();
			       } 
	        } );
	}

	private void startLoading(int length) {
		final ProgressBar bar = (ProgressBar)findViewById(R.id.total_progressing);
		// A max of 100 makes the bar a percentage. The dismiss listener is attached here so the
		// button can cancel mid-batch.
		bar.setMax(100);
		bar.setProgress(0);
		Button button = (Button)findViewById(R.id.buttonDismiss);
		button.setOnClickListener(
			new View.OnClickListener() {
		       public void onClick(View v) {
		    	   dismiss();
		       } 
        } );
		loadNextFile();	
	}
	
	private void progressIndicator( long current, int percent) {
		TextView indicator = (TextView) findViewById(R.id.textLoadingIndicator);
		// Clamps to totalLength so the text never passes 100%. For example, 512 of 2048 bytes
		// gives (int)(0.25*100) = 25%.
		if(current>totalLength)
			current = totalLength;
		indicator.setText((int)(((float)current/totalLength)*100)+"%");
	}

	private void progressIndicator( String message ) {
		TextView indicator = (TextView) findViewById(R.id.textLoadingIndicator);
		// Replaces the indicator with the RSSI text from WifiMonitor.
		indicator.setText(message); 
	}
	
	/**
	 * Static handler that acts on whichever dialog is workingDialog, the one most recently built.
	 * FILE_MSG_LOADING_COMPLETE and FILE_MSG_LOADING_PROGRESS also come from the SD card layer
	 * through addFileHandler.
	 */
	static class FileEventHandler extends Handler {
		public void handleMessage(Message msg) {
			switch( msg.what ) {
			case DxtWiFi.FILE_MSG_LOADING_COMPLETE:
				// This message marks one file as finished, so its length is added to the running
				// total before the next file starts. The failure path sends it as well, so a
				// failed file still counts toward the total.
				workingDialog.accumulativeData += workingDialog.loadingLength;
				workingDialog.loadNextFile();
			    break;
			case DxtWiFi.FILE_MSG_LOADING_PROGRESS:
				// msg.obj is the entry being written, and its getProgress is added to
				// accumulativeData as a byte count.
				FsDirectoryEntry e = (FsDirectoryEntry)msg.obj;
				ProgressBar bar = (ProgressBar)workingDialog.findViewById(R.id.total_progressing);
				long l = e.getProgress();
				
				// For example, with 3000 bytes finished, 1000 into the current file and a total of
				// 8000: (4000/8000)*100 = 50.
				bar.setProgress((int)(((double)(workingDialog.accumulativeData+l)/LoadingDialog.totalLength)*100));
				workingDialog.progressIndicator(workingDialog.accumulativeData+l, msg.arg2);
				break;
			case 100:
				workingDialog.startLoading(msg.arg1);
				break;
			case DxtWiFi.FILE_MSG_LOADING_ERROR:
				// An arg1 of 1002 carries a detail string in obj; other codes show the generic
				// failure text.
				if(msg.arg1 == 1002)
					workingDialog.loadFail((String)msg.obj);
				else
					workingDialog.loadFail();//default message
				break;
			case 101:
				workingDialog.phoneFull();
				break;
			case 900:
				workingDialog.progressIndicator((String)msg.obj);
				break;
			default:
			}
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Acts only if the batch is still running. Setting completed first stops a failing writer
		// thread from chaining the next file after the stream is closed here.
		if( !completed ) {
			completed = true;
			if(fileOutputStream != null){
				try{
					fileOutputStream.close();
					fileOutputStream = null;
					// The partial file is removed because its write was interrupted.
					loadingFile.delete();
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}
		// Unregisters so the SD card layer stops posting to this handler.
		DxtWiFi.sdCard.removeFileHandler(fileHandler);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Dismissing, whether the batch finished or was cancelled, also closes the activity held
		// in MainMenu.runningActivity.
		MainMenu.runningActivity.finish();
	}
}
