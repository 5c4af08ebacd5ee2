// Stand-in for the Paper API: only the members Shard, its tests and the stand-in server call.
package org.bukkit.entity;

public enum EntityType {
    ZOMBIE(true), HUSK(true), DROWNED(true), ZOMBIE_VILLAGER(true), SKELETON(true), STRAY(true),
    WITHER_SKELETON(true), CREEPER(true), SPIDER(true), CAVE_SPIDER(true), ENDERMAN(true), SLIME(true),
    WITCH(true), BLAZE(true), PIGLIN(true), PILLAGER(true), VINDICATOR(true), PIG(true),
    COW(true), SHEEP(true), CHICKEN(true), HORSE(true), WOLF(true), CAT(true),
    FOX(true), RABBIT(true), VILLAGER(true), IRON_GOLEM(true), BEE(true), GOAT(true),
    PLAYER(false), ITEM(false), ITEM_DISPLAY(false), INTERACTION(false), ARMOR_STAND(true);

    private final boolean spawnable;

    EntityType(boolean spawnable) {
        this.spawnable = spawnable;
    }

    public boolean isSpawnable() {
        return spawnable;
    }
}
