// Stand-in for WorldEdit: only the members Shard and its checks call.
package com.sk89q.worldedit;

import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.regions.Region;
import com.sk89q.worldedit.world.World;

/**
 * One player's session; it holds at most one cuboid selection, which counts only in its own world.
 */
public final class LocalSession {
    private Region selection;

    public void setSelection(World world, BlockVector3 pos1, BlockVector3 pos2) {
        selection = new Region(world, pos1, pos2);
    }

    public Region getSelection(World world) throws IncompleteRegionException {
        if (selection == null || !selection.world().equals(world)) {
            throw new IncompleteRegionException();
        }
        return selection;
    }
}
