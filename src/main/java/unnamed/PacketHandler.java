/*
 * Callback interface that receives one DataPacket per handle call.
 */
package unnamed;

public interface PacketHandler
{

    void handle(DataPacket packet);
}
