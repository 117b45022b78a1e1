/*
 * Builds an exFAT file system over the manager's current device. On success it marks the device as
 * exFAT, initialises it, resets retries to 5, offers the root directory to every device listener,
 * clears the shared dataMap and then sends onFileSystemConstructed. A null file system drops the
 * device and reports error 101 with a fixed message; any exception reports 101 with its own
 * message.
 */
package com.peldenex.wifi.api;

import unnamed.ExFatFileSystem;
import unnamed.SdDeviceListener;

class ExFatMountThread extends Thread {
    final WiFiSDManager manager;

    ExFatMountThread(final WiFiSDManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        try {
            manager.device.fileSystem = ExFatFileSystem.create(manager.device, true);
            if (manager.device.fileSystem == null) {
                // The device is cleared before listeners hear of the failure, so they see no
                // device when onDeviceError runs.
                manager.device = null;
                DXTdebug.debug_exception("onDeviceError 6");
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
                for (final SdDeviceListener sdDeviceListener : manager.deviceListeners) {
                    // Each listener has its own try, so a failing getRoot or onRootDirectoryReady
                    // is logged and neither stops the other listeners nor skips the dataMap clear
                    // and construction callbacks.
                    try {
                        sdDeviceListener.onRootDirectoryReady(manager.device.fileSystem.getRoot());
                    }
                    catch (Exception ex) {
                        DXTdebug.debug_exception("onRootDirectoryReady 2");
                        ex.printStackTrace();
                    }
                }
                DXTdebug.fileLog("dataMap clear");
                WiFiSDManager.dataMap.clear();
                DXTdebug.debug_brian("onFileSystemConstructed 2");
                for (final SdDeviceListener sdDeviceListener : manager.deviceListeners) {
                    sdDeviceListener.onFileSystemConstructed();
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            DXTdebug.debug_exception("onDeviceError 7");
            for (final SdDeviceListener sdDeviceListener : manager.deviceListeners) {
                sdDeviceListener.onDeviceError(101, ex.getLocalizedMessage());
            }
        }
    }
}
