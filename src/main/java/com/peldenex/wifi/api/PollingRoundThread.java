/*
 * Runs one discovery round under the shared commandLock: it clears responseReceived, marks
 * timerRunning, sends discovery and waits up to 2 s on commandCondition. A reply posts message 1
 * to pollingHandler and waits up to 2 s more; silence posts message 0, or after five timeouts
 * sends onNoReceivePacket(false) to each device listener.
 */
package com.peldenex.wifi.api;

import java.util.concurrent.TimeUnit;

import unnamed.SdDeviceListener;

class PollingRoundThread extends Thread {
    final WiFiSDManager manager;

    PollingRoundThread(final WiFiSDManager manager, final String name) {
        super(name);
        this.manager = manager;
    }

    @Override
    public void run() {
        WiFiSDManager.commandLock.lock();
        manager.responseReceived = false;
        manager.timerRunning.set(true);
        manager.sendDiscovery();
        boolean waitAgain = true;
        try {
            // await releases commandLock while waiting, so code that signals commandCondition can
            // take the lock.
            WiFiSDManager.commandCondition.await(2L, TimeUnit.SECONDS);
            if (manager.responseReceived) {
                manager.pollingHandler.sendMessage(manager.pollingHandler.obtainMessage(1));
            } else if (manager.timeoutCount >= 5) {
                DXTdebug.debug_autoConnect("Receive Timeout over 5 Times");
                for (final SdDeviceListener sdDeviceListener : manager.deviceListeners) {
                    DXTdebug.debug_autoConnect("Run Over Timeout");
                    sdDeviceListener.onNoReceivePacket(false);
                }
                waitAgain = false;
            } else {
                manager.pollingHandler.sendMessage(manager.pollingHandler.obtainMessage(0));
                waitAgain = false;
            }
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
        WiFiSDManager.commandLock.unlock();
        // On the reply path, and after an interrupt, the round waits up to 2 s more before
        // timerRunning is cleared.
        if (waitAgain) {
            WiFiSDManager.commandLock.lock();
            try {
                WiFiSDManager.commandCondition.await(2L, TimeUnit.SECONDS);
            }
            catch (InterruptedException ex) {
                ex.printStackTrace();
            }
            WiFiSDManager.commandLock.unlock();
        }
        manager.timerRunning.set(false);
    }
}
