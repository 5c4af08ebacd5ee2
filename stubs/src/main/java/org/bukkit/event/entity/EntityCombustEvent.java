// Stand-in for the Paper API: only the members Shard, its tests and the stand-in server call.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public final class EntityCombustEvent extends Event implements Cancellable {
    private final Entity entity;

    public EntityCombustEvent(Entity entity) {
        this.entity = entity;
    }

    public Entity getEntity() {
        return entity;
    }
}
