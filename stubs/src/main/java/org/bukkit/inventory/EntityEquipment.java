// Stand-in for the Paper API: only the members Shard, its tests and the stand-in server call.
package org.bukkit.inventory;

/** What a mob wears: the stand-in spawns mobs with nothing on, so clearing a slot keeps nothing. */
public final class EntityEquipment {
    public void setHelmet(ItemStack item) {
    }

    public void setChestplate(ItemStack item) {
    }

    public void setLeggings(ItemStack item) {
    }

    public void setBoots(ItemStack item) {
    }

    public void setItemInMainHand(ItemStack item) {
    }

    public void setItemInOffHand(ItemStack item) {
    }
}
