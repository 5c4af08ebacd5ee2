// Stand-in for the Paper API: only the members Shard, its tests and the stand-in server call.
package org.bukkit.inventory.meta;

public interface Damageable {
    boolean hasMaxDamage();

    int getMaxDamage();

    void setMaxDamage(Integer maxDamage);

    int getDamage();

    void setDamage(int damage);

    void resetDamage();
}
