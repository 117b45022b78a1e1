/*
 * Mounts the current device through device.mount, then offers the root directory to each device
 * listener, clears the shared dataMap and sends onFileSystemConstructed to each listener. An
 * exception from the mount, the clear or the final callbacks is reported to every listener as
 * error 101.
 */
package com.peldenex.wifi.api;

import unnamed.SdDeviceListener;

class FatMountThread extends Thread {
    final WiFiSDManager manager;

    FatMountThread(final WiFiSDManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        try {
            manager.device.mount();
            for (final SdDeviceListener sdDeviceListener : manager.deviceListeners) {
                // getRoot and onRootDirectoryReady failures are caught per listener, so they are
                // logged and do not abort the mount.
                try {
                    sdDeviceListener.onRootDirectoryReady(manager.device.fileSystem.getRoot());
                }
                catch (Exception ex) {
                    DXTdebug.debug_exception("onRootDirectoryReady 1");
                    ex.printStackTrace();
                }
            }
            DXTdebug.fileLog("dataMap clear");
            WiFiSDManager.dataMap.clear();
            DXTdebug.debug_brian("onFileSystemConstructed 1");
            for (final SdDeviceListener sdDeviceListener : manager.deviceListeners) {
                sdDeviceListener.onFileSystemConstructed();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            DXTdebug.debug_exception("onDeviceError 4");
            for (final SdDeviceListener sdDeviceListener : manager.deviceListeners) {
                sdDeviceListener.onDeviceError(101, ex.getLocalizedMessage());
            }
        }
    }
}
