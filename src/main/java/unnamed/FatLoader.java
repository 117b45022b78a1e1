/*
 * Opens a FAT file system on the given device by delegating to FatFileSystem.read with the
 * read-only flag.
 */
package unnamed;

import de.waldheinz.fs.FileSystem;
import de.waldheinz.fs.fat.FatFileSystem;

import java.io.IOException;

public class FatLoader {
    public static FileSystem loadFileSystem(BlockDevice device, boolean readOnly)
            throws IOException {
        return FatFileSystem.read(device, readOnly);
    }
}
