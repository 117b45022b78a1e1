/*
 * Reconnects to the device, then waits up to about 120 s, 1199 sleeps of 100 ms, for a device with
 * a file system; if none appears, every device listener gets error 102.
 */
package com.peldenex.wifi.api;

import unnamed.SdDeviceListener;

class FormatRemountThread extends Thread {
    final WiFiSDManager manager;

    FormatRemountThread(final WiFiSDManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        manager.connectDevice();
        int n = 1200;
        while ((manager.device == null || manager.device.fileSystem == null) && --n > 0) {
            try {
                Thread.sleep(100L);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // The device is checked once more after the loop, because the loop also ends on timeout.
        if (manager.device == null || manager.device.fileSystem == null) {
            DXTdebug.debug_exception("onDeviceError 1");
            for (final SdDeviceListener sdDeviceListener : manager.deviceListeners) {
                sdDeviceListener.onDeviceError(102, "unformated SD card");
            }
        }
        DXTdebug.debug_brian("Start end");
    }
}
