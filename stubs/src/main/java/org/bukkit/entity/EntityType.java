// Stand-in for the Paper API: only the members Shard, its tests and the stand-in server call.
package org.bukkit.entity;

public enum EntityType {
    ZOMBIE(true), PIG(true), PLAYER(false), ITEM(false), ITEM_DISPLAY(false), INTERACTION(false), ARMOR_STAND(true);

    private final boolean spawnable;

    EntityType(boolean spawnable) {
        this.spawnable = spawnable;
    }

    public boolean isSpawnable() {
        return spawnable;
    }
}
