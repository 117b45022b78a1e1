package com.peldenex.wifi.api;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

import unnamed.FormatLayout;
import unnamed.SdDeviceListener;

/**
 * Formats the card as FAT32: writes the boot sector and FSInfo with their backups, both FATs, and
 * the zeroed 32 KiB root cluster, reporting byte progress throughout.
 */
class FormatThread extends Thread {
    final WiFiSDManager manager;

    FormatThread(final WiFiSDManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        // This runs before the readiness check. It drops the cached sectors and the mounted file
        // system and sets partitionStart to 0, so every sector written below counts from sector 0
        // of the card.
        manager.prepareFormat();
        // A card that is not ready is reported as a failure, and nothing is written.
        if (!WiFiSDManager.isDeviceReady()) {
            for (final SdDeviceListener sdDeviceListener : manager.deviceListeners) {
                sdDeviceListener.onFormatResult(0, 0, 0);
            }
            return;
        }
        DXTdebug.debug_Format("capacity :" + manager.device.getCapacity());
        final FormatLayout formatLayout = new FormatLayout(manager.device.getCapacity(), 64, manager.device.getSectorSize());
        final ByteBuffer bootSector = formatLayout.getBootSectorBuffer();
        final ByteBuffer fsInfo = formatLayout.getFsInfoBuffer();
        final ByteBuffer fat = formatLayout.getFatBuffer();
        // Progress total in bytes: boot sector and FSInfo twice, the FAT twice, plus 32768 for the
        // root cluster.
        final int total = (bootSector.capacity() + fsInfo.capacity()) * 2 + fat.capacity() * 2 + 32768;
        for (final SdDeviceListener sdDeviceListener : manager.deviceListeners) {
            sdDeviceListener.onFormatResult(1, 0, total);
        }
        try {
            int bootStart = formatLayout.getVolumeStart();
            ((Buffer)bootSector).rewind();
            // writeVolume consumes a buffer from position to limit. Each buffer is therefore
            // rewound before it is written, and again before its backup copy is written.
            WiFiSDManager.writeSectors(bootStart, bootSector, manager.device.getSectorSize());
            int progress = bootSector.capacity();
            for (final SdDeviceListener sdDeviceListener : manager.deviceListeners) {
                sdDeviceListener.onFormatResult(1, progress, total);
            }
            ((Buffer)fsInfo).rewind();
            // FSInfo lies one sector after the boot sector.
            int fsInfoStart = bootStart + 1;
            WiFiSDManager.writeSectors(fsInfoStart, fsInfo, manager.device.getSectorSize());
            progress += fsInfo.capacity();
            for (final SdDeviceListener sdDeviceListener : manager.deviceListeners) {
                sdDeviceListener.onFormatResult(1, progress, total);
            }
            // backup copies lie six sectors further on
            ((Buffer)bootSector).rewind();
            bootStart += 6;
            WiFiSDManager.writeSectors(bootStart, bootSector, manager.device.getSectorSize());
            progress += bootSector.capacity();
            for (final SdDeviceListener sdDeviceListener : manager.deviceListeners) {
                sdDeviceListener.onFormatResult(1, progress, total);
            }
            ((Buffer)fsInfo).rewind();
            fsInfoStart += 6;
            WiFiSDManager.writeSectors(fsInfoStart, fsInfo, manager.device.getSectorSize());
            progress += fsInfo.capacity();
            for (final SdDeviceListener sdDeviceListener : manager.deviceListeners) {
                sdDeviceListener.onFormatResult(1, progress, total);
            }
            ((Buffer)fat).rewind();
            final int firstFatStart = formatLayout.getVolumeStart() + formatLayout.getReservedSectors();
            // Each FAT is written in 256-sector (128 KiB) slices so progress is reported between
            // slices; the last slice is trimmed to the FAT's end.
            for (int sector = 0; sector < formatLayout.getSectorsPerFat(); sector += 256) {
                ((Buffer)fat).position(sector * 512);
                // Example: a 600-sector FAT (307200 bytes) goes out as slices at sectors 0, 256
                // and 512, and the last slice is 88 sectors long.
                if (fat.capacity() > (sector + 256) * 512) {
                    ((Buffer)fat).limit(fat.position() + 131072);
                }
                else {
                    ((Buffer)fat).limit(fat.capacity());
                }
                // Progress is added before the write but reported only after it, so a slice whose
                // write throws is never reported.
                progress += fat.remaining();
                WiFiSDManager.writeSectors(sector + firstFatStart, fat, manager.device.getSectorSize());
                for (final SdDeviceListener sdDeviceListener : manager.deviceListeners) {
                    sdDeviceListener.onFormatResult(1, progress, total);
                }
            }
            ((Buffer)fat).rewind();
            // The second FAT follows the first directly.
            final int secondFatStart = formatLayout.getVolumeStart() + formatLayout.getReservedSectors() + formatLayout.getSectorsPerFat();
            for (int sector = 0; sector < formatLayout.getSectorsPerFat(); sector += 256) {
                ((Buffer)fat).position(sector * 512);
                if (fat.capacity() > (sector + 256) * 512) {
                    ((Buffer)fat).limit(fat.position() + 131072);
                }
                else {
                    ((Buffer)fat).limit(fat.capacity());
                }
                progress += fat.remaining();
                WiFiSDManager.writeSectors(sector + secondFatStart, fat, manager.device.getSectorSize());
                for (final SdDeviceListener sdDeviceListener : manager.deviceListeners) {
                    sdDeviceListener.onFormatResult(1, progress, total);
                }
            }
            // ByteBuffer.allocate gives zeros, so this clears 32768 bytes starting right after the
            // second FAT.
            final ByteBuffer rootCluster = ByteBuffer.allocate(32768);
            WiFiSDManager.writeSectors(secondFatStart + formatLayout.getSectorsPerFat(), rootCluster, manager.device.getSectorSize());
            for (final SdDeviceListener sdDeviceListener : manager.deviceListeners) {
                // Completion is reported as total, whatever the steps above added up to.
                sdDeviceListener.onFormatResult(1, total, total);
            }
            // The card is synced before finishFormat starts the remount that reads the new boot
            // sector.
            manager.device.sync();
            manager.finishFormat();
            DXTdebug.debug_Format("format Done!!");
            // Runs only after sync and finishFormat succeed; an IOException is reported as a
            // failure instead.
            WiFiSDManager.onCardModified();
        }
        catch (IOException ex) {
            ex.printStackTrace();
            // A failure reports (0, 0, 0), the same as a card that was not ready. onCardModified
            // still runs, so the root is read again.
            for (final SdDeviceListener sdDeviceListener : manager.deviceListeners) {
                sdDeviceListener.onFormatResult(0, 0, 0);
            }
            WiFiSDManager.onCardModified();
        }
    }
}
