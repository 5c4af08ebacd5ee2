// Stand-in for the Paper API: only the members Shard, its tests and the stand-in server call.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

public final class EntityDamageByEntityEvent extends EntityDamageEvent {
    private final Entity damager;

    public EntityDamageByEntityEvent(Entity damager, Entity damagee, DamageCause cause, double damage) {
        super(damagee, cause, damage);
        this.damager = damager;
    }

    public Entity getDamager() {
        return damager;
    }
}
