// Stand-in for the Paper API: only the members Shard, its tests and the stand-in server call.
package org.bukkit.enchantments;

public final class Enchantment {
    public static final Enchantment EFFICIENCY = new Enchantment("efficiency");

    private final String name;

    private Enchantment(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
