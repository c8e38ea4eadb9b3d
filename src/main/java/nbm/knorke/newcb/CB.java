package nbm.knorke.newcb;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.material.MaterialData;

/**
 * 
 * A CB is a container for ChangingBlocks, it Holds all of their informations and knows their state and location.
 */
public class CB implements Serializable {
	/**
	 * Serialisation ID
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Indicating whether the CB is on or off
	 */
	public Boolean On = false;
	/**
	 * Location of the CB Block
	 */
	public Location CBLoc;
	/**
	 * Map of all Changingblocks connected to the CB
	 */
	public Map<Location,ChBlock> ChBlocks = new HashMap<Location,ChBlock>();
	/**
	 * Tracking last state change to avoid multiple toggles from one button press
	 */
	long laststatechange;
	
	/**
	 * Add aChangingBlock to this CB
	 * @param loc Location of ChB
	 * @param chb ChB data
	 */
	public void addchb(Location loc, ChBlock chb){
		// Keyed by absolute location; a second ChB at the same location replaces the first.
		ChBlocks.put(loc, chb);
	}
	/**
	 * Remove a ChB from this CB and return its Data (Used when breaking a ChB)
	 * @param loc Location of ChB
	 * @return ChBData
	 */
	public ChBlock removechb(Location loc){
		// Returns null when the location holds no ChB; onBlockBreak relies on this to detect
		// blocks outside the edited CB.
		ChBlock ret = ChBlocks.get(loc);
		ChBlocks.remove(loc);
		return ret;
	}
	
	/**
	 * Create a CB in a given location
	 * @param loc Location of CB
	 */
	public CB (Location loc){
		CBLoc = loc;
	}
	
	/**
	 * Change the state, unless the CB already is in that state
	 * @param on the state to change to
	 */
	public void changestate(Boolean on){
		changestate(on, false);
	}
	
	/**
	 * Trigger a change of all ChBlocks connected to this CB
	 * @param on true for on, false for off 
	 * @param force enforce state change
	 */
	@SuppressWarnings("deprecation")
	public void changestate(Boolean on, Boolean force){
		// force rewrites every block even when On already equals the requested state; finishCB
		// needs this to replace the editing markers.
		if (On == on && !force) // don't waste processing power on same state
			return;
        Iterator<Map.Entry<Location, ChBlock>> it = ChBlocks.entrySet().iterator(); // iterate through all Blocks
        while (it.hasNext()){
            Map.Entry<Location,ChBlock> pairs = it.next();
            // The world is looked up by name for every entry, so each ChB must sit in a world
            // loaded on this server.
            Block tbc = Bukkit.getServer().getWorld(pairs.getKey().getWorld().getName()).getBlockAt(pairs.getKey());
            if (on){                
            	tbc.setType(CBfunc.getValidMaterial(pairs.getValue().offBlock)); 
            	try{
                // If the stored data does not fit the new material, the type is still set and only
                // the data value is skipped.
                tbc.setData(pairs.getValue().offBlock.getData().getData());
            	}catch(Exception ex){
            		// trying to set data of incorrect block
            	}
            }
            else{
                tbc.setType(CBfunc.getValidMaterial(pairs.getValue().onBlock));
                try{
                    tbc.setData(pairs.getValue().onBlock.getData().getData());
                    }catch(Exception ex){
                            // trying to set data of incorrect block
                }
            }
        }
        if (on) // change Block of CB depending on state
            CBLoc.getBlock().setTypeId(NewCB.oncb);
        else
            CBLoc.getBlock().setTypeId(NewCB.offcb);
		// On is updated only after every block and the CB block have been rewritten.
		On = on;
	}
	
