// Stand-in for the Bukkit API, which no registry serves: only what NewCB and the console server call.
package org.bukkit.util;

import org.bukkit.Location;
import org.bukkit.World;

public class Vector {
    private final int x, y, z;

    public Vector(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Location toLocation(World world) {
        return new Location(world, x, y, z);
    }

    @Override
    public String toString() {
        return x + "," + y + "," + z;
    }
}
