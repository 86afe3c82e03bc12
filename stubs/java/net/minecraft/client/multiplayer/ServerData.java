// Stand-in for the host.
package net.minecraft.client.multiplayer;

/** A multiplayer server: name and address (host:port). */
public class ServerData {
    public String f_105362_, f_105363_;

    public ServerData(String name, String ip, boolean lan) {
        f_105362_ = name;
        f_105363_ = ip;
    }
}
