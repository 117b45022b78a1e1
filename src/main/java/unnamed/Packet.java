/*
 * The common view of requests and replies: the raw bytes, how many of them count, and a debug
 * trace.
 */
package unnamed;

public interface Packet
{
    
    byte[] getData();

    int getLength();

    void logInfo(boolean logAll);

}
