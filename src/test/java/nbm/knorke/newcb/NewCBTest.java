/*
 * Drives NewCB end to end through ConsoleServer. Each test types console lines that join players,
 * set blocks, click, break, power blocks and run commands. It then checks the printed text, the
 * blocks, the inventories and the SQLite rows the plug-in writes under a temporary folder. A
 * handler on the Minecraft logger collects log messages. restart() clears NewCB's static
 * collections before each new server so no state passes between tests. The last two tests call CB
 * and EditingPlayer directly to check the save-string format and the replacement rules.
 */
package nbm.knorke.newcb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.block.BlockState;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import consoleserver.ConsoleServer;

/** Each use of the plug-in through the console server, then the rules it rests on. */
public class NewCBTest {
	/**
	 * Each test gets a new empty folder as the plugins folder, so NewCB's config.yml and
	 * newCBdata.db start absent.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private ConsoleServer server;
	private ByteArrayOutputStream out;
	/**
	 * Collects each logged message on its own line; tests search it for log output that the
	 * console stream never shows.
	 */
	private final StringBuilder log = new StringBuilder();
	private final Handler handler = new Handler() {
		public void publish(LogRecord record) { log.append(record.getMessage()).append('\n'); }
		public void flush() { }
		public void close() { }
	};
	/** bob may use the plug-in, holds a stick, glass in slot 7 and red wool in slot 8; an iron block with stone beside it */
	private static final String[] BOB = {"join bob", "perm bob nbm.knorke.newcb", "give bob 0 stick", "give bob 7 glass 5",
			"give bob 8 wool:14 5", "set 0 64 0 iron_block", "set 1 64 0 stone", "set 2 64 0 stone"};
	/**
	 * The left click starts a CB. Each right click on a stone's up face adds a ChB one block
	 * higher, at 1 65 0 and 2 65 0, and takes one item from slot 7 and one from slot 8.
	 */
	private static final String[] EDIT = {"click bob left 0 64 0 up", "click bob right 1 64 0 up", "click bob right 2 64 0 up"};
	private static final String[] FINISHED = {"click bob left 0 64 0 up"};
	/**
	 * Per ChB: its offset from the CB (1 65 0 minus 0 64 0 gives 1,1,0), then id:data of the
	 * slot-7 glass (20:0) and of the slot-8 red wool (35:14), closed by ';'.
	 */
	private static final String SAVED = "1,1,0:20:0:35:14;2,1,0:20:0:35:14;";

	@Before
	public void start() throws Exception {
		// Removed again in stop(), because the Minecraft logger outlives each test.
		Logger.getLogger("Minecraft").addHandler(handler);
		restart("world");
	}

	@After
	public void stop() {
		Logger.getLogger("Minecraft").removeHandler(handler);
	}

	/** a fresh server: the plug-in's static state starts clean, as in a new JVM */
	private void restart(String... worlds) throws Exception {
		// These are static in NewCB and all tests share one JVM, so without clearing them a CB or
		// editor from one test would remain in the next.
		NewCB.CBList.clear();
		NewCB.editingplayers.clear();
		NewCB.permplugin = null;
		// A new stream per server, since each ConsoleServer keeps the PrintStream it is given.
		out = new ByteArrayOutputStream();
		server = new ConsoleServer(tmp.getRoot(), new PrintStream(out, true), worlds);
	}

	/** runs the lines (Strings or String arrays) and returns what they printed */
	private String run(Object... lines) throws Exception {
		out.reset();
		// A String[] such as BOB runs each of its lines in order; a plain String runs as one line.
		for (Object line : lines)
			for (String one : line instanceof String[] group ? group : new String[] {(String) line})
				server.line(one);
		return out.toString();
	}

