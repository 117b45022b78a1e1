/*
 * Remounts the current device with device.mount and repeats every mount step: the root offered to
 * each listener, dataMap cleared and onFileSystemConstructed sent. Unlike the exFAT reload, this
 * path does clear dataMap and send the construction callback.
 */
package com.peldenex.wifi.api;

import unnamed.SdDeviceListener;

class FatReloadThread extends Thread {
    final WiFiSDManager manager;

    FatReloadThread(final WiFiSDManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        try {
            manager.device.mount();
            for (final SdDeviceListener sdDeviceListener : manager.deviceListeners) {
                try {
                    sdDeviceListener.onRootDirectoryReady(manager.device.fileSystem.getRoot());
                }
                catch (Exception ex) {
                    DXTdebug.debug_exception("onRootDirectoryReady 3");
                    ex.printStackTrace();
                }
            }
            DXTdebug.fileLog("dataMap clear");
            WiFiSDManager.dataMap.clear();
            DXTdebug.debug_brian("onFileSystemConstructed 3");
            for (final SdDeviceListener sdDeviceListener : manager.deviceListeners) {
                sdDeviceListener.onFileSystemConstructed();
            }
        }
        catch (Exception ex) {
            // The exception only reaches listeners as error 101 with its localized message; no
            // stack trace is printed here.
            DXTdebug.debug_exception("onDeviceError 8");
            for (final SdDeviceListener sdDeviceListener : manager.deviceListeners) {
                sdDeviceListener.onDeviceError(101, ex.getLocalizedMessage());
            }
        }
    }
}
