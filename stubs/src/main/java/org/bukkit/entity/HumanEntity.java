// Stand-in for the Paper API: only the members Shard, its tests and the stand-in server call.
package org.bukkit.entity;

import org.bukkit.Location;

public class HumanEntity extends LivingEntity {
    public HumanEntity(Location location, EntityType type) {
        super(location, type);
    }
}
