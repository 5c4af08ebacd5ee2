// Stand-in for the Paper API: only the members Shard, its tests and the stand-in server call.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataContainer;

public class Entity {
    private final UUID uniqueId = UUID.randomUUID();
    private final EntityType type;
    private final PersistentDataContainer container = new PersistentDataContainer();
    private Location location;
    private boolean removed;
    private boolean dead;
    private String customName;
    private int fireTicks;
    private int ticksLived = 1;

    public Entity(Location location, EntityType type) {
        this.location = location.clone();
        this.type = type;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public EntityType getType() {
        return type;
    }

    public Location getLocation() {
        return location.clone();
    }

    public World getWorld() {
        return location.getWorld();
    }

    public boolean teleport(Location destination) {
        this.location = destination.clone();
        return true;
    }

    public PersistentDataContainer getPersistentDataContainer() {
        return container;
    }

    public void remove() {
        removed = true;
    }

    public boolean isValid() {
        return !removed && !dead;
    }

    public boolean isDead() {
        return dead;
    }

    /** The host's way to kill a mob: it stays in the world but is no longer valid. */
    public void setDead() {
        dead = true;
    }

    /** Every entity in the box of the given half-sizes around this one, itself left out. */
    public List<Entity> getNearbyEntities(double x, double y, double z) {
        List<Entity> out = new ArrayList<>();
        for (Entity other : getWorld().getEntities()) {
            Location at = other.location;
            if (other != this && Math.abs(at.getX() - location.getX()) <= x && Math.abs(at.getY() - location.getY()) <= y
                    && Math.abs(at.getZ() - location.getZ()) <= z) {
                out.add(other);
            }
        }
        return out;
    }

    public String getCustomName() {
        return customName;
    }

    public void setCustomName(String customName) {
        this.customName = customName;
    }

    public int getFireTicks() {
        return fireTicks;
    }

    public void setFireTicks(int fireTicks) {
        this.fireTicks = fireTicks;
    }

    public int getTicksLived() {
        return ticksLived;
    }

    /** Called by the host once a tick. */
    public void setTicksLived(int ticksLived) {
        this.ticksLived = ticksLived;
    }
}
