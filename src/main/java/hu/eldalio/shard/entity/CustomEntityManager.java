/*
 * Renders each custom entity as a group of item displays that follow an ordinary base entity, one
 * display per exported model part or a single display as a fallback. spawnCustomEntityDisplays
 * creates the displays and tags each one in persistent data with the definition id, the instance
 * id, the base's UUID and its part index. start runs tick on every server tick; tick finds the
 * tagged displays, and updateDisplay moves each one onto its base. It then works out facing and
 * walk or idle from a per-base motion state, samples the animation and writes a new
 * transformation. Parsed animations and part lists are cached per "addon:id" until shutdown, and
 * the event handlers remove displays on death and block fall damage or burning as each definition
 * allows.
 */
package hu.eldalio.shard.entity;

import hu.eldalio.shard.Shard;
import hu.eldalio.shard.addon.model.CustomEntityDefinition;
import hu.eldalio.shard.util.TextUtil;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityCombustEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class CustomEntityManager implements Listener {
    private final Shard plugin;
    /**
     * Keyed by "addon:id". A set is stored even when the file is missing or fails to parse, so
     * each bad model is only read and logged once until shutdown clears the cache.
     */
    private final Map<String, BlockbenchEntityAnimationParser.AnimationSet> animationCache = new HashMap<>();
    /**
     * Same key as animationCache. An empty list means the model is missing or unparsable, which
     * makes spawning use the single fallback display.
     */
    private final Map<String, List<EntityModelPart>> partCache = new HashMap<>();
    /**
     * One state per base entity, shared by all of that base's displays. Entries are dropped on
     * death or when a display finds its base gone.
     */
    private final Map<UUID, EntityMotionState> motionStates = new HashMap<>();
    private BukkitTask task;

    public CustomEntityManager(Shard plugin) {
        this.plugin = plugin;
    }

    /**
     * Calling shutdown first stops a second start from leaving two timers running. It also empties
     * the caches, so model files are read again after a restart. The first run is after one tick,
     * then it repeats every tick.
     */
    public void start() {
        shutdown();
        this.task = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 1L, 1L);
        plugin.getLogger().info("Custom entity renderer started. Tick interval=1t, mode=Blockbench bone displays.");
    }

    /**
     * Displays already in the world are left in place. Their link to the base lives in persistent
     * data, so a later start picks them up again on its first tick.
     */
    public void shutdown() {
        if (task != null) {
            task.cancel();
            task = null;
        }
        animationCache.clear();
        partCache.clear();
        motionStates.clear();
    }

    /**
     * facingYaw only sets the spawn-time rotation; from the first tick on, the facing comes from
     * the base's motion state. The instance id is what onEntityDeath matches to remove the whole
     * group.
     */
    public void spawnCustomEntityDisplays(Entity base, CustomEntityDefinition definition, String instanceId, float facingYaw) {
        if (plugin.getRegistry() == null || base.getWorld() == null) {
            return;
        }
        List<EntityModelPart> parts = modelParts(definition);
        if (parts.isEmpty()) {
            // The null part index makes displayPart return null later, so this display gets
            // whole-model animation and the 0.5 block lift.
            spawnDisplay(
                base,
                definition,
                instanceId,
                facingYaw,
                plugin.getRegistry().createEntityModelStack(definition.id()),
                null
            );
            plugin.getLogger().warning("Spawned custom entity " + definition.addonName() + ":" + definition.id()
                + " with fallback single display because no exported model parts were found.");
            return;
        }

        for (EntityModelPart part : parts) {
            // displayPart later reads the part back by list position, so this relies on each
            // part's index matching its position in the cached list.
            ItemStack stack = plugin.getRegistry().createEntityPartStack(definition.id(), part.index());
            spawnDisplay(base, definition, instanceId, facingYaw, stack, part.index());
        }
        plugin.getLogger().info("Spawned custom entity " + definition.addonName() + ":" + definition.id()
            + " base=" + definition.baseMob().name()
            + " displays=" + parts.size()
            + " yaw=" + Math.round(facingYaw)
            + " instance=" + instanceId);
    }

    /**
     * Only entities carrying an instance id are handled, and removeDisplays searches only the
     * dying entity's world.
     */
    @EventHandler
    public void onEntityDeath(EntityDeathEvent event) {
        String instanceId = event.getEntity().getPersistentDataContainer().get(
            plugin.getEntityInstanceKey(),
            PersistentDataType.STRING
        );
        if (instanceId != null) {
            removeDisplays(event.getEntity().getWorld(), instanceId);
            // With its displays gone, no tick pass sees the dead base, so its motion state goes here.
            motionStates.remove(event.getEntity().getUniqueId());
        }
    }

    /**
     * ignoreCancelled skips events another listener already cancelled. Only FALL damage is
     * blocked, and only when the definition turns fall damage off.
     */
    @EventHandler(ignoreCancelled = true)
    public void onEntityDamage(EntityDamageEvent event) {
        CustomEntityDefinition definition = customDefinition(event.getEntity());
        if (definition == null) {
            return;
        }
        if (!definition.fallDamage() && event.getCause() == EntityDamageEvent.DamageCause.FALL) {
            event.setCancelled(true);
        }
    }

    /**
     * When sunBurn is off, every combustion is cancelled, not just sunlight, and any fire already
     * burning is cleared.
     */
    @EventHandler(ignoreCancelled = true)
    public void onEntityCombust(EntityCombustEvent event) {
        CustomEntityDefinition definition = customDefinition(event.getEntity());
        if (definition == null || definition.sunBurn()) {
            return;
        }
        event.setCancelled(true);
        event.getEntity().setFireTicks(0);
    }

    /**
     * Every item display in every world is checked each tick; only those tagged with a base UUID
     * are driven, so ordinary displays are left alone.
     */
    private void tick() {
        for (World world : Bukkit.getWorlds()) {
            for (ItemDisplay display : world.getEntitiesByClass(ItemDisplay.class)) {
                if (!display.getPersistentDataContainer().has(plugin.getEntityBaseKey(), PersistentDataType.STRING)) {
                    continue;
                }
                updateDisplay(display);
            }
        }
    }

    private void updateDisplay(ItemDisplay display) {
        String baseUuidText = display.getPersistentDataContainer().get(plugin.getEntityBaseKey(), PersistentDataType.STRING);
        if (baseUuidText == null) {
            display.remove();
            return;
        }
        Entity base;
        try {
            // UUID.fromString throws IllegalArgumentException on malformed text, which is treated
            // the same as a missing base.
            base = Bukkit.getEntity(UUID.fromString(baseUuidText));
        } catch (IllegalArgumentException exception) {
            base = null;
        }
        // An orphaned display is removed right away, so a group disappears within one tick of its
        // base going away even without a death event.
        if (base == null || !base.isValid() || base.isDead()) {
            try {
                motionStates.remove(UUID.fromString(baseUuidText));
            } catch (IllegalArgumentException ignored) {
            }
            display.remove();
            return;
        }

        // The base must carry the entity key itself. If the registry no longer knows the id, its
        // displays are removed.
        CustomEntityDefinition definition = customDefinition(base);
        if (definition == null) {
            display.remove();
            return;
        }
        // Clearing fire ticks every tick also puts out fire that never went through a combust
        // event.
        if (!definition.sunBurn()) {
            base.setFireTicks(0);
        }

        // Cloned so the motion state and display placement never change the base's own Location.
        Location baseLocation = base.getLocation().clone();
        // Called once per display, but the shared state only advances on the first call in a tick,
        // so every part of one entity sees the same moving flag and facing.
        EntityMotionState motionState = motionState(base, baseLocation);
        boolean moving = motionState.moving();
        float yaw = motionState.facingYaw();
        Location displayLocation = baseLocation.clone();
        // The display is kept at yaw and pitch 0 so the only rotation is the one built into the
        // transformation below.
        displayLocation.setYaw(0.0F);
        displayLocation.setPitch(0.0F);
        display.teleport(displayLocation);

        // Null for the fallback display, or when the stored index is negative or beyond the
        // current part list.
        EntityModelPart part = displayPart(display, definition);
        final Vector3f translation;
        final Quaternionf animationRotation;
        final Vector3f scale;
        if (part == null) {
            BlockbenchEntityAnimationParser.Sample animation = currentAnimation(definition, base, moving);
            // Same 0.5 block lift the fallback display got when it spawned, plus the sampled
            // offset.
            translation = new Vector3f(0.0F, 0.5F, 0.0F).add(animation.positionBlocks());
            animationRotation = blockbenchAnimationRotation(animation.rotationDegrees());
            scale = animation.scale();
        } else {
            PartAnimation animation = currentPartAnimation(definition, base, part, moving);
            translation = animation.translation();
            animationRotation = animation.rotation();
            scale = animation.scale();
        }
        // The display itself is unrotated, so the facing is applied through the transformation
        translation.rotateY((float) Math.toRadians(-yaw));
        // Facing is multiplied on the left, so the animation rotation acts in model space first
        // and the result is then turned to the heading.
        Quaternionf rotation = facingRotation(yaw).mul(animationRotation);
        display.setTransformation(new Transformation(
            translation,
            rotation,
            scale,
            new Quaternionf()
        ));
    }

    private void spawnDisplay(
        Entity base,
        CustomEntityDefinition definition,
        String instanceId,
        float facingYaw,
        ItemStack stack,
        Integer partIndex
    ) {
        // A null stack means nothing is spawned and nothing is logged here.
        if (stack == null || base.getWorld() == null) {
            return;
        }
        Location location = base.getLocation().clone();
        location.setYaw(0.0F);
        location.setPitch(0.0F);
        // The consumer sets the tags and item before the entity enters the world, so the next tick
        // already finds it as a tagged display.
        base.getWorld().spawn(location, ItemDisplay.class, display -> {
            display.getPersistentDataContainer().set(plugin.getEntityKey(), PersistentDataType.STRING, definition.id());
            display.getPersistentDataContainer().set(plugin.getEntityInstanceKey(), PersistentDataType.STRING, instanceId);
            display.getPersistentDataContainer().set(plugin.getEntityBaseKey(), PersistentDataType.STRING, base.getUniqueId().toString());
            if (partIndex != null) {
                display.getPersistentDataContainer().set(plugin.getEntityPartIndexKey(), PersistentDataType.INTEGER, partIndex);
            }
            display.setItemStack(stack);
            display.setItemDisplayTransform(ItemDisplay.ItemDisplayTransform.NONE);
            // Starts with the same lift and facing that updateDisplay will compute, so the display
            // doesn't jump on its first tick.
            display.setTransformation(new Transformation(
                new Vector3f(0.0F, partIndex == null ? 0.5F : 0.0F, 0.0F),
                facingRotation(facingYaw),
                new Vector3f(1.0F, 1.0F, 1.0F),
                new Quaternionf()
            ));
            // With a one-tick timer, a one-tick interpolation and teleport duration blend each new
            // pose and position over the gap between updates.
            display.setInterpolationDelay(0);
            display.setInterpolationDuration(1);
            display.setTeleportDuration(1);
            display.setViewRange(64.0F);
            display.setShadowRadius(0.0F);
        });
    }

    private EntityModelPart displayPart(ItemDisplay display, CustomEntityDefinition definition) {
        Integer partIndex = display.getPersistentDataContainer().get(plugin.getEntityPartIndexKey(), PersistentDataType.INTEGER);
        // A missing or negative index means a fallback display, so it gets whole-model animation.
        if (partIndex == null || partIndex < 0) {
            return null;
        }
        List<EntityModelPart> parts = modelParts(definition);
        if (partIndex >= parts.size()) {
            return null;
        }
        return parts.get(partIndex);
    }

    private CustomEntityDefinition customDefinition(Entity entity) {
        // Null when the entity has no entity key or no registry is loaded; otherwise it is
        // whatever the registry holds for that id.
        String entityId = entity.getPersistentDataContainer().get(plugin.getEntityKey(), PersistentDataType.STRING);
        if (entityId == null || plugin.getRegistry() == null) {
            return null;
        }
        return plugin.getRegistry().getEntityDefinition(entityId);
    }

    /**
     * Drives the fallback display as one piece. Time is ticks lived over 20, so 40 ticks gives 2.0
     * s. A missing animation gives EMPTY; if the sample has no motion, a generated motion is used
     * instead. Walk swings up to 4 degrees about Z and lifts up to 0.05 blocks, with two cycles
     * per second (at 0.125 s, sin(pi/2)=1 gives 4 degrees and 0.05). Idle bobs 0.025 blocks once
     * per second.
     */
    private BlockbenchEntityAnimationParser.Sample currentAnimation(CustomEntityDefinition definition, Entity base, boolean moving) {
        BlockbenchEntityAnimationParser.AnimationSet animations = animationSet(definition);
        String animationName = animationName(animations, moving);
        if (!animations.has(animationName)) {
            return BlockbenchEntityAnimationParser.Sample.EMPTY;
        }
        double seconds = base.getTicksLived() / 20.0;
        BlockbenchEntityAnimationParser.Sample sample = animations.sample(animationName, seconds);
        if (sample.hasMotion()) {
            return sample;
        }
        // Procedural fallback when the exported animation has no motion
        if (animationName.equals("walk")) {
            float wave = (float) Math.sin(seconds * Math.PI * 4.0);
            return new BlockbenchEntityAnimationParser.Sample(
                new Vector3f(0.0F, 0.0F, wave * 4.0F),
                new Vector3f(0.0F, Math.abs(wave) * 0.05F, 0.0F),
                new Vector3f(1.0F, 1.0F, 1.0F)
            );
        }
        float bob = (float) Math.sin(seconds * Math.PI * 2.0) * 0.025F;
        return new BlockbenchEntityAnimationParser.Sample(
            new Vector3f(),
            new Vector3f(0.0F, bob, 0.0F),
            new Vector3f(1.0F, 1.0F, 1.0F)
        );
    }

    /**
     * Samples a single bone's track by id at the base's age. It has no generated fallback and
     * returns EMPTY when the chosen animation is absent.
     */
    private BlockbenchEntityAnimationParser.Sample currentAnimation(
        CustomEntityDefinition definition,
        Entity base,
        String boneId,
        boolean moving
    ) {
        BlockbenchEntityAnimationParser.AnimationSet animations = animationSet(definition);
        String animationName = animationName(animations, moving);
        if (!animations.has(animationName)) {
            return BlockbenchEntityAnimationParser.Sample.EMPTY;
        }
        return animations.sample(animationName, boneId, base.getTicksLived() / 20.0);
    }

    /**
     * A static part, or a model without the chosen animation, stays at its rest origin with no
     * rotation and unit scale.
     */
    private PartAnimation currentPartAnimation(CustomEntityDefinition definition, Entity base, EntityModelPart part, boolean moving) {
        BlockbenchEntityAnimationParser.AnimationSet animations = animationSet(definition);
        String animationName = animationName(animations, moving);
        Vector3f baseOrigin = new Vector3f(part.translationX(), part.translationY(), part.translationZ());
        if (!animations.has(animationName) || part.boneChain().isEmpty()) {
            return new PartAnimation(baseOrigin, new Quaternionf(), new Vector3f(1.0F, 1.0F, 1.0F));
        }

        double seconds = base.getTicksLived() / 20.0;
        Vector3f transformedOrigin = new Vector3f(baseOrigin);
        Quaternionf combinedRotation = new Quaternionf();
        Vector3f combinedScale = new Vector3f(1.0F, 1.0F, 1.0F);
        List<AppliedBoneTransform> appliedTransforms = new ArrayList<>();
        // Walk the chain from root to leaf, moving each pivot by the transforms of its ancestors
        for (EntityModelBone bone : part.boneChain()) {
            // The pivot is moved only by the ancestors already in appliedTransforms. The origin is
            // then rotated about that pivot and offset. Example: pivot (0,1,0), origin (0,2,0) and
            // 90 degrees about X gives (0,1,1).
            Vector3f pivot = transformPoint(new Vector3f(bone.originX(), bone.originY(), bone.originZ()), appliedTransforms);
            BlockbenchEntityAnimationParser.Sample sample = animations.sample(animationName, bone.animationId(), seconds);
            Quaternionf boneRotation = blockbenchAnimationRotation(sample.rotationDegrees());
            transformedOrigin.sub(pivot).rotate(boneRotation).add(pivot).add(sample.positionBlocks());
            // Multiplying on the right gives root times each bone down to the leaf, so the leaf's
            // rotation acts first in the part's own frame. Scale is multiplied per axis and never
            // moves positions.
            combinedRotation.mul(boneRotation);
            combinedScale.mul(sample.scale());
            appliedTransforms.add(new AppliedBoneTransform(
                pivot,
                boneRotation,
                new Vector3f(sample.positionBlocks())
            ));
        }
        return new PartAnimation(transformedOrigin, combinedRotation, combinedScale);
    }

    /**
     * Replays the recorded transforms in list order, root first; with an empty list it returns an
     * unchanged copy.
     */
    private Vector3f transformPoint(Vector3f point, List<AppliedBoneTransform> transforms) {
        Vector3f transformed = new Vector3f(point);
        for (AppliedBoneTransform transform : transforms) {
            transformed.sub(transform.pivot())
                .rotate(transform.rotation())
                .add(transform.pivot())
                .add(transform.position());
        }
        return transformed;
    }

    private String animationName(BlockbenchEntityAnimationParser.AnimationSet animations, boolean moving) {
        // Walk is used only while moving and only if the model has it. Otherwise the name is idle
        // even when idle is also missing, which is why every caller checks has().
        return moving && animations.has("walk") ? "walk" : "idle";
    }

    private EntityMotionState motionState(Entity base, Location location) {
        // A new state starts at the current location, so its first update sees no movement and
        // counts as an idle tick.
        EntityMotionState state = motionStates.computeIfAbsent(base.getUniqueId(), ignored -> new EntityMotionState(location));
        state.update(location, base.getTicksLived());
        return state;
    }

    /**
     * Java's % keeps the sign, so negatives are shifted up: -90 becomes 270 and 450 becomes 90.
     * The result lies in [0, 360).
     */
    private float normalizeYaw(float yaw) {
        float normalized = yaw % 360.0F;
        if (normalized < 0.0F) {
            normalized += 360.0F;
        }
        return normalized;
    }

    private Quaternionf facingRotation(float yaw) {
        // The yaw is negated, matching the translation.rotateY(-yaw) in updateDisplay, so rotation
        // and offset turn the same way.
        return new Quaternionf().rotationY((float) Math.toRadians(-yaw));
    }

    private Quaternionf blockbenchAnimationRotation(Vector3f rotationDegrees) {
        // rotateXYZ applies X, then Y, then Z to the right of the identity, using the keyframe's
        // degree values as Euler angles.
        return new Quaternionf()
            .rotateXYZ(
                (float) Math.toRadians(rotationDegrees.x),
                (float) Math.toRadians(rotationDegrees.y),
                (float) Math.toRadians(rotationDegrees.z)
            );
    }

    /**
     * Adds hysteresis so brief pauses don't flicker between walk and idle: one moving tick
     * switches to walk, and three still ticks in a row switch back.
     */
    private final class EntityMotionState {
        private double lastX;
        private double lastZ;
        /**
         * Starts at -1 so the first update always runs, because ticks lived is never negative.
         */
        private int lastTick = -1;
        private int movingTicks;
        private int idleTicks;
        private boolean moving;
        private float facingYaw;

        private EntityMotionState(Location location) {
            this.lastX = location.getX();
            this.lastZ = location.getZ();
            this.facingYaw = normalizeYaw(location.getYaw());
        }

        private void update(Location location, int tick) {
            // Several displays share one state, so only the first update per tick counts
            if (lastTick == tick) {
                return;
            }
            // Only horizontal motion counts, so jumping or falling in place doesn't start the walk
            // animation.
            double dx = location.getX() - lastX;
            double dz = location.getZ() - lastZ;
            double horizontalDistanceSquared = dx * dx + dz * dz;
            // This compares the squared distance. Example: dx=0.02 and dz=0 gives 0.0004, which
            // counts as a move; dx=0.01 gives 0.0001, which does not.
            boolean movedThisTick = horizontalDistanceSquared > 0.0003500D;
            if (movedThisTick) {
                // Both counters are capped at 6 so they stay small. Trace: a move gives
                // movingTicks 1 and moving is true; after idle ticks 1 and 2 it is still true; the
                // third idle tick resets movingTicks and moving becomes false.
                movingTicks = Math.min(6, movingTicks + 1);
                idleTicks = 0;
                // Facing changes only on moving ticks, so while idle it keeps the last travel
                // direction, or the spawn yaw if the entity never moved.
                facingYaw = movementYaw(dx, dz);
            } else {
                idleTicks = Math.min(6, idleTicks + 1);
                if (idleTicks >= 3) {
                    movingTicks = 0;
                }
            }
            moving = movingTicks > 0 && idleTicks < 3;
            lastX = location.getX();
            lastZ = location.getZ();
            lastTick = tick;
        }

        private boolean moving() {
            return moving;
        }

        private float facingYaw() {
            return facingYaw;
        }

        private float movementYaw(double dx, double dz) {
            // atan2(-dx, dz) gives 0 for travel toward +Z and -90 for travel toward +X, which
            // becomes 270 after normalizing.
            return normalizeYaw((float) Math.toDegrees(Math.atan2(-dx, dz)));
        }
    }

    private BlockbenchEntityAnimationParser.AnimationSet animationSet(CustomEntityDefinition definition) {
        // The same key as partCache, so both caches refer to the same model file.
        String cacheKey = definition.addonName() + ":" + definition.id();
        BlockbenchEntityAnimationParser.AnimationSet cached = animationCache.get(cacheKey);
        if (cached != null) {
            return cached;
        }
        Path modelPath = resolveModelPath(definition);
        // Stays an empty set when the file is missing or parsing throws, and that empty set is
        // what gets cached.
        BlockbenchEntityAnimationParser.AnimationSet parsed = new BlockbenchEntityAnimationParser.AnimationSet(Map.of());
        if (modelPath != null && Files.exists(modelPath)) {
            try {
                parsed = BlockbenchEntityAnimationParser.parse(modelPath);
                // Only logs; a model with neither animation still works with static parts and
                // generated motion.
                if (!parsed.has("idle") && !parsed.has("walk")) {
                    plugin.getLogger().warning("No idle/walk animations found in entity model for "
                        + definition.addonName() + ":" + definition.id() + " (" + modelPath + ")");
                } else {
                    plugin.getLogger().info("Detected entity animations for " + definition.id() + ":"
                        + (parsed.has("idle") ? " idle(" + parsed.keyframeCount("idle") + " keyframes)" : "")
                        + (parsed.has("walk") ? " walk(" + parsed.keyframeCount("walk") + " keyframes)" : ""));
                }
            } catch (IOException | IllegalStateException exception) {
                plugin.getLogger().warning("Could not parse entity animations for " + definition.id() + ": " + exception.getMessage());
            }
        } else {
            plugin.getLogger().warning("Missing entity animation model for " + definition.addonName() + ":" + definition.id() + ": " + modelPath);
        }
        animationCache.put(cacheKey, parsed);
        return parsed;
    }

    private List<EntityModelPart> modelParts(CustomEntityDefinition definition) {
        String cacheKey = definition.addonName() + ":" + definition.id();
        List<EntityModelPart> cached = partCache.get(cacheKey);
        if (cached != null) {
            return cached;
        }
        Path modelPath = resolveModelPath(definition);
        // Stays empty on a missing file or parse failure, which makes the entity spawn as one
        // fallback display.
        List<EntityModelPart> parts = List.of();
        if (modelPath != null && Files.exists(modelPath)) {
            try {
                parts = BlockbenchEntityModelParser.parse(modelPath);
                plugin.getLogger().info("Loaded entity model " + definition.addonName() + ":" + definition.id()
                    + " parts=" + parts.size()
                    + " animated-bones=" + summarizeBones(parts)
                    + " ground-offset=0.0");
            } catch (IOException | IllegalStateException exception) {
                plugin.getLogger().warning("Could not parse entity model parts for " + definition.id() + ": " + exception.getMessage());
            }
        } else {
            plugin.getLogger().warning("Missing entity model for " + definition.addonName() + ":" + definition.id() + ": " + modelPath);
        }
        partCache.put(cacheKey, parts);
        return parts;
    }

    /**
     * Builds the log summary of bones. Example: part A with chain [body, head] and boneId "head",
     * plus part B with an empty chain and a blank boneId, gives "body=0, head=1, static=1".
     * LinkedHashMap keeps the order in which bones were first seen.
     */
    private String summarizeBones(List<EntityModelPart> parts) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (EntityModelPart part : parts) {
            if (part.boneChain().isEmpty()) {
                counts.merge(part.boneId().isBlank() ? "static" : part.boneId(), 1, Integer::sum);
                continue;
            }
            for (EntityModelBone bone : part.boneChain()) {
                counts.putIfAbsent(bone.id(), 0);
            }
            // A blank boneId on a chained part is credited to the last bone in its chain.
            counts.merge(part.boneId().isBlank() ? part.boneChain().get(part.boneChain().size() - 1).id() : part.boneId(), 1, Integer::sum);
        }
        if (counts.isEmpty()) {
            return "none";
        }
        StringBuilder output = new StringBuilder();
        for (Map.Entry<String, Integer> entry : counts.entrySet()) {
            if (!output.isEmpty()) {
                output.append(", ");
            }
            output.append(entry.getKey()).append("=").append(entry.getValue());
        }
        return output.toString();
    }

    /**
     * Tries the path as written first, then the same path under "models/". Example:
     * "mob/body.json" becomes the addon's models/mob/body.json when the direct file is absent. The
     * returned path may still not exist, so callers check it again.
     */
    private Path resolveModelPath(CustomEntityDefinition definition) {
        Path addonFolder = plugin.findAddonFolder(definition.addonName()).toPath();
        String normalized = TextUtil.sanitizeResourcePath(definition.modelPath());
        Path direct = addonFolder.resolve(normalized);
        if (Files.exists(direct)) {
            return direct;
        }
        if (!normalized.startsWith("models/")) {
            return addonFolder.resolve("models").resolve(normalized);
        }
        // An already prefixed path is returned as written even when it doesn't exist.
        return direct;
    }

    private void removeDisplays(World world, String instanceId) {
        for (ItemDisplay display : world.getEntitiesByClass(ItemDisplay.class)) {
            String displayInstanceId = display.getPersistentDataContainer().get(plugin.getEntityInstanceKey(), PersistentDataType.STRING);
            // Comparing with instanceId.equals means displays without an instance tag (null) never
            // match.
            if (instanceId.equals(displayInstanceId)) {
                display.remove();
            }
        }
    }

    /**
     * One part's final pose: translation in blocks before facing is applied, the combined rotation
     * of its bone chain, and the product of their scales.
     */
    private record PartAnimation(Vector3f translation, Quaternionf rotation, Vector3f scale) {
    }

    /**
     * Records what one ancestor bone did, its moved pivot, rotation and offset, so transformPoint
     * can replay it on descendant pivots.
     */
    private record AppliedBoneTransform(Vector3f pivot, Quaternionf rotation, Vector3f position) {
    }
}
