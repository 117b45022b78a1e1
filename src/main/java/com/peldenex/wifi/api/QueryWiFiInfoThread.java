/*
 * Sends one Wi-Fi info query packet through the manager on a separate thread, without waiting for
 * a reply.
 */
package com.peldenex.wifi.api;

import unnamed.QueryWiFiInfoPacket;

class QueryWiFiInfoThread extends Thread {
    final WiFiSDManager manager;

    QueryWiFiInfoThread(final WiFiSDManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        manager.sendPacket(new QueryWiFiInfoPacket());
    }
}
