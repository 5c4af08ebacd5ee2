// Stand-in for WorldEdit: only the members Shard and its checks call.
package com.sk89q.worldedit.world.block;

import com.sk89q.worldedit.registry.state.Property;

import java.util.Map;
import java.util.TreeMap;

public final class BlockType {
    private final String id;
    private final BlockState defaultState;

    /**
     * Every property is boolean and true by default, as the mushroom block's faces are.
     */
    BlockType(String id, String... booleanProperties) {
        this.id = id;
        Map<String, Object> values = new TreeMap<>();
        for (String name : booleanProperties) {
            values.put(name, true);
        }
        this.defaultState = new BlockState(this, values);
    }

    public String getId() {
        return id;
    }

    public BlockState getDefaultState() {
        return defaultState;
    }

    public <V> Property<V> getProperty(String name) {
        return defaultState.hasProperty(name) ? new Property<>(name) : null;
    }
}
