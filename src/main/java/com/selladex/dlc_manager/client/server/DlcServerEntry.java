/*
 * Holds the fixed address and password that DlcServerConnection reads on every request.
 */
package com.selladex.dlc_manager.client.server;

/**
 * The DLC server the client manages: where its HTTP side listens and the password it asks for.
 */
public class DlcServerEntry {
    public final String host;
    public final int port;
    public final String password;

    public DlcServerEntry(String host, int port, String password) {
        this.host = host;
        this.port = port;
        this.password = password;
    }
}
