package unnamed;

/**
 * A callback interface for indicating when
 * a Card-info reply (command 1) is received.
 */
public interface CardInfoListener {
    /**
     * Called on the receiver thread.
     */
    public void onCardInfo(CardInfoPacket pack);
}
