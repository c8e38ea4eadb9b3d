package nbm.knorke.newcb;

import org.bukkit.block.BlockState;

/**
 * One ChangingBlock: the states it takes when its CB switches.
 */
public class ChBlock {
	public BlockState onBlock;
	public BlockState offBlock;

	public ChBlock(BlockState onBlock, BlockState offBlock) {
		this.onBlock = onBlock;
		this.offBlock = offBlock;
	}
}
