package unnamed;

/**
 * A callback interface for indicating when
 * the card's WiFi info (command 11) is received.
 */
public interface WifiInfoListener {
    /**
     * Called on the receiver thread.
     */
    public void onWifiInfo(ParsedWiFiInfoPacket pack);
}
