// Stand-in for PermissionsEx, which no registry serves: answers from the permissions granted to the player.
package ru.tehkode.permissions;

import org.bukkit.entity.Player;

public class PermissionManager {
    public boolean has(Player player, String permission) {
        return player.hasPermission(permission);
    }
}
