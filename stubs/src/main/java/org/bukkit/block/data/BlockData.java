// Stand-in for the Paper API: only the members Shard, its tests and the stand-in server call.
package org.bukkit.block.data;

import org.bukkit.Material;

public interface BlockData extends Cloneable {
    Material getMaterial();

    BlockData clone();

    /** Mushroom blocks get the six face flags, all set, as a fresh one has; other materials plain data. */
    static BlockData create(Material material) {
        return material.name().endsWith("MUSHROOM_BLOCK") || material == Material.MUSHROOM_STEM ? new FacingData(material) : new PlainData(material);
    }
}
