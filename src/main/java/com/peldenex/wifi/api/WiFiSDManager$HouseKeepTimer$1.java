package com.peldenex.wifi.api;

import java.util.ArrayList;

import unnamed.SdDeviceListener;

/**
 * Waits for a Wi-Fi info reply after a periodic query; it polls with no timeout.
 */
class WiFiSDManager$HouseKeepTimer$1 extends Thread {
    final WiFiSDManager$HouseKeepTimer timer;

    WiFiSDManager$HouseKeepTimer$1(final WiFiSDManager$HouseKeepTimer timer) {
        this.timer = timer;
    }

    @Override
    public void run() {
        while (!timer.manager.wifiInfoReceived) {
            try {
                Thread.sleep(100L);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // Reached only once wifiInfoReceived is true, so this error branch does not fire.
        if (!timer.manager.wifiInfoReceived) {
            DXTdebug.debug_exception("onDeviceError 10");
            for (final SdDeviceListener sdDeviceListener : (ArrayList<SdDeviceListener>)timer.manager.deviceListeners) {
                sdDeviceListener.onDeviceError(100, "error on reading SD data");
            }
        }
    }
}
