// Stand-in for the Paper API: only the members Shard, its tests and the stand-in server call.
package org.bukkit.inventory;

import java.util.EnumMap;
import java.util.Map;

public final class EntityEquipment {
    private final Map<EquipmentSlot, ItemStack> items = new EnumMap<>(EquipmentSlot.class);

    private void setItem(EquipmentSlot slot, ItemStack item) {
        items.put(slot, item);
    }

    public void setHelmet(ItemStack item) {
        setItem(EquipmentSlot.HEAD, item);
    }

    public void setChestplate(ItemStack item) {
        setItem(EquipmentSlot.CHEST, item);
    }

    public void setLeggings(ItemStack item) {
        setItem(EquipmentSlot.LEGS, item);
    }

    public void setBoots(ItemStack item) {
        setItem(EquipmentSlot.FEET, item);
    }

    public void setItemInMainHand(ItemStack item) {
        setItem(EquipmentSlot.HAND, item);
    }

    public void setItemInOffHand(ItemStack item) {
        setItem(EquipmentSlot.OFF_HAND, item);
    }
}
