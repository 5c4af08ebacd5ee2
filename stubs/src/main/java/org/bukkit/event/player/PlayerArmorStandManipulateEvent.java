// Stand-in for the Paper API: only the members Shard, its tests and the stand-in server call.
package org.bukkit.event.player;

import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;

public final class PlayerArmorStandManipulateEvent extends PlayerInteractEntityEvent {
    public PlayerArmorStandManipulateEvent(Player player, ArmorStand clicked, EquipmentSlot hand) {
        super(player, clicked, hand);
    }

    @Override
    public ArmorStand getRightClicked() {
        return (ArmorStand) super.getRightClicked();
    }
}
