// Stand-in for the Paper API: only the members Shard, its tests and the stand-in server call.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

/** A handle on one position of a world; the world holds the data. */
public final class Block {
    private final World world;
    private final int x;
    private final int y;
    private final int z;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() {
        return world;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    public Material getType() {
        return world.dataAt(x, y, z).getMaterial();
    }

    public void setType(Material type) {
        setType(type, true);
    }

    /**
     * Ignores applyPhysics, which Paper honours by updating neighbouring blocks.
     */
    public void setType(Material type, boolean applyPhysics) {
        world.setDataAt(x, y, z, type.createBlockData());
    }

    public BlockData getBlockData() {
        return world.dataAt(x, y, z).clone();
    }

    public void setBlockData(BlockData data) {
        setBlockData(data, true);
    }

    public void setBlockData(BlockData data, boolean applyPhysics) {
        world.setDataAt(x, y, z, data);
    }

    public Block getRelative(BlockFace face) {
        return new Block(world, x + face.getModX(), y + face.getModY(), z + face.getModZ());
    }

    /**
     * Only air and water count here, unlike Paper, which accepts a wider set of replaceable
     * materials.
     */
    public boolean isReplaceable() {
        return getType() == Material.AIR || getType() == Material.WATER;
    }

    /**
     * Always true, whereas Paper checks that the data can be placed here.
     */
    public boolean canPlace(BlockData data) {
        return true;
    }
}
