package nbm.knorke.newcb;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.inventory.ItemStack;

/**
 * Helpers shared by CB and the listeners
 */
public class CBfunc {

	/**
	 * The material a ChB state may set on a block: items (a stick, say) become air
	 * @param state ChB state
	 * @return Material
	 */
	public static Material getValidMaterial(BlockState state) {
		if (state.getType().isBlock())
			return state.getType();
		return Material.AIR;
	}

	/**
	 * Drop one item of the state's type and data at the block (nothing for air)
	 * @param state ChB state
	 * @param block where to drop
	 */
	public static void DropItem(BlockState state, Block block) {
		if (state.getType() != Material.AIR)
			DropItem(state.getData().toItemStack(1), block);
	}

	public static void DropItem(ItemStack item, Block block) {
		block.getWorld().dropItemNaturally(block.getLocation(), item);
	}
}
