package com.peldenex.wifi.api;

import unnamed.StatusPacket2;

/**
 * Consumer loop for statusPackets: it keeps only the first packet while logoPacket is null and
 * wakes waiters on logoLock.
 */
class WiFiSDManager$22 extends Thread {
    final WiFiSDManager manager;

    WiFiSDManager$22(final WiFiSDManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        while (true) {
            synchronized (manager.statusPackets) {
                while (manager.statusPackets.size() > 0) {
                    DXTdebug.debug_logodisplay("receivedLogoDataPackets: " + WiFiSDManager.logoPacket);
                    // Packets arriving while logoPacket is still set are dropped, so a consumer
                    // must clear it to get the next one.
                    if (WiFiSDManager.logoPacket == null) {
                        WiFiSDManager.logoPacket = (StatusPacket2)manager.statusPackets.get(0);
                        synchronized (WiFiSDManager.logoLock) {
                            WiFiSDManager.logoLock.notify();
                        }
                    }
                    manager.statusPackets.remove(0);
                }
                try {
                    manager.statusPackets.wait();
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }
}
