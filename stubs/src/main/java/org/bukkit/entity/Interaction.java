// Stand-in for the Paper API: only the members Shard, its tests and the stand-in server call.
package org.bukkit.entity;

import org.bukkit.Location;

public final class Interaction extends Entity {
    private float width = 1.0F;
    private float height = 1.0F;
    private boolean responsive;

    public Interaction(Location location) {
        super(location, EntityType.INTERACTION);
    }

    public float getInteractionWidth() {
        return width;
    }

    public void setInteractionWidth(float width) {
        this.width = width;
    }

    public float getInteractionHeight() {
        return height;
    }

    public void setInteractionHeight(float height) {
        this.height = height;
    }

    public boolean isResponsive() {
        return responsive;
    }

    public void setResponsive(boolean responsive) {
        this.responsive = responsive;
    }
}
