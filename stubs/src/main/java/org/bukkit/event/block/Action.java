// Stand-in for the Bukkit API, which no registry serves: only what NewCB and the console server call.
package org.bukkit.event.block;

public enum Action {
    LEFT_CLICK_BLOCK, RIGHT_CLICK_BLOCK
}
