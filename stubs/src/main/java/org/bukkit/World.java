// Stand-in for the Paper API: only the members Shard, its tests and the stand-in server call.
package org.bukkit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/** Blocks by position (stone below the floor height, air elsewhere until set) and the entities in the world. */
public final class World {
    private final String name;
    private final int floorY;
    private final Map<List<Integer>, BlockData> blocks = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();

    public World(String name, int floorY) {
        this.name = name;
        this.floorY = floorY;
    }

    public String getName() {
        return name;
    }

    public Block getBlockAt(int x, int y, int z) {
        return new Block(this, x, y, z);
    }

    public Block getBlockAt(Location location) {
        return getBlockAt(location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }

    /** The host's view of a block's data; Block hands out copies of it. */
    public BlockData dataAt(int x, int y, int z) {
        BlockData data = blocks.get(List.of(x, y, z));
        return data != null ? data : (y < floorY ? Material.STONE : Material.AIR).createBlockData();
    }

    public void setDataAt(int x, int y, int z, BlockData data) {
        blocks.put(List.of(x, y, z), data.clone());
    }

    public <T extends Entity> T spawn(Location location, Class<T> type, Consumer<? super T> function) {
        try {
            T entity = type.getConstructor(Location.class).newInstance(at(location));
            if (function != null) {
                function.accept(entity);
            }
            entities.add(entity);
            return entity;
        } catch (ReflectiveOperationException exception) {
            throw new IllegalArgumentException("Cannot spawn " + type.getSimpleName(), exception);
        }
    }

    /** Adds an entity the host made itself, such as a joining player. */
    public void addEntity(Entity entity) {
        entities.add(entity);
    }

    public Entity spawnEntity(Location location, EntityType type) {
        LivingEntity entity = new LivingEntity(at(location), type);
        entities.add(entity);
        return entity;
    }

    /** Drops an item entity at the location; the host reads it back through getEntitiesByClass(Item.class). */
    public Item dropItemNaturally(Location location, ItemStack stack) {
        return spawn(location, Item.class, item -> item.setItemStack(stack.clone()));
    }

    public List<Entity> getEntities() {
        entities.removeIf(entity -> !entity.isValid());
        return new ArrayList<>(entities);
    }

    public <T extends Entity> Collection<T> getEntitiesByClass(Class<T> type) {
        List<T> out = new ArrayList<>();
        for (Entity entity : getEntities()) {
            if (type.isInstance(entity)) {
                out.add(type.cast(entity));
            }
        }
        return out;
    }

    public void playSound(Location location, Sound sound, SoundCategory category, float volume, float pitch) {
        // Nobody listens to world sounds in the stand-in.
    }

    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra, Object data) {
        // Particles are not shown by the stand-in.
    }

    /** Walks the ray in small steps and reports the first solid block it enters, or null. */
    public RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance, FluidCollisionMode mode, boolean ignorePassable) {
        Vector step = direction.clone().normalize().multiply(0.05D);
        Location point = start.clone();
        for (double travelled = 0.0D; travelled <= maxDistance; travelled += 0.05D) {
            Block block = getBlockAt(point);
            if (block.getType().isSolid()) {
                return new RayTraceResult(point.toVector(), block);
            }
            point.add(step);
        }
        return null;
    }

    private Location at(Location location) {
        return new Location(this, location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
    }
}
