// Stand-in for WorldEdit: only the members Shard and its checks call.
package com.sk89q.worldedit.math;

public record BlockVector3(int x, int y, int z) {

    public static BlockVector3 at(int x, int y, int z) {
        return new BlockVector3(x, y, z);
    }

    public int getBlockX() {
        return x;
    }

    public int getBlockY() {
        return y;
    }

    public int getBlockZ() {
        return z;
    }
}
