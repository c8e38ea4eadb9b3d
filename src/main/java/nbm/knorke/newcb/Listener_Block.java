package nbm.knorke.newcb;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockRedstoneEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Reactions to block changes
 */
public class Listener_Block implements Listener{
		  private NewCB plugin;

		  public Listener_Block(NewCB plugin) {
		    this.plugin = plugin;
		  }
		   
		   // <--- Blockedits --->
		   
	        /**
	         * A block changed its redstone current.
	         * @param event BlockRedstoneEvent
	         */
	        @EventHandler
	        public void onBlockRedstoneChange (BlockRedstoneEvent event) {
	                // The CB is the block directly below the block whose current changed, for
	                // example a button placed on top of it.
	                Block relblock = event.getBlock().getRelative(BlockFace.DOWN);
	                long timenow = System.currentTimeMillis(); // to avoid one click being counted twice (ignoring changes within 10 ms of the last one)
	                    if(NewCB.CBList.containsKey(relblock.getLocation())){ // the block is being used as CB
	                        CB cb = NewCB.CBList.get(relblock.getLocation());
	                        // Events less than 10 ms after the last accepted one are ignored.
	                        // laststatechange is updated even if neither branch below toggles.
	                        if (cb.laststatechange + 10 <= timenow){ // if it is the same "change event", do nothing
	                        	cb.laststatechange = timenow;
	                    		// Old current 0 means the signal is rising; non-zero means it is
	                    		// falling.
	                    		if (!cb.On && event.getOldCurrent() == 0) { // CB offline, Button push goes from no current to a current >0, turning on
	                    			cb.changestate(true);
	                    		} else if (cb.On && event.getOldCurrent() != 0) { // button release goes from current >0 to no current, turning off
	                    			cb.changestate(false);
	                    		}
	                    		debug.msg(ChatColor.GREEN + "CB toggled to "+cb.On);
	                        }
	                    }
	          }
	        
	       /**
	        * A block was broken: drops the items of a removed ChB or of a whole CB.
	        * @param event BlockBreakEvent
	        */
	        @EventHandler
	        public void onBlockBreak (BlockBreakEvent event) {
	        	Player player = event.getPlayer();
	        	Block block = event.getBlock();
	    		// While editing, breaking a ChB drops the items of its on and off states, unless a
	    		// state matches the broken block.
	    		if (NewCB.editingplayers.containsKey(player)) {
	    			try{
	    				// When the block is not a ChB of the edited CB, chb is null and the
	    				// exception skips the drops.
	    				ChBlock chb = NewCB.editingplayers.get(player).cb.removechb(block.getLocation());
	    				if (!block.getState().equals(chb.onBlock))
	    					CBfunc.DropItem(chb.onBlock, block);
	    				if (!block.getState().equals(chb.offBlock))
	    					CBfunc.DropItem(chb.offBlock, block);
	    			} catch(Exception ex){
	    				debug.msg("Block does not belong to the CB you are editing");
	    			}
	    		}	
	        	
	                // A CB being edited is not in CBList, so this part only handles finished CBs.
	                if(NewCB.CBList.containsKey(block.getLocation())){ // if the block was a CB
	                        CB cb = NewCB.CBList.get(block.getLocation());
	                        Iterator<Map.Entry<Location, ChBlock>> it = cb.ChBlocks.entrySet().iterator();
	                        while (it.hasNext()){
	                            Map.Entry<Location,ChBlock> pair = it.next();
	                            ChBlock chb = pair.getValue();
	                    	    // Each ChB is turned to air and its two items drop at the player's
	                    	    // position, not at the ChB.
	                    	    pair.getKey().getBlock().setTypeId(0);
	                    	    CBfunc.DropItem(chb.onBlock,player.getLocation().getBlock());
	                    	    CBfunc.DropItem(chb.offBlock,player.getLocation().getBlock());
	                        }
	                        block.setType(Material.AIR);
	                       // Only one offcb item drops, whatever state the CB block was in.
	                       CBfunc.DropItem(new ItemStack(NewCB.offcb,1), block);
	                        NewCB.CBList.remove(block.getLocation());
	                        try {
								SQLfunc.Delete(block);
								debug.msg("CB removed from list: "+NewCB.CBList.size()+" CB's left");
							} catch (SQLException e) {
								debug.msg("SQL Exception while removing CB");
							}
	                }
	        }

}
