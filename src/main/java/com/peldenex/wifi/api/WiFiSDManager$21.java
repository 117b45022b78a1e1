package com.peldenex.wifi.api;

import unnamed.SeekPacket;

/**
 * Sends a seek to the given LBA, the block address, as a packet on a background thread.
 */
class WiFiSDManager$21 extends Thread {
    final WiFiSDManager manager;
    final int offset;

    WiFiSDManager$21(final WiFiSDManager manager, final int offset) {
        this.manager = manager;
        this.offset = offset;
    }

    @Override
    public void run() {
        final SeekPacket seekPacket = new SeekPacket();
        seekPacket.setLba(this.offset);
        manager.sendPacket(seekPacket);
    }
}
