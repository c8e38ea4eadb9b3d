// Stand-in for the Bukkit API, which no registry serves: only what NewCB and the console server call.
package org.bukkit.material;

import org.bukkit.inventory.ItemStack;

public class MaterialData {
    private final int type;
    private final byte data;

    public MaterialData(int type, byte data) {
        this.type = type;
        this.data = data;
    }

    public int getItemTypeId() {
        return type;
    }

    public byte getData() {
        return data;
    }

    public ItemStack toItemStack(int amount) {
        ItemStack item = new ItemStack(type, amount);
        item.setData(this);
        return item;
    }
}
