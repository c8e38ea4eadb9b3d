package nbm.knorke.newcb;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Map;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Player related Events 
 */
public class Listener_Player implements Listener {

	  private NewCB plugin;

	  public Listener_Player(NewCB plugin) {
	    this.plugin = plugin;
	  }
	  /**
	   * Nothing is done when a player joins
	   * @param event
	   */
	  @EventHandler
	  public void onPlayerJoin(PlayerJoinEvent event) {
	  }
	  
	  /**
	   * If a Player quits the server, the CB he is editing will be reset
	   * @param event PlayerQuitEvent
	   */
	  @EventHandler
	  public void onPlayerQuit(PlayerQuitEvent event) {
		  resetcb(event.getPlayer());
	  }

	  /**
	   * If a player is kicked, the CB he is editing will be reset
	   * @param event
	   */
	  @EventHandler
	  public void onPlayerKick(PlayerKickEvent event) {
		  resetcb(event.getPlayer());
	  }
	  /**
	   * Handle automatic reset of chb when player disconnects/kicked
	   * @param player
	   */
	public void resetcb(Player player){	
	  if (NewCB.editingplayers.containsKey(player)){
		  NewCB.editingplayers.get(player).cb.CBLoc.getBlock().setTypeId(NewCB.offcb);
		  NewCB.restorecb(NewCB.editingplayers.get(player).cb.CBLoc.getBlock());
		  NewCB.editingplayers.remove(player);
	  }
	}
	  
	  
	@EventHandler
	public void onPlayerInteract(PlayerInteractEvent event){
		final Player player = event.getPlayer();
		
		// Only a stick triggers any of the CB actions.
		if (player.getItemInHand().getType().name() != "STICK")
			return;

		if (NewCB.permplugin == "pex") {
			if (!NewCB.permissionmanager.has(player, NewCB.permission))
				return;
		}
		if (NewCB.permplugin == "bukkit") {
			if (!player.hasPermission(NewCB.permission))
				return;
		}
		
		// getClickedBlock is null for clicks into air, so this check must precede every use of
		// clbl.
		if (event.getClickedBlock() == null)
			return;
		Block clbl = event.getClickedBlock();
		int id = clbl.getTypeId();

	// The neighbour on the clicked face must be empty; placeChB turns that neighbour into the ChB.
	if (!event.getClickedBlock().getRelative(event.getBlockFace()).isEmpty()){ // not place on a non-empty place
		return;
	}
	
	if( event.getAction() != Action.LEFT_CLICK_BLOCK && event.getAction() != Action.RIGHT_CLICK_BLOCK)
		return; // making sure only for left or right click
	
	// Dispatch on the clicked block type (offcb or editcb) and on whether the player is editing.
	// Only the last branch requires a right click.
	if ( id == NewCB.offcb && !NewCB.editingplayers.containsKey(player)) { // place a new CB 
		placeCB(player, clbl);
		
	} else if (id == NewCB.editcb && NewCB.editingplayers.containsKey(player)){ // finish CB editing
		finishCB(player, clbl);
		
	} else if (id == NewCB.editcb && !NewCB.editingplayers.containsKey(player)){ // clicking a "finished" CB without editing
		clickingwhilenotediting(player, clbl);
		
	} else if (id == NewCB.offcb && NewCB.editingplayers.containsKey(player)){ // still editing a CB
		player.sendMessage("You are already editing a ControllerBlock at "+NewCB.editingplayers.get(player).cb.CBLoc.getBlockX()+","+NewCB.editingplayers.get(player).cb.CBLoc.getBlockY()+","+NewCB.editingplayers.get(player).cb.CBLoc.getBlockZ()+".");
	} else if (event.getAction() == Action.RIGHT_CLICK_BLOCK && NewCB.editingplayers.containsKey(player)){ // adding a chb
		placeChB(event, player, clbl);	
	}
	}
	
	/*
	 * clickingwhilenotediting
	 * this gets executed when trying to click a CB which not being built by the player
	 */
	private void clickingwhilenotediting(final Player player, Block clbl){
		boolean edited = false;
		for (EditingPlayer editing : NewCB.editingplayers.values())
			if (editing.cb.CBLoc.equals(clbl.getLocation()))
				edited = true;
		if (edited)
			player.sendMessage("This Block is being edited by someone else");
		else
			player.sendMessage("This block contains no CB");
	}
	
	/*
	 * finishCB
	 * this part is executed if a player finishes editing a CB
	 */
	private void finishCB(final Player player, Block clbl){
		// Only the CB this player is editing can be finished.
		if (!NewCB.editingplayers.get(player).cb.CBLoc.equals(clbl.getLocation())){ // same CB
			player.sendMessage("You can only finish your own CB");
			return;
		}
		
		clbl.setTypeId(NewCB.offcb); // back to offcb
		player.sendMessage("Finished placing ChangingBlocks");
		CB cb = NewCB.editingplayers.get(player).cb;
		
		// The session ends before the database write, so a failed write still ends the editing.
		NewCB.editingplayers.remove(player); // removing editingcb
		debug.msg(cb.ChBlocks.size());
		// An empty CB is deleted and not put back into CBList. Editing removed it from CBList, so
		// it is gone.
		if (cb.ChBlocks.size() == 0){
			player.sendMessage("No ChangingBlocks are left, removing CB from database");
			try {
				SQLfunc.Delete(clbl);
			} catch (SQLException e) { // weird to get an exception while deleting
				player.sendMessage("Error happened while removing CB from database");
			}
			} else {
				boolean found = false;
				try{
					// Insert when no row exists for this block yet, otherwise update it.
					ResultSet res = SQLfunc.SelectFrom(clbl);
					found = res.next();
				    res.close();
				    if (!found){
					    SQLfunc.InsertInto(clbl, cb);
				    } else {
				    	SQLfunc.UpdateWhere(clbl, cb);
				    }
				}catch(SQLException e){
					e.printStackTrace();
					player.sendMessage("Error happened while saving CB to database");
					debug.msg("Listener_Player: finish cb code");
				}
			NewCB.CBList.put(clbl.getLocation(), cb);
			// Forced off: rewrites every ChB from its stored off-branch state, replacing the
			// editchb and snow markers.
			NewCB.CBList.get(clbl.getLocation()).changestate(false,true);
		}
	}
	
