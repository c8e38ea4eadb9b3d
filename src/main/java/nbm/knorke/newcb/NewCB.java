/*
 * Keeps controller blocks (CB) in a static map keyed by block Location, loads them from one SQLite
 * table per world when the plugin is enabled, and resets open editing sessions when it is
 * disabled. onEnable reads the config, opens the database, registers the listeners, picks the
 * permission backend, and only then loads the stored rows. Each command passes a permission check
 * first and is then dispatched by name. The commands reload the config, toggle debug output,
 * export or import a CB as a string, add replace rules to the sender's editing session, or cancel
 * that session. The static maps and block ids are package-visible state that the other classes
 * read.
 */
package nbm.knorke.newcb;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import lib.PatPeter.SQLibrary.SQLite;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.Vector;

import ru.tehkode.permissions.PermissionManager;
import ru.tehkode.permissions.bukkit.PermissionsEx;

public class NewCB extends JavaPlugin {
    /**
     * Static, so that the static restorecb can also write warnings through it.
     */
    static Logger log; //from java.util
    private PluginDescriptionFile description;
    private String prefix;
    private Listener_Block listenerBlock;
    private Listener_Player listenerPlayer;
    private Listener_World listenerWorld;
    //-----Config variables-----
    private FileConfiguration config;
    boolean saving; //enable saving CBs to file or not
    boolean usepex, usebukkitperms; //enable permissions-plugin / bukkit perms
    static int offcb; //off controllerblock (idle)
    static int editcb; //edited controllerblock (once per after clicking on a block)
    static int oncb; //on controllerblock
    static int editchb; //replacement for editcb
    static int sloton; //slot for blockon
    static int slotoff; //slot for blockoff
    /**
     * Holds "pex" or "bukkit", as set by setuppermissions. It stays null when the config enables
     * both backends or neither, and then onCommand denies every command.
     */
    static String permplugin;
    static String permission = "nbm.knorke.newcb"; //permission used for controlling access to commands
    //-----End Config variables-----
    public static PermissionManager permissionmanager;
    /**
     * Holds at most one editing session per player. The cbload, cbreplace and cbcancel commands
     * all check this map first.
     */
    static Map<Player, EditingPlayer> editingplayers = new HashMap<Player, EditingPlayer>();
    /**
     * A lookup only hits when the Location equals the stored key, which means the same world and
     * the same coordinates.
     */
    static Map<Location, CB> CBList = new HashMap<Location, CB>();
    /**
     * Opened in onEnable and closed in onDisable.
     */
    public static SQLite sqlite; //for World Save

    @Override
    public void onEnable() {
        // Debug output starts off on every enable, whatever it was before a reload.
        debug.state = false;
        log = Logger.getLogger("Minecraft");
        this.description = getDescription();
        // For a plugin named NewCB this gives "[NewCB] ", which log() puts before each message.
        this.prefix = "[" + this.description.getName() + "] ";
        loadconfig();

        //SQL stuff
        sqlite = new SQLite(log, "[newCB]" , getDataFolder().getAbsolutePath(), "newCBdata");
        // A failure here is only logged, and loaddata still runs afterwards against this object.
        try {
            sqlite.open();
        } catch (Exception e) {
            log.warning(ChatColor.RED + "Could not open database connection.");
        } //loading all CBs only happens on load --> doesn't need to be done on every chunkload

        //init
        initevents();
        // setuppermissions needs usepex and usebukkitperms, so it must run after loadconfig.
        setuppermissions();
        loaddata();
    }

    /**
     * For each loaded world, creates the table CB_<world> if it is missing, in which case there is
     * nothing to load. Otherwise it puts every row of the table into CBList.
     */
    private void loaddata() {
        List<World> worlds = Bukkit.getServer().getWorlds();
        for(World world : worlds) {
            if(!sqlite.checkTable("CB_" + world.getName())) {
                // The primary key is the full chunk and block position, so each position holds at
                // most one row, and data must be stored as text.
                sqlite.createTable("CREATE TABLE " +
                        "\"CB_" + world.getName() + "\" " +
                        "(\"chunk_x\" INTEGER, " +
                        "\"chunk_z\" INTEGER, " +
                        "\"block_x\" INTEGER, " +
                        "\"block_y\" INTEGER, " +
                        "\"block_z\" INTEGER, " +
                        "\"data\" TEXT check(typeof(\"data\") = 'text') " +
                        ", PRIMARY KEY (\"chunk_x\", \"chunk_z\", \"block_x\", \"block_y\", \"block_z\")" +
                        ")");
            } else {
                try {
                    ResultSet result = sqlite.query("SELECT * FROM CB_" + world.getName());
                    while(result.next()) {
                        debug.msg("Loading data from Chunk " + result.getInt(1) + "," + result.getInt(2));
                        // Columns 3 to 5 are joined into "x,y,z", for example "10,64,-3", which is
                        // the same form as the first argument of /cbload.
                        Location CBLoc = CB.getLoc(world.getName(), String.valueOf(result.getInt(3))+ "," + result.getInt(4) + "," + result.getInt(5));
                        String data = result.getString(6);
                        CB cb = CB.loadstring(CBLoc, data);
                        // The map key is the CBLoc that loadstring put on the CB.
                        CBList.put(cb.CBLoc,cb);
                    }
                    result.close();
                } catch (SQLException e) {
                    // Rows read before the error stay in CBList, and the remaining worlds are
                    // still loaded.
                    log.warning("Exception while Loading CB data from world: " + world.getName());
                }
            }
        }
    }

