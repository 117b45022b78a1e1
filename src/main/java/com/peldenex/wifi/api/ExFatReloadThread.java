/*
 * Rebuilds the exFAT file system over the current device with the same steps as the mount path,
 * but never clears dataMap or sends onFileSystemConstructed. On success it marks the device exFAT,
 * initialises it, resets retries to 5, logs how long construction took and offers the new root to
 * each device listener.
 */
package com.peldenex.wifi.api;

import unnamed.ExFatFileSystem;
import unnamed.SdDeviceListener;

class ExFatReloadThread extends Thread {
    final WiFiSDManager manager;

    ExFatReloadThread(final WiFiSDManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        try {
            final long startTime = System.currentTimeMillis();
            DXTdebug.fileLog("create exFAT class");
            manager.device.fileSystem = ExFatFileSystem.create(manager.device, true);
            // A null result drops the device and reports error 101 with a fixed message; an
            // exception anywhere in the try reports 101 with its own message.
            if (manager.device.fileSystem == null) {
                manager.device = null;
                DXTdebug.debug_exception("onDeviceError 2");
                for (final SdDeviceListener sdDeviceListener : manager.deviceListeners) {
                    sdDeviceListener.onDeviceError(101, "unformated SD card");
                }
            }
            else {
                manager.device.exFat = true;
                DXTdebug.fileLog("file system is ExFat!!");
                DXTdebug.debug_brian("file system is ExFat!!");
                manager.device.init();
                manager.retries = 5;
                // The elapsed time is measured from before create, so it covers both file system
                // construction and device init, in milliseconds.
                DXTdebug.debug_read("WSD: time spent for construc exFat:" + (System.currentTimeMillis() - startTime));
                for (final SdDeviceListener sdDeviceListener : manager.deviceListeners) {
                    // One listener's failure here is logged and does not stop the remaining
                    // listeners.
                    try {
                        sdDeviceListener.onRootDirectoryReady(manager.device.fileSystem.getRoot());
                    }
                    catch (Exception ex) {
                        DXTdebug.debug_exception("onRootDirectoryReady 4");
                        ex.printStackTrace();
                    }
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            DXTdebug.debug_exception("onDeviceError 3");
            for (final SdDeviceListener sdDeviceListener : manager.deviceListeners) {
                sdDeviceListener.onDeviceError(101, ex.getLocalizedMessage());
            }
        }
    }
}
