// Stand-in for WorldEdit: only the members Shard and its checks call.
package com.sk89q.worldedit;

import com.sk89q.worldedit.extension.factory.BlockFactory;

public final class WorldEdit {
    private static final WorldEdit INSTANCE = new WorldEdit();
    private final BlockFactory blockFactory = new BlockFactory();

    private WorldEdit() {
    }

    public static WorldEdit getInstance() {
        return INSTANCE;
    }

    public BlockFactory getBlockFactory() {
        return blockFactory;
    }
}
