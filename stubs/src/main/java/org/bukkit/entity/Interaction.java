// Stand-in for the Paper API: only the members Shard, its tests and the stand-in server call.
package org.bukkit.entity;

import org.bukkit.Location;

/** A hitbox; the stand-in has no clicks by position, so its size is not kept. */
public final class Interaction extends Entity {
    public Interaction(Location location) {
        super(location, EntityType.INTERACTION);
    }

    public void setInteractionWidth(float width) {
    }

    public void setInteractionHeight(float height) {
    }

    public void setResponsive(boolean responsive) {
    }
}
