/*
 * Runs forever, draining the manager's shared dataPackets list in arrival order and passing each
 * packet to WiFiSDManager.handleDataPacket, then waiting on that list for the next notify.
 */
package com.peldenex.wifi.api;

import unnamed.DataPacket;

class DataPacketConsumer extends Thread {
    final WiFiSDManager manager;

    DataPacketConsumer(final WiFiSDManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        while (true) {
            synchronized (manager.dataPackets) {
                while (manager.dataPackets.size() > 0) {
                    final DataPacket dataPacket = manager.dataPackets.get(0);
                    manager.dataPackets.remove(0);
                    WiFiSDManager.handleDataPacket(manager, dataPacket);
                }
                try {
                    // wait releases the list's monitor so producers can add packets; because
                    // packets are handled while the monitor is held, producers block until each
                    // drain finishes.
                    manager.dataPackets.wait();
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }
}
