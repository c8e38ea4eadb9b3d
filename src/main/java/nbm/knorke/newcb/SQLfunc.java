/*
 * Builds SQL for the per-world tables CB_<world> and runs it on NewCB.sqlite, which has to be open
 * already. Each row is keyed by chunk and block coordinates, and its data column holds
 * CB.savestring().
 */
package nbm.knorke.newcb;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.bukkit.block.Block;

public class SQLfunc {

    /**
     * Values are placed in column order: chunk x and z, block x, y and z, then the data.
     */
    public static void InsertInto(Block clbl, CB cb) throws SQLException {
        // quotes inside the data are doubled so the quoted literal stays intact
        NewCB.sqlite.query("INSERT INTO \"CB_" + clbl.getWorld().getName() + "\" VALUES (\"" + clbl.getChunk().getX() + "\",\"" + clbl.getChunk().getZ() + "\",\"" + clbl.getX() + "\",\"" + clbl.getY() + "\",\"" + clbl.getZ() + "\",\"" + cb.savestring().replace("\"", "\"\"") + "\");");
    }

    public static void UpdateWhere(Block clbl, CB cb) throws SQLException {
        // Only the row that matches all five coordinates is changed, and if there is no such row
        // the update changes nothing.
        NewCB.sqlite.query("UPDATE \"CB_" + clbl.getWorld().getName() + "\" SET data = \"" + cb.savestring().replace("\"", "\"\"") + "\" WHERE chunk_x = " + clbl.getChunk().getX() + " AND chunk_z = " + clbl.getChunk().getZ() + " AND  block_x = " + clbl.getX() + " AND block_y = " + clbl.getY() + " AND block_z = " + clbl.getZ() +";");
    }

    public static ResultSet Delete(Block block) throws SQLException {
        return NewCB.sqlite.query("DELETE FROM \"CB_" + block.getWorld().getName() + "\" WHERE chunk_x = " + block.getChunk().getX() + " AND chunk_z = " + block.getChunk().getZ() + " AND  block_x = " + block.getX() + " AND block_y = " + block.getY() + " AND block_z = " + block.getZ() +";");
    }

    public static ResultSet SelectFrom(Block clbl) throws SQLException {
        // This matches the block coordinates only and leaves out the chunk. The data sits in
        // column 6, which is where restorecb reads it.
        return NewCB.sqlite.query("SELECT * FROM \"CB_" + clbl.getWorld().getName() + "\" WHERE block_x = " + clbl.getX() + " and block_y = " + clbl.getY() + " and block_z = " + clbl.getZ() + ";");
    }

}
