// Stand-in for the Bukkit API, which no registry serves: only what NewCB and the console server call.
package org.bukkit.inventory;

public class Inventory {
    private final ItemStack[] slots = new ItemStack[36];

    /** null for an empty slot */
    public ItemStack getItem(int slot) {
        return slots[slot];
    }

    public void setItem(int slot, ItemStack item) {
        slots[slot] = item;
    }

    public void remove(ItemStack item) {
        for (int i = 0; i < slots.length; i++)
            if (slots[i] == item)
                slots[i] = null;
    }
}
