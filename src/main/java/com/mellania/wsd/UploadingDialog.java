/*
 * Copies files chosen on the phone onto the card reached through DxtWiFi.sdCard, inside a progress
 * dialog. A thread started in onCreate builds CopyFileInfo records in totalCpyInf (the selection
 * first, then every folder depth-first), estimates the clusters the copy needs and compares that
 * with the card's free space. If it fits, startUploading runs uploadFiles on a second thread,
 * which makes a backup folder under the shared folder and walks the records through
 * copyAllFileInFolder, createFolder and createFile. Each chunk createFile writes blocks on a lock
 * condition until DirectoryEventHandler delivers the driver's write result. UI work goes through
 * UploadEventHandler and setTextHandler, which reach the dialog through the static workingDialog,
 * and the copy loops poll the canceled and completed flags to stop early.
 */
package com.mellania.wsd;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.storage.StorageManager;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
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
import com.peldenex.wifi.api.FileSizeInfo;
import com.peldenex.wifi.api.ImageHelper;

import de.waldheinz.fs.FsDirectory;
import de.waldheinz.fs.FsDirectoryEntry;
import de.waldheinz.fs.FsFile;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The dialog is its own dismiss listener, so onDismiss cleanup runs however it closes.
 * PREF_LOCAL_PATH and DEFAULT_LOCAL_PATH are used unqualified and are not declared in this class,
 * so they come from WiFiSDConfiguration.
 */