	private String rows(String sql) throws Exception {
		StringBuilder ret = new StringBuilder();
		// Opens the plug-in's database file with sqlite-jdbc, on a connection separate from
		// NewCB's; the first column of each row is followed by ';'.
		try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + new File(tmp.getRoot(), "NewCB/newCBdata.db"))) {
			ResultSet res = db.createStatement().executeQuery(sql);
			while (res.next())
				ret.append(res.getString(1)).append(';');
		}
		return ret.toString();
	}

	private String data() throws Exception {
		// Gives a single row, with every CB as 'x y z data' joined by '|'. ifnull turns an empty
		// table's NULL into '', so an empty table reads ';'.
		return rows("SELECT ifnull(group_concat(block_x || ' ' || block_y || ' ' || block_z || ' ' || data, '|'), '') FROM CB_world");
	}

	private File config() {
		return new File(tmp.getRoot(), "NewCB/config.yml");
	}

	@Test
	public void enableWritesConfigCreatesTablesAndChoosesPex() throws Exception {
		// start() already made a server, so it is stopped before one with two worlds; the plug-in
		// then has one table per world.
		server.stop();
		restart("world", "nether");
		String config = Files.readString(config().toPath());
		assertTrue(config.startsWith("# Configuration File for NewCB v1.0:\n"));
		for (String key : new String[] {"saving_enabled?: true", "permissionsex: true", "bukkitperms: false", "off_cb: 42",
				"on_cb: 41", "edited_cb: 57", "edited_chb: 80", "block_on: 7", "block_off: 8"})
			assertTrue(key, config.contains(key));
		assertEquals("CB_nether;CB_world;", rows("SELECT name FROM sqlite_master WHERE type = 'table' ORDER BY name"));
		assertTrue(log.toString().contains("Found and connected to PEX"));
	}

	@Test
	public void createCB() throws Exception {
		assertTrue(run(BOB, "click bob left 0 64 0 up").contains("[bob] Creating new ControllerBlock"));
		// Starting to edit turns the iron block into diamond.
		assertEquals("0 64 0 DIAMOND_BLOCK:0\n", run("look 0 64 0"));
	}

	@Test
	public void addChBTakesOneItemFromEachSlot() throws Exception {
		run(BOB, EDIT);
		assertEquals("1 65 0 SNOW_BLOCK:0\n", run("look 1 65 0"));
		// Slots 7 and 8 drop from 5 to 3, because each of the two ChBs took one glass and one
		// wool.
		assertEquals("slot 0: 1 STICK:0\nslot 7: 3 GLASS:0\nslot 8: 3 WOOL:14\n", run("inv bob"));
		assertEquals(SAVED, NewCB.editingplayers.values().iterator().next().cb.savestring());
		// In creative mode, adding a ChB at 1 64 1 takes no items.
		run("mode bob creative", "click bob right 1 64 0 south");
		assertEquals("slot 0: 1 STICK:0\nslot 7: 3 GLASS:0\nslot 8: 3 WOOL:14\n", run("inv bob"));
		// give replaces the stack, so slot 7 holds one glass; the survival click uses it up, and
		// wool goes from 3 to 2.
		run("give bob 7 glass 1", "mode bob survival", "click bob right 1 64 0 north");
		assertEquals("slot 0: 1 STICK:0\nslot 8: 2 WOOL:14\n", run("inv bob"));
		// An amount of 0 empties slot 8, as slot 7 already is. The message names slots one higher
		// than indexes 7 and 8, and no ChB is placed.
		assertTrue(run("give bob 8 wool 0", "click bob right 2 64 0 south").contains("You have no items in slot 8 or 9"));
		assertEquals("2 64 1 AIR:0\n", run("look 2 64 1"));
	}

	@Test
	public void finishCBStoresItAndDeletesAnEmptyOne() throws Exception {
		assertTrue(run(BOB, EDIT, FINISHED).contains("[bob] Finished placing ChangingBlocks"));
		// Finishing writes one row. The ChBs turn from snow to glass and the CB turns from diamond
		// back to iron.
		assertEquals("0 64 0 " + SAVED + ";", data());
		assertEquals("0 64 0 IRON_BLOCK:0\n1 65 0 GLASS:0\n2 65 0 GLASS:0\n", run("look 0 64 0", "look 1 65 0", "look 2 65 0"));
		// Edits the stored CB and breaks both ChBs, so finishing finds none left and deletes the
		// row.
		run("click bob left 0 64 0 up", "break bob 1 65 0", "break bob 2 65 0");
		assertTrue(run(FINISHED).contains("No ChangingBlocks are left, removing CB from database"));
		assertEquals(";", data());
	}

	@Test
	public void refusedClicks() throws Exception {
		run(BOB, EDIT, "join amy", "perm amy nbm.knorke.newcb", "give amy 0 stick", "set 5 64 5 diamond_block");
		// amy may not take a CB that bob is editing, and a diamond block alone is no CB; bob may
		// not start a second CB, so 3 64 3 stays iron.
		assertTrue(run("click amy left 0 64 0 up").contains("[amy] This Block is being edited by someone else"));
		assertTrue(run("click amy left 5 64 5 up").contains("[amy] This block contains no CB"));
		assertTrue(run("set 3 64 3 iron_block", "click bob left 3 64 3 up").contains("You are already editing a ControllerBlock at 0,64,0."));
		assertEquals("3 64 3 IRON_BLOCK:0\n", run("look 3 64 3"));
	}

	@Test
	public void editExistingCB() throws Exception {
		run(BOB, EDIT, FINISHED);
		assertTrue(run("click bob left 0 64 0 up").contains("Editing already existant ControllerBlock"));
		// While a stored CB is edited, redstone does not switch it, and its ChB keeps the snow.
		assertEquals("1 65 0 SNOW_BLOCK:0\n", run("power 0 65 0 0 15", "look 1 65 0"));
		// Adds a third ChB at 3 65 0. Finishing updates the same row instead of adding another
		// one.
		run("set 3 64 0 stone", "click bob right 3 64 0 up", "click bob left 0 64 0 up");
		assertEquals(3, NewCB.CBList.get(Bukkit.getServer().getWorld("world").getBlockAt(0, 64, 0).getLocation()).ChBlocks.size());
		assertTrue(data().contains("3,1,0:20:0:35:14;"));
		assertEquals("1;", rows("SELECT count(*) FROM CB_world"));
	}

	@Test
	public void redstoneSwitchesRisingAndFalling() throws Exception {
		run(BOB, EDIT, FINISHED);
		// power x y z old new changes the current at the block above the CB; going from 0 to 15
		// makes the CB gold and its ChB at 1 65 0 wool.
		assertEquals("0 64 0 GOLD_BLOCK:0\n1 65 0 WOOL:14\n", run("power 0 65 0 0 15", "look 0 64 0", "look 1 65 0"));
		// a second change within 10 ms is one button press
		assertEquals("0 64 0 GOLD_BLOCK:0\n", run("power 0 65 0 15 0", "look 0 64 0"));
		// 20 ms later, a new rise while the CB is on leaves it gold.
		assertEquals("0 64 0 GOLD_BLOCK:0\n", run("wait 20", "power 0 65 0 0 15", "look 0 64 0"));
		// A fall switches it off: iron again, with glass in its ChBs.
		assertEquals("0 64 0 IRON_BLOCK:0\n2 65 0 GLASS:0\n", run("wait 20", "power 0 65 0 15 0", "look 0 64 0", "look 2 65 0"));
		// Power above a ChB instead of the CB changes nothing.
		assertEquals("1 65 0 GLASS:0\n", run("wait 20", "power 1 66 0 0 15", "look 1 65 0"));
	}

	@Test
	public void breakChBWhileEditing() throws Exception {
		run(BOB, EDIT);
		// Breaking a ChB while editing drops its two items where it stood; a block that is not a
		// ChB drops nothing.
		assertEquals("dropped 1 GLASS:0 at 1 65 0\ndropped 1 WOOL:14 at 1 65 0\n", run("break bob 1 65 0", "drops"));
		assertEquals("", run("set 4 64 4 stone", "break bob 4 64 4", "drops"));
		// a state from an empty slot drops nothing
		assertEquals("dropped 1 WOOL:14 at 1 65 0\n", run("give bob 7 air", EDIT[1], "break bob 1 65 0", "drops"));
		run(FINISHED);
		// Only the ChB at offset 2,1,0 is stored.
		assertEquals("0 64 0 2,1,0:20:0:35:14;;", data());
	}

	@Test
	public void breakFinishedCB() throws Exception {
		run(BOB, EDIT, FINISHED);
		// Breaking a finished CB drops every ChB's items and the CB block itself at the CB, and
		// removes the ChBs and the row.
		String drops = run("break bob 0 64 0", "drops");
		// Every printed line ends with a line break, so two matches split the text into three
		// pieces: 3 - 1 = 2.
		assertEquals(2, drops.split("GLASS:0 at 0 64 0").length - 1);
		assertEquals(2, drops.split("WOOL:14 at 0 64 0").length - 1);
		assertTrue(drops.contains("dropped 1 IRON_BLOCK:0 at 0 64 0"));
		assertEquals("0 64 0 AIR:0\n1 65 0 AIR:0\n", run("look 0 64 0", "look 1 65 0"));
		assertEquals(";", data());
		assertTrue(NewCB.CBList.isEmpty());
	}

	@Test
	public void persistence() throws Exception {
		run(BOB, EDIT, FINISHED);
		server.stop();
		restart("world");
		// The new server reads the CB back from the database, so redstone still switches it.
		assertEquals("0 64 0 GOLD_BLOCK:0\n2 65 0 WOOL:14\n", run("power 0 65 0 0 15", "look 0 64 0", "look 2 65 0"));
	}

	@Test
	public void cbsave() throws Exception {
		run(BOB, EDIT, FINISHED);
		assertTrue(run("bob /cbsave 0,64,0").contains("[bob] " + SAVED));
		// 1,64,0 holds no CB. The same command with no argument prints the usage.
		assertTrue(run("bob /cbsave 1,64,0").contains("CB could not be found, please check the Target (x,y,z)"));
		assertTrue(run("bob /cbsave").contains("Usage: /cbsave 0,0,0"));
	}

	@Test
	public void cbload() throws Exception {
		run(BOB);
		String loaded = run("bob /cbload 5,64,5 " + SAVED);
		assertTrue(loaded.contains("Load successful!") && loaded.contains("1,1,0:20:0:35:14;"));
		// Loaded ChBs sit at their offsets from the load point, so 1,1,0 lands at 6 65 5.
		assertEquals("6 65 5 WOOL:14\n", run("power 5 65 5 0 15", "look 6 65 5"));
		assertTrue(run("bob /cbload 5,64,5 " + SAVED).contains("There is already a CB for this Location"));
		assertTrue(run("bob /cbload 5,64,5").contains("Usage: /cbload 0,0,0 <string>"));
		// Loading is refused while the player is editing another CB.
		assertTrue(run(EDIT[0], "bob /cbload 9,64,9 " + SAVED).contains("Finish editing CB at 0,64,0 first."));
	}

	@Test
	public void cbreplace() throws Exception {
		run(BOB);
		assertTrue(run("bob /cbreplace 20 1").contains("You are not currently editing a controllerblock!"));
		// The rules set after the first ChB affect only the second: glass 20 becomes stone 1:0 and
		// wool 35:14 becomes 3:2, while 1 65 0 keeps glass.
		run(EDIT[0], EDIT[1], "bob /cbreplace 20 1", "bob /cbreplace 35:14 3:2", EDIT[2], FINISHED[0]);
		assertEquals("1 65 0 GLASS:0\n2 65 0 STONE:0\n", run("look 1 65 0", "look 2 65 0"));
		assertTrue(data().contains("2,1,0:1:0:3:2;"));
		assertTrue(run(EDIT[0], "bob /cbreplace 20").contains("Usage: /cbreplace <from_id>[:data] <to_id>[:data]"));
	}

	@Test
	public void cbcancel() throws Exception {
		run(BOB, EDIT);
		assertTrue(run("bob /cbcancel").contains("You have canceled editing your CB."));
		// Cancelling a new CB restores the iron block and ends editing.
		assertEquals("0 64 0 IRON_BLOCK:0\n", run("look 0 64 0"));
		assertTrue(NewCB.editingplayers.isEmpty());
		// a stored CB comes back: its ChBs lose the snow and it switches by redstone again
		run("set 1 65 0 air", "set 2 65 0 air", EDIT, FINISHED, EDIT[0], "bob /cbcancel");
		assertEquals("1 65 0 GLASS:0\n0 64 0 GOLD_BLOCK:0\n", run("look 1 65 0", "power 0 65 0 0 15", "look 0 64 0"));
	}

	@Test
	public void cbreloadReadsConfigAgain() throws Exception {
		// /cbreload reads this partial file and writes the missing keys back, and ChBs then take
		// their first item from slot 3.
		Files.writeString(config().toPath(), "inventory_slots:\n  block_on: 3\n");
		run(BOB, "give bob 3 dirt", "bob /cbreload", EDIT[0], EDIT[1]);
		assertTrue(Files.readString(config().toPath()).contains("block_off: 8"));
		run("give bob 8 stone 0", "give bob 7 stone 0");
		// Slots 3 and 8 are empty, so the message names slots 4 and 9.
		assertTrue(run("give bob 3 dirt 0", "click bob right 2 64 0 up").contains("You have no items in slot 4 or 9"));
		run(FINISHED);
		assertEquals("1 65 0 DIRT:0\n", run("look 1 65 0"));
	}

	@Test
	public void cbdebugSwitchesLogMessages() throws Exception {
		run(BOB, EDIT[0], EDIT[1]);
		assertFalse(log.toString().contains("Placed ChB"));
		// debug.state is static and restart() does not reset it, so the test switches it off
		// again.
		run("bob /cbdebug", EDIT[2]);
		assertTrue(log.toString().contains("Placed ChB"));
		// Drops older log text so that only messages after the second toggle are checked.
		log.setLength(0);
		run("bob /cbdebug", FINISHED[0]);
		assertFalse(log.toString().contains("DEBUG"));
	}

	@Test
	public void permissionGate() throws Exception {
		String[] noPerm = {"join amy", "give amy 0 stick", "set 0 64 0 iron_block", "amy /cbsave 0,64,0", "click amy left 0 64 0 up"};
		// Without the permission, the command and the click print only this one line between them.
		assertEquals("[amy] \u00a7cYou do not have the permission to use commands of this plugin!\n", run(noPerm));
		assertEquals("0 64 0 IRON_BLOCK:0\n", run("look 0 64 0"));
		// The console holds every permission, and /cbreload prints nothing.
		assertEquals("", run("console /cbreload"));
		server.stop();
		// A config written after stop() is read at the next enable.
		Files.writeString(config().toPath(), "permission_plugin_to_use:\n  permissionsex: false\n  bukkitperms: true\n");
		restart("world");
		assertTrue(log.toString().contains("Using BukkitPerms"));
		assertEquals("[amy] \u00a7cYou do not have the permission to use commands of this plugin!\n", run(noPerm));
		assertTrue(run("perm amy nbm.knorke.newcb", "click amy left 0 64 0 up").contains("Creating new ControllerBlock"));
		server.stop();
		Files.writeString(config().toPath(), "permission_plugin_to_use:\n  permissionsex: false\n");
		restart("world");
		assertTrue(log.toString().contains("No permission plugin enabled in config file!"));
	}

	@Test
	public void quitOrKickWhileEditing() throws Exception {
		run(BOB, EDIT, "quit bob");
		assertEquals("0 64 0 IRON_BLOCK:0\n", run("look 0 64 0"));
		// BOB runs again because quit and kick remove bob; kicking while editing also restores the
		// block.
		run(BOB, "set 5 64 5 iron_block", "click bob left 5 64 5 up", "kick bob");
		assertEquals("5 64 5 IRON_BLOCK:0\n", run("look 5 64 5"));
		// Quitting while editing a stored CB leaves it switchable and no editor behind.
		run(BOB, "set 1 65 0 air", "set 2 65 0 air", EDIT, FINISHED, EDIT[0], "quit bob");
		assertEquals("0 64 0 GOLD_BLOCK:0\n", run("power 0 65 0 0 15", "look 0 64 0"));
		assertTrue(NewCB.editingplayers.isEmpty());
	}

	@Test
	public void disableWhileEditing() throws Exception {
		run(BOB, EDIT);
		// stop() prints outside run(), so the stream is reset here.
		out.reset();
		server.stop();
		assertEquals("[bob] Due to a server-reload, your current changes on 0,64,0 are lost\n", out.toString());
		assertEquals("0 64 0 IRON_BLOCK:0\n", run("look 0 64 0"));
		assertTrue(log.toString().contains("disabled NewCB v1.0"));
		// Disabling closes NewCB's database, so any later query throws.
		assertThrows(SQLException.class, () -> NewCB.sqlite.query("SELECT 1"));
	}

	@Test
	public void savestringAndLoadstring() throws Exception {
		Location loc = Bukkit.getServer().getWorld("world").getBlockAt(10, 64, 10).getLocation();
		// Offsets may be negative: 1,-1,0 from 10 64 10 puts the ChB at 11 63 10.
		CB cb = CB.loadstring(loc, "1,-1,0:20:0:35:14;");
		BlockState on = cb.ChBlocks.get(Bukkit.getServer().getWorld("world").getBlockAt(11, 63, 10).getLocation()).onBlock;
		assertEquals(20, on.getTypeId());
		assertEquals("1,-1,0:20:0:35:14;", cb.savestring());
		assertEquals("", new CB(loc).savestring());
		// The next string, with offset 1,0,0 twice and a second entry lacking its off id:data,
		// also loads as null.
		assertNull(CB.loadstring(loc, ""));
		assertNull(CB.loadstring(loc, "1,0,0:20:0:35:14;1,0,0:20:0;"));
	}

	@Test
	public void replacementRules() throws Exception {
		EditingPlayer editing = new EditingPlayer(null);
		BlockState wool = Bukkit.getServer().getWorld("world").getBlockAt(0, 0, 0).getState();
		wool.setTypeId(35);
		wool.setRawData((byte) 14);
		// With rules for wool with data 14, -1 and 5, wool:14 ends as 3:2, the target of the -1
		// rule rather than of the exact one.
		editing.addReplace(35, (byte) 14, 1, (byte) 0);
		editing.addReplace(35, (byte) -1, 3, (byte) 2);
		editing.addReplace(35, (byte) 5, 20, (byte) 0);
		editing.handleReplace(new ChBlock(wool, wool));
		assertEquals(3, wool.getTypeId());
		assertEquals(2, wool.getRawData());
		editing.clearReplacement(35);
		assertFalse(editing.isReplaced(35));
	}
}
