// Stand-in for WorldEdit: only the members Shard and its checks call.
package com.sk89q.worldedit.world.block;

public final class BlockTypes {
    public static final BlockType BROWN_MUSHROOM_BLOCK =
            new BlockType("minecraft:brown_mushroom_block", "down", "east", "north", "south", "up", "west");

    private BlockTypes() {
    }
}