public class UploadingDialog extends Dialog implements DialogInterface.OnDismissListener,
		WiFiSDConfiguration {

	private static final int SUPPORT_DELETE_FILE = 0;

	/**
	 * The static handler classes and the dialog callbacks reach the live instance through this
	 * field. The constructor overwrites it, so the most recently built dialog receives every
	 * driver and UI message.
	 */
	private static UploadingDialog workingDialog;
	/**
	 * Used only in single-photo mode, where the constructor fills it and only element 0 is copied.
	 */
	private ArrayList<String> files = new ArrayList<String>();
	/**
	 * Element 0 holds the top-level selection. Each folder found under it appends one record,
	 * parent before children, and createFolder and getFolderNeedCluster find a folder's record by
	 * matching parentFolderName against the folder's source path.
	 */
	private ArrayList<CopyFileInfo> totalCpyInf = new ArrayList<CopyFileInfo>();

	/**
	 * Sum of the lengths of the files createFile has finished with. It is reset in uploadFiles
	 * before copying starts.
	 */
	private long accumulativeData = 0;
	/**
	 * Set once the copy ends, whether it succeeded or failed, or when the dialog is dismissed. The
	 * copy loop in copyAllFileInFolder stops when it sees this flag, and the dismiss button and
	 * back key only close the dialog after it is set.
	 */
	private boolean completed = false;
	/**
	 * Name of the file being written in the destination folder. On cancel or failure it names the
	 * partial entry to remove, so it is cleared to "" once a file is finished.
	 */
	private String uploadingFileName = null;
	/**
	 * Monitor for the handshake in which the estimating thread waits until setTextHandler has
	 * shown the name of the item being measured.
	 */
	final Object waitDisplayHandler = new Object();
	/**
	 * The copy thread holds this lock for the whole copy so it can await addFileCondition. The
	 * driver callbacks take it briefly to set the result and signal.
	 */
	private final Lock lock = new ReentrantLock();
	/**
	 * Signalled by writeFileDataDone or writeFileError after every chunk handed to
	 * WriteDataToFile.
	 */
	private final Condition addFileCondition = lock.newCondition();
	/**
	 * Byte position of the next chunk in the file being written. It is reset to 0 at the start of
	 * each file.
	 */
	private static long offset;
	private boolean isPhotoViewer = false;

	private boolean singleUploadIsFolder;// 單一上傳的檔案型態是否為資料夾
	private boolean singleFileDirUpload;
	private boolean batchUpload;// 批次上傳
	private int loadingIndex;
	private long loadingLength;
	private long totalLength = 0;
	private boolean canceled = false;
	private Handler directoryHandler;
	private Handler setTextHandler;
	/**
	 * Initial maximum of the total progress bar. The first progress message for each file replaces
	 * it with that file's length.
	 */
	private final int MAXPROGRESS = 1000;
	private final int PROGRESS_MULTIPLE = 10;

	/**
	 * Last error code from the driver. A value of 1 is treated as a full card, and any other
	 * failure as a plain write failure.
	 */
	private int errorCode = -1;
	/**
	 * Cleared before each chunk and set only by writeFileDataDone, so a timeout or an error
	 * callback both leave it false.
	 */
	private boolean isWritten;
	/**
	 * True while a writeDataStart session is open, so uploadFiles does not open a second one.
	 */
	private boolean uDriverWriteEnable = false;// sdCard.writeDataStart success
												// or not

	private List<File> srcFileList;
	/**
	 * One flag per entry of srcFileList marking what the user selected. When it is null the dialog
	 * is in single-photo mode.
	 */
	private boolean[] checkPos;
	private FsDirectory directory;
	private Context context;
	/**
	 * Set once the partial entry of a canceled copy has been removed, so the two removal points in
	 * createFile and copyAllFileInFolder do not both act.
	 */
	private boolean alreadyRemove = false;
	/**
	 * Set when createFile's failure path has already released the lock and stopped the write
	 * session, so uploadFiles does not do either again.
	 */
	private boolean alreadyUnlock = false;
	/**
	 * The local folder named in preferences, under internal storage. A subfolder named "log"
	 * directly inside it is left out of the copy.
	 */
	private String uDriverPath;
	private String internalStoragePath;
	/**
	 * Set on a disc-full write error. It stops the copy loops and skips the final flush in
	 * copyAllFileInFolder.
	 */
	private boolean diskFull = false;
	/**
	 * Number of plain files to copy; folders are not counted. uploadFiles compares the success
	 * count against it, and the progress text uses it as the denominator.
	 */
	private int realTotalCnt;

	/**
	 * Result of the rename prompt: true means use the new name, false means skip the file. The
	 * copy thread waits on this object's monitor until a button sets it.
	 */
	private static AtomicBoolean waitModifyFilenameDone = new AtomicBoolean(
			true);
	/**
	 * True when no checked array was supplied, meaning one photo path from files is copied into a
	 * fixed backup_photo folder and name clashes are resolved by asking the user.
	 */
	private boolean useSinglePhotoCpy;
	private TelephonyManager telephonyManager;
	private PhoneStateListener phoneStateListener;

	/**
	 * Carries the clashing name and the proposed replacement from the copy thread to
	 * setTextHandler, which shows the rename prompt.
	 */
	private class DuplicateNameInfo {
		String orgName;
		String newName;

		public DuplicateNameInfo(String orgName, String newName) {
			this.orgName = orgName;
			this.newName = newName;
		}
	}

	/**
	 * Describes the entries of one source folder, or of the top-level selection, in parallel
	 * arrays indexed 0..totalCnt-1. Counts of folders and files are kept separately, so callers
	 * can skip recursion when folderCnt is 0 and can total files without scanning.
	 */
	private class CopyFileInfo {
		int totalCnt;
		String[] path;
		boolean[] isCpyDone;
		boolean[] isFolder;
		File currentEntry;
		File[] entry;
		String parentFolderName;
		int layer;
		int folderCnt;
		int fileCnt;

		/**
		 * Arrays are sized to cnt up front. createFolderInfo may later lower totalCnt when it
		 * skips entries, leaving the trailing slots unused. folderName is the key other methods
		 * use to find this record.
		 */
		public CopyFileInfo(int cnt, File folder, String folderName) {
			this.totalCnt = cnt;
			path = new String[cnt];
			isFolder = new boolean[cnt];
			entry = new File[cnt];
			isCpyDone = new boolean[cnt];
			folderCnt = 0;
			fileCnt = 0;
			this.currentEntry = folder;
			parentFolderName = folderName;
		}

		/**
		 * Each index must be filled once. Filling one twice would count it twice in folderCnt or
		 * fileCnt.
		 */
		public void addFileInf(int index, boolean isFolder, String path,
				File file) {
			this.path[index] = path;
			this.isFolder[index] = isFolder;
			this.isCpyDone[index] = false;
			if (isFolder == true) {
				folderCnt++;
			} else {
				fileCnt++;
			}
			entry[index] = file;
		}

		/**
		 * Loops use totalCnt as their bound, so only slots below the new count are read.
		 */
		public void modifyTotalFileCnt(int cnt) {
			totalCnt = cnt;
		}
	}

	/**
	 * Sets up the dialog in its "calculating size" state with the thumbnail, progress bar and
	 * percentage hidden, then starts the thread that estimates space and, if the copy fits, starts
	 * it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The context must be an Activity, both for the inflater here and for the AlertDialogs
		// built later.
		LayoutInflater inflater = ((Activity) context).getLayoutInflater();

		// Keeps the screen on during a copy that can take a long time. onDismiss clears the flag.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(inflater.inflate(R.layout.dialog_loading, null));
		setTitle(R.string.upload_title_CalculateSize);
		setCanceledOnTouchOutside(false);
		((ImageView) workingDialog.findViewById(R.id.thumb))
				.setVisibility(View.INVISIBLE);
		((ProgressBar) workingDialog.findViewById(R.id.total_progressing))
				.setVisibility(View.INVISIBLE);
		((TextView) findViewById(R.id.textLoadingIndicator))
				.setVisibility(View.INVISIBLE);

		((TextView) findViewById(R.id.textLoadingFile)).setText("");

		// Created here, so its messages run on the looper of the thread that calls onCreate, which
		// owns the views.
		setTextHandler = new setTextHandler();

		((Button) findViewById(R.id.buttonDismiss))
				.setOnClickListener(new View.OnClickListener() {

					// While the copy runs, the button only raises canceled, which the loops poll.
					// After completion it nulls both handlers so late messages are not sent, then
					// closes the dialog and, unless opened from the photo viewer, the browser
					// activity.
					public void onClick(View arg0) {
						if (!completed) {
							canceled = true;
						} else {
							uploadHandler = null;
							setTextHandler = null;
							dismiss();
							if (isPhotoViewer == false) {
								((LocalStorageBrowser) MainMenu.runningActivity)
										.dismissMe();
							}
						}
					}
				});

		// 監聽電話狀態
		phoneStateListener = new PhoneStateListener() {
			// A ringing or answered call cancels the copy the same way the dismiss button does.
			// Returning to idle does not resume it.
			@Override
			public void onCallStateChanged(int state, String incomingNumber) {
				switch (state) {
				// 來電狀態
				case TelephonyManager.CALL_STATE_RINGING:
					canceled = true;
					break;
				// 通話待機
				case TelephonyManager.CALL_STATE_IDLE:
					break;
				// 通話中
				case TelephonyManager.CALL_STATE_OFFHOOK:
					canceled = true;
					break;
				default:
					break;
				}
				super.onCallStateChanged(state, incomingNumber);
			}
		};
		telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		telephonyManager.listen(phoneStateListener,
				PhoneStateListener.LISTEN_CALL_STATE);

		// The estimate runs off the UI thread because it blocks on waitDisplayHandler for every
		// item and calls the card API.
		new Thread("singleuploadThread") {
			public void run() {
				// Extra clusters for folders the copy must create. It is 3 when the shared folder
				// is missing, 2 in single-photo mode when backup_photo already exists under it,
				// and otherwise 1.
				long clusterNeed = 1;
				String shared = context.getString(R.string.shared_folder);

				FsDirectory rootDirectory = DxtWiFi.sdCard.getRootDirectory();
				if (rootDirectory != null) {
					try {
						FsDirectory dir = null;
						FsDirectoryEntry entry = rootDirectory.getEntry(shared);
						if (entry != null)
							dir = entry.getDirectory();
						if (dir == null) {
							clusterNeed = 3;
						} else if (useSinglePhotoCpy == true
								&& dir.getEntry("backup_photo") != null) {
							clusterNeed = 2;
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				// Below Android M the EXTERNAL_STORAGE variable gives the internal storage root.
				// From M on, getStoragePath asks StorageManager for the first non-removable
				// volume.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
					internalStoragePath = System.getenv("EXTERNAL_STORAGE");
				} else {
					internalStoragePath = getStoragePath(context, false);
				}

				SharedPreferences sharedPrefs = PreferenceManager
						.getDefaultSharedPreferences(context);
				String localPathString = sharedPrefs.getString(PREF_LOCAL_PATH, DEFAULT_LOCAL_PATH);

				// Example: a root of /storage/emulated/0 and a preference of "WSD" give
				// /storage/emulated/0/WSD. createFolderInfo compares folder paths against this
				// value.
				uDriverPath = internalStoragePath + "/" + localPathString;

				// Single-photo mode has one record with one file and no folders, so realTotalCnt
				// is 1.
				if (useSinglePhotoCpy == true) {
					CopyFileInfo originFile = new CopyFileInfo(1, null, "root");
					File file = new File(UploadingDialog.this.files.get(0));
					DXTdebug.debug_brian("copy fileName:"
							+ file.getAbsolutePath());
					originFile.addFileInf(0, false,
							UploadingDialog.this.files.get(0), file);
					totalCpyInf.add(originFile);
					realTotalCnt = 1;
				} else {
					// Two passes are needed: the first counts the checked entries to size the
					// record, and the second fills it in list order so that fileIndex stays dense.
					// For example, checks of [true, false, true] put srcFileList[0] at slot 0 and
					// srcFileList[2] at slot 1.
					int selectedCnt = 0;
					for (int i = 0; i < checkPos.length; i++) {
						if (checkPos[i] == true) {
							selectedCnt++;
						}
					}
					CopyFileInfo originFile = new CopyFileInfo(selectedCnt,
							null, "root");
					int fileIndex = 0;
					for (int i = 0; i < checkPos.length; i++) {
						if (checkPos[i] == true) {
							File file = srcFileList.get(i);
							String name = file.getAbsolutePath();
							originFile.addFileInf(fileIndex,
									file.isDirectory(), name, file);
							fileIndex++;
						}
					}

					totalCpyInf.add(originFile);

					// Each selected folder is expanded depth-first into further records appended
					// to totalCpyInf.
					if (originFile.folderCnt > 0) {
						for (int index = 0; index < originFile.totalCnt; index++) {
							if (originFile.isFolder[index] == true) {
								File file = originFile.entry[index];

								createFolderInfo(file.listFiles().length,
										file, file.getAbsolutePath());
							}
						}
					}

					// Only files are counted, because createFolder returns the number of files
					// copied inside a folder and not the folder itself.
					realTotalCnt = 0;
					for (CopyFileInfo temp : totalCpyInf) {
						realTotalCnt += temp.fileCnt;
					}

				}

				// The estimate starts from the top-level record; getFolderNeedCluster recurses
				// into folder records from there.
				CopyFileInfo temp = totalCpyInf.get(0);
				clusterNeed += getAllFileNeedClusterInFolder(temp);
				DXTdebug.fileLog_exFatWr("copy need cluster:" + clusterNeed
						+ ", free cluster is :" + DxtWiFi.sdCard.getFreeSize());
				DXTdebug.debug_brian("copy need cluster:" + clusterNeed
						+ ", free cluster is :" + DxtWiFi.sdCard.getFreeSize());

				// Cancel during the estimate sends code 5, which calls uploadComplete; since
				// canceled is set, that closes the dialog.
				if (canceled == true) {
					Message message = setTextHandler.obtainMessage(5);
					setTextHandler.sendMessage(message);

				} else {
					// An estimate equal to the free count is also refused. For example, 500 needed
					// against 500 free shows the not-enough-space message and copies nothing.
					if (clusterNeed >= DxtWiFi.sdCard.getFreeSize()) {
						Message message = setTextHandler.obtainMessage(3);
						setTextHandler.sendMessage(message);
					} else {
						// Totals the bytes of every file in every record.
						totalLength = 0;
						for (CopyFileInfo file : totalCpyInf) {
							for (int i = 0; i < file.totalCnt; i++) {
								if (file.isFolder[i] == false) {
									File uploadFile = new File(file.path[i]);
									totalLength += uploadFile.length();
								}
							}
						}
						Message message = setTextHandler.obtainMessage(4);
						setTextHandler.sendMessage(message);
						// Runs on this estimating thread after code 4 has been posted to switch
						// the dialog to its copy view.
						startUploading(totalLength);
					}
				}

			}
		}.start();
	}

	/**
	 * Uses reflection on StorageVolume to return the path of the first volume whose removable flag
	 * matches removable. Returns null if there is no match or if reflection fails.
	 */
	private String getStoragePath(Context mContext, boolean removable) {
		StorageManager _objStorageManager = (StorageManager) mContext
				.getSystemService(Context.STORAGE_SERVICE);

		try {
			Class<?> _objStorageVolumeClazz = Class
					.forName("android.os.storage.StorageVolume");
			Method getVolumeList = _objStorageManager.getClass().getMethod(
					"getVolumeList");
			Method getPath = _objStorageVolumeClazz
					.getMethod("getPath");
			Method isRemovable = _objStorageVolumeClazz
					.getMethod("isRemovable");
			Object volList = getVolumeList.invoke(_objStorageManager);

			// Volumes are checked in the order getVolumeList returns them, and the first one whose
			// removable flag matches wins.
			for (int i = 0; i < Array.getLength(volList); i++) {
				Object volume = Array.get(volList, i);
				String _objPath = (String) getPath.invoke(volume);
				boolean _objIsRemovable = (Boolean) isRemovable
						.invoke(volume);
				DXTdebug.debug_brian("path:" + _objPath
						+ ", is removable:" + _objIsRemovable);
				// external
				if (removable == true) {
					if (_objIsRemovable == true) {
						return _objPath;
					}
				}
				// internal
				else {
					if (_objIsRemovable == false) {
						return _objPath;
					}
				}
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Asks whether to save a clashing photo under newName. Both buttons store the answer in
	 * waitModifyFilenameDone and notify the copy thread waiting in createFile, so the dialog must
	 * always end in one of them for that thread to continue.
	 */
	private void showRenameDialog(String orgName, String newName) {
		String message = (context
				.getString(R.string.single_file_delete_header) + orgName + context
				.getString(R.string.upload_fileExist_msg1)) + "\n"
				+ context.getString(R.string.upload_fileExist_msg2) + newName
				+ ",\n" + context.getString(R.string.upload_fileExist_msg3);

		AlertDialog aDialog = new AlertDialog.Builder(context)
				.setTitle(R.string.upload_fileExist_title)
				.setMessage(message)
				.setPositiveButton(R.string.confirm,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								synchronized (waitModifyFilenameDone) {
									waitModifyFilenameDone.set(true);
									waitModifyFilenameDone.notify();
								}
							}
						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								synchronized (waitModifyFilenameDone) {
									waitModifyFilenameDone.set(false);
									waitModifyFilenameDone.notify();
								}
							}
						}).create();
		aDialog.show();

	}

	/**
	 * Builds a record for folder and appends it to totalCpyInf before recursing, so parents always
	 * come before their children in the list. length only sizes the arrays; the real count is set
	 * once hidden and skipped entries are excluded.
	 */
	private void createFolderInfo(int length, File folder, String folderPath) {
		CopyFileInfo realFolderInfo = new CopyFileInfo(length, folder,
				folderPath);

		File[] files = folder.listFiles();
		int realCnt = 0;
		int realIndex = 0;
		for (int index = 0; index < files.length; index++) {
			String name = files[index].getAbsolutePath();
			// Names starting with "." are left out of the copy and of the counts.
			if (files[index].getName().startsWith(".")) {
				continue;
			}

			boolean isFolder = files[index].isDirectory();
			if (isFolder == true) {
				// Only a subfolder named "log" directly inside the configured local folder is
				// skipped; a "log" folder anywhere else is copied.
				if (folderPath.equals(uDriverPath)) {

					// The short name is the text after the last "/", for example "log" from
					// ".../WSD/log".
					String shortName = name.substring(name.lastIndexOf("/") + 1);
					if (shortName.equals("log")) {
						continue;
					}
				}
			}
			realCnt++;

			realFolderInfo.addFileInf(realIndex, isFolder, name, files[index]);
			realIndex++;
		}

		// Lowers totalCnt to the number of kept entries. For example, 5 listed entries with 2
		// hidden leave totalCnt 3 with slots 0 to 2 filled.
		realFolderInfo.modifyTotalFileCnt(realCnt);
		totalCpyInf.add(realFolderInfo);

		// Recursion covers subfolders only, so each nested folder gets its own record.
		if (realFolderInfo.folderCnt > 0) {
			for (int realIndexin = 0; realIndexin < realFolderInfo.totalCnt; realIndexin++) {
				if (realFolderInfo.isFolder[realIndexin] == true) {
					File realFile = realFolderInfo.entry[realIndexin];

					createFolderInfo(realFile.listFiles().length, realFile,
							realFile.getAbsolutePath());
				}
			}
		}

	}

	/**
	 * Stores the selection and registers the driver's directory handler. The UI handler for copy
	 * events is created here, while setTextHandler is created later in onCreate.
	 */
	public UploadingDialog(Context context, String[] files, FileUploadInfo info) {
		super(context);
		this.context = context;

		directory = null;
		// A rename declined in an earlier upload must not close this one.
		waitModifyFilenameDone.set(true);
		// The info's checked array decides the mode: when it is null, the files array supplies the
		// single photo to copy.
		this.srcFileList = info.getSrcFileList();
		this.checkPos = info.getChecked();
		if (checkPos == null) {
			useSinglePhotoCpy = true;
			for (int i = 0; i < files.length; i++)
				this.files.add(files[i]);
		} else {
			useSinglePhotoCpy = false;
		}

		// Later callbacks and static handlers go to this instance.
		workingDialog = this;
		directoryHandler = new DirectoryEventHandler();
		// Registers the handler so this dialog receives the driver's write-done and write-error
		// callbacks. onDismiss unregisters it.
		DxtWiFi.sdCard.addDirectoryHandler(directoryHandler);
		setOnDismissListener(this);
		uploadHandler = new UploadEventHandler();
	}

	public void setPhotoViewer() {
		isPhotoViewer = true;
	}

	/**
	 * Back during a copy asks for confirmation instead of closing. After completion it behaves
	 * like the dismiss button, except it always closes the browser activity. The key is consumed
	 * in both cases.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (workingDialog.completed == false) {
				promptCancelFiles();
			} else {
				uploadHandler = null;
				setTextHandler = null;
				workingDialog.dismiss();
				((LocalStorageBrowser) MainMenu.runningActivity).dismissMe();
			}
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Uppercase hex digits indexed by nibble value, used by bytesToHex.
	 */
	protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();

	/**
	 * Creates a folder with the source folder's last path segment in destDir, then copies that
	 * folder's record into it. It returns the number of files copied inside, or 0 if the folder
	 * could not be created or an IOException occurred.
	 */
	private int createFolder(FsDirectory destDir, String srcFileName) {

		int createFolderCount = 0;

		FsDirectoryEntry entry = null;
		FsDirectory newDirectory = null;
		try {

			String folderName = srcFileName.substring(srcFileName
					.lastIndexOf("/") + 1);
			DXTdebug.fileLog("create folder: " + srcFileName + ", name:"
					+ folderName + ", start");
			entry = DxtWiFi.sdCard.addDirectory(destDir, folderName);

			if (entry != null) {
				DXTdebug.fileLog("create folder: " + srcFileName + ", name:"
						+ folderName + ", success");
				newDirectory = entry.getDirectory();
				CopyFileInfo newFileInfo = null;
				// Linear search for the record whose key equals this source path. Records are
				// keyed by absolute path, so two folders with the same short name do not collide.
				for (int index = 0; index < totalCpyInf.size(); index++) {
					newFileInfo = totalCpyInf.get(index);
					if (newFileInfo.parentFolderName.equals(srcFileName)) {
						DXTdebug.fileLog("find child, parent folder is:"
								+ srcFileName + ", file info idx:" + index);
						break;
					}
				}
				createFolderCount = copyAllFileInFolder(newDirectory,
						newFileInfo);
			} else {
				DXTdebug.fileLog("create folder: " + srcFileName + ", name:"
						+ folderName + ", fail");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return createFolderCount;
	}

	/**
	 * Clusters needed for one subfolder: 1 for the folder itself plus everything in its record,
	 * counted recursively.
	 */
	private int getFolderNeedCluster(String srcFileName) {
		int folderClusterNeed = 1;
		String folderName = srcFileName
				.substring(srcFileName.lastIndexOf("/") + 1);
		CopyFileInfo newFileInfo = null;
		for (int index = 0; index < totalCpyInf.size(); index++) {
			newFileInfo = totalCpyInf.get(index);
			if (newFileInfo.parentFolderName.equals(srcFileName)) {
				break;
			}
		}

		folderClusterNeed += getAllFileNeedClusterInFolder(newFileInfo);
		return folderClusterNeed;
	}

	/**
	 * Estimates the clusters a record needs: each file's data clusters plus the directory entries
	 * of all items. Entry counts from calculateFileUseSize accumulate in clusterCnt, and each time
	 * they reach entryCntPerCluster one cluster is added and that many entries are carried off.
	 * For example, with 16 entries per cluster and 3 per item, the sixth item brings the count to
	 * 18, adds one cluster and leaves 2. Entries below a full cluster at the end are not counted.
	 */
	private int getAllFileNeedClusterInFolder(CopyFileInfo copyFileInfo) {
		// directory entries are accumulated and turned into clusters once a cluster is full
		int clusterCnt = 0;
		int totalClusterCnt = 0;
		// Cancel stops the estimate early, and onCreate then reports the cancel instead of
		// checking space.
		for (int index = 0; index < copyFileInfo.totalCnt && !canceled; index++) {
			if (copyFileInfo.isFolder[index] == true) {
				int folderIndex = copyFileInfo.path[index].lastIndexOf("/");
				String folderName = copyFileInfo.path[index]
						.substring(folderIndex + 1);

				// The message is sent while this thread holds the monitor, and wait() releases it.
				// The handler's synchronized block can only run after that, so its notify always
				// finds this thread waiting and the name is on screen before sizing continues.
				synchronized (waitDisplayHandler) {
					Message message = setTextHandler.obtainMessage(2, 0, 0,
							folderName);
					setTextHandler.sendMessage(message);
					try {
						waitDisplayHandler.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// A folder is sized with length 0, so only its directory entries count here.
				FileSizeInfo fileSizeinfo = DxtWiFi.sdCard
						.calculateFileUseSize(folderName, 0);

				clusterCnt += fileSizeinfo.entryCnt;
				if (clusterCnt >= fileSizeinfo.entryCntPerCluster) {
					totalClusterCnt++;
					clusterCnt -= fileSizeinfo.entryCntPerCluster;
				}
				// A subfolder costs its own entries here, plus one cluster and its contents
				// through getFolderNeedCluster.
				totalClusterCnt += getFolderNeedCluster(copyFileInfo.path[index]);
			} else {
				File file = new File(copyFileInfo.path[index]);
				long length = file.length();

				int fileIndex = copyFileInfo.path[index].lastIndexOf("/");
				String fileName = copyFileInfo.path[index]
						.substring(fileIndex + 1);

				synchronized (waitDisplayHandler) {
					Message message = setTextHandler.obtainMessage(2, 0, 0,
							fileName);
					setTextHandler.sendMessage(message);
					try {
						waitDisplayHandler.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				FileSizeInfo fileSizeinfo = DxtWiFi.sdCard
						.calculateFileUseSize(fileName, length);

				// File data clusters are added directly; only the directory entries go through the
				// carry-over counter.
				totalClusterCnt += fileSizeinfo.fileClusterCnt;

				clusterCnt += fileSizeinfo.entryCnt;
				if (clusterCnt >= fileSizeinfo.entryCntPerCluster) {
					totalClusterCnt++;
					clusterCnt -= fileSizeinfo.entryCntPerCluster;
				}
			}

		}

		return totalClusterCnt;
	}

	/**
	 * Copies every entry of one record into destDir, recursing through createFolder for
	 * subfolders, and returns how many files were copied. At the end it removes a canceled partial
	 * file if that has not been done yet, then flushes the directory and, for non-exFAT cards, the
	 * card.
	 */
	private int copyAllFileInFolder(FsDirectory destDir,
			CopyFileInfo copyFileInfo) {
		DXTdebug.fileLog("copy all file in folder : "
				+ copyFileInfo.parentFolderName + ", start");
		int sucessCnt = 0;
		for (int index = 0; index < copyFileInfo.totalCnt; index++) {
			// Checked before each entry, so a cancel, a full card or a failure inside a nested
			// folder also stops every enclosing level.
			if (canceled == true || diskFull == true || completed == true) {
				break;
			}

			if (copyFileInfo.isFolder[index] == true) {
				sucessCnt += createFolder(destDir, copyFileInfo.path[index]);
			} else {
				if (createFile(destDir, copyFileInfo.path[index])) {
					sucessCnt++;
				}
			}
		}
		// After a disc-full failure createFile has already removed the partial file and flushed,
		// so this step is skipped.
		if (diskFull == false) {
			if (canceled == false) {
				uploadingFileName = "";
				DXTdebug.fileLog("copy all file in folder done, folder is :"
						+ copyFileInfo.parentFolderName + ", copy cnt:"
						+ sucessCnt);
			} else {
				DXTdebug.fileLog("copy all file in folder cancel, folder is :"
						+ copyFileInfo.parentFolderName + ", copy cnt:"
						+ sucessCnt);
			}
			try {
				DXTdebug.debug_write("DXT: directory.flush()");
				// Removes the partial file left by a cancel, using the name createFile recorded.
				// alreadyRemove prevents a second removal when several recursion levels unwind.
				if (canceled == true && alreadyRemove == false) {
					DXTdebug.debug_brian("destDirectory:" + destDir);
					destDir.remove(uploadingFileName);
					alreadyRemove = true;
				}
				destDir.flush();
				if (DxtWiFi.sdCard.getFatType() != "exFAT") {
					DXTdebug.debug_write("DXT: DxtWiFi.sdCard.flush()");
					DxtWiFi.sdCard.flush();
					DXTdebug.debug_write("DXT: sdCard flushed!");
				}
			} catch (IOException e) {
				DXTdebug.debug_exception(e.getMessage());
				e.printStackTrace();
			}
		}
		return sucessCnt;
	}

	/**
	 * Copies one local file into destDir and returns true only if every chunk was confirmed
	 * written. It announces the file to the UI, resolves a name clash in single-photo mode, and
	 * creates the entry. Data is written in 128 KiB chunks, each padded to whole 512-byte sectors
	 * and each waiting up to 30 seconds for the driver's callback. On a write failure it cleans up
	 * and ends the whole session; on a cancel it returns false.
	 */
	private boolean createFile(FsDirectory destDir, String objPath) {
		DXTdebug.debug_write("DXT: uploadFile:" + objPath);
		String filename = objPath.substring(objPath.lastIndexOf("/") + 1);
		DXTdebug.debug_write("DXT: filename:" + filename);
		DXTdebug.fileLog("copy file : " + objPath + ", name is :" + filename);
		boolean isDone = false;

		File file = new File(objPath);
		if (file != null) {
			try {
				// Triggers uploadingFile on the UI handler, which shows the thumbnail and the
				// "name (n/total)" text.
				if (uploadHandler != null) {
					DXTdebug.debug_write("DXT: uploadHandler != null");

					Message message = uploadHandler.obtainMessage(
							MSG_UPLOADING_FILE, 0, 0, objPath);
					uploadHandler.sendMessage(message);
				}

				// Recorded before any early return, but it is added to accumulativeData only when
				// the method reaches its end.
				loadingLength = file.length();
				// Only single-photo mode checks for clashes. In batch mode every file goes into a
				// newly created, timestamped folder.
				if (useSinglePhotoCpy == true) {
					if (destDir.getEntry(filename) != null) {
						String extension = "";
						String name = filename;
						int extensionPos = filename.lastIndexOf(".");
						if (extensionPos != -1) {
							name = filename.substring(0, extensionPos);
						}
						if (extensionPos != -1) {
							extension = filename.substring(extensionPos);
						}
						// The name is split at the last "." and the lowest free number is used.
						// For example, if "IMG.jpg" and "IMG_1.jpg" both exist, the proposal is
						// "IMG_2.jpg"; a name without a dot such as "README" becomes "README_1".
						int fileNum = 1;
						String uniqueName = name + "_" + fileNum + extension;
						while (destDir.getEntry(uniqueName) != null) {
							fileNum++;
							uniqueName = name + "_" + fileNum + extension;
						}

						DuplicateNameInfo newNameInfo = new DuplicateNameInfo(
								filename, uniqueName);
						Message message = setTextHandler.obtainMessage(1, 0, 0,
								newNameInfo);
						setTextHandler.sendMessage(message);
						// Blocks until a button of showRenameDialog sets the flag and notifies.
						// Cancel makes this file count as not copied, and uploadFiles later closes
						// the dialog because the flag is still false.
						synchronized (waitModifyFilenameDone) {
							try {
								waitModifyFilenameDone.wait();
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							DXTdebug.debug_brian("wait modify name done:"
									+ waitModifyFilenameDone.get());

							if (waitModifyFilenameDone.get() == false) {
								return false;
							} else {
								filename = uniqueName;
							}
						}

					}
				}

				// Recorded before the entry is created so that a cancel or failure can remove this
				// entry by name.
				uploadingFileName = filename;
				DXTdebug.debug_brian("add " + uploadingFileName);

				DXTdebug.debug_write("DXT: addFile start!");

				DXTdebug.fileLog("add file : " + uploadingFileName
						+ ", to WiFi dir: " + destDir.getPath());
				// Creates the directory entry; the data is written chunk by chunk below.
				FsDirectoryEntry entry = DxtWiFi.sdCard.addFile(destDir,
						filename, file);
				DXTdebug.debug_write("DXT: addFile done!");
				FileInputStream is = new FileInputStream(file);
				BufferedInputStream bis = new BufferedInputStream(is);

				// A progress message with offset 0 makes progressIndicator set the bar's maximum
				// to this file's length.
				offset = 0;
				if (uploadHandler != null) {
					Message message = uploadHandler.obtainMessage(
							MSG_UPLOADING_PROGRESS, (int) file.length(),
							(int) offset);
					uploadHandler.sendMessage(message);
				}

				DXTdebug.debug_write("DXT: bis.available()=" + bis.available());

				// 128 KiB per chunk, which is a whole number of 512-byte sectors.
				int WRITE_BUFSIZE = 1024 * 128;
				ByteBuffer byteBuffer = ByteBuffer.allocate(WRITE_BUFSIZE);
				while (offset < file.length() && !canceled) {
					byte[] b = new byte[WRITE_BUFSIZE];
					Arrays.fill(b, (byte) 0);
					int readLength = bis.read(b, 0, WRITE_BUFSIZE);
					int paddingSize = 0;
					boolean needPadding = false;
					// A short final chunk is rounded up to the next sector and the gap filled from
					// the zeroed array. For example, readLength 1000 gives 1000 % 512 = 488, so
					// paddingSize is (1 + 1) * 512 = 1024 and 24 zero bytes follow the data.
					if (readLength % 512 != 0) // pad up to a whole sector
					{
						needPadding = true;
						paddingSize = (readLength / 512 + 1) * 512;
					} else
						paddingSize = readLength;

					((java.nio.Buffer) byteBuffer).position(0);
					((java.nio.Buffer) byteBuffer).limit(WRITE_BUFSIZE);
					byteBuffer.put(b, 0, readLength);
					if (needPadding) {
						byteBuffer.put(b, readLength, paddingSize - readLength);
					}
					((java.nio.Buffer) byteBuffer).flip();

					workingDialog.isWritten = false;
					DXTdebug.debug_write("DXT: writing file data, offset = "
							+ offset + ",read=" + readLength);
					// The driver writes asynchronously; completion arrives as a
					// DirectoryEventHandler message that signals addFileCondition.
					DxtWiFi.sdCard.WriteDataToFile(entry.getFile(), offset,
							byteBuffer);
					try {
						// Releases the lock while waiting, which lets the callback on the handler
						// thread take it. If no callback comes within 30 seconds, isWritten is
						// still false and the chunk is treated as failed.
						addFileCondition.await(30, TimeUnit.SECONDS);
					} catch (InterruptedException e) {
						DXTdebug.debug_exception(e.getMessage());
						e.printStackTrace();
					}
					if (!isWritten) { // failed writing data
						// Error code 1 sends the disc-full message and sets diskFull. Any other
						// error, or a timeout, sends the generic failure message.
						if (workingDialog.errorCode != 1) {
							DXTdebug
									.debug_write("DXT: failed wrtiting data to file!");
							if (uploadHandler != null) {
								Message message = uploadHandler
										.obtainMessage(MSG_UPLOAD_FAILED_NOT_WRITTEN,
												loadingIndex, 0);
								uploadHandler.sendMessage(message);
							}
						} else {
							if (uploadHandler != null) {
								Message message = uploadHandler
										.obtainMessage(MSG_UPLOAD_FAILED_DISC_FULL,
												loadingIndex, 0);
								uploadHandler.sendMessage(message);
								diskFull = true;
							}
						}

						// Removes the partial file and flushes both the directory and the card, so
						// the card is left without a half-written entry.
						try {
							DXTdebug.debug_write("DXT: directory.flush()");
							destDir.remove(uploadingFileName);
							destDir.flush();
							DXTdebug.debug_write("DXT: DxtWiFi.sdCard.flush()");
							DxtWiFi.sdCard.flush();
							DXTdebug.debug_write("DXT: sdCard flushed!");
						} catch (IOException e) {
							DXTdebug.debug_exception(e.getMessage());
							e.printStackTrace();
						}
						// Ends the whole copy here: completed stops every copy loop, and the lock
						// and write session are released now. alreadyUnlock stops uploadFiles from
						// releasing them again.
						completed = true;
						lock.unlock();
						alreadyUnlock = true;
						DxtWiFi.sdCard.writeDataStop();
						uDriverWriteEnable = false;
						bis.close();
						return false;
					}
					// Advances by the bytes read rather than the padded size, so the last chunk's
					// padding does not push offset past the file length.
					offset += readLength;
					if (uploadHandler != null) {
						Message message = uploadHandler.obtainMessage(
								MSG_UPLOADING_PROGRESS, (int) file.length(),
								(int) offset);
						uploadHandler.sendMessage(message);
					}
				}
				// check whether canceled
				if (canceled) {
					if (DxtWiFi.sdCard.getFatType() == "exFAT") {
						destDir.remove(uploadingFileName);
						alreadyRemove = true;
					}
					bis.close();
					return false;
				}
				isDone = true;

				if (DxtWiFi.sdCard.getFatType() == "exFAT") {
					DxtWiFi.sdCard.flush();
				}

				DXTdebug.debug_write("DXT: file been written!");
				bis.close();
				// Cleared so the name of a finished file is not used as the partial-file name when
				// a cancel is handled later.
				uploadingFileName = "";
				DxtWiFi.sdCard.fileUploaded(destDir);
			} catch (FileNotFoundException e) {
				DXTdebug.debug_exception(e.getMessage());
				e.printStackTrace();
			} catch (IOException e) {
				DXTdebug.debug_exception(e.getMessage());
				e.printStackTrace();
			}

		}

		// Early returns skip this step, so loadingIndex advances only for files that reached the
		// end of the try block or hit an I/O exception.
		accumulativeData += loadingLength;
		loadingIndex++;

		return isDone;
	}

	/**
	 * Runs on the copy thread. It opens a write session, makes sure the shared folder and a backup
	 * subfolder exist, then copies the record tree while holding the lock. It sets completed,
	 * posts the completion message, and releases the lock and session unless createFile's failure
	 * path already did.
	 */
	private void uploadFiles() {
		if (uDriverWriteEnable == false) {
			// A refused session means another write is in progress; the busy message is shown and
			// nothing is copied.
			if (!DxtWiFi.sdCard.writeDataStart()) {
				DXTdebug
						.debug_write("DXT: writeTest,calling DxtWiFi.sdCard.writeDataStart() return false");
				if (uploadHandler != null) {
					Message message = uploadHandler
							.obtainMessage(MSG_UPLOAD_FAILED_BUSY,
									loadingIndex, 0);
					uploadHandler.sendMessage(message);
				}
				return;
			} else {
				uDriverWriteEnable = true;
			}
		}
		FsDirectory currentDirectory = null;
		String backupFolderName = context.getString(R.string.shared_folder);
		Date date = Calendar.getInstance().getTime();
		// Batch copies go into a new folder named "backup_" plus the current date and time in
		// yyyyMMdd_HHmmss form. Single-photo copies always go into "backup_photo".
		String formatDate = new SimpleDateFormat("yyyyMMdd_HHmmss").format(date);
		if (useSinglePhotoCpy == true) {
			formatDate = "backup_" + "photo";
		} else {
			formatDate = "backup_" + formatDate;
		}
		FsDirectoryEntry entry = null;
		try {
			// When the driver has not received new file-system data, chkPreWriteStatus reads the
			// state from the card before writing. Otherwise the flag is just consumed.
			if (!DxtWiFi.sdCard.receiveNewData) // if driver does not
												// receive fat data, read
												// data form sd card
												// itself
			{
				DxtWiFi.sdCard.chkPreWriteStatus();
			} else {
				DxtWiFi.sdCard.receiveNewData = false;
			}

			/*
			 * get the shared folder under the root directory
			 */
			FsDirectory rootDirectory = DxtWiFi.sdCard.getRootDirectory();
			if (rootDirectory != null) {
				entry = rootDirectory.getEntry(backupFolderName);
				if (entry != null)
					currentDirectory = entry.getDirectory();
			}
			if (uDriverWriteEnable == false) {
				if (!DxtWiFi.sdCard.writeDataStart()) {
					DXTdebug
							.debug_write("DXT: writeTest,calling DxtWiFi.sdCard.writeDataStart() return false");
					if (uploadHandler != null) {
						Message message = uploadHandler
								.obtainMessage(MSG_UPLOAD_FAILED_BUSY,
										loadingIndex, 0);
						uploadHandler.sendMessage(message);
					}
					return;
				} else {
					uDriverWriteEnable = true;
				}
			}
			// Creates the shared folder under the root if it is missing.
			if (currentDirectory == null) // directory not found
			{
				entry = DxtWiFi.sdCard.addDirectory(
						DxtWiFi.sdCard.getRootDirectory(), backupFolderName);
				if (entry != null)
					currentDirectory = entry.getDirectory();
			}

			// Single-photo mode reuses backup_photo if it exists, so photos accumulate there; name
			// clashes are handled in createFile.
			if (useSinglePhotoCpy) {
				entry = currentDirectory.getEntry(formatDate);
				if (entry != null) {
					currentDirectory = entry.getDirectory();
				} else { // current folder under shared_name folder does not
							// exit.
					entry = DxtWiFi.sdCard.addDirectory(currentDirectory,
							formatDate);
					if (entry != null)
						currentDirectory = entry.getDirectory();
					else {
						currentDirectory = null;
					}
				}
			} else {
				// Batch mode always adds a new folder. If that fails, currentDirectory becomes
				// null and the copy is abandoned below.
				entry = DxtWiFi.sdCard
						.addDirectory(currentDirectory, formatDate);
				if (entry != null)
					currentDirectory = entry.getDirectory();
				else
					currentDirectory = null;
			}
		} catch (IOException e) {
			e.printStackTrace();
			currentDirectory = null;
		}
		// Without the backup folder nothing can be copied: the failure is shown and the write
		// session closed.
		if (currentDirectory == null) {
			if (uploadHandler != null)
				uploadHandler.sendEmptyMessage(MSG_UPLOAD_FAILED_NOT_WRITTEN);
			DxtWiFi.sdCard.writeDataStop();
			uDriverWriteEnable = false;
			return;
		}

		// Gives the driver a write start time of one second before now.
		DxtWiFi.sdCard.setWriteFileStartTime(System.currentTimeMillis()
				- (1 * 1000));
		// Held by this thread for the whole copy, so createFile can await addFileCondition and the
		// driver callbacks must wait for the await to release it.
		lock.lock();
		DXTdebug.fileLog("upload start!!");

		loadingIndex = 0;
		accumulativeData = 0;
		directory = currentDirectory;
		DXTdebug.debug_brian("directory: " + directory);
		
		// Copying starts from the top-level record; the nested records are reached through
		// createFolder.
		CopyFileInfo copyFileInfo = totalCpyInf.get(0);
		int sucessCnt = copyAllFileInFolder(currentDirectory, copyFileInfo);
		// Any run that was not canceled counts as completed, even with fewer files copied than
		// realTotalCnt. A canceled run leaves completed false, so uploadComplete closes the dialog
		// instead of showing success.
		if (sucessCnt == realTotalCnt) {
			completed = true;
			DXTdebug.fileLog("file copy complete! cnt is " + sucessCnt + "/"
					+ realTotalCnt);
		} else {
			if (canceled == false) {
				completed = true;
			}
			DXTdebug.fileLog("file copy not complete! cnt is " + sucessCnt
					+ "/" + realTotalCnt);
		}

		if (uploadHandler != null) {
			Message message = uploadHandler.obtainMessage(MSG_UPLOAD_COMPLETE);
			uploadHandler.sendMessage(message);
		}

		// Skipped when createFile's failure path has already unlocked and stopped the session.
		if (alreadyUnlock == false) {
			lock.unlock();
			DxtWiFi.sdCard.writeDataStop();
		}
		uDriverWriteEnable = false;
		// A declined rename leaves the flag false, and the dialog then closes itself after the
		// copy.
		if (useSinglePhotoCpy == true) {
			synchronized (waitModifyFilenameDone) {
				if (waitModifyFilenameDone.get() == false) {
					uploadHandler = null;
					setTextHandler = null;
					dismiss();

				}

			}
		}

	}

	/**
	 * Confirming cancel only raises the flag. The copy stops at its next check, and the dismiss
	 * button is disabled so it cannot be pressed again while that happens.
	 */
	private void promptCancelFiles() {
		String title = context.getString(R.string.cancelUploadTitle);
		String message = context.getString(R.string.cancelUploadFile);
		AlertDialog aDialog = new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(R.string.confirm,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								canceled = true;
								Button btn = ((Button) UploadingDialog.this
										.findViewById(R.id.buttonDismiss));
								btn.setEnabled(false);
							}
						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						}).create();
		aDialog.setCanceledOnTouchOutside(true);
		aDialog.show();
	}

	/**
	 * Shown for write failures other than a full card. Its button closes this dialog and the
	 * browser activity.
	 */
	private void showUploadFailedMessage() {
		AlertDialog aDialog = new AlertDialog.Builder(context)
				.setTitle(R.string.upload_failed)
				.setMessage(context.getString(R.string.upload_failed_maxretry))
				.setPositiveButton(R.string.confirm,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								workingDialog.dismiss();
								((LocalStorageBrowser) MainMenu.runningActivity)
										.dismissMe();
							}
						}).create();
		aDialog.setCanceledOnTouchOutside(true);
		aDialog.show();
	}

	/**
	 * Shown when the estimate exceeds the free clusters, before any data is written.
	 */
	private void showNotEnoughSpaceMessage() {
		AlertDialog aDialog = new AlertDialog.Builder(context)
				.setTitle(R.string.upload_discFullTitle)
				.setMessage(context.getString(R.string.upload_discFull_msg))
				.setPositiveButton(R.string.upload_discFull_btn,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								workingDialog.dismiss();
								((LocalStorageBrowser) MainMenu.runningActivity)
										.dismissMe();
							}
						}).create();
		aDialog.setCanceledOnTouchOutside(true);
		aDialog.show();
	}

	/**
	 * Shown when the driver reports error code 1 while a chunk is being written.
	 */
	private void showDiscFullMessage() {
		AlertDialog aDialog = new AlertDialog.Builder(context)
				.setTitle(R.string.upload_failed)
				.setMessage(context.getString(R.string.upload_failed_discfull))
				.setPositiveButton(R.string.confirm,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								workingDialog.dismiss();
								((LocalStorageBrowser) MainMenu.runningActivity)
										.dismissMe();
							}
						}).create();
		aDialog.setCanceledOnTouchOutside(true);
		aDialog.show();
	}

	/**
	 * Shown when writeDataStart refuses a write session.
	 */
	private void showWriteBusyMessage() {
		AlertDialog aDialog = new AlertDialog.Builder(context)
				.setTitle(R.string.upload_failed)
				.setMessage(context.getString(R.string.write_busy))
				.setPositiveButton(R.string.confirm,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								workingDialog.dismiss();
								((LocalStorageBrowser) MainMenu.runningActivity)
										.dismissMe();
							}
						}).create();
		aDialog.setCanceledOnTouchOutside(true);
		aDialog.show();
	}

	/**
	 * Runs on the UI thread for each file. It shows a thumbnail taken from the file for .jpg
	 * images, or a type icon otherwise, then the file name with its position. For example,
	 * loadingIndex 2 and realTotalCnt 5 show "name (3/5)".
	 */
	private void uploadingFile(String objPath) {
		String filename = objPath.substring(objPath.lastIndexOf("/") + 1);
		File file = new File(objPath);
		ImageView thumbView = ((ImageView) findViewById(R.id.thumb));
		thumbView.setVisibility(View.VISIBLE);
		Bitmap thumbImage = null;
		int thumbWidth = context.getResources().getInteger(R.integer.thumb_width);
		int thumbHeight = context.getResources()
				.getInteger(R.integer.thumb_height);
		if (DxtWiFi.isSupportedImageType(filename)) {
			int dotPos = filename.lastIndexOf(".");
			boolean jpgFile = false;
			if (dotPos > 0) {
				String extension = filename.substring(dotPos + 1);
				if (extension.equalsIgnoreCase("jpg"))
					jpgFile = true;
			}
			if (jpgFile) // Jpg
			{
				// Reads at most the first 512 KiB; buildThumbImage looks for the embedded
				// thumbnail only inside that buffer.
				int bufferSize = 512 * 1024;
				byte[] thumbBuffer = new byte[Math.min(bufferSize, (int) file.length())];
				try {
					FileInputStream fis = new FileInputStream(file);
					fis.read(thumbBuffer);
					fis.close();

					thumbImage = buildThumbImage(file, thumbBuffer,
							thumbWidth, thumbHeight);
					if (thumbImage != null)
						thumbView.setImageBitmap(thumbImage);
					else {
						thumbView
								.setImageResource(R.drawable.browse_btn4);
					}

				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}

			} else if (DxtWiFi.isSupportedRAWType(filename)) {
				thumbView.setImageResource(R.drawable.browse_btn_raw);
			} else {
				thumbView.setImageResource(R.drawable.browse_btn4);
			}

		} else if (DxtWiFi.isSupportedMusicType(filename)) {
			thumbView.setImageResource(R.drawable.browse_btn2);
		} else if (DxtWiFi.isSupportedVideoType(filename)) {
			thumbView.setImageResource(R.drawable.browse_btn3);
		} else {
			thumbView.setImageResource(R.drawable.browse_btn5);
		}

		((TextView) findViewById(R.id.textLoadingFile)).setText(filename + " ("
				+ (loadingIndex + 1) + "/" + realTotalCnt + ")");
	}

	/**
	 * Shows one file's progress as a bar and a percentage. The bar's maximum is set when a file's
	 * first message arrives with progress 0. A zero-length file is shown as a full bar and 100%.
	 */
	private void progressIndicator(int total, int progress) {
		TextView ln = ((TextView) findViewById(R.id.textLoadingIndicator));
		String status = null;
		ProgressBar progressBar = ((ProgressBar) workingDialog
				.findViewById(R.id.total_progressing));
		if (progress == 0) {

			if (total == 0) {
				progressBar.setMax(1);
			} else {
				progressBar.setMax(total);
			}
		}
		if (total == 0) {
			progressBar.setProgress(1);
		} else {
			progressBar.setProgress(progress);
		}

		if (total == 0) {
			status = "100" + "%";
		} else {
			// The long multiplication keeps large byte counts from overflowing int. For example,
			// 65536 of 131072 gives 50%.
			status = progress * 100L / total + "%";
		}
		ln.setText(status);
	}

	/**
	 * Driver callback on the handler thread. It takes the lock, which is free only while the copy
	 * thread is inside await, then marks the chunk written and wakes that thread.
	 */
	private void writeFileDataDone(FsFile file) {
		DXTdebug.debug_write("DXT: writeFileDataDone");
		lock.lock();
		isWritten = true;
		addFileCondition.signal();
		lock.unlock();
	}

	/**
	 * Records the error code without setting isWritten, so the woken copy thread takes its failure
	 * path.
	 */
	private void writeFileError(int errorCode, String errorMsg) {
		DXTdebug.debug_write("DXT: writeFileDataError, errorCode=" + errorCode
				+ ",errorMsg=" + errorMsg);
		lock.lock();
		workingDialog.errorCode = errorCode;
		addFileCondition.signal();
		lock.unlock();
	}

	/**
	 * Reached through MSG_UPLOAD_COMPLETE or setTextHandler code 5. Without a cancel it switches
	 * the dismiss button to a confirm button that closes the dialog; after a cancel it closes the
	 * dialog and the browser activity at once.
	 */
	private void uploadComplete() {
		if (!canceled) {
			((TextView) findViewById(R.id.textLoadingFile))
					.setText(R.string.upload_complete);
			((Button) findViewById(R.id.buttonDismiss)).setText(R.string.confirm);
			((Button) findViewById(R.id.buttonDismiss)).setEnabled(true);
		} else {
			uploadHandler = null;
			workingDialog.dismiss();
			((LocalStorageBrowser) MainMenu.runningActivity).dismissMe();
		}
	}

	/**
	 * Setting completed stops a copy still running when the dialog closes. The directory handler
	 * and phone listener are unregistered so neither reaches a closed dialog.
	 */
	public void onDismiss(DialogInterface dialog) {
		if (completed == false) {

			completed = true;
		}
		DxtWiFi.sdCard.removeDirectoryHandler(directoryHandler);
		telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/**
	 * Codes for UploadEventHandler. The 100 range reports progress and the 200 range reports
	 * failures.
	 */
	private static final int MSG_UPLOADING_FILE = 100;
	private static final int MSG_UPLOADING_PROGRESS = 101;
	private static final int MSG_UPLOAD_COMPLETE = 102;
	private static final int MSG_UPLOAD_FAILED_NOT_WRITTEN = 201;
	private static final int MSG_UPLOAD_FAILED_DISC_FULL = 202;
	private static final int MSG_UPLOAD_FAILED_BUSY = 203;
	/**
	 * Set to null when the dialog closes so the copy thread stops posting UI updates; every send
	 * checks it first.
	 */
	private Handler uploadHandler;

	/**
	 * DIRECTORY_MSG_WRITE_FILE_DONE and DIRECTORY_MSG_WRITE_FILE_ERROR come from the card driver,
	 * and each one signals the copy thread waiting in createFile.
	 */
	static class DirectoryEventHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// Message codes other than the two write results are ignored.
			switch (msg.what) {
			case DxtWiFi.DIRECTORY_MSG_WRITE_FILE_DONE:
				workingDialog.writeFileDataDone((FsFile) msg.obj);
				break;
			case DxtWiFi.DIRECTORY_MSG_WRITE_FILE_ERROR:
				workingDialog.writeFileError(msg.arg1, (String) msg.obj);
				break;
			}
		}
	}

	/**
	 * Resets the total bar and runs uploadFiles on its own thread; the length argument is not
	 * read.
	 */
	private void startUploading(long length) {
		ProgressBar progressBar = ((ProgressBar) findViewById(R.id.total_progressing));
		progressBar.setMax(MAXPROGRESS);
		progressBar.setProgress(0);
		new Thread() {
			public void run() {
				uploadFiles();
			}
		}.start();
	}

	/**
	 * Extracts a JPEG from the first bytes of file and decodes it, returning null when none is
	 * found or the offsets leave the buffer. For JFIF data the whole image must fit in the buffer.
	 * For Exif data the thumbnail is located through the TIFF header in IFD1 by the standard tags
	 * 0x0201 (offset) and 0x0202 (length), read little-endian for the Intel byte order and
	 * big-endian for Motorola.
	 */
	private Bitmap buildThumbImage(File file, byte[] thumbBuffer, int thumbWidth,
			int thumbHeight) throws IOException {

		if (ImageHelper.searchFFD8(thumbBuffer, 2) < 0) {
			DXTdebug.debug_write("DXT: ThumbnailImageReceiver:ImageHelper.searchFFD8( thumbBuffer, 2) < 0 ");

			return null;
		}

		int imageSize = thumbBuffer.length;
		int newImageOffset = 0;
		int newImageLength = 0;
		long fileByteSize = file.length();
		// Number of 512-byte sectors the file spans. For example, 10000 bytes gives ceil(19.53) =
		// 20.
		int maxSectorIndex = (int) Math.ceil(fileByteSize / 512.0);
		if (ImageHelper.searchJFIF(thumbBuffer) > 0) {
			// Start of the file's last sector, where the search for the image's end marker begins.
			// For example, 20 sectors give 19 * 512 = 9728. Past 512 KiB that sector cannot be in
			// the buffer, so there is no result.
			int offset = (maxSectorIndex - 1) * 512;
			if (offset > 1024 * 512) {
				DXTdebug.debug_write("DXT: JFIF 無縮圖");
				return null;
			}
			int offsetFound = ImageHelper.searchFFD9(thumbBuffer, offset,
					thumbBuffer.length - 2);
			int startMarker = 0;
			// The decoded bytes run from the buffer start through the two-byte end marker, so the
			// JFIF case decodes the whole small image.
			if (offsetFound > 0) {
				newImageOffset = startMarker;
				newImageLength = offsetFound - startMarker + 2;
			}
			if (newImageLength != 0) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				baos.write(thumbBuffer, newImageOffset, newImageLength);
				return BitmapFactory.decodeByteArray(baos.toByteArray(), 0,
						baos.size());
			} else {
				return null;
			}

		} else {
			int exif = ImageHelper.searchExif(thumbBuffer, imageSize);
			if (exif > 0) {
				int tiffI = ImageHelper.searchTIFF(thumbBuffer, imageSize, exif);
				if (tiffI > 0) {
					// Intel (little-endian) case: the offset of the first IFD is taken from 4
					// bytes past the TIFF header, low byte first, and is relative to that header.
					int ifdOffsetIntel = thumbBuffer[tiffI + 4 + 0] & 0xFF;
					ifdOffsetIntel |= (thumbBuffer[tiffI + 4 + 1] & 0xFF) << 8;
					int ifdOffset = tiffI + ifdOffsetIntel;

					int ifdLength = thumbBuffer[ifdOffset + 0] & 0xFF;
					ifdLength |= (thumbBuffer[ifdOffset + 1] & 0xFF) << 8;
					// An IFD is a 2-byte entry count followed by 12 bytes per entry, then the
					// 4-byte offset of the next IFD. For example, 10 entries put that offset 2 +
					// 120 = 122 bytes in.
					int nexIFDOffset = ifdOffset + 2 + ifdLength * 12;

					int ifdOffset1 = thumbBuffer[nexIFDOffset + 0] & 0xFF;
					ifdOffset1 |= (thumbBuffer[nexIFDOffset + 1] & 0xFF) << 8;
					ifdOffset1 |= (thumbBuffer[nexIFDOffset + 2] & 0xFF) << 16;
					ifdOffset1 |= (thumbBuffer[nexIFDOffset + 3] & 0xFF) << 24;

					// A next-IFD offset of 0 means there is no IFD1, so the image has no embedded
					// thumbnail.
					if (ifdOffset1 == 0) {
						return null;
					}

					// TIFF offsets are relative to the header, so the header position is added to
					// get a buffer index.
					int thumbnailIFDOffset = ifdOffset1 + tiffI;

					ifdLength = thumbBuffer[thumbnailIFDOffset + 0] & 0xFF;
					ifdLength |= (thumbBuffer[thumbnailIFDOffset + 1] & 0xFF) << 8;
					// Gives up when IFD1's entries would run past the buffer.
					if ((thumbnailIFDOffset + 2 + ifdLength * 12) > thumbBuffer.length) {
						return null;
					}
					int entryIndex = 0;
					// Steps through 12-byte entries. Tags are sorted in ascending order in TIFF,
					// so the offset tag 0x0201 is met before the length tag 0x0202, which ends the
					// search. The loop also stops after ifdLength entries.
					for (int loop = thumbnailIFDOffset + 2; loop < thumbBuffer.length; loop += 12) {
						// In little-endian order the tag 0x0201 is stored as bytes 01 02, and its
						// 4-byte value at entry bytes 8 to 11 is the thumbnail's offset from the
						// TIFF header.
						if ((thumbBuffer[loop + 0] & 0xFF) == (0x01) && (thumbBuffer[loop + 1] & 0xFF) == (0x02)) { // Image offset
							int newImageOffsetTag = thumbBuffer[loop + 8] & 0xFF;
							newImageOffsetTag |= (thumbBuffer[loop + 9] & 0xFF) << (1 * 8);
							newImageOffsetTag |= (thumbBuffer[loop + 10] & 0xFF) << (2 * 8);
							newImageOffsetTag |= (thumbBuffer[loop + 11] & 0xFF) << (3 * 8);
							newImageOffset = tiffI + newImageOffsetTag;
						} else if ((thumbBuffer[loop + 0] & 0xFF) == (0x02)
								&& (thumbBuffer[loop + 1] & 0xFF) == (0x02)) { // Image
																				// length
							newImageLength = thumbBuffer[loop + 8] & 0xFF;
							newImageLength |= (thumbBuffer[loop + 9] & 0xFF) << (1 * 8);
							newImageLength |= (thumbBuffer[loop + 10] & 0xFF) << (2 * 8);
							newImageLength |= (thumbBuffer[loop + 11] & 0xFF) << (3 * 8);
							break;
						}
						++entryIndex;
						if (ifdLength == entryIndex) {
							break;
						}
					}
				} else {
					// Motorola (big-endian) case: the same IFD walk, with every multi-byte field
					// read high byte first.
					int tiffTag = ImageHelper.searchTIFF_M(thumbBuffer, imageSize,
							exif);
					if (tiffTag > 0) {
						int ifdOffsetIntel = thumbBuffer[tiffTag + 6 + 1] & 0xFF;
						ifdOffsetIntel |= (thumbBuffer[tiffTag + 6 + 0] & 0xFF) << 8;
						int ifdOffset = tiffTag + ifdOffsetIntel;

						int ifdLength = thumbBuffer[ifdOffset + 1] & 0xFF;
						ifdLength |= (thumbBuffer[ifdOffset + 0] & 0xFF) << 8;
						int nexIFDOffset = ifdOffset + 2 + ifdLength * 12;

						// Gives up when the 4-byte next-IFD offset would not fit in the buffer.
						if (nexIFDOffset + 3 > thumbBuffer.length) {
							return null;
						}
						int ifdOffset1 = thumbBuffer[nexIFDOffset + 3] & 0xFF;
						ifdOffset1 |= (thumbBuffer[nexIFDOffset + 2] & 0xFF) << 8;
						ifdOffset1 |= (thumbBuffer[nexIFDOffset + 1] & 0xFF) << 16;
						ifdOffset1 |= (thumbBuffer[nexIFDOffset + 0] & 0xFF) << 24;

						if (ifdOffset1 == 0) {
							return null;
						}

						int thumbnailIFDOffset = ifdOffset1 + tiffTag;

						if (thumbnailIFDOffset + 1 > thumbBuffer.length) {
							return null;
						}
						ifdLength = thumbBuffer[thumbnailIFDOffset + 1] & 0xFF;
						ifdLength |= (thumbBuffer[thumbnailIFDOffset + 0] & 0xFF) << 8;
						if ((thumbnailIFDOffset + 2 + ifdLength * 12) > thumbBuffer.length) {
							return null;
						}
						int entryIndex = 0;
						for (int loop = thumbnailIFDOffset + 2; loop < thumbBuffer.length; loop += 12) {
							// In big-endian order the tag 0x0201 is stored as bytes 02 01, so byte
							// 0 is 0x02 and byte 1 is 0x01.
							if ((thumbBuffer[loop + 1] & 0xFF) == (0x01)
									&& (thumbBuffer[loop + 0] & 0xFF) == (0x02)) { // Image
																					// offset
								int newImageOffsetTag = thumbBuffer[loop + 11] & 0xFF;
								newImageOffsetTag |= (thumbBuffer[loop + 10] & 0xFF) << (1 * 8);
								newImageOffsetTag |= (thumbBuffer[loop + 9] & 0xFF) << (2 * 8);
								newImageOffsetTag |= (thumbBuffer[loop + 8] & 0xFF) << (3 * 8);
								newImageOffset = tiffTag + newImageOffsetTag;
							} else if ((thumbBuffer[loop + 1] & 0xFF) == (0x02)
									&& (thumbBuffer[loop + 0] & 0xFF) == (0x02)) { // Image
																					// length
								newImageLength = thumbBuffer[loop + 11] & 0xFF;
								newImageLength |= (thumbBuffer[loop + 10] & 0xFF) << (1 * 8);
								newImageLength |= (thumbBuffer[loop + 9] & 0xFF) << (2 * 8);
								newImageLength |= (thumbBuffer[loop + 8] & 0xFF) << (3 * 8);
								break;
							}
							++entryIndex;
							if (ifdLength == entryIndex) {
								break;
							}
						}

					} else {
						return null;
					}

				}

				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// The thumbnail must lie entirely inside the bytes read from the file.
				if (newImageOffset + newImageLength > thumbBuffer.length) {
					return null;
				}
				baos.write(thumbBuffer, newImageOffset, newImageLength);
				return BitmapFactory.decodeByteArray(baos.toByteArray(), 0,
						baos.size());
			}
		}
		return null;

	}

	/**
	 * Logs the buffer's remaining bytes as hex and then restores its position, so the buffer can
	 * still be consumed afterwards.
	 */
	public static void printData(ByteBuffer byteBuffer) {
		byte[] dump = new byte[byteBuffer.remaining()];
		int position = byteBuffer.position();
		byteBuffer.get(dump);
		((java.nio.Buffer) byteBuffer).position(position);
		DXTdebug.debug_trace("DXT: sprintData:" + bytesToHex(dump));
	}

	/**
	 * Each byte becomes two uppercase hex digits, high nibble first. For example, 0x3A gives index
	 * 3 then 10, which is "3A", and a byte of -1 masked to 255 gives "FF".
	 */
	public static String bytesToHex(byte[] bytes) {
		char[] hexChars = new char[bytes.length * 2];
		for (int j = 0; j < bytes.length; j++) {
			int v = bytes[j] & 0xFF;
			hexChars[j * 2] = hexArray[v >>> 4];
			hexChars[j * 2 + 1] = hexArray[v & 0x0F];
		}
		return new String(hexChars);
	}

	/**
	 * Runs copy-thread events on the looper of the thread that built the dialog, always acting on
	 * workingDialog.
	 */
	static class UploadEventHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_UPLOADING_FILE:
				workingDialog.uploadingFile((String) msg.obj);
				break;
			case MSG_UPLOADING_PROGRESS:
				workingDialog.progressIndicator(msg.arg1, msg.arg2);
				break;
			case MSG_UPLOAD_COMPLETE:
				workingDialog.uploadComplete();
				break;
			case MSG_UPLOAD_FAILED_NOT_WRITTEN:
				workingDialog.showUploadFailedMessage();
				break;
			case MSG_UPLOAD_FAILED_DISC_FULL:
				workingDialog.showDiscFullMessage();
				break;
			case MSG_UPLOAD_FAILED_BUSY:
				workingDialog.showWriteBusyMessage();
				break;
			}
		}
	}

	/**
	 * Numeric codes sent while estimating and copying: 0 shows a name with "(1/total)", 1 opens
	 * the rename prompt, 2 shows a name and releases the waiting estimator, 3 reports too little
	 * space, 4 switches to the copy view, and 5 finishes after a cancel.
	 */
	static class setTextHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			DuplicateNameInfo duplicateInfo = null;
			switch (msg.what) {
			case 0:
				String fileName = (String) msg.obj;
				((TextView) workingDialog.findViewById(R.id.textLoadingFile))
						.setText(fileName + " (" + 1 + "/"
								+ workingDialog.realTotalCnt + ")");
				break;
			case 1:
				duplicateInfo = (DuplicateNameInfo) msg.obj;
				workingDialog.showRenameDialog(duplicateInfo.orgName,
						duplicateInfo.newName);
				break;
			case 2:
				// Synchronizing on the same monitor means this block runs only after the
				// estimating thread has entered wait(), so the notify below is never lost.
				synchronized (workingDialog.waitDisplayHandler) {
					String name = (String) msg.obj;
					((TextView) workingDialog.findViewById(R.id.textLoadingFile))
							.setText(name);
					workingDialog.waitDisplayHandler.notify();
				}
				break;
			case 3:
				workingDialog.showNotEnoughSpaceMessage();
				break;
			// Moves from the size-calculation view to the copy view: the indeterminate spinner is
			// hidden and the total bar and percentage are shown.
			case 4:
				((TextView) workingDialog.findViewById(R.id.textLoadingFile))
						.setText("");
				((ProgressBar) workingDialog
						.findViewById(R.id.total_progressing))
						.setVisibility(View.VISIBLE);
				((TextView) workingDialog.findViewById(R.id.textLoadingIndicator))
						.setVisibility(View.VISIBLE);
				((ProgressBar) workingDialog.findViewById(R.id.progressBar1))
						.setVisibility(View.GONE);
				workingDialog.setTitle(R.string.upload);
				break;
			// Sent when the estimate was canceled. canceled is true at this point, so
			// uploadComplete closes the dialog.
			case 5:
				workingDialog.uploadComplete();
				break;
			}
		}
	}
}
