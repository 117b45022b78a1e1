package com.mellania.wsd;

import java.io.File;
import java.util.List;

/**
 * What UploadingDialog uploads: the listed files and, per row, whether it was checked. A null
 * checked array means the single-photo upload, which takes its path from the dialog's files.
 */
public class FileUploadInfo {
	private final List<File> srcFileList;
	private final boolean[] checked;

	/**
	 * The checked flags line up with the list by index.
	 */
	public FileUploadInfo(List<File> srcFileList, boolean[] checked) {
		this.srcFileList = srcFileList;
		this.checked = checked;
	}

	public List<File> getSrcFileList() {
		return srcFileList;
	}

	public boolean[] getChecked() {
		return checked;
	}
}
