/*
 * Holds a byte buffer together with a last-used time that callers can update; getByteBuffer
 * returns the stored reference itself, not a copy.
 */
package com.peldenex.wifi.api;

import java.nio.ByteBuffer;

class CacheInfo {
    ByteBuffer buf;
    private long lastUsedTime;

    public CacheInfo(final long lastUsedTime, final ByteBuffer buf) {
        this.lastUsedTime = lastUsedTime;
        this.buf = buf;
    }

    public ByteBuffer getByteBuffer() {
        return this.buf;
    }

    public long getLastUsedTime() {
        return this.lastUsedTime;
    }

    public void setLastUsedTime(final long lastUsedTime) {
        this.lastUsedTime = lastUsedTime;
    }
}