    @Override
    public void onDisable() {
        // The entries are only visited here and are not removed from the map.
        Iterator<Map.Entry<Player, EditingPlayer>> it = editingplayers.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Player, EditingPlayer> pairs = it.next();
            pairs.getKey().sendMessage("Due to a server-reload, your current changes on " + pairs.getValue().cb.CBLoc.toVector().toString() + " are lost");
            // The block goes back to the off id, and nothing from the session is written to the
            // database.
            pairs.getValue().cb.CBLoc.getBlock().setTypeId(offcb);
        }
        // Closed after all the block resets are done.
        sqlite.close();
        log("disabled " + this.description.getFullName());
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        boolean hasperm = false;
        // Since && binds tighter than ||, this passes in two cases. The first is with "pex", where
        // a player is checked through PEX and any other sender through Bukkit. The second is with
        // "bukkit", where Bukkit's hasPermission decides.
        if(permplugin == "pex" && (sender instanceof Player ? permissionmanager.has((Player) sender, permission) : sender.hasPermission(permission)) || permplugin == "bukkit" && sender.hasPermission(permission)) {
            hasperm = true;
        }
        if(!hasperm) {
            sender.sendMessage(ChatColor.RED + "You do not have the permission to use commands of this plugin!");
            return true;
        }
        if (command.getName().equalsIgnoreCase("cbreload")) {
            // reloadConfig reads the file from disk again and loadconfig takes the values from it.
            // setuppermissions is not called, so the permission backend stays as it was.
            reloadConfig();
            loadconfig();
            return true;
        }
        if (command.getName().equalsIgnoreCase("cbdebug")) {
            debug.toggle();
            return true;
        }
        if (command.getName().equalsIgnoreCase("cbsave")) {
            // The argument "10,64,-3" becomes Vector(10,64,-3), which is turned into a Location in
            // the sender's world.
            if(args.length==1){
                sender.sendMessage("Trying to save CB to String");
                String[] arg1split = args[0].split(",");
                Vector vec = new Vector(Integer.valueOf(arg1split[0]), Integer.valueOf(arg1split[1]), Integer.valueOf(arg1split[2]));
                Player player = (Player) sender;
                Location loc = vec.toLocation(player.getWorld());
                if(CBList.containsKey(loc)) {
                    sender.sendMessage(CBList.get(loc).savestring());
                } else {
                    sender.sendMessage("CB could not be found, please check the Target (x,y,z)");
                }
            } else {
                sender.sendMessage("Usage: /cbsave 0,0,0");
            }
            return true;
        }
        if (command.getName().equalsIgnoreCase("cbload")) {
            if(args.length==2){
                Player player = (Player) sender;
                // Loading is refused while the sender has an open session, and also when a CB
                // already exists at the target.
                if(editingplayers.containsKey(player)) {
                    sender.sendMessage("Finish editing CB at " + editingplayers.get(player).cb.CBLoc.getBlockX() + "," + editingplayers.get(player).cb.CBLoc.getBlockY() + "," + editingplayers.get(player).cb.CBLoc.getBlockZ() + " first.");
                    return true;
                }
                Location loc = CB.getLoc(player.getWorld().getName(), args[0]);
                if(CBList.containsKey(loc)) {
                    sender.sendMessage("There is already a CB for this Location");
                } else {
                    sender.sendMessage(ChatColor.AQUA + "Trying to load CB from String:");
                    CB cb = CB.loadstring(loc, args[1]);
                    // The requested location is set again after loadstring.
                    cb.CBLoc = loc;
                    // The CB is only stored in memory here and no SQL is run.
                    CBList.put(loc, cb);
                    sender.sendMessage(ChatColor.GREEN + "Load successful!");
                    sender.sendMessage(cb.savestring());
                }
            } else {
                sender.sendMessage("Usage: /cbload 0,0,0 <string>");
            }
            return true;
        }
        if (command.getName().equalsIgnoreCase("cbreplace")) {
            Player player = (Player) sender;
            if(!editingplayers.containsKey(player)) {
                sender.sendMessage(ChatColor.RED + "You are not currently editing a controllerblock!");
            } else {
                if(args.length==2){
                    // For "1:2 4" this gives type_from 1, data_from 2, type_with 4 and data_with
                    // 0. Without a ":data" part, data_from stays -1 and data_with stays 0.
                    String[] arg1 = args[0].split(":");
                    String[] arg2 = args[1].split(":");
                    Byte data_from = -1;
                    Byte data_with = 0;
                    Integer type_from = Integer.parseInt(arg1[0]);
                    if(arg1.length==2) {
                        data_from = Byte.parseByte(arg1[1]);
                    }
                    Integer type_with = Integer.parseInt(arg2[0]);
                    if(arg2.length==2) {
                        data_with = Byte.parseByte(arg2[1]);
                    }
                    debug.msg(String.format("DEBUG: %d %d %d %d",type_from,data_from,type_with,data_with));
                    editingplayers.get(player).addReplace(type_from,
                            data_from,
                            type_with,
                            data_with);
                } else {
                    sender.sendMessage("Usage: /cbreplace <from_id>[:data] <to_id>[:data]");
                }
            }
            return true;
            }
        if (command.getName().equalsIgnoreCase("cbcancel")) {
            try {
                // For a console sender this cast throws, which the catch below turns into a log
                // line and a return of false.
                Player p = (Player) sender;
                if(!editingplayers.containsKey(p)) {
                    sender.sendMessage(ChatColor.RED + "You are not currently editing a controllerblock!");
                    return true;
                }
                // The block is first set to the off id, then the stored CB is restored, and only
                // then is the session removed.
                editingplayers.get(p).cb.CBLoc.getBlock().setTypeId(offcb);
                restorecb(editingplayers.get(p).cb.CBLoc.getBlock());
                editingplayers.remove(p);
                sender.sendMessage("You have canceled editing your CB.");
            } catch (Exception e) {
                this.log("You can't run this command from the console.");
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Puts the stored CB of this block back into CBList, which editing took it out of, and rewrites
     * its ChBs to their off-branch state. A CB that was never stored stays out.
     */
    static void restorecb(Block block) {
        try {
            ResultSet result = SQLfunc.SelectFrom(block);
            // Only the first matching row is used, and if there is no row nothing is restored.
            if(result.next()) {
                CB cb = CB.loadstring(block.getLocation(), result.getString(6));
                CBList.put(cb.CBLoc, cb);
                cb.changestate(false, true);
            }
            // Closed whether or not a row was found.
            result.close();
        } catch (SQLException e) {
            log.warning("Exception while Loading CB data at " + block.getLocation().toVector());
        }
    }

    public void log(String message) {
        log.info(this.prefix + message);
    }

    public void initevents() {
        // Each listener gets this plugin instance.
        listenerBlock = new Listener_Block(this);
        listenerPlayer = new Listener_Player(this);
        listenerWorld = new Listener_World(this);

        getServer().getPluginManager().registerEvents(listenerBlock, this);
        getServer().getPluginManager().registerEvents(listenerPlayer, this);
        getServer().getPluginManager().registerEvents(listenerWorld, this);
    }

    public void loadconfig() {
        //defaults
        config = getConfig();
        config.options().header("Configuration File for NewCB v" + this.getDescription().getVersion() + ":\n");
        config.addDefault("saving_enabled?", true);
        config.addDefault("permission_plugin_to_use.permissionsex", true); //default: enabled
        config.addDefault("permission_plugin_to_use.bukkitperms", false); //default: disabled
        // The defaults are material ids: iron for an idle CB, gold for an active one, diamond for
        // one being edited, and snow for an edited ChB.
        config.addDefault("blocks_to_use.off_cb", Material.IRON_BLOCK.getId());
        config.addDefault("blocks_to_use.on_cb", Material.GOLD_BLOCK.getId());
        config.addDefault("blocks_to_use.edited_cb", Material.DIAMOND_BLOCK.getId());
        config.addDefault("blocks_to_use.edited_chb",Material.SNOW_BLOCK.getId());
        // Inventory slot indices, 7 for the on block and 8 for the off block.
        config.addDefault("inventory_slots.block_on", 7);
        config.addDefault("inventory_slots.block_off", 8);
        config.options().copyDefaults(true);//copies missing defaults into the yml

        //declare vars
        saving = config.getBoolean("saving_enabled?");
        usepex = config.getBoolean("permission_plugin_to_use.permissionsex");
        usebukkitperms = config.getBoolean("permission_plugin_to_use.bukkitperms");
        offcb = config.getInt("blocks_to_use.off_cb");
        oncb = config.getInt("blocks_to_use.on_cb");
        editcb = config.getInt("blocks_to_use.edited_cb");
        editchb= config.getInt("blocks_to_use.edited_chb");
        sloton = config.getInt("inventory_slots.block_on");
        slotoff = config.getInt("inventory_slots.block_off");
        saveConfig();
    }

    private void setuppermissions() {
        // permplugin is set only when exactly one backend is enabled, and PEX also has to be an
        // enabled plugin. In every other case it keeps its previous value.
        if(usepex && !usebukkitperms) {
            if (Bukkit.getServer().getPluginManager().isPluginEnabled("PermissionsEx")) {
                permissionmanager = PermissionsEx.getPermissionManager();
                this.log("Found and connected to PEX");
                permplugin = "pex";
            } else {
                log.severe("PermissionsEx not found! Please disable it, and enable bukkitperms instead");
            }
        } else if(usebukkitperms && !usepex) {
            this.log("Using BukkitPerms");
            permplugin = "bukkit";
        } else if(usepex && usebukkitperms) {
            log.severe("You can't enable two permissions plugins at the same time!");
        } else {
            log.severe("No permission plugin enabled in config file!");
        }
    }
}
