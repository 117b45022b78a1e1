package unnamed;

/**
 * A byte buffer sent or received on the card protocol, with its valid length.
 */
public abstract interface Packet
{
    
    public abstract byte[] getData();

    public abstract int getLength();

    public abstract void logInfo(boolean logAll);

}
