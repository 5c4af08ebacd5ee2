// Stand-in for WorldEdit: only the members Shard and its checks call.
package com.sk89q.worldedit.world.block;

public final class BaseBlock {
    private final BlockState state;

    BaseBlock(BlockState state) {
        this.state = state;
    }

    public BlockState toImmutableState() {
        return state;
    }

    @Override
    public String toString() {
        return state.toString();
    }
}
