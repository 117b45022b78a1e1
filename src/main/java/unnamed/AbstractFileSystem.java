/*
 * Base for FileSystem implementations that holds a closed flag and a read-only flag fixed at
 * construction. close flushes writable instances before marking them closed, and subclasses use
 * checkClosed and checkReadOnly as guards.
 */
package unnamed;

import de.waldheinz.fs.FileSystem;

import java.io.IOException;

public abstract class AbstractFileSystem implements FileSystem {
    private boolean closed;
    private final boolean readOnly;

    public AbstractFileSystem(boolean readOnly) {
        closed = false;
        this.readOnly = readOnly;
    }

    /**
     * Repeated calls return early, so flush runs at most once per successful close. If flush
     * throws, closed stays false and a later close tries the flush again.
     */
    public void close() throws IOException {
        if (isClosed()) {
            return;
        }

        if (!isReadOnly()) {
            flush();
        }

        closed = true;
    }

    final public boolean isClosed() {
        return closed;
    }

    final public boolean isReadOnly() {
        return readOnly;
    }

    protected final void checkClosed()
            throws IllegalStateException {
        if (isClosed()) {
            throw new IllegalStateException("file system was already closed");
        }
    }

    protected final void checkReadOnly()
            throws ReadOnlyException {
        if (isReadOnly()) {
            throw new ReadOnlyException();
        }
    }
}
