/*
 * Acts as a single shared facade over WiFiSDManager for a Wi-Fi SD card. Commands such as login,
 * directory reads, file loads, writes, formatting, deletion and Wi-Fi settings are forwarded to
 * the manager. The manager's callbacks arrive through three listener interfaces, and each callback
 * becomes an Android Message sent to the registered Handlers. Handlers are grouped by topic: lists
 * for login, directory, file and device-packet events, plus single handlers for info, format,
 * delete and logo. A per-file handler map takes precedence over the file list for load results.
 * startSDCard must run before sdCard is used, and after closeDevice a later startSDCard builds a
 * new instance.
 */
package com.peldenex.wifi.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;

import com.peldenex.wifi.protocol.WiFiInfo;

import de.waldheinz.fs.FsDirectory;
import de.waldheinz.fs.FsDirectoryEntry;
import de.waldheinz.fs.FsFile;
import de.waldheinz.fs.fat.FatFileSystem;
import de.waldheinz.fs.fat.FatType;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import unnamed.FileLoadListener;
import unnamed.RawParser;
import unnamed.SdDevice;
import unnamed.SdDeviceListener;

public class DxtWiFi implements WiFiSDManager.VideoFileListener, SdDeviceListener,FileLoadListener {
	/**
	 * Shared instance read by callers and by getNewFile; null until startSDCard runs, and replaced
	 * by startSDCard when its manager has been cleared by closeDevice.
	 */
	public static DxtWiFi sdCard = null;	

	
	
	/** 
	 * SDCard status message
	 * 
	 * DEVICE_FOUND: when DxtWiFi found wifi SD card devices ( message content: SdDevice ) 
	 * DEVICE_ERROR: login error ( message content: error reason ) 
	 * DEVICE_READY: device is ready ( empty message )
	 */
	public static final int DEVICE_FOUND = 1;
	/**
	 * Sent with obj set to the error text when onDeviceError receives code 101.
	 */
	public static final int DEVICE_ERROR = 2;
	public static final int DEVICE_READY = 4;	
	
	
	/**
	 * Info handler message
	 * 
	 * INFO_MSG_READY: WiFi information has been received ( message content: WiFiInfo )
	 *
	 */
	public static final int INFO_MSG_READY = 0;
	
	
	/**
	 * login result message
	 * 
	 * LOGIN_RESULT: arg1 = authentication result
	 */
	public static final int LOGIN_RESULT = 0 ;
	
	/**
	 * error status: card is unformatted ( message content: error reason )
	 */
	public static final int UNFORMATTED_ERROR = 3;
	
	/**
	 * Sent to the info handler with no content; the value 1 also appears as DEVICE_FOUND and
	 * FILE_MSG_LOADING_PROGRESS, so receivers tell messages apart by which handler they arrive on.
	 */
	public static final int OP_MODE_CHANGED = 1;
	
	
	/**
	 * Directory related message
	 * 
	 * DIRECTORY_MSG_READY: when the directory has been read ( message content: FsDirectoryEntry )
	 * DIRECTORY_MSG_THUMBNAIL: when loaded thumbnail ( message content: { file: FsDirectoryEntry, image: Bitmap } ) 
	 *
	 */	
	public static final int DIRECTORY_MSG_READY = 0 ;
	public static final int DIRECTORY_MSG_THUMBNAIL = 1 ;
	/**
	 * Carries the root FsDirectory in obj; the codes 3, 4, 6 and 7 carry the added entry, the
	 * written FsFile, the upload directory, or the write error code in arg1 with its message in
	 * obj.
	 */
	public static final int DIRECTORY_MSG_ROOT_READY = 2 ;
	public static final int DIRECTORY_MSG_ADDFILE_RESULT = 3;
	public static final int DIRECTORY_MSG_WRITE_FILE_DONE = 4 ;
	public static final int DIRECTORY_MSG_DIRECTORY_ADDED = 5 ;	
	public static final int DIRECTORY_MSG_FILE_UPLOADED = 6;
	public static final int DIRECTORY_MSG_WRITE_FILE_ERROR = 7 ;
	
	/**
	 * File related message
	 * 
	 * FILE_MSG_LOADING_COMPLETE: loading process completed ( message content: Bitmap ) 
	 * FILE_MSG_LOADING_PROGRESS: loading progress percentage ( message content: FsDirectoryEntry ) 
	 * FILE_MSG_DATA_UPDATED: SD card data has been updated 
	 * 
	 */
	public static final int FILE_MSG_LOADING_COMPLETE = 0 ;
	public static final int FILE_MSG_LOADING_PROGRESS = 1 ;
	public static final int FILE_MSG_DATA_UPDATED = 2 ;
	/**
	 * arg1 holds the exception code; obj holds the entry, or the error text when the code is 1002.
	 */
	public static final int FILE_MSG_LOADING_ERROR = 3 ;
	/**
	 * arg1 is 1 when streaming is accepted and 0 otherwise; obj is the checked entry.
	 */
	public static final int FILE_MSG_VIDEO_STREAMING_CAPABILITY = 4 ;
	/**
	 * obj holds the scanned FsDirectory passed to onScanNewFile.
	 */
	public static final int FILE_MSG_FILE_SCAN = 5 ;
	public static final int FILE_MSG_LOADING_FAIL = 6 ;
	
	
	
