// Stand-in for WorldEdit: only the members Shard and its checks call.
package com.sk89q.worldedit.world.block;

import com.sk89q.worldedit.registry.state.Property;

import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

/**
 * Immutable: with returns a new state. Values are kept sorted by property name, as toString shows them.
 */
public final class BlockState {
    private final BlockType type;
    private final Map<String, Object> values;

    BlockState(BlockType type, Map<String, Object> values) {
        this.type = type;
        this.values = values;
    }

    public BlockType getBlockType() {
        return type;
    }

    public <V> BlockState with(Property<V> property, V value) {
        Map<String, Object> changed = new TreeMap<>(values);
        changed.put(property.getName(), value);
        return new BlockState(type, changed);
    }

    public BaseBlock toBaseBlock() {
        return new BaseBlock(this);
    }

    boolean hasProperty(String name) {
        return values.containsKey(name);
    }

    /**
     * For example "minecraft:brown_mushroom_block[down=false,east=true,...]".
     */
    @Override
    public String toString() {
        return values.entrySet().stream()
                .map(entry -> entry.getKey() + "=" + entry.getValue())
                .collect(Collectors.joining(",", type.getId() + "[", "]"));
    }
}
