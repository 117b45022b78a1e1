/*
 * Shows a file from the card or from the phone. For card files it copies processingFile to a local
 * folder on a background thread while showing progress, then hands the copy to a viewer app. The
 * "type" extra picks the case: TYPE_LOCAL_FILE only records the given path, while TYPE_SD_BROWSE
 * and TYPE_OPEN_MISC build a path under external storage plus the localPath preference, register
 * VideoEventHandler with the card library and start the copy. The copy thread posts message 100
 * with the length, progress arrives through the same handler, and the viewer's result finishes
 * this activity. processingFile must be set before this activity starts.
 */
package com.mellania.wsd;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.peldenex.wifi.api.DXTdebug;
import com.peldenex.wifi.api.DxtWiFi;

import de.waldheinz.fs.FsDirectoryEntry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class VideoPlayer extends Activity implements WiFiSDConfiguration  {
	/**
	 * Values of the "type" extra, which defaults to TYPE_SD_BROWSE; an unlisted value gets the
	 * card title and path but no copy.
	 */
	final static int TYPE_SD_BROWSE = 0;
	final static int TYPE_LOCAL_FILE = 1;
	final static int TYPE_OPEN_MISC = 3;
	/**
	 * Static hand-off: the caller sets the card entry before starting this activity, and the copy
	 * thread reads it.
	 */
	public static FsDirectoryEntry processingFile;
	/**
	 * Static so the static VideoEventHandler can reach the current screen; each new instance
	 * overwrites it.
	 */
	private static VideoPlayer workingActivity=null;
	private Handler videoHandler;
	/**
	 * Shared by the copy thread and onDestroy; non-null only while the output file is open.
	 */
	private FileOutputStream fileOutputStream=null;
	private int showType=TYPE_SD_BROWSE;
	private String path;
	/**
	 * Local folder root; the copy target has to resolve inside it.
	 */
	private String basePath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_player);
		workingActivity=this;

		MainMenu.runningActivity=this;
		Intent intent = VideoPlayer.this.getIntent();
		showType = intent.getIntExtra("type", TYPE_SD_BROWSE);
        String act = null;
        if(showType == TYPE_LOCAL_FILE) {
            this.path = intent.getStringExtra("filename");
        } else {
        	if(showType== TYPE_OPEN_MISC)act=getString(R.string.download);
        	else act=getString(R.string.title_activity_video_player);

        	// read local path from preference
        		SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(this);
        		String localPath = prefs.getString(PREF_LOCAL_PATH, DEFAULT_LOCAL_PATH);
        	// With localPath "shareFolder" and filename "a.mp4", path becomes the external storage
        	// root followed by /shareFolder/a.mp4.
        	this.basePath=android.os.Environment.getExternalStorageDirectory().toString()+"/"+localPath;
        	this.path=this.basePath+"/"+intent.getStringExtra("filename");
        	this.setTitle(act+" "+intent.getStringExtra("filename"));
        }

        if(showType == TYPE_SD_BROWSE || showType== TYPE_OPEN_MISC) {
    		videoHandler = new VideoEventHandler();
    		DxtWiFi.sdCard.addFileHandler(videoHandler);
    		
            // start reading file
    		new Thread() {
    			@Override
    			public void run() {
    				try {
    					// Cast to int because Message arguments are ints.
    					int flen=(int)VideoPlayer.processingFile.getFile().getLength();
    					// message 100 reports the file length
    			        Message msgLen = videoHandler.obtainMessage(100, flen, 0);
    			        videoHandler.sendMessage(msgLen);
    		            // get output file
    					File fileOutput = new File(path);
    					// Canonical paths resolve ".." and links, so a filename such as "../x"
    					// resolves outside basePath and is refused before any file is created.
    					if(!isInsideFolder(new File(basePath), fileOutput)) {
    						throw new IOException("File is outside the local folder: " + path);
    					}
    		            
    					// Opening the stream creates the target file or truncates an existing one.
    					fileOutputStream = new FileOutputStream(fileOutput);
    		            
    		            // copy the file from the SD card to the local file
    		            DxtWiFi.sdCard.writeFileTo(
    		                                fileOutputStream, VideoPlayer.processingFile, 
    		                                0, VideoPlayer.processingFile.getFile().getLength());
    					// The viewer starts only after writeFileTo returns, so it opens a complete
    					// file, and not for a screen the user has left meanwhile.
    					if(isFinishing()) {
    						DXTdebug.debug_exception("DXT: left before the copy ended");
    					} else if(showType== TYPE_SD_BROWSE) {
    						startVideoPlayer();
    					} else {
    						startOpenFile();
    					}
    					
    		        } catch (Exception e) {
    					DXTdebug.debug_exception("DXT: Abort video loading");
    		            e.printStackTrace();
    					// A copy that was started and failed leaves no partial file, and a failure the
    					// user did not cause by leaving is shown.
    					if(fileOutputStream!=null) new File(path).delete();
    					runOnUiThread(new Runnable() {
    						public void run() {
    							if(isFinishing()) return;
    							Toast.makeText(VideoPlayer.this, R.string.download_failed, Toast.LENGTH_LONG).show();
    							finish();
    						}
    					});
    					
    		        }
    				// Runs after both success and failure; setting the field to null tells
    				// onDestroy there is nothing left to close.
    				if(fileOutputStream!=null) {
    	     	           try {
     	                      fileOutputStream.close();
     	                      fileOutputStream=null;
    	     	           } catch (Exception e) {
    	     	                e.printStackTrace();
    	     	           }
    					
    				}
    			}
    		}.start();
        }
     
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.video_player, menu);
		return true;
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem mi) {
        switch (mi.getItemId()) {
        case R.id.action_about:

            AboutDialog alertDialog = new AboutDialog(VideoPlayer.this);
            alertDialog.show();
        	break;
        	default:
        		return super.onOptionsItemSelected(mi);
        }

        return true;
    }

	@Override
	public void onDestroy() {
		// Any write to the stream after this close throws an IOException.
		abortVideoLoading();
		// remove video event handler from the SD card
		if(videoHandler!=null)DxtWiFi.sdCard.removeFileHandler(videoHandler);
		super.onDestroy();
	}
	
	/**
	 * Adding the separator to the folder path keeps sibling folders out: for folder /sd/share,
	 * /sd/share/a.mp4 passes but /sd/share2/a.mp4 does not, although both start with /sd/share.
	 */
	private static boolean isInsideFolder(File folder, File file) throws IOException {
		String folderPath = folder.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		String prefix = folderPath.endsWith(File.separator) ? folderPath : folderPath + File.separator;
		return filePath.startsWith(prefix);
	}

	private void abortVideoLoading() {
		if(fileOutputStream!=null) {
		    try {
		      fileOutputStream.close();
		      fileOutputStream=null;
		    } catch (Exception e) {
		       e.printStackTrace();
		    }
			
		}
		
	}

	
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
	
	private void startVideoPlayer() {
	    Intent mpIntent = new Intent(Intent.ACTION_VIEW);
	    // The viewer's result comes back to onActivityResult, which finishes this screen.
	    mpIntent.setDataAndType(Uri.fromFile(new File(path)), "video/*");
	    startActivityForResult(mpIntent, 0);
	}
	
	private void startOpenFile() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		File vfile = new File(path);
		String mimetype = SDBrowser.getMIMEType(vfile);
		intent.setDataAndType(Uri.fromFile(vfile), mimetype);
		startActivityForResult(intent, 0);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// terminate self after playing video or opening file
		finish();
	}
	
	/**
	 * Message 100 sets maxima; FILE_MSG_LOADING_PROGRESS reports bytes in arg1 and percent in arg2;
	 * FILE_MSG_LOADING_COMPLETE hides progress. All of these assume workingActivity is set.
	 */
	static class VideoEventHandler extends Handler {
		
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case 100: // file length
				workingActivity.setFileLength(msg.arg1);
				break;
			// Both bars get the same byte count, so message 100 has to set their maxima to the
			// file length first.
			case DxtWiFi.FILE_MSG_LOADING_PROGRESS:
				DXTdebug.debug_trace("DXT: VideoPlayer,VideoEventHandler,FILE_MSG_LOADING_PROGRESS,msg.arg1="+msg.arg1+",arg2="+msg.arg2);
				((ProgressBar)workingActivity.findViewById(R.id.photo_progressBar)).setProgress(msg.arg1);
				((ProgressBar)workingActivity.findViewById(R.id.progressBar1 )).setProgress(msg.arg1);
				((TextView)workingActivity.findViewById(R.id.textProgressIndicator)).setText(""+msg.arg2+"%");
				break;
			// Only hides the indicators; the viewer is started by the copy thread once writeFileTo
			// returns.
			case DxtWiFi.FILE_MSG_LOADING_COMPLETE:
				((ProgressBar)workingActivity.findViewById(R.id.photo_progressBar)).setVisibility(View.INVISIBLE);
				((ProgressBar)workingActivity.findViewById(R.id.progressBar1 )).setVisibility(View.INVISIBLE);
				((TextView)workingActivity.findViewById(R.id.textProgressIndicator)).setVisibility(View.INVISIBLE);
				break;
				default:
					break;
			}
		}
	}
	
	/**
	 * Runs on the UI thread from message 100. Setting the maxima to the byte length lets byte
	 * progress fill the bars; for example, 512000 of 1024000 shows half.
	 */
	private void setFileLength(int flen) {
		((ProgressBar)findViewById(R.id.photo_progressBar)).setMax(flen);
		((ProgressBar)findViewById(R.id.progressBar1)).setMax(flen);
		// The cancel button is wired only once the length is known; its finish leads to onDestroy,
		// which closes the output stream.
		Button cancelBtn=(Button)findViewById(R.id.cancel_btn);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				VideoPlayer.this.finish();
				
			}
		});
		
	}	

}