	public static HashMap dataMap = new HashMap();
	public static ArrayList images = new ArrayList() ;	

	public static long startTime = 0L ;
	
	/**
	 * Extensions compared case-insensitively against the text after a name's last dot; RAW names
	 * also pass through RawParser in isSupportedImageType.
	 */
	private static final String[] SUPPORTED_IMAGE_TYPE = { "JPG" , "BMP" , "PNG" , "RAW" } ;
	private static final String[] SUPPORTED_MUSIC_TYPE = { "MP3" , "WAV" } ;
	private static final String[] SUPPORTED_VIDEO_TYPE = {"AVI" , "RMVB" , "MKV" , "FLV" , "MOV" , "MP4" , "WMV", "M4V", "3GP", "3G2", "M2T", "MTS", "M2TS", "M2V", "TS"} ;
	
	/**
	 * Holds the same fifteen extensions as SUPPORTED_VIDEO_TYPE, so isSupportedVideoType and
	 * isSupportedStreamingVideo currently agree on every name.
	 */
	private static final String[] SUPPORTED_STREAMING_VIDEO = {"AVI" , "RMVB" , "MKV" , "FLV" , "MOV" , "MP4" , "WMV", "M4V", "3GP", "3G2", "M2T", "MTS", "M2TS", "M2V", "TS"} ;
	private static final String[] SUPPORTED_MISC_TYPE = {"DOC" , "DOCX" , "TXT" , "PDF" , "PPT" , "PPTX" , "XLS" , "XLSX"} ;
	
	
	public final float FileListCnt = 10 ;
	
	public boolean receiveNewData = false ;
	public boolean bDEVICE_READY = false ;
	public DisplayMetrics displayMetrics ;
	
	/**
	 * Cache for getLastWriteDateTime: the flag is set once a nonzero write time has been read from
	 * the manager.
	 */
	private boolean getFirstWriteTime = false ;
	private long firstWriteTime = 0L ;

	/**
	 * Private so that only startSDCard creates instances; registers this object with the manager
	 * for device, file-load and video callbacks, so all events flow back through the on* methods
	 * below.
	 */
	private DxtWiFi( Context context ) {
		manager = WiFiSDManager.getInstance( context );
		manager.addDeviceListener(this);
		manager.addFileLoadListener(this);
		manager.addVideoFileListener(this) ;
	}

	/**
	 * Cleared by closeDevice; most methods dereference it without a check, so they need
	 * startSDCard to have run since the last closeDevice.
	 */
	private WiFiSDManager manager = null;
	/**
	 * Handler lists by topic: directory events, file events, no-packet events and login/device
	 * status. Duplicates are allowed, and a handler added twice receives each message twice.
	 */
	private ArrayList directoryHandlers = new ArrayList();
	private ArrayList fileHandlers = new ArrayList();
	private ArrayList devHandlers = new ArrayList();
	private Handler infoHandler = null;
	private ArrayList loginHandler = new ArrayList();
	private Handler formatHandler = null;
	private Handler deleteHandler = null;
	private Handler logodisplayHandler = null ;
	
	private static final String dxtLibInfo = "version 1.0, U-driver" ;
	/**
	 * Maps an entry to the handler given to loadImage or loadFile; the mapping is removed on
	 * completion or error, but not on progress.
	 */
	private HashMap fileToHandler = new HashMap() ;
	
	/**
	 * The context is used only when a new instance is built; an existing instance whose manager is
	 * still set is kept as is.
	 */
	public static void startSDCard( Context context ) {
		
				if( sdCard == null ) {
					sdCard = new DxtWiFi( context );
				}
				else {
					if( sdCard.manager == null ) {
						sdCard = null ;
						sdCard = new DxtWiFi( context );
					}
				}
	}

	/**
	 * Each login handler receives DEVICE_FOUND with the SdDevice in obj.
	 */
	@Override
	public void onDeviceFound(SdDevice dev) {
		for(Iterator iter = loginHandler.iterator(); iter.hasNext();) {
			Handler handler = (Handler)iter.next();
			Message msg = handler.obtainMessage(DEVICE_FOUND, dev);
			handler.sendMessage(msg);
		}
	}

	/**
	 * The ready flag is set after notifying, so checkDEVICE_READY can replay DEVICE_READY to
	 * handlers registered later.
	 */
	public void onFileSystemConstructed() {
		for(Iterator iter = loginHandler.iterator(); iter.hasNext();) {
			Handler handler = (Handler)iter.next();
			Message msg = handler.obtainMessage(DEVICE_READY);
			handler.sendMessage(msg); 
		}
		bDEVICE_READY = true ;
	}
	
