package com.peldenex.wifi.api;

import unnamed.SdDeviceListener;

/**
 * Waits for a Wi-Fi info reply after a periodic query, up to 5 s (the query's period); no reply
 * is reported as device error 100.
 */
class WiFiInfoReplyWatchdog extends Thread {
    final HouseKeepTimer timer;

    WiFiInfoReplyWatchdog(final HouseKeepTimer timer) {
        this.timer = timer;
    }

    @Override
    public void run() {
        // The pre-decrement allows at most 49 sleeps of 100 ms, about 4.9 s.
        int n = 50;
        while (!timer.manager.wifiInfoReceived && --n > 0) {
            try {
                Thread.sleep(100L);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // Checked once more, so a reply that came during the last sleep still counts.
        if (!timer.manager.wifiInfoReceived) {
            DXTdebug.debug_exception("onDeviceError 10");
            for (final SdDeviceListener sdDeviceListener : timer.manager.deviceListeners) {
                sdDeviceListener.onDeviceError(100, "error on reading SD data");
            }
        }
    }
}
