/*
 * When the requested network becomes available and enable is set, replaces the manager's packet
 * receiver with a new one on port 28001 bound to that network, carries over the old receiver's
 * flags and local IP through WiFiSDManager.resumeListener, and unregisters itself. With enable
 * false the callback only logs.
 */
package com.peldenex.wifi.api;

import android.annotation.TargetApi;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Build;

import java.io.IOException;

import unnamed.PacketReceiver;

class WifiNetworkCallback extends ConnectivityManager.NetworkCallback {
    final WiFiSDManager manager;
    final boolean enable;
    final ConnectivityManager connectivityManager;

    WifiNetworkCallback(final WiFiSDManager manager, final boolean enable, final ConnectivityManager connectivityManager) {
        this.manager = manager;
        this.enable = enable;
        this.connectivityManager = connectivityManager;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    public void onAvailable(final Network network) {
        super.onAvailable(network);
        DXTdebug.debug_brian("onAvailable!!");
        try {
            int flags = 0;
            if (this.enable) {
                // Flags and local IP are read before stop, so the new receiver can be resumed with
                // them.
                flags = this.manager.receiver.getFlags();
                DXTdebug.debug_brian("listenerSts:" + flags);
                final String localIp = this.manager.receiver.getLocalIp();
                this.manager.receiver.stop();
                this.manager.receiver = new PacketReceiver(28001);
                this.manager.socket = this.manager.receiver.getSocket();
                // bindSocket routes this socket's traffic through the given network instead of the
                // default one.
                network.bindSocket(this.manager.socket);
                WiFiSDManager.resumeListener(this.manager, flags, localIp);
                // Unregistering after a successful rebind keeps later onAvailable calls from
                // rebuilding the receiver; an IOException before this point leaves the callback
                // registered.
                this.connectivityManager.unregisterNetworkCallback(this);
            }
        }
        catch (IOException ex) {
            DXTdebug.debug_brian("onAvailable IO Exception: " + ex);
            ex.printStackTrace();
        }
    }
}