	/**
	 * Re-sends DEVICE_READY to every current login handler once the file system has been built;
	 * before that it sends nothing.
	 */
	public void checkDEVICE_READY() {
		if( bDEVICE_READY ) {
			for(Iterator iter = loginHandler.iterator(); iter.hasNext();) {
				Handler handler = (Handler)iter.next();
				Message msg = handler.obtainMessage(DEVICE_READY);
				handler.sendMessage(msg); 
			}			
		}
	}

	@Override
	public void onDirectoryReady(FsDirectoryEntry dir) {
		DXTdebug.debug_GetDir( "Running: size:" + directoryHandlers.size() ) ;
		for(Iterator iter = directoryHandlers.iterator(); iter.hasNext();) {
			Handler handler = (Handler)iter.next();
			Message msg = handler.obtainMessage(DIRECTORY_MSG_READY, dir);
			handler.sendMessage(msg);
		}
	}
	
	@Override
	public void onRootDirectoryReady( FsDirectory rootDirectory ) {
		DXTdebug.debug_trace( "DXT: " + "onRootDirectoryReady," + "rootDirectory=" + rootDirectory ) ;
		for(Iterator iter = directoryHandlers.iterator(); iter.hasNext();) {
			Handler handler = (Handler)iter.next();
			Message msg = handler.obtainMessage(DIRECTORY_MSG_ROOT_READY, rootDirectory);
			handler.sendMessage(msg);
		}
	}

	@Override
	public void onDeviceError(int exceptionCode, String errorMessage) {
		// code 101 is reported as DEVICE_ERROR, code 102 as UNFORMATTED_ERROR
		for(Iterator iter = loginHandler.iterator(); iter.hasNext();) {
			Handler handler = (Handler)iter.next();
			Message msg = null ;
			// Codes other than 101 and 102 send nothing.
			if( exceptionCode == 101 ) {
				msg = handler.obtainMessage( DEVICE_ERROR , errorMessage ) ;
				handler.sendMessage(msg);
			}
			else if( exceptionCode == 102 ) {
				msg = handler.obtainMessage( UNFORMATTED_ERROR , errorMessage ) ;
				handler.sendMessage(msg);				
			}			
		}
	}

	/**
	 * A handler mapped for this entry gets the bitmap alone; loads not started through loadImage
	 * or loadFile are broadcast to every file handler instead.
	 */
	public void onFileLoaded(FsDirectoryEntry file , Bitmap image , ByteBuffer buf) { 

		DXTdebug.debug_trace( "DXT: " + "	onFileLoaded:" + file.getName() );
		
		Handler handler = (Handler) fileToHandler.get( file ) ;
		if( handler != null ) {
			DXTdebug.debug_trace( "DXT: " + "	handler:" + handler ) ;
			Message msg = handler.obtainMessage( FILE_MSG_LOADING_COMPLETE , image );			
			handler.sendMessage(msg);
			// Removed after sending, so a later load of the same entry needs a new registration
			// through loadImage or loadFile.
			fileToHandler.remove( file ) ;
		}
		else {
			for(Iterator iter = fileHandlers.iterator(); iter.hasNext();) {
				handler = (Handler)iter.next();
				DXTdebug.debug_trace( "DXT: " + "	handler:" + handler.toString() ) ;
				Message msg = handler.obtainMessage( FILE_MSG_LOADING_COMPLETE , image );			
				handler.sendMessage(msg);
			}			
		}		
	}


	public void onFileLoading(FsDirectoryEntry file, long current,
			float percentage) {
		
		Handler handler = (Handler) fileToHandler.get( file ) ;
		// Progress is stored on the entry before dispatch, whether or not a handler is mapped, so
		// the entry always holds the latest byte count.
		file.setProgress(current);
		if( handler != null ) {
			// arg1 is the byte count cast to int, which keeps only the low 32 bits, so counts
			// above 2147483647 arrive altered; arg2 is percentage times 100, truncated, so 0.425
			// becomes 42.
			Message msg = handler.obtainMessage( FILE_MSG_LOADING_PROGRESS, (int)current, (int)(percentage * 100), file);
			handler.sendMessage(msg);
		}
		else {
			for(Iterator iter = fileHandlers.iterator(); iter.hasNext();) {
				handler = (Handler)iter.next();
				Message msg = handler.obtainMessage( FILE_MSG_LOADING_PROGRESS, (int)current, (int)(percentage * 100), file);
				handler.sendMessage(msg);
			}			
		}		
	}
	
	/**
	 * Only a mapped handler is told of an error; errors for unmapped entries are not broadcast,
	 * and the mapping is dropped after sending.
	 */
	public void onFileLoadingError(FsDirectoryEntry file, int exceptionCode, String errorMessage) {
		
		Handler handler = (Handler) fileToHandler.get( file ) ;
		if( handler != null ) {
			Message msg = handler.obtainMessage( FILE_MSG_LOADING_ERROR, exceptionCode , 0, file);
			// error code 1002 carries the error message instead of the entry
			if( exceptionCode == 1002 ) {
				msg = handler.obtainMessage( FILE_MSG_LOADING_ERROR, exceptionCode , 0, errorMessage );
			}
			handler.sendMessage(msg);		
			fileToHandler.remove( file ) ;
		}
	}
	

