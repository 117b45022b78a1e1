/*
 * Raises settingWiFiInfo, which stops HouseKeepTimer's periodic Wi-Fi query, then sends a packet
 * carrying the given Wi-Fi settings through the manager.
 */
package com.peldenex.wifi.api;

import com.peldenex.wifi.protocol.WiFiInfo;

import unnamed.SetWiFiInfoPacket;

class SetWiFiInfoThread extends Thread {
    final WiFiSDManager manager;
    final WiFiInfo wifiInfo;

    SetWiFiInfoThread(final WiFiSDManager manager, final WiFiInfo wifiInfo) {
        this.manager = manager;
        this.wifiInfo = wifiInfo;
    }

    @Override
    public void run() {
        // The flag is raised before the packet is built, so no periodic query starts while the
        // settings are being sent.
        manager.settingWiFiInfo = true;
        final SetWiFiInfoPacket setWiFiInfoPacket = new SetWiFiInfoPacket();
        setWiFiInfoPacket.setInfo(this.wifiInfo);
        manager.sendPacket(setWiFiInfoPacket);
        DXTdebug.debug_autoConnect("Send");
    }
}
