/*
 * Sends one SwapWiFiOpModePacket built from connectToMyAP and connectToMyApIdx through the manager
 * on a separate thread.
 */
package com.peldenex.wifi.api;

import unnamed.SwapWiFiOpModePacket;

class SwapOpModeThread extends Thread {
    final WiFiSDManager manager;
    final boolean connectToMyAP;
    final int connectToMyApIdx;

    SwapOpModeThread(final WiFiSDManager manager, final boolean connectToMyAP, final int connectToMyApIdx) {
        this.manager = manager;
        this.connectToMyAP = connectToMyAP;
        this.connectToMyApIdx = connectToMyApIdx;
    }

    @Override
    public void run() {
        manager.sendPacket(new SwapWiFiOpModePacket(this.connectToMyAP, this.connectToMyApIdx));
    }
}
