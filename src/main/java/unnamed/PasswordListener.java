package unnamed;

/**
 * A callback interface for receiving notices
 * when new WiFi passwords are received.
 */
public interface PasswordListener {

	/**
	 * Called when a new WiFi password is received.
	 */
    public void onPassword(WiFiInfoPacket ipack);
}
