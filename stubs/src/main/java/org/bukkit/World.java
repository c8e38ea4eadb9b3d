// Stand-in for the Bukkit API, which no registry serves: only what NewCB and the console server call.
// A world is a map of block locations to {type id, data}; a missing entry is air.
package org.bukkit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.block.Block;
import org.bukkit.inventory.ItemStack;

public class World {
    private final String name;
    public final Map<Location, int[]> blocks = new HashMap<Location, int[]>();
    /** items dropped since the console server last printed them */
    public final List<String> drops = new ArrayList<String>();

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Block getBlockAt(int x, int y, int z) {
        return new Block(this, x, y, z);
    }

    public Block getBlockAt(Location loc) {
        return getBlockAt(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());
    }

    public void dropItemNaturally(Location loc, ItemStack item) {
        drops.add("dropped " + item.getAmount() + " " + item.getType() + ":" + item.getData().getData()
                + " at " + loc.getBlockX() + " " + loc.getBlockY() + " " + loc.getBlockZ());
    }
}
