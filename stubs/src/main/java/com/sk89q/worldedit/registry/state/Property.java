// Stand-in for WorldEdit: only the members Shard and its checks call.
package com.sk89q.worldedit.registry.state;

/**
 * Properties are equal when their names are, which is all the stand-in's states key on.
 */
public record Property<T>(String name) {

    public String getName() {
        return name;
    }
}
