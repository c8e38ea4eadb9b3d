// Stand-in for the Bukkit API, which no registry serves: only what NewCB and the console server call.
package org.bukkit;

public final class Bukkit {
    private static Server server;

    public static Server getServer() {
        return server;
    }

    public static void setServer(Server server) {
        Bukkit.server = server;
    }
}
