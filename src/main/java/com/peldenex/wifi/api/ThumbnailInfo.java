/*
 * Result of one thumbnail attempt: a bitmap that may be null, and findDone, which ThumbnailJob
 * treats as a stop signal.
 */
package com.peldenex.wifi.api;

import android.graphics.Bitmap;

class ThumbnailInfo {
    Bitmap bmp;
    boolean findDone;

    public ThumbnailInfo(final Bitmap bmp, final boolean findDone) {
        this.bmp = bmp;
        this.findDone = findDone;
    }
}
