// Stand-in for WorldEdit: only the members Shard and its checks call.
package com.sk89q.worldedit;

import com.sk89q.worldedit.extension.factory.BlockFactory;

public final class WorldEdit {
    private static WorldEdit instance = new WorldEdit();
    private final BlockFactory blockFactory = new BlockFactory();

    private WorldEdit() {
    }

    public static WorldEdit getInstance() {
        return instance;
    }

    /** Each stand-in server's WorldEdit starts afresh, as in a new server process, without older plugins' parsers. */
    public static void restart() {
        instance = new WorldEdit();
    }

    public BlockFactory getBlockFactory() {
        return blockFactory;
    }
}
