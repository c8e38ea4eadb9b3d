// Stand-in for the Bukkit API, which no registry serves: only what NewCB and the console server call.
package org.bukkit;

public enum ChatColor {
    RED('c'), GREEN('a'), AQUA('b');

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "\u00a7" + code;
    }
}
