// Stand-in for the Bukkit API, which no registry serves: only what NewCB and the console server call.
// A view of one coordinate of a world: it reads and writes the world's map.
package org.bukkit.block;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

public class Block {
    private final World world;
    private final int x, y, z;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() {
        return world;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public Chunk getChunk() {
        return new Chunk(x >> 4, z >> 4);
    }

    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    public Block getRelative(BlockFace face) {
        return world.getBlockAt(x + face.x, y + face.y, z + face.z);
    }

    private int[] cell() {
        // A coordinate that was never written reads as type 0 with data 0. The values come from
        // the world's map, where Bukkit reads the server's actual world.
        return world.blocks.getOrDefault(getLocation(), new int[2]);
    }

    public int getTypeId() {
        return cell()[0];
    }

    public Material getType() {
        return Material.getMaterial(getTypeId());
    }

    public boolean isEmpty() {
        return getTypeId() == 0;
    }

    public BlockState getState() {
        return new BlockState(getLocation(), getTypeId(), (byte) cell()[1]);
    }

    public void setTypeId(int type) {
        world.blocks.put(getLocation(), new int[] {type, 0});
    }

    public void setType(Material type) {
        setTypeId(type.getId());
    }

    public void setData(byte data) {
        world.blocks.put(getLocation(), new int[] {getTypeId(), data});
    }
}
