/*
 * Sends one authentication packet built from the stored username and password through the
 * manager's sendPacket on a separate thread, so the caller does not wait on the send.
 */
package com.peldenex.wifi.api;

import unnamed.AuthenticatePacket;

class AuthenticateThread extends Thread {
    final WiFiSDManager manager;
    final String username;
    final String password;

    AuthenticateThread(final WiFiSDManager manager, final String username, final String password) {
        this.manager = manager;
        this.username = username;
        this.password = password;
    }

    @Override
    public void run() {
        manager.sendPacket(new AuthenticatePacket(this.username, this.password));
    }
}
