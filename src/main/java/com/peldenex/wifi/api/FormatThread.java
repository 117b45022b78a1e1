package com.peldenex.wifi.api;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import unnamed.FormatLayout;
import unnamed.SdDeviceListener;

/**
 * Formats the card: writes the FAT and mirror with their backups, both bitmap copies, and a 32 KiB
 * zeroed area, reporting byte progress throughout.
 */
class FormatThread extends Thread {
    final WiFiSDManager manager;

    FormatThread(final WiFiSDManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        manager.prepareFormat();
        // A card that is not ready is reported as a failure, and nothing is written.
        if (!WiFiSDManager.isDeviceReady()) {
            for (final SdDeviceListener sdDeviceListener : (ArrayList<SdDeviceListener>)manager.deviceListeners) {
                sdDeviceListener.onFormatResult(0, 0, 0);
            }
            return;
        }
        DXTdebug.debug_Format("capacity :" + manager.device.getCapacity());
        final FormatLayout formatLayout = new FormatLayout(manager.device.getCapacity(), 64, manager.device.getSectorSize());
        final ByteBuffer fatBuffer = formatLayout.getFatBuffer();
        final ByteBuffer mirrorBuffer = formatLayout.getMirrorBuffer();
        final ByteBuffer bitmapBuffer = formatLayout.getBitmapBuffer();
        // Progress total in bytes: FAT and mirror twice, bitmap twice, plus 32768 for the trailing
        // zero area.
        final int total = (fatBuffer.capacity() + mirrorBuffer.capacity()) * 2 + bitmapBuffer.capacity() * 2 + 32768;
        for (final SdDeviceListener sdDeviceListener : (ArrayList<SdDeviceListener>)manager.deviceListeners) {
            sdDeviceListener.onFormatResult(1, 0, total);
        }
        try {
            int fatStart = formatLayout.getFatStart();
            ((Buffer)fatBuffer).rewind();
            WiFiSDManager.writeSectors(fatStart, fatBuffer, manager.device.getSectorSize());
            int progress = fatBuffer.capacity();
            for (final SdDeviceListener sdDeviceListener : (ArrayList<SdDeviceListener>)manager.deviceListeners) {
                sdDeviceListener.onFormatResult(1, progress, total);
            }
            ((Buffer)mirrorBuffer).rewind();
            // The mirror starts one sector after the FAT.
            int mirrorStart = fatStart + 1;
            WiFiSDManager.writeSectors(mirrorStart, mirrorBuffer, manager.device.getSectorSize());
            progress += mirrorBuffer.capacity();
            for (final SdDeviceListener sdDeviceListener : (ArrayList<SdDeviceListener>)manager.deviceListeners) {
                sdDeviceListener.onFormatResult(1, progress, total);
            }
            // backup copies lie six sectors further on
            ((Buffer)fatBuffer).rewind();
            fatStart += 6;
            WiFiSDManager.writeSectors(fatStart, fatBuffer, manager.device.getSectorSize());
            progress += fatBuffer.capacity();
            for (final SdDeviceListener sdDeviceListener : (ArrayList<SdDeviceListener>)manager.deviceListeners) {
                sdDeviceListener.onFormatResult(1, progress, total);
            }
            ((Buffer)mirrorBuffer).rewind();
            mirrorStart += 6;
            WiFiSDManager.writeSectors(mirrorStart, mirrorBuffer, manager.device.getSectorSize());
            progress += mirrorBuffer.capacity();
            for (final SdDeviceListener sdDeviceListener : (ArrayList<SdDeviceListener>)manager.deviceListeners) {
                sdDeviceListener.onFormatResult(1, progress, total);
            }
            ((Buffer)bitmapBuffer).rewind();
            final int bitmapStart = formatLayout.getFatStart() + formatLayout.getFatSize();
            // The bitmap is written in 256-sector (128 KiB) slices so progress is reported between
            // slices; the last slice is trimmed to the capacity.
            for (int sector = 0; sector < formatLayout.getBitmapSize(); sector += 256) {
                ((Buffer)bitmapBuffer).position(sector * 512);
                if (bitmapBuffer.capacity() > (sector + 256) * 512) {
                    ((Buffer)bitmapBuffer).limit(bitmapBuffer.position() + 131072);
                }
                else {
                    ((Buffer)bitmapBuffer).limit(bitmapBuffer.capacity());
                }
                progress += bitmapBuffer.remaining();
                WiFiSDManager.writeSectors(sector + bitmapStart, bitmapBuffer, manager.device.getSectorSize());
                for (final SdDeviceListener sdDeviceListener : (ArrayList<SdDeviceListener>)manager.deviceListeners) {
                    sdDeviceListener.onFormatResult(1, progress, total);
                }
            }
            ((Buffer)bitmapBuffer).rewind();
            // The second bitmap copy follows the first directly.
            final int secondBitmapStart = formatLayout.getFatStart() + formatLayout.getFatSize() + formatLayout.getBitmapSize();
            for (int sector = 0; sector < formatLayout.getBitmapSize(); sector += 256) {
                ((Buffer)bitmapBuffer).position(sector * 512);
                if (bitmapBuffer.capacity() > (sector + 256) * 512) {
                    ((Buffer)bitmapBuffer).limit(bitmapBuffer.position() + 131072);
                }
                else {
                    ((Buffer)bitmapBuffer).limit(bitmapBuffer.capacity());
                }
                progress += bitmapBuffer.remaining();
                WiFiSDManager.writeSectors(sector + secondBitmapStart, bitmapBuffer, manager.device.getSectorSize());
                for (final SdDeviceListener sdDeviceListener : (ArrayList<SdDeviceListener>)manager.deviceListeners) {
                    sdDeviceListener.onFormatResult(1, progress, total);
                }
            }
            final ByteBuffer allocate = ByteBuffer.allocate(32768);
            WiFiSDManager.writeSectors(secondBitmapStart + formatLayout.getBitmapSize(), allocate, manager.device.getSectorSize());
            for (final SdDeviceListener sdDeviceListener : (ArrayList<SdDeviceListener>)manager.deviceListeners) {
                sdDeviceListener.onFormatResult(1, total, total);
            }
            manager.device.sync();
            manager.finishFormat();
            DXTdebug.debug_Format("format Done!!");
            // Runs only after sync and finishFormat succeed; an IOException is reported as a
            // failure instead.
            WiFiSDManager.onCardModified();
        }
        catch (IOException ex) {
            ex.printStackTrace();
            for (final SdDeviceListener sdDeviceListener : (ArrayList<SdDeviceListener>)manager.deviceListeners) {
                sdDeviceListener.onFormatResult(0, 0, 0);
            }
            WiFiSDManager.onCardModified();
        }
    }
}
