// Stand-in for the Paper API: only the members Shard, its tests and the stand-in server call.
package org.bukkit.block.data;

import org.bukkit.Material;

class PlainData implements BlockData {
    private final Material material;

    PlainData(Material material) {
        this.material = material;
    }

    @Override
    public Material getMaterial() {
        return material;
    }

    @Override
    public PlainData clone() {
        try {
            return (PlainData) super.clone();
        } catch (CloneNotSupportedException exception) {
            throw new IllegalStateException(exception);
        }
    }

    @Override
    public String toString() {
        return "minecraft:" + material.name().toLowerCase();
    }
}
