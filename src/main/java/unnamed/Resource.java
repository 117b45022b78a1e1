/*
 * Holds a valid flag, set true at construction, and a fixed read-only flag. checkWritable checks
 * validity first, so an invalid object throws IllegalStateException even if it is also read-only.
 */
package unnamed;

public class Resource {
    private boolean valid;
    private final boolean readOnly;

    protected Resource(boolean readOnly) {
        this.valid = true;
        this.readOnly = readOnly;
    }

    final public boolean isValid() {
        return valid;
    }

    protected final void checkValid()
            throws IllegalStateException {
        if (!isValid()) {
            throw new IllegalStateException(this + " is not valid");
        }
    }

    protected final void checkWritable()
            throws IllegalStateException, ReadOnlyException {
        checkValid();
        if (isReadOnly()) {
            throw new ReadOnlyException();
        }
    }

    final public boolean isReadOnly() {
        return readOnly;
    }
}
