// Stand-in for the Paper API: only the members Shard, its tests and the stand-in server call.
package org.bukkit.potion;

public final class PotionEffectType {
    public static final PotionEffectType INVISIBILITY = new PotionEffectType();

    private PotionEffectType() {
    }
}