	/*
	 * placeCB
	 * this is executed when a player places/edits a CB
	 */
	private void placeCB(final Player player, Block clbl){
		if (NewCB.CBList.containsKey(clbl.getLocation())){		// edit existing ChBList
			CB cb = NewCB.CBList.get(clbl.getLocation());
			NewCB.editingplayers.put(player, new EditingPlayer(cb));
			// Removed from CBList so that redstone does not toggle the CB while it is being
			// edited. finishCB puts it back; /cbcancel, a quit or a kick put the stored one back.
			NewCB.CBList.remove(clbl.getLocation());		// currently editing: remove from list
			Iterator<Map.Entry<Location, ChBlock>> it = cb.ChBlocks.entrySet().iterator();
			while (it.hasNext()){
				Map.Entry<Location,ChBlock> pairs = it.next();
				pairs.getKey().getBlock().setType(Material.SNOW_BLOCK);// set ChBlock to SNOW for visual feedback
			}
			player.sendMessage("Editing already existant ControllerBlock");
		} else {		// new CB, create new editing cb in list
			NewCB.editingplayers.put(player, new EditingPlayer(new CB(clbl.getLocation())));
			player.sendMessage("Creating new ControllerBlock");
		}
		clbl.setTypeId(NewCB.editcb); // edit CB
	
	}
	
	/*
	 * placeChB
	 * this part gets executed when a player rightclicks another block when he is currently editing a CB: adding the ChangingBlock
	 */
	@SuppressWarnings("deprecation")
	private void placeChB(PlayerInteractEvent event, final Player player, Block clbl){

		Block faceblock = clbl.getRelative(event.getBlockFace());
		Inventory Inv = player.getInventory();
		// The configured slots are zero-based, so the player sees them as slots sloton+1 and slotoff+1.
		ItemStack itemOn = Inv.getItem(NewCB.sloton);
		ItemStack itemOff = Inv.getItem(NewCB.slotoff);
		
		// The method returns only when both slots are empty. If one slot is empty, that state
		// becomes type 0.
		if (itemOn == null || itemOn.getAmount() == 0) { 	// no items in both slots? 
			if (itemOff == null || itemOff.getAmount() == 0){
				player.sendMessage("You have no items in slot " + (NewCB.sloton + 1) + " or " + (NewCB.slotoff + 1) + " to build your ChangingBlocks");
				return;
			}
		}
		
		boolean nodataon = false;
		boolean nodataoff = false;
		if (itemOn == null || itemOn.getData() == null) // no datavalue in item?
			nodataon = true;
		if (itemOff == null || itemOff.getData() == null)
			nodataoff = true;
		boolean notypeon = false;
		boolean notypeoff = false;
		if (itemOn == null || itemOn.getType() == null)
			notypeon = true;
		if (itemOff == null || itemOff.getType() == null)
			notypeoff = true;
		// Both states start as copies of the target block's current state, so anything not set
		// below is kept from it.
		BlockState onBlock = faceblock.getState(); // set states
		BlockState offBlock = faceblock.getState();
		// normal states
		if (!notypeon) onBlock.setType(itemOn.getType()); else onBlock.setTypeId(0);
		if (!nodataon) onBlock.setData(itemOn.getData()); 			
		// off state
		if (!notypeoff) offBlock.setType(itemOff.getType()); else offBlock.setTypeId(0);
		if (!nodataoff) offBlock.setData(itemOff.getData());
		
		debug.msg("Placed ChB");

		ChBlock chb = new ChBlock(onBlock, offBlock);
		// Replacements are applied before the ChB is stored, so the stored states are the replaced
		// ones.
		NewCB.editingplayers.get(player).handleReplace(chb);
		NewCB.editingplayers.get(player).cb.addchb(faceblock.getLocation(), chb);
		// Marks the block as a ChB while editing, until finishCB rewrites it.
		faceblock.setTypeId(NewCB.editchb);
		if (player.getGameMode() == GameMode.CREATIVE)
			return; // creative mode players shall not lose items
		else{
			// Outside creative mode, one item is taken from each slot that held an item.
			if (itemOn != null) {
				if (itemOn.getAmount() > 1) 
					itemOn.setAmount(itemOn.getAmount()-1);
				else 					// if one item is left... remove
					Inv.remove(itemOn);
			} 
			if (itemOff != null) {
				if (itemOff.getAmount() > 1) 
					itemOff.setAmount(itemOff.getAmount()-1);
				else 					// if one item is left... remove
					Inv.remove(itemOff);
			} 
		player.updateInventory();
		}
	}
}
