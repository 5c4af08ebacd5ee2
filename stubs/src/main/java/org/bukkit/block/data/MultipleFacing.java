// Stand-in for the Paper API: only the members Shard, its tests and the stand-in server call.
package org.bukkit.block.data;

import java.util.Set;

import org.bukkit.block.BlockFace;

public interface MultipleFacing extends BlockData {
    Set<BlockFace> getAllowedFaces();

    boolean hasFace(BlockFace face);

    void setFace(BlockFace face, boolean has);
}
