package unnamed;

/**
 * A callback interface for indicating when
 * a WiFi OpMode change event is received.
 */
public interface OpModeListener {
    /**
     * Called on the receiver thread for each command 15 packet.
     */
    public void onOpModeChanged(WiFiOpModeChangedPacket pack);
}
