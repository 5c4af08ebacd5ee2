// Stand-in for the Paper API: only the members Shard, its tests and the stand-in server call.
package org.bukkit;

import java.util.Locale;

import org.bukkit.block.data.BlockData;

public enum Material {
    AIR(64, true, false),
    WATER(64, true, false),
    STONE(64, true, true),
    BROWN_MUSHROOM_BLOCK(64, true, true),
    PAPER(64, false, false),
    DIAMOND(64, false, false),
    STICK(64, false, false),
    COOKED_BEEF(64, false, false),
    DIAMOND_SWORD(1, false, false),
    DIAMOND_PICKAXE(1, false, false),
    ZOMBIE_SPAWN_EGG(64, false, false),
    PIG_SPAWN_EGG(64, false, false);

    private final int maxStackSize;
    private final boolean block;
    private final boolean solid;

    Material(int maxStackSize, boolean block, boolean solid) {
        this.maxStackSize = maxStackSize;
        this.block = block;
        this.solid = solid;
    }

    /** Ignores case and an optional "minecraft:" prefix; null for an unknown name. */
    public static Material matchMaterial(String name) {
        String normalized = name.trim().toUpperCase(Locale.ROOT);
        if (normalized.startsWith("MINECRAFT:")) {
            normalized = normalized.substring("MINECRAFT:".length());
        }
        try {
            return valueOf(normalized.replace(' ', '_'));
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }

    public int getMaxStackSize() {
        return maxStackSize;
    }

    public boolean isBlock() {
        return block;
    }

    public boolean isSolid() {
        return solid;
    }

    public boolean isAir() {
        return this == AIR;
    }

    public BlockData createBlockData() {
        return BlockData.create(this);
    }
}
