/*
 * Sends one packet as a datagram to the device's IP at CARD_PORT over the manager's socket, making
 * up to five attempts. Each failed attempt, whatever its exception type, sends
 * onNoReceivePacket(true) to every device listener before the next try.
 */
package com.peldenex.wifi.api;

import java.io.IOException;
import java.net.DatagramPacket;

import unnamed.Packet;
import unnamed.SdDeviceListener;

class SendPacketThread extends Thread {
    final WiFiSDManager manager;
    final Packet packet;

    SendPacketThread(final WiFiSDManager manager, final Packet packet) {
        this.manager = manager;
        this.packet = packet;
    }

    @Override
    public void run() {
        boolean sending = true;
        int attempts = 5;
        while (sending) {
            try {
                // logInfo runs on every attempt, so a retried packet is logged once per try.
                this.packet.logInfo(false);
                final DatagramPacket datagramPacket = new DatagramPacket(this.packet.getData(), this.packet.getLength(), manager.device.getIp(), WiFiSDManager.CARD_PORT);
                DXTdebug.debug_brian("device.getIP():" + manager.device.getIp());
                manager.socket.send(datagramPacket);
                sending = false;
            }
            catch (IOException ex) {
                DXTdebug.debug_autoConnect("sendPacket err 1");
                DXTdebug.debug_exception(ex.getMessage());
                for (final SdDeviceListener sdDeviceListener : manager.deviceListeners) {
                    sdDeviceListener.onNoReceivePacket(true);
                }
                ex.printStackTrace();
            } catch (Exception ex) {
                DXTdebug.debug_autoConnect("sendPacket err 2");
                DXTdebug.debug_exception(ex.getMessage());
                for (final SdDeviceListener sdDeviceListener : manager.deviceListeners) {
                    sdDeviceListener.onNoReceivePacket(true);
                }
                ex.printStackTrace();
            }
            // attempts counts down after every try whatever the outcome, and the 500 ms sleep runs
            // only before a retry: five failures mean four sleeps, about 2 s, and then the loop
            // gives up silently.
            if (--attempts > 0) {
                if (sending) {
                    try {
                        Thread.sleep(500L);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                }
            } else {
                sending = false;
            }
        }
    }
}
