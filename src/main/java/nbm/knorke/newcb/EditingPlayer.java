package nbm.knorke.newcb;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.block.BlockState;

/**
 * Editing session of one player: the CB being built, plus that player's replacement rules for new
 * ChB states.
 */
public class EditingPlayer {
	protected CB cb;
	 /**
	  * Block type -> data value -> replacement. Data -1 is a wildcard for every data value of that
	  * type.
	  */
	 private Map<Integer, Map<Byte, ReplaceEntry>> replacemap = new HashMap<Integer, Map<Byte, ReplaceEntry>>();
	 
	 public EditingPlayer(CB cb) {
		 this.cb = cb;
	 }

	 /**
	  * returns true if there are replacements available for a given type
	  * @param type
	  * @return boolean
	  */
	 public boolean isReplaced(int type) {
		 Map<Byte, ReplaceEntry> mapfortype = replacemap.get(type);
		 // A type whose inner map is empty counts as not replaced.
		 if (mapfortype != null && mapfortype.size() >= 1) return true;
		 return false;
	 }

	 /**
	  * removes all replacements for this type
	  * @param type
	  */
	 public void clearReplacement(int type) {
		 replacemap.remove(type);
	 }

	 /**
	  * adds a new replace entry for the player
	  * @param type_from blocktype from
	  * @param data_from blockdata from (-1 = ignore blockdata)
	  * @param type_with blocktype with
	  * @param data_with blockdata with
	  */
	 public void addReplace(int type_from, Byte data_from, int type_with, Byte data_with) {
		 Map<Byte, ReplaceEntry> mapfortype = replacemap.get(type_from);
		 if (mapfortype == null) {
			 mapfortype = new HashMap<Byte, ReplaceEntry>();
			 replacemap.put(type_from, mapfortype);
		 }
		 // A wildcard supersedes the specific entries, so they are dropped. A specific entry added
		 // after a wildcard does not remove it, and the wildcard still wins in handleBlockState. A
		 // null data_from throws here on unboxing.
		 if (data_from == -1) {
			 mapfortype.clear();
		 }
		 debug.msg(String.format("adding %d to mapfortype", data_from));
		 mapfortype.put(data_from, new ReplaceEntry(type_with, data_with));
	 }

	 /**
	  * clears all replacements for the player
	  */
	public void clearAllReplacements() {
		replacemap.clear();

	}
	
	/**
	 * applies the replacemap to a ChBlock
	 * @param changing_block
	 */
	public void handleReplace(ChBlock changing_block) {
		debug.msg("handle ChBlock");
		// Both states are changed in place, so this must run before the ChBlock is stored in the
		// CB.
		handleBlockState(changing_block.onBlock);
		handleBlockState(changing_block.offBlock);
	}

	/**
	 * applies the replacemap to a BlockState
	 * @param block_state
	 */
	@SuppressWarnings("deprecation")
	private void handleBlockState(BlockState block_state){
		debug.msg(String.format("handleBlockState: type:%d data:%d", block_state.getTypeId(), block_state.getRawData()));
		debug.msg(String.format("isReplaced: %d, %b", block_state.getTypeId(),isReplaced(block_state.getTypeId())));
		if (isReplaced(block_state.getTypeId())) {
			Map<Byte, ReplaceEntry> mapfortype = replacemap.get(block_state.getTypeId());
			debug.msg(mapfortype.toString());
			debug.msg(String.format("contains -1: %b", mapfortype.containsKey((byte) -1)));
			debug.msg(String.format("contains %d: %b", block_state.getRawData(), mapfortype.containsKey(block_state.getRawData())));
			// The wildcard is checked before the exact data value.
			if (mapfortype.containsKey((byte) -1)) {
				debug.msg(String.format("replacing with %d %d", mapfortype.get((byte) -1).type, mapfortype.get((byte) -1).data));
				block_state.setTypeId(mapfortype.get((byte) -1).type);
				block_state.setRawData(mapfortype.get((byte) -1).data);
			}
			else if (mapfortype.containsKey(block_state.getRawData())) {
				debug.msg(String.format("replacing with %d %d", mapfortype.get(block_state.getRawData()).type, mapfortype.get(block_state.getRawData()).data));
				block_state.setTypeId(mapfortype.get(block_state.getRawData()).type);
				block_state.setRawData(mapfortype.get(block_state.getRawData()).data);
			}
		}
	}
	
	private static class ReplaceEntry{
		private Integer type;
		private byte data;
		
		public ReplaceEntry(Integer type, byte data){
			this.type = type;
			this.data = data;
		}
	}
}