	@Override
	public void onThumbnailImageLoaded( FsDirectoryEntry fileToLoad , Bitmap thumbnailImage ) {	
		DXTdebug.debug_read( "DXT: " + "thumbNailImageReady: file=" + fileToLoad.getName() ) ;
		// A null thumbnail is only logged; no message is sent.
		if( thumbnailImage == null ) {
			DXTdebug.debug_read( "DXT: " + "	thumbnailImage=null" ) ;
		}
		else {
			DXTdebug.debug_read( "DXT: " + "	thumbnailImage=(" + thumbnailImage.getWidth() + "x" + thumbnailImage.getHeight() + ")" ) ;
			// A single map instance with keys "file" and "image" is shared by every directory
			// handler's message.
			HashMap hmap = new HashMap() ;
			hmap.put( "file" , fileToLoad ) ;
			hmap.put( "image" , thumbnailImage ) ;
			
			for( Iterator iter = directoryHandlers.iterator() ; iter.hasNext();) {
				Handler handler = ( ( Handler ) iter.next() ) ;
				Message msg = handler.obtainMessage( DIRECTORY_MSG_THUMBNAIL , hmap ) ;
				handler.sendMessage( msg ) ;
			}
		}
	}
	
	public void onSDDataUpdated() {
		DXTdebug.debug_newdataIn( "DXT: " + "onSDDataUpdated()");
		
		for( Iterator iter = fileHandlers.iterator() ; iter.hasNext();) {
			Handler handler = ( ( Handler ) iter.next() ) ;
			DXTdebug.debug_newdataIn( "DXT: " + "onSDDataUpdated, handler=" + handler ) ;
			Message msg = null ;
			// Each send is guarded separately, so an exception for one handler does not stop
			// delivery to the rest.
			try	{
				msg = handler.obtainMessage( FILE_MSG_DATA_UPDATED ) ;
				handler.sendMessage( msg ) ;
			}
			catch ( Exception e ) {
				e.printStackTrace();
			} 
		}
	}	
	
	public void onScanNewFile( FsDirectory newScanDir )	{
		for( Iterator iter = fileHandlers.iterator() ; iter.hasNext();) {
			Handler handler = ( ( Handler ) iter.next() ) ;
			DXTdebug.debug_newdataIn( "DXT: " + "onScanNewFile, handler=" + handler ) ;
			Message msg = null ;
			try	{
				msg = handler.obtainMessage( FILE_MSG_FILE_SCAN , newScanDir ) ;
				handler.sendMessage( msg ) ;
			}
			catch ( Exception e ) {
				e.printStackTrace();
			} 
		}				
	}
	
	
	
	/**
	 * Sent only when an info handler is set; otherwise the WiFiInfo is dropped.
	 */
	public void onWiFiInfoReceived(WiFiInfo wifiInfo) {
		if( infoHandler != null ) {
			Message msg = infoHandler.obtainMessage(INFO_MSG_READY, wifiInfo);
			infoHandler.sendMessage(msg);
		}
	}
	
	public void onAutehenticateResult( int result ) {
		for(Iterator iter = loginHandler.iterator(); iter.hasNext();) {
			Handler handler = (Handler)iter.next();
			// arg1 carries the authentication result and arg2 is 0.
			Message msg = handler.obtainMessage( LOGIN_RESULT, result , 0);
			handler.sendMessage(msg);
		}
	}	
	
	public void onWiFiOPModeChanged() {
		if( infoHandler != null ) {
			Message msg = infoHandler.obtainMessage(OP_MODE_CHANGED);
			infoHandler.sendMessage(msg);
		}		
	}
	
	public void onAddFileResult( FsDirectoryEntry targetFileEntry ) {
		DXTdebug.debug_trace( "DXT: " + "	onAddFileResult:" + targetFileEntry.getName() );
		for(Iterator iter = directoryHandlers.iterator(); iter.hasNext();) {
			Handler handler = (Handler)iter.next();
			Message msg = handler.obtainMessage( DIRECTORY_MSG_ADDFILE_RESULT , targetFileEntry ) ;
			handler.sendMessage(msg);
		}
	}
	
	public void onFileWriteDone( FsFile file )	{
		DXTdebug.debug_trace( "DXT: " + "	onFileWriteDone:" + file );
		for( Iterator iter = directoryHandlers.iterator(); iter.hasNext();) {
			Handler handler = (Handler)iter.next();
			Message msg = handler.obtainMessage( DIRECTORY_MSG_WRITE_FILE_DONE , file ) ;
			handler.sendMessage(msg);
		}		
	}
	
	public void onFileWriteError( int exceptionCode , String errorMessage )	{
		DXTdebug.debug_trace( "DXT: " + "	onFileWriteError:" + errorMessage );
		for( Iterator iter = directoryHandlers.iterator(); iter.hasNext();) {
			Handler handler = (Handler)iter.next();
			Message msg = handler.obtainMessage( DIRECTORY_MSG_WRITE_FILE_ERROR, exceptionCode , 0 , errorMessage ) ;
			handler.sendMessage(msg);
		}		
	}		
	
