/*
 * Handles the polling results PollingRoundThread posts: message 0 adds one missed reply to
 * instance.timeoutCount, message 1 resets it to 0, and other codes are ignored.
 */
package com.peldenex.wifi.api;

import android.os.Handler;
import android.os.Message;

class WsdPollingHandler extends Handler
{
    @Override
    public void handleMessage(Message msg)
    {
        switch (msg.what)
        {
            case 0 :
                WiFiSDManager.instance.timeoutCount++;
                DXTdebug.debug_autoConnect("No Receive, Cnt: " + WiFiSDManager.instance.timeoutCount);
                break;
            case 1 :
                DXTdebug.debug_autoConnect("Receive, Cnt: " + WiFiSDManager.instance.timeoutCount);
                WiFiSDManager.instance.timeoutCount = 0;
                break;
        }
    }
}
