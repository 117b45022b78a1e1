package unnamed;

/**
 * A callback interface for indicating when
 * a logo packet (command 32) is received.
 */
public interface LogoListener {
    /**
     * Called on the receiver thread.
     */
    public void onLogo(LogoPacket pack);
}
