// Stand-in for WorldEdit: only the members Shard and its checks call.
package com.sk89q.worldedit.world.block;

/** A block to place: shows its state, e.g. minecraft:brown_mushroom_block[down=true,...]. */
public final class BaseBlock {
    private final BlockState state;

    BaseBlock(BlockState state) {
        this.state = state;
    }

    @Override
    public String toString() {
        return state.toString();
    }
}
