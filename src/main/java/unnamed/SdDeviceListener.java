/*
 * Callbacks through which the card layer reports events: discovery, errors and missing packets,
 * authentication and format results, file system and directory readiness, Wi-Fi mode and info
 * changes, logo bitmaps, delete results and write outcomes. The integer codes are passed through
 * as they arrive.
 */
package unnamed;

import com.peldenex.wifi.protocol.WiFiInfo;

import de.waldheinz.fs.FsDirectory;
import de.waldheinz.fs.FsDirectoryEntry;
import de.waldheinz.fs.FsFile;

public interface SdDeviceListener
{

    void onDeviceFound(unnamed.SdDevice device);

    void onDeviceError(int code, String message);

    void onNoReceivePacket(boolean rx);

    void onAutehenticateResult(int code);

    void onFormatResult(int code, int progressStage, int formatSize);

    void onRootDirectoryReady(FsDirectory rootDir);

    void onFileSystemConstructed();

    void onSDDataUpdated();

    void onWiFiOPModeChanged();

    void onWiFiInfoReceived(WiFiInfo info);

    void onDisplayLogo(byte[] bitmap);

    void onDirectoryReady(FsDirectoryEntry dir);

    void onDeleteFileResult(int code, int deleteMake, int delState);

    void onFileWriteError(int code, String message);

    void onFileWriteDone(FsFile fileWritten);

}
