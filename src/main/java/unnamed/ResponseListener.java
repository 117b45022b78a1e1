package unnamed;

/**
 * A callback to receive notifications when
 * a response packet is received.
 */
public interface ResponseListener {
    /**
     * All four methods are called on the receiver thread.
     */
    public void onResponse(StatusPacket sp);

    public void onResponse(CheckStatusPacket cp);

    public void onResponse(ParamsPacket np);

    public void onResponse(AckPacket ap);
}