	/**
	 * Generate a Savestring that will be used for database storage
	 * @return the string containing all infos about this CB
	 */
	public String savestring(){
		// Format per ChB is relx,rely,relz:onid:ondata:offid:offdata; with every entry ending in
		// ';'. Example: a ChB at 105,64,200 under a CB at 100,64,200 gives
		// "5,0,0:<onid>:<ondata>:<offid>:<offdata>;". A CB without ChBs gives "".
		StringBuilder ret = new StringBuilder();
		Iterator<Map.Entry<Location, ChBlock>> it = ChBlocks.entrySet().iterator();
		while (it.hasNext()){
			Map.Entry<Location,ChBlock> pairs = it.next();
			// Offsets are whole block counts, so loadstring can rebuild the ChBs around any CB
			// location.
			Location relChBLoc = pairs.getKey().clone().subtract(CBLoc); // get relative location (so CB can be copied easily)
			
			BlockState onblock = pairs.getValue().onBlock;
			BlockState offblock = pairs.getValue().offBlock;
			Byte rawon = (byte)0x0;
			Byte rawoff = (byte)0x0;
			if (onblock.getType().getMaxDurability() == -1) // tools and stuff dont necessarly have a datavalue
				rawon = (byte) 0x0;
			else
				rawon = onblock.getRawData();
			if (offblock.getType().getMaxDurability() == -1)
				rawoff = (byte) 0x0;
			else
				rawoff = offblock.getRawData();
						
			try{
				rawoff = offblock.getRawData();
			} catch (Exception e){
				rawoff = (byte) 0x0;
			}

			ret.append(relChBLoc.getBlockX()).append(",").append(relChBLoc.getBlockY()).append(",").append(relChBLoc.getBlockZ()).
								append(":").append(onblock.getTypeId()).append(":").append(rawon).
								append(":").append(offblock.getTypeId()).append(":").append(rawoff).
								append(";");
								//relx,rely,relz:onid:ondata:offid:offdata; seperator: , :
		}
		return ret.toString();
	}
	
	/**
	 * Load a CB from storage
	 * @param loc location of CB
	 * @param chbdata savestring from database
	 * @return the loaded CB
	 */
	public static CB loadstring(Location loc, String chbdata){		
		// Trailing empty entries are dropped by split, so "a;b;" yields two entries. An empty
		// savestring yields one empty entry, which fails the field check below and returns null.
		String[] data = chbdata.split(";"); // split CB into its chblocks
		debug.msg("Data.length = "+data.length);
		if (data.length >= 1){ // it should be at least one long
			CB cb = new CB(loc);
    		for (int i=0; i<data.length; i++){
    			String[] blockdata = data[i].split(":");
    			// A single malformed entry rejects the whole CB.
    			if (blockdata.length != 5){ // exactly 5 fields
					debug.msg("blockdata length not valid(5): "+blockdata.length);
					return null;
    			}
    			// getLoc gives a block location that is used here only as an offset and added to
    			// the CB location.
    			Location ChBLoc = getLoc(loc.getWorld().getName(),blockdata[0]); // relative location
    			ChBLoc = loc.clone().add(ChBLoc);
    			// Both states start from the block as it currently is in the world, then get the
    			// stored type and data. Non-numeric fields or data outside -128..127 throw
    			// NumberFormatException out of this method.
    			BlockState on = ChBLoc.getBlock().getState();
    			BlockState off = ChBLoc.getBlock().getState();
    			on.setTypeId(Integer.valueOf(blockdata[1]));
    			on.setData(new MaterialData(Integer.valueOf(blockdata[1]),Byte.valueOf(blockdata[2])));
    			off.setTypeId(Integer.valueOf(blockdata[3]));
    			off.setData(new MaterialData(Integer.valueOf(blockdata[3]),Byte.valueOf(blockdata[4])));
    			ChBlock chb = new ChBlock(on, off);
    			cb.addchb(ChBLoc, chb); // add ChB to CB
            }
			return cb;
		}
		debug.msg("CB data invalid!");
		return null;
	}
	
	/**
	 * Return location from savestring (vector part)
	 * @param world world Name
	 * @param vector vector per format x,y,z
	 * @return Location
	 */
	public static Location getLoc(String world, String vector){
		String[] vec = vector.split(",");
		return Bukkit.getServer().getWorld(world).getBlockAt(Integer.valueOf(vec[0]),Integer.valueOf(vec[1]),Integer.valueOf(vec[2])).getLocation();
	}
	
}
