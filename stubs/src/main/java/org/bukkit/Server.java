// Stand-in for the Bukkit API, which no registry serves: only what NewCB and the console server call.
package org.bukkit;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.PluginManager;

public class Server {
    private final List<World> worlds = new ArrayList<World>();
    private final PluginManager pluginManager = new PluginManager();

    public Server(String... worldNames) {
        for (String name : worldNames)
            worlds.add(new World(name));
    }

    public List<World> getWorlds() {
        return worlds;
    }

    public World getWorld(String name) {
        for (World world : worlds)
            if (world.getName().equals(name))
                return world;
        return null;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }
}
