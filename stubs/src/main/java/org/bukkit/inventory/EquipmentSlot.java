// Stand-in for the Paper API: only the members Shard, its tests and the stand-in server call.
package org.bukkit.inventory;

public enum EquipmentSlot { HAND, OFF_HAND }
