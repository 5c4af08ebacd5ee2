// Stand-in for the Paper API: only the members Shard, its tests and the stand-in server call.
package org.bukkit.potion;

public record PotionEffect(PotionEffectType getType, int getDuration, int getAmplifier, boolean isAmbient, boolean hasParticles) {
}
