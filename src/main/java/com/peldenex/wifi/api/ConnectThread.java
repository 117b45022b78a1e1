/*
 * Starts a device connection, then polls every 100 ms until the manager has a device whose file
 * system is set, and reports error 102 to every device listener if none appears in time.
 */
package com.peldenex.wifi.api;

import unnamed.SdDevice;
import unnamed.SdDeviceListener;

class ConnectThread extends Thread {
    final WiFiSDManager manager;

    ConnectThread(final WiFiSDManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        manager.connectDevice();
        int n = 1200;
        SdDevice sdDevice;
        // The pre-decrement allows at most 1199 sleeps of 100 ms, about 120 s, before giving up.
        while (((sdDevice = manager.device) == null || sdDevice.fileSystem == null) && --n > 0) {
            try {
                Thread.sleep(100L);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        if ((sdDevice = manager.device) == null || sdDevice.fileSystem == null) {
            DXTdebug.debug_exception("onDeviceError 1");
            for (final SdDeviceListener sdDeviceListener : manager.deviceListeners) {
                sdDeviceListener.onDeviceError(102, "unformated SD card");
            }
        }
        DXTdebug.debug_brian("Start end");
    }
}
