/*
 * Hides furniture entities tagged with the plugin's furniture key from each player when they are
 * too far, outside the view cone or, optionally, behind blocks, and shows them again once they are
 * back in view. start registers the quit listener and a repeating tick only when optimization and
 * furniture culling are enabled. tick rereads the settings each run and updates every online
 * player. The per-player sets of hidden ids are shared by tick, the quit handler and shutdown.
 * shutdown cancels the task, shows the recorded entities again and unregisters the listener.
 */
package hu.eldalio.shard.optimization;

import hu.eldalio.shard.Shard;
import hu.eldalio.shard.config.ShardSettings;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

public final class FurnitureVisibilityManager implements Listener {
    private final Shard plugin;
    /**
     * Maps a player id to the ids of furniture entities this manager has hidden from that player.
     * It is touched only by the scheduled tick, the quit handler and shutdown.
     */
    private final Map<UUID, Set<UUID>> hiddenEntitiesByPlayer = new HashMap<>();
    private BukkitTask task;

    public FurnitureVisibilityManager(Shard plugin) {
        this.plugin = plugin;
    }

    public void start() {
        ShardSettings settings = plugin.getSettings();
        if (settings == null || !settings.optimizationEnabled() || !settings.furnitureCullingEnabled()) {
            return;
        }

        Bukkit.getPluginManager().registerEvents(this, plugin);
        // An interval below one tick is raised to one, so a configured 0 runs every tick.
        long interval = Math.max(1L, settings.furnitureCullingIntervalTicks());
        this.task = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, interval, interval);
    }

    public void shutdown() {
        if (task != null) {
            task.cancel();
            task = null;
        }

        // Entities are shown before the records are cleared, because the records are the only way
        // to know what to show.
        showAllHidden();
        hiddenEntitiesByPlayer.clear();
        HandlerList.unregisterAll(this);
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        // Only the record is dropped; no showEntity call is made for the leaving player.
        hiddenEntitiesByPlayer.remove(event.getPlayer().getUniqueId());
    }

    private void tick() {
        ShardSettings settings = plugin.getSettings();
        if (settings == null || !settings.optimizationEnabled() || !settings.furnitureCullingEnabled()) {
            // While culling is off, every recorded entity is shown again on each tick, and the
            // records go, so culling turned on again hides them anew.
            showAllHidden();
            hiddenEntitiesByPlayer.clear();
            return;
        }

        double viewDistance = settings.furnitureCullingViewDistance();
        // Squared distances let the range checks skip square roots.
        double viewDistanceSquared = viewDistance * viewDistance;
        double alwaysVisibleDistance = settings.furnitureCullingAlwaysVisibleDistance();
        double alwaysVisibleDistanceSquared = alwaysVisibleDistance * alwaysVisibleDistance;
        // The configured angle is the full field of view, so compare against half of it.
        double minLookDot = Math.cos(Math.toRadians(settings.furnitureCullingViewAngle() / 2.0));
        // For a configured angle of 90, minLookDot is cos 45° ≈ 0.707. Furniture more than 45° off
        // the look direction therefore counts as out of view.
        boolean occlusionCulling = settings.furnitureOcclusionCulling();

        for (Player player : Bukkit.getOnlinePlayers()) {
            updatePlayer(player, viewDistance, viewDistanceSquared, alwaysVisibleDistanceSquared, minLookDot,
                    occlusionCulling);
        }
    }

    private void updatePlayer(Player player, double viewDistance, double viewDistanceSquared,
                              double alwaysVisibleDistanceSquared, double minLookDot, boolean occlusionCulling) {
        Set<UUID> hidden = hiddenEntitiesByPlayer.computeIfAbsent(player.getUniqueId(), ignored -> new HashSet<>());
        // Ids of entities that are gone or no longer valid are pruned before the scan, so the set
        // holds no stale ids.
        removeInvalidHiddenEntities(hidden);

        // Only entities inside a cube of viewDistance around the player are checked. Hidden
        // furniture outside this cube keeps its record and stays hidden until it comes back within
        // range.
        for (Entity entity : player.getNearbyEntities(viewDistance, viewDistance, viewDistance)) {
            if (!isShardFurnitureEntity(entity)) {
                continue;
            }

            boolean shouldShow = shouldShowFurniture(player, entity, viewDistanceSquared, alwaysVisibleDistanceSquared,
                    minLookDot, occlusionCulling);
            UUID entityId = entity.getUniqueId();
            if (shouldShow) {
                // showEntity and hideEntity are called only when set membership changes, once per
                // transition, or when the server still hides an entity whose record went while it
                // was unloaded.
                if (hidden.remove(entityId) || !player.canSee(entity)) {
                    player.showEntity(plugin, entity);
                }
            } else if (hidden.add(entityId)) {
                player.hideEntity(plugin, entity);
            }
        }
    }

    private boolean shouldShowFurniture(Player player, Entity entity, double viewDistanceSquared,
                                        double alwaysVisibleDistanceSquared, double minLookDot, boolean occlusionCulling) {
        Vector eye = player.getEyeLocation().toVector();
        // Aim slightly above the entity's base position.
        Vector target = entity.getLocation().toVector().add(new Vector(0.0D, 0.75D, 0.0D));
        // toTarget runs from the eye to a point 0.75 blocks above the entity's location.
        Vector toTarget = target.subtract(eye);
        double distanceSquared = toTarget.lengthSquared();
        // Within the always-visible distance, furniture is shown whatever the angle or blocks in
        // between.
        if (distanceSquared <= alwaysVisibleDistanceSquared) {
            return true;
        }
        // The 0.0001 guard keeps a zero-length vector from being normalized below. It can only be
        // reached when the always-visible distance is under 0.01.
        if (distanceSquared > viewDistanceSquared || distanceSquared <= 0.0001D) {
            return false;
        }

        Vector toTargetDirection = toTarget.clone().normalize();
        Vector direction = player.getEyeLocation().getDirection().normalize();
        // The dot product of two unit vectors is the cosine of the angle between them. A smaller
        // value means the furniture lies more than half the configured angle away from where the
        // player looks.
        if (direction.dot(toTargetDirection) < minLookDot) {
            return false;
        }

        // The ray trace runs only when occlusion culling is on and the cheaper checks have passed.
        return !occlusionCulling || hasClearLineOfSight(player, toTargetDirection, Math.sqrt(distanceSquared));
    }

    private boolean hasClearLineOfSight(Player player, Vector direction, double distance) {
        Location eye = player.getEyeLocation();
        // Fluids and passable blocks don't block the ray. Any other block hit within the distance
        // counts as blocking, and a null result means nothing was in the way.
        return player.getWorld().rayTraceBlocks(eye, direction, distance, FluidCollisionMode.NEVER, true) == null;
    }

    private boolean isShardFurnitureEntity(Entity entity) {
        // Furniture is recognised by a string value under the plugin's furniture key in the
        // entity's persistent data.
        return entity.isValid() && entity.getPersistentDataContainer()
                .has(plugin.getFurnitureKey(), PersistentDataType.STRING);
    }

    private void removeInvalidHiddenEntities(Set<UUID> hidden) {
        hidden.removeIf(entityId -> {
            // An entity that can't be found or is no longer valid has its id dropped.
            Entity entity = Bukkit.getEntity(entityId);
            return entity == null || !entity.isValid();
        });
    }

    private void showAllHidden() {
        for (Map.Entry<UUID, Set<UUID>> entry : hiddenEntitiesByPlayer.entrySet()) {
            Player player = Bukkit.getPlayer(entry.getKey());
            // Players who are no longer online are skipped, and their entities are not shown here.
            if (player == null) {
                continue;
            }

            for (UUID entityId : entry.getValue()) {
                Entity entity = Bukkit.getEntity(entityId);
                if (entity != null && entity.isValid()) {
                    player.showEntity(plugin, entity);
                }
            }
        }
    }
}
