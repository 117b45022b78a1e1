package unnamed;

/**
 * A callback interface for indicating when
 * another phone announces new data on the card (command 9).
 */
public interface NewDataListener {
    /**
     * Called on the receiver thread.
     */
    public void onNewData();
}
