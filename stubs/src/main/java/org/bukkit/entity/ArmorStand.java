// Stand-in for the Paper API: only the members Shard, its tests and the stand-in server call.
package org.bukkit.entity;

import org.bukkit.Location;

public final class ArmorStand extends LivingEntity {
    private boolean small;
    private boolean visible = true;

    public ArmorStand(Location location) {
        super(location, EntityType.ARMOR_STAND);
    }

    public boolean isSmall() {
        return small;
    }

    public void setSmall(boolean small) {
        this.small = small;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setGravity(boolean gravity) {
    }

    public void setBasePlate(boolean basePlate) {
    }

    public void setArms(boolean arms) {
    }
}
