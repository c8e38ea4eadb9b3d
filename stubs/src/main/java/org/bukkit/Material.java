// Stand-in for the Bukkit API, which no registry serves: only what NewCB and the console server call.
package org.bukkit;

public enum Material {
    AIR(0), STONE(1), DIRT(3), GLASS(20), WOOL(35), GOLD_BLOCK(41), IRON_BLOCK(42), DIAMOND_BLOCK(57),
    STONE_BUTTON(77), SNOW_BLOCK(80), STICK(280);

    private final int id;

    Material(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /** none of these materials is a tool, so none wears */
    public short getMaxDurability() {
        return 0;
    }

    public boolean isBlock() {
        return id < 256;
    }

    public static Material getMaterial(int id) {
        for (Material material : values())
            if (material.id == id)
                return material;
        return null;
    }
}
