/*
 * Sends one seek packet carrying the given LBA through the manager on a separate thread, without
 * waiting for any reply.
 */
package com.peldenex.wifi.api;

import unnamed.SeekPacket;

class LogoSeekThread extends Thread {
    final WiFiSDManager manager;
    final int lba;

    LogoSeekThread(final WiFiSDManager manager, final int lba) {
        this.manager = manager;
        this.lba = lba;
    }

    @Override
    public void run() {
        final SeekPacket seekPacket = new SeekPacket();
        seekPacket.setLba(this.lba);
        manager.sendPacket(seekPacket);
    }
}
