// Stand-in for the Bukkit API, which no registry serves: only what NewCB and the console server call.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.material.MaterialData;

public class ItemStack {
    private final int type;
    private int amount;
    private byte data;

    public ItemStack(int type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() {
        return Material.getMaterial(type);
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public MaterialData getData() {
        return new MaterialData(type, data);
    }

    public void setData(MaterialData data) {
        this.data = data.getData();
    }
}
