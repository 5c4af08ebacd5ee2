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
    private boolean removeWhenFarAway = true;
    private boolean canPickupItems = true;
    private boolean collidable = true;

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

    public boolean getRemoveWhenFarAway() {
        return removeWhenFarAway;
    }

    public void setRemoveWhenFarAway(boolean removeWhenFarAway) {
        this.removeWhenFarAway = removeWhenFarAway;
    }

    public boolean getCanPickupItems() {
        return canPickupItems;
    }

    public void setCanPickupItems(boolean canPickupItems) {
        this.canPickupItems = canPickupItems;
    }

    public boolean isCollidable() {
        return collidable;
    }

    public void setCollidable(boolean collidable) {
        this.collidable = collidable;
    }
}
