// Stand-in for the Bukkit API, which no registry serves: only what NewCB and the console server call.
package org.bukkit.event.block;

import org.bukkit.block.Block;

public abstract class BlockEvent {
    private final Block block;

    protected BlockEvent(Block block) {
        this.block = block;
    }

    public Block getBlock() {
        return block;
    }
}
