// Stand-in for the Paper API: only the members Shard, its tests and the stand-in server call.
package org.bukkit.persistence;

public interface PersistentDataType<P, C> {
    PersistentDataType<String, String> STRING = () -> String.class;
    PersistentDataType<Integer, Integer> INTEGER = () -> Integer.class;

    Class<C> getComplexType();
}
