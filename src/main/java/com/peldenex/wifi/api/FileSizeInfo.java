/*
 * Holds three public counts set by the constructor: entries, clusters occupied by the file, and
 * entries per cluster.
 */
package com.peldenex.wifi.api;

public class FileSizeInfo {
    public int entryCnt;
    public int fileClusterCnt; // the file's cluster cnt
    public int entryCntPerCluster;
	public FileSizeInfo(int aEntryCnt,int aFileClusterCnt,int aEntryCntPerCluster){
		entryCnt = aEntryCnt;
		fileClusterCnt = aFileClusterCnt;
		entryCntPerCluster = aEntryCntPerCluster;
	}
}
