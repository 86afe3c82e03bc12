// Stand-in for the host.
package net.minecraft.client.multiplayer;

/** A multiplayer server; the stand-in keeps its address (host:port). */
public class ServerData {
    public String f_105363_;

    /**
     * The name and LAN flag are ignored; the game's class keeps both.
     */
    public ServerData(String name, String ip, boolean lan) { f_105363_ = ip; }
}
