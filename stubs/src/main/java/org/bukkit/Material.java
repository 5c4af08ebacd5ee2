// Stand-in for the Paper API: only the members Shard, its tests and the stand-in server call.
package org.bukkit;

import java.util.Locale;

import org.bukkit.block.data.BlockData;

/**
 * Only these constants exist, far fewer than in Bukkit, so matchMaterial and valueOf find no other
 * material.
 */
public enum Material {
    AIR(64, true, false),
    WATER(64, true, false),
    STONE(64, true, true),
    BROWN_MUSHROOM_BLOCK(64, true, true),
    RED_MUSHROOM_BLOCK(64, true, true),
    MUSHROOM_STEM(64, true, true),
    DIRT(64, true, true),
    GRASS_BLOCK(64, true, true),
    COBBLESTONE(64, true, true),
    OAK_LOG(64, true, true),
    OAK_PLANKS(64, true, true),
    GLASS(64, true, true),
    SAND(64, true, true),
    GRAVEL(64, true, true),
    OBSIDIAN(64, true, true),
    GLOWSTONE(64, true, true),
    IRON_BLOCK(64, true, true),
    GOLD_BLOCK(64, true, true),
    DIAMOND_BLOCK(64, true, true),
    EMERALD_BLOCK(64, true, true),
    PAPER(64, false, false),
    STICK(64, false, false),
    DIAMOND(64, false, false),
    COAL(64, false, false),
    IRON_INGOT(64, false, false),
    GOLD_INGOT(64, false, false),
    COPPER_INGOT(64, false, false),
    NETHERITE_INGOT(64, false, false),
    RAW_IRON(64, false, false),
    RAW_GOLD(64, false, false),
    RAW_COPPER(64, false, false),
    EMERALD(64, false, false),
    LAPIS_LAZULI(64, false, false),
    REDSTONE(64, false, false),
    QUARTZ(64, false, false),
    AMETHYST_SHARD(64, false, false),
    IRON_NUGGET(64, false, false),
    GOLD_NUGGET(64, false, false),
    APPLE(64, false, false),
    GOLDEN_APPLE(64, false, false),
    BREAD(64, false, false),
    CARROT(64, false, false),
    POTATO(64, false, false),
    BAKED_POTATO(64, false, false),
    BEEF(64, false, false),
    COOKED_BEEF(64, false, false),
    PORKCHOP(64, false, false),
    COOKED_PORKCHOP(64, false, false),
    CHICKEN(64, false, false),
    COOKED_CHICKEN(64, false, false),
    MUTTON(64, false, false),
    COOKED_MUTTON(64, false, false),
    COD(64, false, false),
    COOKED_COD(64, false, false),
    SALMON(64, false, false),
    COOKED_SALMON(64, false, false),
    COOKIE(64, false, false),
    MELON_SLICE(64, false, false),
    SUGAR(64, false, false),
    WHEAT(64, false, false),
    STRING(64, false, false),
    LEATHER(64, false, false),
    FEATHER(64, false, false),
    BONE(64, false, false),
    FLINT(64, false, false),
    GUNPOWDER(64, false, false),
    SLIME_BALL(64, false, false),
    BLAZE_ROD(64, false, false),
    BOOK(64, false, false),
    CLAY_BALL(64, false, false),
    GLOWSTONE_DUST(64, false, false),
    ENDER_PEARL(16, false, false),
    WOODEN_SWORD(1, false, false),
    WOODEN_PICKAXE(1, false, false),
    WOODEN_AXE(1, false, false),
    WOODEN_SHOVEL(1, false, false),
    WOODEN_HOE(1, false, false),
    STONE_SWORD(1, false, false),
    STONE_PICKAXE(1, false, false),
    STONE_AXE(1, false, false),
    STONE_SHOVEL(1, false, false),
    STONE_HOE(1, false, false),
    IRON_SWORD(1, false, false),
    IRON_PICKAXE(1, false, false),
    IRON_AXE(1, false, false),
    IRON_SHOVEL(1, false, false),
    IRON_HOE(1, false, false),
    GOLDEN_SWORD(1, false, false),
    GOLDEN_PICKAXE(1, false, false),
    GOLDEN_AXE(1, false, false),
    GOLDEN_SHOVEL(1, false, false),
    GOLDEN_HOE(1, false, false),
    DIAMOND_SWORD(1, false, false),
    DIAMOND_PICKAXE(1, false, false),
    DIAMOND_AXE(1, false, false),
    DIAMOND_SHOVEL(1, false, false),
    DIAMOND_HOE(1, false, false),
    NETHERITE_SWORD(1, false, false),
    NETHERITE_PICKAXE(1, false, false),
    NETHERITE_AXE(1, false, false),
    NETHERITE_SHOVEL(1, false, false),
    NETHERITE_HOE(1, false, false),
    BOW(1, false, false),
    CROSSBOW(1, false, false),
    TRIDENT(1, false, false),
    SHIELD(1, false, false),
    MACE(1, false, false),
    IRON_HELMET(1, false, false),
    IRON_CHESTPLATE(1, false, false),
    IRON_LEGGINGS(1, false, false),
    IRON_BOOTS(1, false, false),
    GOLDEN_HELMET(1, false, false),
    GOLDEN_CHESTPLATE(1, false, false),
    GOLDEN_LEGGINGS(1, false, false),
    GOLDEN_BOOTS(1, false, false),
    DIAMOND_HELMET(1, false, false),
    DIAMOND_CHESTPLATE(1, false, false),
    DIAMOND_LEGGINGS(1, false, false),
    DIAMOND_BOOTS(1, false, false),
    NETHERITE_HELMET(1, false, false),
    NETHERITE_CHESTPLATE(1, false, false),
    NETHERITE_LEGGINGS(1, false, false),
    NETHERITE_BOOTS(1, false, false),
    ZOMBIE_SPAWN_EGG(64, false, false),
    HUSK_SPAWN_EGG(64, false, false),
    DROWNED_SPAWN_EGG(64, false, false),
    ZOMBIE_VILLAGER_SPAWN_EGG(64, false, false),
    SKELETON_SPAWN_EGG(64, false, false),
    STRAY_SPAWN_EGG(64, false, false),
    WITHER_SKELETON_SPAWN_EGG(64, false, false),
    CREEPER_SPAWN_EGG(64, false, false),
    SPIDER_SPAWN_EGG(64, false, false),
    CAVE_SPIDER_SPAWN_EGG(64, false, false),
    ENDERMAN_SPAWN_EGG(64, false, false),
    SLIME_SPAWN_EGG(64, false, false),
    WITCH_SPAWN_EGG(64, false, false),
    BLAZE_SPAWN_EGG(64, false, false),
    PIGLIN_SPAWN_EGG(64, false, false),
    PILLAGER_SPAWN_EGG(64, false, false),
    VINDICATOR_SPAWN_EGG(64, false, false),
    PIG_SPAWN_EGG(64, false, false),
    COW_SPAWN_EGG(64, false, false),
    SHEEP_SPAWN_EGG(64, false, false),
    CHICKEN_SPAWN_EGG(64, false, false),
    HORSE_SPAWN_EGG(64, false, false),
    WOLF_SPAWN_EGG(64, false, false),
    CAT_SPAWN_EGG(64, false, false),
    FOX_SPAWN_EGG(64, false, false),
    RABBIT_SPAWN_EGG(64, false, false),
    VILLAGER_SPAWN_EGG(64, false, false),
    IRON_GOLEM_SPAWN_EGG(64, false, false),
    BEE_SPAWN_EGG(64, false, false),
    GOAT_SPAWN_EGG(64, false, false);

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
        // Unlike Bukkit, this stub accepts an upper-case "MINECRAFT:" prefix. Bukkit strips only
        // the lower-case prefix, then turns runs of whitespace into one underscore and drops other
        // non-word characters. Here each single space becomes an underscore and nothing is
        // dropped, so "oak  planks" (two spaces) gives null here but OAK_PLANKS in Bukkit.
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
