/*
 * Callbacks for loading files from the card's file system. They report progress as bytes done and
 * a percentage, completion with a decoded bitmap and the raw bytes, errors with a mark and a
 * message, thumbnails, and each directory scanned.
 */
package unnamed;

import android.graphics.Bitmap;

import de.waldheinz.fs.FsDirectory;
import de.waldheinz.fs.FsDirectoryEntry;

import java.nio.ByteBuffer;

public interface FileLoadListener
{
    void onFileLoaded(FsDirectoryEntry file, Bitmap image, ByteBuffer buffer);

    void onFileLoading(FsDirectoryEntry file, long sizeCompleted,
            float percentage);

    void onFileLoadingError(FsDirectoryEntry file, int loadMark, String error);

    void onThumbnailImageLoaded(FsDirectoryEntry file, Bitmap bitmap);
    
    void onScanNewFile(FsDirectory dir);
}
