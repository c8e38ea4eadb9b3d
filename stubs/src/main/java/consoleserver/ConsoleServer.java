// Stand-in for the Minecraft server that hosts the plug-in (the start of every run): it loads the
// plug-in from its plugin.yml and turns typed lines into players' actions, events and commands.
package consoleserver;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockRedstoneEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.material.MaterialData;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public class ConsoleServer {
    private final PrintStream out;
    private final World world;
    private final PluginManager plugins;
    private final PluginDescriptionFile description;
    private final JavaPlugin plugin;
    private final Map<String, Player> players = new HashMap<String, Player>();
    /** the server console: it is an operator, so it holds every permission */
    private final CommandSender console = new CommandSender() {
        public void sendMessage(String message) {
            out.println(message);
        }

        public boolean hasPermission(String permission) {
            return true;
        }
    };

    /** makes the worlds, enables the PermissionsEx stand-in, then the plug-in in pluginsFolder/NAME */
    public ConsoleServer(File pluginsFolder, PrintStream out, String... worlds) throws Exception {
        this.out = out;
        Server server = new Server(worlds);
        Bukkit.setServer(server);
        world = server.getWorlds().get(0);
        plugins = server.getPluginManager();
        plugins.enablePlugin("PermissionsEx");
        try (InputStream yml = ConsoleServer.class.getResourceAsStream("/plugin.yml")) {
            description = new PluginDescriptionFile(yml);
        }
        plugin = (JavaPlugin) Class.forName(description.getMain()).getDeclaredConstructor().newInstance();
        plugin.init(description, new File(pluginsFolder, description.getName()));
        plugin.onEnable();
        plugins.enablePlugin(description.getName());
    }

    public static void main(String[] args) throws Exception {
        ConsoleServer server = new ConsoleServer(new File("plugins"), System.out,
                args.length > 0 ? args : new String[] {"world"});
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop");)
            try {
                server.line(line);
            } catch (Exception e) {
                System.out.println("Cannot run '" + line + "': " + e);
            }
        server.stop();
    }

    public void stop() {
        plugin.onDisable();
    }

    /** runs one console line (see the README) */
    public void line(String line) throws Exception {
        String[] a = line.trim().split("\\s+");
        if (a[0].isEmpty() || a[0].startsWith("#"))
            return;
        Player player = players.get(a.length > 1 ? a[1] : "");
        switch (a[0]) {
            case "join" -> {
                players.put(a[1], new Player(a[1], new Location(world, 0, 64, 0), out));
                plugins.callEvent(new PlayerJoinEvent(players.get(a[1])));
            }
            case "quit" -> plugins.callEvent(new PlayerQuitEvent(players.remove(a[1])));
            // Only PlayerKickEvent fires, and bob is removed even if it is cancelled. A real
            // server lets a cancelled kick keep the player online, and a kick also fires
            // PlayerQuitEvent.
            case "kick" -> plugins.callEvent(new PlayerKickEvent(players.remove(a[1])));
            case "perm" -> player.addPermission(a[2]);
            case "mode" -> player.setGameMode(GameMode.valueOf(a[2].toUpperCase()));
            case "give" -> player.getInventory().setItem(Integer.parseInt(a[2]),
                    material(a[3]).toItemStack(a.length > 4 ? Integer.parseInt(a[4]) : 1));
            case "inv" -> {
                for (int slot = 0; slot < 36; slot++) {
                    ItemStack item = player.getInventory().getItem(slot);
                    if (item != null)
                        out.println("slot " + slot + ": " + item.getAmount() + " " + item.getType() + ":" + item.getData().getData());
                }
            }
            case "set" -> {
                MaterialData data = material(a[4]);
                block(a, 1).setTypeId(data.getItemTypeId());
                block(a, 1).setData(data.getData());
            }
            case "look" -> out.println(a[1] + " " + a[2] + " " + a[3] + " " + block(a, 1).getType() + ":"
                    + block(a, 1).getState().getRawData());
            case "click" -> plugins.callEvent(new PlayerInteractEvent(player,
                    a[2].equals("left") ? Action.LEFT_CLICK_BLOCK : Action.RIGHT_CLICK_BLOCK, block(a, 3),
                    BlockFace.valueOf(a[6].toUpperCase())));
            case "break" -> {
                plugins.callEvent(new BlockBreakEvent(block(a, 2), player));
                // The block turns to air even if a listener cancels the event, whereas a real
                // server leaves it in place.
                block(a, 2).setTypeId(0);
            }
            case "power" -> plugins.callEvent(new BlockRedstoneEvent(block(a, 1), Integer.parseInt(a[4]), Integer.parseInt(a[5])));
            case "wait" -> Thread.sleep(Long.parseLong(a[1]));
            case "drops" -> {
                world.drops.forEach(out::println);
                world.drops.clear();
            }
            default -> command(a);
        }
    }

    /** NAME /command args... as that player (or console), for a command that plugin.yml declares */
    private void command(String[] a) {
        CommandSender sender = a[0].equals("console") ? console : players.get(a[0]);
        String label = a.length > 1 && a[1].startsWith("/") ? a[1].substring(1).toLowerCase() : "";
        Map<String, Object> declared = description.getCommands().get(label);
        if (sender == null || declared == null) {
            out.println("Unknown command");
            return;
        }
        try {
            if (!plugin.onCommand(sender, new Command(label), label, Arrays.copyOfRange(a, 2, a.length)))
                sender.sendMessage(String.valueOf(declared.get("usage")));
        } catch (RuntimeException e) {
            sender.sendMessage("An internal error occurred while attempting to perform this command");
        }
    }

    private Block block(String[] a, int from) {
        return world.getBlockAt(Integer.parseInt(a[from]), Integer.parseInt(a[from + 1]), Integer.parseInt(a[from + 2]));
    }

    /** MATERIAL[:DATA], the material by name or numeric id */
    private static MaterialData material(String text) {
        String[] parts = text.split(":");
        int id = parts[0].matches("\\d+") ? Integer.parseInt(parts[0]) : Material.valueOf(parts[0].toUpperCase()).getId();
        return new MaterialData(id, parts.length > 1 ? Byte.parseByte(parts[1]) : 0);
    }
}
