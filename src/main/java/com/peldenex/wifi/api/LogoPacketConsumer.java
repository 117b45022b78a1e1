/*
 * Drains the shared logoPackets list forever. Only the first packet to arrive while
 * WiFiSDManager.logoPacket is empty is kept; every other packet is removed and dropped. After each
 * drain it waits on the list for a producer's notify.
 */
package com.peldenex.wifi.api;

/**
 * Consumer loop for logoPackets: it keeps only the first packet while logoPacket is null and
 * wakes waiters on logoLock.
 */
class LogoPacketConsumer extends Thread {
    final WiFiSDManager manager;

    LogoPacketConsumer(final WiFiSDManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        while (true) {
            synchronized (manager.logoPackets) {
                while (manager.logoPackets.size() > 0) {
                    DXTdebug.debug_logodisplay("receivedLogoDataPackets: " + WiFiSDManager.logoPacket);
                    if (WiFiSDManager.logoPacket == null) {
                        WiFiSDManager.logoPacket = manager.logoPackets.get(0);
                        synchronized (WiFiSDManager.logoLock) {
                            // notify wakes one waiter on logoLock, and the lock must be held to
                            // call it.
                            WiFiSDManager.logoLock.notify();
                        }
                    }
                    // Packets arriving while logoPacket is set are discarded, so another packet is
                    // kept only after logoPacket is reset to null.
                    manager.logoPackets.remove(0);
                }
                try {
                    manager.logoPackets.wait();
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }
}
