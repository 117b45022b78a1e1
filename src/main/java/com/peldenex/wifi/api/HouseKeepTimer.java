/*
 * Runs the manager's periodic housekeeping. It opens a broadcast-enabled packet receiver on port
 * 28001 when none exists; with no device known it sends discovery every tenth tick. With a device
 * it runs the response, write-queue, card-info, status and polling steps and resets the send flags
 * after idleLimit busy ticks. A Wi-Fi info query with a reply watchdog goes out every 50th tick
 * unless a Wi-Fi setting is being applied.
 */
package com.peldenex.wifi.api;

import java.net.SocketException;
import java.util.TimerTask;

import unnamed.PacketReceiver;
import unnamed.QueryWiFiInfoPacket;

class HouseKeepTimer extends TimerTask {
    final WiFiSDManager manager;

    HouseKeepTimer(final WiFiSDManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        if (manager.receiver == null) {
            try {
                // A SocketException leaves receiver null, and the next tick tries again.
                manager.receiver = new PacketReceiver(28001);
                manager.receiver.addCardInfoListener(WiFiSDManager.instance);
                manager.socket = manager.receiver.getSocket();
                manager.socket.setBroadcast(true);
            }
            catch (SocketException ex) {
                ex.printStackTrace();
            }
        }
        if (manager.receiver != null) {
            if (manager.device == null) {
                // housekeepTicks advances only here, while no device is known; ticks 9, 19, 29 and
                // so on send discovery.
                if (++WiFiSDManager.housekeepTicks % 10L == 9L) {
                    manager.sendDiscovery();
                }
                return;
            }
            manager.processResponses();
            manager.processWriteQueue();
            manager.processCardInfo();
            manager.updateStatus();
            manager.pollStatus();
            // While dataSending stays set, idleCounter grows by one per tick; when it reaches
            // idleLimit, both send flags and the counter are cleared.
            if (WiFiSDManager.dataSending.get() && WiFiSDManager.idleCounter.incrementAndGet() >= WiFiSDManager.idleLimit) {
                WiFiSDManager.pendingDataSend.set(false);
                WiFiSDManager.dataSending.set(false);
                WiFiSDManager.idleCounter.set(0);
            }
        }
        // housekeepTicks does not advance while a device is present, so this test gives the same
        // answer on every such tick.
        if (WiFiSDManager.housekeepTicks % 50L == 49L && !manager.settingWiFiInfo) {
            manager.wifiInfoReceived = false;
            manager.sendPacket(new QueryWiFiInfoPacket());
            new WiFiInfoReplyWatchdog(this).start();
        }
    }
}