	/**
	 * An IOException from the manager is printed and not rethrown, so the caller gets no failure
	 * signal from this call.
	 */
	public void start(String username, String passcode, String folder) { 
		try {
			manager.start(username, passcode, folder);
		} catch(IOException ex) {
			ex.printStackTrace();
		}
	}
	
	public void updateFolder( String folder ) {
		manager.updateFolder( folder ) ;
	}
	
	public String getFolder() {
		return manager.getFolder() ;
	}
	
	public void authenticate( String username, String passcode ) {
		manager.authenticate( username, passcode ) ;
	}

	public void setMyIp(String myIp) {
		manager.setMyIp(myIp);
	}
	
	public String getMyIp() {
		return manager.getMyIp() ;
	}

	/**
	 * Returns null when no device is attached or the manager throws IOException; getFreeSpace
	 * polls this to wait for the file system.
	 */
	public FsDirectory getRootDirectory() {
		FsDirectory dir = null;
		if(manager.device != null) {
			try {
				dir = manager.getRootDirectory();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return dir;
	}

	public void addDirectoryHandler(Handler handler) {
		directoryHandlers.add(handler);
	}

	public void addFileHandler(Handler handler) {
		DXTdebug.debug_trace( "DXT: " + "addFileHandler:" + handler);
		fileHandlers.add(handler);
	}
	
	public void addDevHandler( Handler handler ) {
		devHandlers.add( handler ) ;
	}

	public void setInfoHandler(Handler handler) {
		infoHandler = handler;
	}

	public void addLoginHandler(Handler handler) {
		loginHandler.add(handler);
	}

	public void removeLoginHandler(Handler handler) {
		loginHandler.remove(handler);
	}

	public void removeDevHandler( Handler handler )	{
		devHandlers.remove( handler ) ;
	}
	
	
	public void removeDirectoryHandler(Handler handler) {
		directoryHandlers.remove(handler);
	}

	public void removeFileHandler(Handler handler) {
		DXTdebug.debug_trace( "DXT: " + "removeFileHandler:" + handler);
		fileHandlers.remove(handler);
	}

	public void removeInfoHandler() {
		infoHandler = null;
	}

	
    public void getDirectory( FsDirectoryEntry target )
	{
		manager.getDirectory( target ) ;
	}
    
    public FsDirectoryEntry addDirectory( FsDirectory parent, String dirName ) throws IOException
	{
    	return manager.addDirectory( parent, dirName ) ;
	}
    
    public FsDirectoryEntry addFile( FsDirectory parent, String targetFileName, File outputPath ) throws IOException
	{
    	return manager.addFile( parent, targetFileName, outputPath ) ;
	}
    
    public void removeEntry( FsDirectoryEntry entry )
	{
    	manager.removeEntry( entry ) ;
	}
    
    /**
     * Requires both a device and its file system to be present.
     */
    public void flush() throws IOException
	{
    	manager.device.fileSystem.flush() ;
	}
    
	public void WriteDataToFile( FsFile outputFile , long offset , ByteBuffer buf ) throws IOException {
		manager.writeDataToFile( outputFile , offset , buf ) ;		
	}

	
    public void cancelDirectoryReading(	FsDirectoryEntry directory )
    {
    	manager.cancelDirectoryReading( directory ) ;
    }
    
	public void loadThumb(FsDirectoryEntry file) {
		manager.loadThumb(file);
	}
	

    /**
     * The handler is mapped before the load starts, so callbacks arriving during the load can find
     * it; the static dataMap is cleared first.
     */
    public void loadImage( FsDirectoryEntry imageFile , Handler imageHandler , int windowWidth , int windowHeight ) {
		dataMap.clear();
		fileToHandler.put( imageFile , imageHandler ) ;
		manager.loadImage( imageFile , windowWidth , windowHeight ) ;		
	}    
	

    public void cancelFileLoading( FsDirectoryEntry file )
    {
    	manager.cancelFileLoading( file ) ;
    }
    
	/**
	 * Any exception from the manager is printed only, and the mapping added just before it stays
	 * in place.
	 */
	public void loadFile(FsDirectoryEntry file, Handler fileHandler , long size ) {
		try	{
			fileToHandler.put( file , fileHandler ) ;
			manager.loadFile( file , size ) ;
		}
		catch ( Exception e ) {
			e.printStackTrace();
		} 
	}
	
	public void loadNewShotImage( int windowWidth , int windowHeight ) {
		DXTdebug.debug_trace( "DXT: " + "DxtWiFi:loadNewShotImage") ;
        manager.loadNewShotImage( windowWidth , windowHeight ) ;
	}
	
	public void loadNewReceiveFile() {
		manager.loadNewReceiveFile() ;
	}
	
	public void SwapWiFiOPMode( 
			boolean isEnabled, int wifi_op_mode) 
	{
		manager.swapWiFiOPMode( isEnabled , wifi_op_mode ) ;
	}
	
	public void enablePollingWSD( boolean enable )
	{
		manager.enablePollingWSD( enable ) ;
	}
	
	/**
	 * The extension is the text after the last dot, or the whole string when there is no dot:
	 * "IMG_01.jpg" yields "jpg", which matches JPG, and "a.JPG.txt" yields "txt". Names that fail
	 * the list are still accepted if RawParser reports a RAW file.
	 */
	public static boolean isSupportedImageType(String type)
	{
		
    	String extension = type.substring(type.lastIndexOf('.') + 1);
    	
    	for (int i = 0; i < SUPPORTED_IMAGE_TYPE.length; ++i) 
    	{
    		if (extension.equalsIgnoreCase(SUPPORTED_IMAGE_TYPE[i])) 
    		{
    			return true;
    		}
    	}

    	if( isSupportedRAWType( type ) ) 
    	{
    		return true ;
    	}
    	
    	return false;
	}
	
	public static boolean isSupportedRAWType( String type ) {
		return RawParser.isRawFile( type ) ;
	}

	/**
	 * Same extension matching as isSupportedImageType, against the music list only.
	 */
	public static boolean isSupportedMusicType(String type)
	{
		
    	String extension = type.substring(type.lastIndexOf('.') + 1);
    	
    	for (int i = 0; i < SUPPORTED_MUSIC_TYPE.length; ++i) 
    	{
    		if (extension.equalsIgnoreCase(SUPPORTED_MUSIC_TYPE[i])) 
    		{
    			return true;
    		}
    	}
    	
    	return false;
	}	

	/**
	 * Same extension matching against the video list.
	 */
	public static boolean isSupportedVideoType(String type)
	{
		
    	String extension = type.substring(type.lastIndexOf('.') + 1);
    	
    	for (int i = 0; i < SUPPORTED_VIDEO_TYPE.length; ++i) 
    	{
    		if (extension.equalsIgnoreCase(SUPPORTED_VIDEO_TYPE[i])) 
    		{
    			return true;
    		}
    	}
    	
    	return false;	
	}
 
	/**
	 * Same extension matching against the streaming list.
	 */
	public static boolean isSupportedStreamingVideo(String type)
	{
		
    	String extension = type.substring(type.lastIndexOf('.') + 1);
    	
    	for (int i = 0; i < SUPPORTED_STREAMING_VIDEO.length; ++i) 
    	{
    		if (extension.equalsIgnoreCase(SUPPORTED_STREAMING_VIDEO[i])) 
    		{
    			return true;
    		}
    	}
    	
    	return false;
	}
	
 
	/**
	 * Same extension matching against the document list.
	 */
	public static boolean isSupportedMiscType(String type)
	{
		
    	String extension = type.substring(type.lastIndexOf('.') + 1);
    	
    	for (int i = 0; i < SUPPORTED_MISC_TYPE.length; ++i) 
    	{
    		if (extension.equalsIgnoreCase(SUPPORTED_MISC_TYPE[i])) 
    		{
    			return true;
    		}
    	}
    	
    	return false;
	}
	
	
		
	/**
	 * Returns "" when no device is attached or when reading the label throws, including a failed
	 * cast to FatFileSystem.
	 */
	public String getVolumeLabel() {
		if(manager.device == null ) return "";
		String str = "";
		try {
			str = ((FatFileSystem)manager.device.fileSystem).getVolumeLabel();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return str;
	}	
	
	public String getFatType() {
		if(manager.device == null ) return "";
		
		String fatType = "";
		try {
			FatType type;
	        // When the device has exFAT mounted, the file system is reported as exFAT without
	        // querying FatFileSystem.
	        if( manager.device.exFatMounted ) {
	        	fatType = "exFAT" ;
	        }
	        else {
	        	type = ((FatFileSystem)manager.device.fileSystem).getFatType();
	        	
	        	// A FAT type other than these three leaves the result as "".
	        	if( type == FatType.FAT12 ) {
	        		fatType = "FAT12" ;
	        	}
	        	else if( type == FatType.FAT16 ) {
	        		fatType = "FAT16" ;
	        	}
	        	else if( type == FatType.FAT32 ) {
	        		fatType = "FAT32" ;
	        	}	
	        }
		} catch (Exception e) {
			e.printStackTrace();
		}
		return fatType;
	}
	
	/**
	 * Returns 0 when no device is attached or the size query throws.
	 */
	public long getCapacity() {
		if(manager.device == null) return 0L ;
		
		long capacity = 0L ;
		try {
			capacity = manager.device.getSizeInBytes() ;			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return capacity;
	}		
	
	public long getFreeSpace() {
		if(manager.device == null) return 0L ;
		long freeSpace = 0L ;
		try {
			// Blocks the calling thread, polling once per second for up to 120 s, until a root
			// directory is readable or the device is dropped. Avoid calling this from the UI thread.
			if( manager.device.fileSystem == null ) {
				// wait until the file system is available
				int n = 120 ;
				// Because the pre-decrement runs before the test, this loop allows at most 119
				// one-second sleeps before it gives up.
				while( getRootDirectory() == null && manager.device != null && --n > 0 ) {
					DXTdebug.debug_brian( "Wait fs!!!" ) ;
					Thread.sleep( 1000 ) ;
				}
			}
		    // If the wait ended without a file system, or the device was dropped, this dereference
		    // throws, the exception is caught, and 0 is returned.
		    freeSpace = manager.device.fileSystem.getFreeSpace() ; 			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return freeSpace ;
	}	
		
	/**
	 * These accessors return the named device fields as given, or "" when no device is attached.
	 */
	public String getMacAddress() {
		if(manager.device == null ) return "";
		return manager.device.getDeviceName();
	}	
	
	public String getIP() {
		if(manager.device == null ) return "";
		return manager.device.getAddress();
	}		
		
	public String getFirmwareVersion() {
		if(manager.device == null ) return "";
		return manager.device.getSsid();
	}		

	public String getSubVersion() {
		if(manager.device == null ) return "";
		return manager.device.getFirmwareVersion();
	}		

	public void getWifiInfo() {
		 manager.getWifiInfo() ;
	}
	
	public void updateWiFiInfo( WiFiInfo wifi ) {
		manager.updateWiFiInfo( wifi ) ;
	}
	
	/**
	 * streaming related function
	 */
	public void checkVideoStreamability( FsDirectoryEntry fileToLoad )
	{
		manager.checkVideoStreamability( fileToLoad ) ;
	}
	
	public void onStreamingModeCallback( FsDirectoryEntry fileToLoad, boolean isAcceptByStreaming ) {
		for( Iterator iter = fileHandlers.iterator() ; iter.hasNext();) {
			Handler handler = ( ( Handler ) iter.next() ) ;
			// arg1 is 1 when the file is accepted for streaming and 0 otherwise.
			Message msg = handler.obtainMessage( FILE_MSG_VIDEO_STREAMING_CAPABILITY , ( isAcceptByStreaming ? 1 : 0 ) , 0 , fileToLoad ) ;
			handler.sendMessage( msg ) ;
		}
	}
	
	public boolean isCardConnected()
	{
		if( manager.device == null ) return false ;
		return true ;
	}
	
	public boolean isFileSystemReady()
	{
		if( (manager.device == null) || (manager.device.fileSystem == null) ) return false ;
		return true ;
	}
	
	public void writeFileTo( 
			OutputStream outputStream ,
			FsDirectoryEntry file ,
			long offset ,
			long length
			) throws IOException
	{
		manager.writeFileTo( outputStream , file , offset , length ) ;
	}
	
	/**
	 * After this call, any method on this instance that uses the manager fails except isAPMode;
	 * startSDCard sees the null manager and builds a fresh instance.
	 */
	public void closeDevice() {
		manager.closeDevice() ;
		manager = null ;
	}
	
	public void setUserAccount( String user , String pwd ) {
		manager.setUserAccount( user , pwd ) ;
	}
	
	
	/**
	 * Null-safe at both levels; it returns the device's auto-reconnect flag when a device is
	 * present.
	 */
	public boolean isAPMode() {
		if ( manager == null ) {
			return false ;
		}
		else {
			if ( manager.device == null ) {
				return false ;
			}
			else {
				return manager.device.isAutoReconnect() ;
			}
		}
	}	
	
	public void writeFileTo( OutputStream outputStream , String path , long serialNumber ) throws IOException {
		manager.writeFileTo( outputStream , path , serialNumber ) ;
	}
	
	public boolean	writeDataStart() {
		return WiFiSDManager.startWriteData() ;
	}
	
	public void writeDataStop() {
		WiFiSDManager.stopWriteData() ;
	}
	
	public void fileUploaded( FsDirectory uploadDir ) {
		for( Iterator iter = directoryHandlers.iterator() ; iter.hasNext() ; ) {
			Handler handler = ( Handler ) iter.next() ;
			Message msg = handler.obtainMessage( DIRECTORY_MSG_FILE_UPLOADED , uploadDir ) ;
			handler.sendMessage( msg ) ;
		}
	}
	
	public void setWriteFileStartTime( long currentVideoStartTime ) {
		// truncate to whole seconds
		currentVideoStartTime = ( currentVideoStartTime / 1000 ) * 1000 ;
		manager.setWriteFileStartTime( currentVideoStartTime ) ;
	}
	
	/**
	 * The first call reads the manager's write time; if that is 0, the current clock is used and
	 * the flag stays false, so the next call tries the manager again. With isBroadTime, the cached
	 * first time is written back to the manager and returned; otherwise the manager's current
	 * value is returned.
	 */
	public long getLastWriteDateTime( boolean isBroadTime ) {
		long broadCastTime = 0L ;
		if(!getFirstWriteTime) {
			getFirstWriteTime = true ;
			firstWriteTime = manager.getWriteTime() ;
			if( firstWriteTime == 0L ) {
				firstWriteTime = System.currentTimeMillis() ;
				getFirstWriteTime = false ;
			}
		}
			
		if( isBroadTime ) {
	        broadCastTime = firstWriteTime ;
	        manager.setWriteTime( broadCastTime ) ;
	    }
	    else {
	        broadCastTime = manager.getWriteTime() ;
	    }	
	    return broadCastTime ;
	}
	
	public void setDisplayMetrics( DisplayMetrics metrics ) {
		displayMetrics = metrics ;
	}
	
	public DisplayMetrics getDisplayMetrics() {
		return displayMetrics ;
	}
	

	public void chkPreWriteStatus() {
		try {
			manager.checkPreWriteStatus() ;
		}
		catch ( Exception e ) {
			e.printStackTrace() ;
		}
	}
	
	
	/**
	 * Works through the shared sdCard rather than this instance; the write time is pushed to the
	 * manager before the load of newly received files starts.
	 */
	public void getNewFile() {
		sdCard.getLastWriteDateTime( true ) ;
		sdCard.loadNewReceiveFile() ;
	}
	
	public boolean compareDirectory( FsDirectory ver1 , FsDirectory ver2 ) {
		return manager.compareDirectory( ver1 , ver2 ) ;
	}


	@Override
	public void onNoReceivePacket( boolean isAPmode ) {
		DXTdebug.debug_autoConnect( "Running" ) ;
		for( Iterator iter = devHandlers.iterator() ; iter.hasNext() ; ) {
			Handler handler = ( Handler ) iter.next() ;
			DXTdebug.debug_autoConnect( "Running1" ) ;
			Message msg = null ;
			try	{
				// The message code is 1 in AP mode and 0 otherwise, with no content.
				msg = handler.obtainMessage( isAPmode ? 1 : 0 ) ;
				handler.sendMessage(msg);
			}
			catch ( Exception e ) {
				e.printStackTrace() ;
			} 
		}		
	}		
	
	
	public boolean getRootDirectoryReady() {
		return manager.isRootDirectoryReady() ;
	}
	
	public void setLogoDisplayHandler( Handler inputHandler ) {
		logodisplayHandler = inputHandler ;
		DXTdebug.debug_logodisplay( "running done!!" ) ;
	}
	
	public void removeLogoDisplayHandler() {
		logodisplayHandler = null ;
	}
	
	@Override
	public void onDisplayLogo(byte[] data ) {
		// Decoding happens before the handler check; undecodable bytes give a null bitmap, which
		// is still forwarded, and null data throws on its length.
		Bitmap bitmap = BitmapFactory.decodeByteArray( data , 0 , data . length ) ;
		DXTdebug.debug_logodisplay( "logodisplayHandler : " + logodisplayHandler ) ;
		if( logodisplayHandler != null ) {
			Message msg = logodisplayHandler.obtainMessage( 1 , bitmap ) ;
			logodisplayHandler.sendMessage( msg ) ;
		}
	}
	
	public boolean	isSupportLogo() {
		return manager.isSupportLogo() ;
	}
	
	public void	clearBuffer() {
		manager.clearBuffer() ;
	}
	
	public FileSizeInfo calculateFileUseSize( String path , long fileSize ) {
		return manager.calculateFileUseSize( path , fileSize ) ;
	}	
	
	public long getFreeSize() {
		return manager.getFreeSize() ;
	}
	
	public void setFormatHandler( Handler inputHandler ) {
		formatHandler = inputHandler ;			
	}
	public void clrFormatHandler() {
		this.formatHandler = null ;
	}
	
	public void setdeleteHandler( Handler inputHandler ) {
		deleteHandler = inputHandler ; 			
	}
	public void clrDeleteHandler() {
		deleteHandler = null ;
	}

	@Override
	public void onFormatResult( int cmdid , int result , int detailCode ) {
		
		if( formatHandler != null ) {
			// what is the command id, arg1 the result and arg2 the detail code.
			Message msg = formatHandler.obtainMessage( cmdid , result , detailCode );
			formatHandler.sendMessage(msg); 
		}
	}

	@Override
	public void onDeleteFileResult(  int cmdid , int result , int detailCode ) {
		if( deleteHandler != null ) {
			// Only the command id reaches the handler; both args are sent as 0.
			Message msg = deleteHandler.obtainMessage( cmdid , 0 , 0 );
			deleteHandler.sendMessage(msg); 
		}
	}

	public void formatSDCard() {
		manager.formatSDCard() ;
	}
	
	public void deleteFile( FsDirectoryEntry file_dir ) {
		manager.deleteFile( file_dir ) ;
	}
	
	public void	enableWifiNetWork() {
		manager.enableWifiNetWork( true ) ;
	}	
	
	/**
	 * Delegates to RawParser for the JPEG name derived from a RAW path.
	 */
	public static String RAWtoJPG( String rawPath ) {
		return RawParser.toJpgName( rawPath ) ;
	}

	public static String getLibVersionInfo() {
		return dxtLibInfo ; 
	}
}
