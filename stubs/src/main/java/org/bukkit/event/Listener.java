// Stand-in for the Bukkit API, which no registry serves: only what NewCB and the console server call.
package org.bukkit.event;

public interface Listener {
}
