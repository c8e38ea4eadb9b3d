// Stand-in for the Bukkit API, which no registry serves: only what NewCB and the console server call.
// A player's messages are printed as "[NAME] text".
package org.bukkit.entity;

import java.io.PrintStream;
import java.util.HashSet;
import java.util.Set;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class Player implements CommandSender {
    private final String name;
    private final Location location;
    private final PrintStream out;
    private final Inventory inventory = new Inventory();
    private final Set<String> permissions = new HashSet<String>();
    private GameMode gameMode = GameMode.SURVIVAL;

    public Player(String name, Location location, PrintStream out) {
        this.name = name;
        this.location = location;
        this.out = out;
    }

    public String getName() {
        return name;
    }

    @Override
    public void sendMessage(String message) {
        out.println("[" + name + "] " + message);
    }

    public void addPermission(String permission) {
        permissions.add(permission);
    }

    @Override
    public boolean hasPermission(String permission) {
        // Only names passed to addPermission count, unlike Bukkit, which also grants operators and
        // permission defaults.
        return permissions.contains(permission);
    }

    public World getWorld() {
        return location.getWorld();
    }

    public Location getLocation() {
        return location.clone();
    }

    public Inventory getInventory() {
        return inventory;
    }

    /** the hand is slot 0 */
    public ItemStack getItemInHand() {
        ItemStack item = inventory.getItem(0);
        return item != null ? item : new ItemStack(0, 0);
    }

    public GameMode getGameMode() {
        return gameMode;
    }

    public void setGameMode(GameMode gameMode) {
        this.gameMode = gameMode;
    }

    /**
     * This is empty in the stub; Bukkit resends the inventory to the client.
     */
    public void updateInventory() {
    }
}
