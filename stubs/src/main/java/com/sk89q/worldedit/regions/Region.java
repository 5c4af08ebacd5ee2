// Stand-in for WorldEdit: only the members Shard and its checks call.
package com.sk89q.worldedit.regions;

import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.world.World;

import java.util.Iterator;
import java.util.stream.IntStream;

/**
 * A cuboid between two corners, given in any order; the constructor turns them into min and max.
 */
public record Region(World world, BlockVector3 min, BlockVector3 max) implements Iterable<BlockVector3> {

    public Region {
        BlockVector3 a = min;
        min = BlockVector3.at(Math.min(a.x(), max.x()), Math.min(a.y(), max.y()), Math.min(a.z(), max.z()));
        max = BlockVector3.at(Math.max(a.x(), max.x()), Math.max(a.y(), max.y()), Math.max(a.z(), max.z()));
    }

    public long getVolume() {
        return (max.x() - min.x() + 1L) * (max.y() - min.y() + 1L) * (max.z() - min.z() + 1L);
    }

    /**
     * Lazy, so a large selection is not held in memory; x varies fastest, then z, then y.
     */
    @Override
    public Iterator<BlockVector3> iterator() {
        return IntStream.rangeClosed(min.y(), max.y()).boxed()
                .flatMap(y -> IntStream.rangeClosed(min.z(), max.z()).boxed()
                        .flatMap(z -> IntStream.rangeClosed(min.x(), max.x()).mapToObj(x -> BlockVector3.at(x, y, z))))
                .iterator();
    }
}
