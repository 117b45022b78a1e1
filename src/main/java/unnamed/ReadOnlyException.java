/*
 * Unchecked exception that always carries the message "read-only".
 */
package unnamed;

public final class ReadOnlyException extends RuntimeException {

    public ReadOnlyException() {
        super("read-only");
    }
}
