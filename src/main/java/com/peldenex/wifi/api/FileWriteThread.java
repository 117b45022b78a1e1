/*
 * Writes a buffer into a card file at a given offset on a worker thread and reports to every
 * device listener: onFileWriteDone on success, onFileWriteError on an IOException. Each callback
 * has its own try, so one listener's failure does not stop the rest.
 */
package com.peldenex.wifi.api;

import de.waldheinz.fs.FsFile;

import java.io.IOException;
import java.nio.ByteBuffer;

import unnamed.SdDeviceListener;

class FileWriteThread extends Thread {
    final WiFiSDManager manager;
    final FsFile file;
    final long offset;
    final ByteBuffer data;

    FileWriteThread(final WiFiSDManager manager, final FsFile file, final long offset, final ByteBuffer data) {
        this.manager = manager;
        this.file = file;
        this.offset = offset;
        this.data = data;
    }

    @Override
    public void run() {
        try {
            // The buffer is written as passed, from its current position; the caller must not
            // reuse it until this thread finishes.
            this.file.write(this.offset, this.data, false);
            for (final SdDeviceListener sdDeviceListener : manager.deviceListeners) {
                try {
                    sdDeviceListener.onFileWriteDone(this.file);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        catch (IOException ex) {
            ex.printStackTrace();
            DXTdebug.debug_exception(ex.getMessage());
            // A "FAT Full" message is turned into onFileWriteError(1, "Disk Full"); other I/O
            // errors into onFileWriteError(2, message).
            final boolean full = ex.getMessage() != null && ex.getMessage().startsWith("FAT Full");
            for (final SdDeviceListener sdDeviceListener : manager.deviceListeners) {
                try {
                    sdDeviceListener.onFileWriteError(full ? 1 : 2, full ? "Disk Full" : ex.toString());
                } catch (Exception ex2) {
                    ex2.printStackTrace();
                }
            }
        }
        catch (Exception ex) {
            // Failures other than IOException, including runtime errors inside write, are only
            // logged and reach no listener.
            ex.printStackTrace();
            DXTdebug.debug_exception(ex.getMessage());
        }
    }
}
