// Stand-in for the Paper API: only the members Shard, its tests and the stand-in server call.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.potion.PotionEffect;

public class LivingEntity extends Entity {
    private final List<PotionEffect> effects = new ArrayList<>();
    private final EntityEquipment equipment = new EntityEquipment();

    public LivingEntity(Location location, EntityType type) {
        super(location, type);
    }

    public boolean addPotionEffect(PotionEffect effect) {
        return effects.add(effect);
    }

    public List<PotionEffect> getActivePotionEffects() {
        return effects;
    }

    public EntityEquipment getEquipment() {
        return equipment;
    }

    public void setRemoveWhenFarAway(boolean removeWhenFarAway) {
        // The stand-in never despawns mobs.
    }

    public void setCanPickupItems(boolean canPickupItems) {
        // Mobs pick nothing up in the stand-in.
    }

    public void setCollidable(boolean collidable) {
        // Nothing is pushed around in the stand-in.
    }
}
