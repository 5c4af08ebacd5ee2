/*
 * Covers custom entities: spawn eggs that create an invisible base mob followed by one item
 * display per model part, the per-tick animation of those displays, fire and fall rules, cleanup
 * on death or removal, the single-display fallback for part-less models, and the Blockbench
 * animation and model parsers. The spawn test counts parts by parsing the same bundled bbmodel
 * that the model parser test checks, so the expected display count follows that file. Displays are
 * linked to their mob by a shared instance string in persistent data. The test expects the world
 * to list them in part-index order.
 */
package hu.eldalio.shard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hu.eldalio.shard.entity.BlockbenchEntityAnimationParser;
import hu.eldalio.shard.entity.BlockbenchEntityAnimationParser.AnimationSet;
import hu.eldalio.shard.entity.BlockbenchEntityModelParser;
import hu.eldalio.shard.entity.EntityModelBone;
import hu.eldalio.shard.entity.EntityModelPart;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.entity.EntityCombustEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

class EntityTest extends ShardTestBase {
    /** Gives Steve the entity's spawn egg and right-clicks the top of block x 63 z with it; returns the new base mob. */
    private LivingEntity spawn(String id, int x, int z) {
        run(server.getConsole(), "shard give " + id + " Steve");
        World world = server.getWorlds().get(0);
        server.rightClickBlock(steve, world.getBlockAt(x, 63, z), BlockFace.UP);
        // The mob stands at the block centre, x + 0.5. Filtering on it tells two spawned mobs
        // apart, and orElseThrow fails the test if none is found.
        return world.getEntitiesByClass(LivingEntity.class).stream()
                .filter(mob -> mob.getType() != EntityType.PLAYER && mob.getLocation().getX() == x + 0.5D).findFirst().orElseThrow();
    }

    private List<ItemDisplay> displays() {
        return new ArrayList<>(server.getWorlds().get(0).getEntitiesByClass(ItemDisplay.class));
    }

    @Test
    void spawnEggSpawnsAnimatedModelThatFollowsItsMob() throws Exception {
        LivingEntity mob = spawn("test_entity", 2, 2);
        assertEquals(EntityType.ZOMBIE, mob.getType());
        assertEquals("Test Entity", mob.getCustomName().replaceAll("\u00A7.", ""));
        // The base mob's first active effect must be invisibility.
        assertEquals(PotionEffectType.INVISIBILITY, mob.getActivePotionEffects().get(0).getType());
        assertEquals("test_entity", mob.getPersistentDataContainer().get(shard.getEntityKey(), PersistentDataType.STRING));
        // This instance string is the link every part display must carry.
        String instance = mob.getPersistentDataContainer().get(shard.getEntityInstanceKey(), PersistentDataType.STRING);
        int parts = BlockbenchEntityModelParser.parse(data("addons/test/models/test_entity.bbmodel").toPath()).size();
        List<ItemDisplay> displays = displays();
        assertEquals(parts, displays.size());
        for (int index = 0; index < parts; index++) {
            ItemDisplay display = displays.get(index);
            assertEquals(index, display.getPersistentDataContainer().get(shard.getEntityPartIndexKey(), PersistentDataType.INTEGER));
            assertEquals(instance, display.getPersistentDataContainer().get(shard.getEntityInstanceKey(), PersistentDataType.STRING));
            // Each display shows the model for its part index under
            // entity/test/test_entity/part_<index>.
            assertEquals("shard:entity/test/test_entity/part_" + index, display.getItemStack().getItemMeta().getItemModel().toString());
        }

        // Idle: the body part bobs, turned only by the facing (a pure Y rotation); walking adds its Z sway.
        ItemDisplay body = displays.get(0);
        // Index 0 is the body part. Its pose is recorded over five idle ticks.
        List<Transformation> idle = new ArrayList<>();
        for (int tick = 0; tick < 5; tick++) {
            server.tick();
            idle.add(body.getTransformation());
        }
        // Two consecutive idle poses differ, so the idle animation moves the part each tick.
        assertNotEquals(idle.get(1), idle.get(2));
        // tilt adds the absolute x and z quaternion parts. A pure Y rotation leaves both zero,
        // hence the 1.0E-6 bound.
        assertTrue(idle.stream().allMatch(pose -> tilt(pose) < 1.0E-6F), idle.toString());
        float walkTilt = 0.0F;
        for (int tick = 0; tick < 5; tick++) {
            // Moving 0.1 blocks per tick counts as walking and brings in the tilt that idle lacks.
            mob.teleport(mob.getLocation().add(0.1D, 0.0D, 0.0D));
            server.tick();
            walkTilt = Math.max(walkTilt, tilt(body.getTransformation()));
        }
        assertTrue(walkTilt > 0.01F, "walk pose " + body.getTransformation());
        // The display follows the mob's x position after the moves.
        assertEquals(mob.getLocation().getX(), body.getLocation().getX());

        // Sun-burn and fall-damage false.
        mob.setFireTicks(100);
        assertTrue(server.call(new EntityCombustEvent(mob)).isCancelled());
        // Cancelling the combust also clears the 100 fire ticks set above.
        assertEquals(0, mob.getFireTicks());
        assertTrue(server.call(new EntityDamageEvent(mob, DamageCause.FALL, 4.0D)).isCancelled());
        // Only fall damage is cancelled, and attack damage passes through.
        assertFalse(server.call(new EntityDamageEvent(mob, DamageCause.ENTITY_ATTACK, 4.0D)).isCancelled());

        // Killing the mob removes every display at once. Plain removal needs one tick before the
        // displays are gone.
        server.kill(mob);
        assertEquals(List.of(), displays());
        LivingEntity second = spawn("test_entity", 6, 6);
        assertEquals(parts, displays().size());
        second.remove();
        server.tick();
        assertEquals(List.of(), displays());

        // A click into the air arrives cancelled, and spawns 2 blocks along the look direction.
        run(server.getConsole(), "shard give test_entity Steve");
        // Yaw 0 faces +z in Minecraft, so a spawn 2 blocks ahead of z 0.5 lands at z 2.5.
        steve.teleport(new Location(server.getWorlds().get(0), 0.5D, 64.0D, 0.5D, 0.0F, 0.0F));
        server.rightClickAir(steve);
        assertTrue(server.getWorlds().get(0).getEntitiesByClass(LivingEntity.class).stream()
                .anyMatch(spawned -> spawned.getType() == EntityType.ZOMBIE && spawned.getLocation().getZ() == 2.5D));
        assertEquals(parts, displays().size());
    }

    private static float tilt(Transformation pose) {
        Quaternionf rotation = pose.getLeftRotation();
        return Math.abs(rotation.x) + Math.abs(rotation.z);
    }

    @Test
    void modelWithoutPartsGetsOneWholeModelDisplay() throws Exception {
        Path addon = Files.createDirectories(data("addons/flat/models").toPath());
        // A model with no elements and no outliner groups yields no parts.
        Files.writeString(addon.resolve("blob.bbmodel"), "{\"elements\": [], \"outliner\": []}");
        Files.writeString(addon.resolveSibling("config.yml"), "entity:\n  blob:\n    custom:\n      model: models/blob.bbmodel\n");
        run(server.getConsole(), "shard reload");
        spawn("blob", 4, 4);
        ItemDisplay display = displays().get(0);
        assertEquals(1, displays().size());
        // The fallback display uses the whole-model path entity/flat/blob_model and carries no
        // part index.
        assertEquals("shard:entity/flat/blob_model", display.getItemStack().getItemMeta().getItemModel().toString());
        assertNull(display.getPersistentDataContainer().get(shard.getEntityPartIndexKey(), PersistentDataType.INTEGER));
        assertTrue(logs.stream().anyMatch(line -> line.contains("flat:blob with fallback single display")), logs.toString());
    }

    @Test
    void animationParserSamplesKeyframes() throws Exception {
        Path file = folder.resolve("animations.json");
        // Keyframes are listed out of time order, one x value is a string, and arm's keyframes put
        // x, y and z directly on the keyframe rather than in data_points.
        Files.writeString(file, """
                {"animations": [
                 {"name": "animation.x.idle", "length": 2, "animators": {
                  "u1": {"name": "Body", "keyframes": [
                   {"channel": "position", "time": 1.5, "data_points": [{"x": "16", "y": 32, "z": 0}]},
                   {"channel": "position", "time": 0.5, "data_points": [{"x": 0, "y": 0, "z": 0}]},
                   {"channel": "rotation", "time": 0, "data_points": [{"x": 10, "y": 0, "z": 0}]}]},
                  "u2": {"name": "arm", "keyframes": [{"channel": "rotation", "time": 0, "x": 0, "y": 90, "z": 0},
                   {"channel": "position", "time": 0, "x": 0, "y": 0, "z": 4}]}}},
                 {"name": "Walk", "length": 1, "animators": {}},
                 {"name": "animation.x.attack", "animators": {}},
                 {"name": "idle_pose_2", "animators": {}}]}
                """);
        AnimationSet set = BlockbenchEntityAnimationParser.parse(file);
        // "animation.x.idle" becomes idle and "Walk" becomes walk. The two entries without a
        // length, attack and idle_pose_2, are not in the result.
        assertEquals(List.of("idle", "walk"), List.copyOf(set.animations().keySet()));
        // Between keyframes 0.5 and 1.5, position in pixels /16; held before the first and after the last.
        assertEquals(new Vector3f(0.5F, 1.0F, 0.0F), set.sample("idle", "u1", 1.0D).positionBlocks());
        assertEquals(new Vector3f(), set.sample("idle", "u1", 0.2D).positionBlocks());
        // Looking the animator up as body finds the one named Body.
        assertEquals(new Vector3f(1.0F, 2.0F, 0.0F), set.sample("idle", "body", 1.8D).positionBlocks());
        // Loops by length: 3.0 s of a 2 s animation is 1.0 s.
        assertEquals(new Vector3f(0.5F, 1.0F, 0.0F), set.sample("idle", "u1", 3.0D).positionBlocks());
        // No scale keyframes means the default scale of 1 on every axis.
        assertEquals(new Vector3f(1.0F, 1.0F, 1.0F), set.sample("idle", "u1", 1.0D).scale());
        // Whole model: the strongest animator per channel wins, no blending.
        BlockbenchEntityAnimationParser.Sample whole = set.sample("idle", 1.0D);
        assertEquals(new Vector3f(0.0F, 90.0F, 0.0F), whole.rotationDegrees());
        assertEquals(new Vector3f(0.5F, 1.0F, 0.0F), whole.positionBlocks());
    }

    @Test
    void modelParserSplitsGroupsIntoParts() throws Exception {
        // Head's bone chain starts with the body bone. Its pivot of 0.75 blocks is 12 pixels
        // divided by 16.
        List<EntityModelPart> bundled = BlockbenchEntityModelParser.parse(data("addons/test/models/test_entity.bbmodel").toPath());
        assertEquals(List.of(
                new EntityModelPart(0, "body", List.of(new EntityModelBone("body", "b33d9e02-6fae-44c0-bb7c-fa5e708c6638", 0, 0, 0)), 0, 0, 0),
                new EntityModelPart(1, "head", List.of(bundled.get(0).boneChain().get(0),
                        new EntityModelBone("head", "d5313170-6ab8-42b3-8f69-35a34c4f9783", 0, 0.75F, 0)), 0, 0.75F, 0)), bundled);

        Path file = folder.resolve("own.bbmodel");
        // Pivots are group origins minus (8,0,8) divided by 16: [8,16,8] gives (0,1,0) and
        // [24,8,8] gives (1,0.5,0). The locator element has no from.
        Files.writeString(file, """
                {"meta": {"model_format": "java_block"},
                 "elements": [{"uuid": "e1", "from": [0, 0, 0]}, {"uuid": "e2", "from": [0, 0, 0]}, {"uuid": "e3", "from": [0, 0, 0]},
                  {"uuid": "e4", "from": [0, 0, 0]}, {"uuid": "locator"}],
                 "outliner": [{"uuid": "g1", "name": "root", "origin": [8, 16, 8], "children": [
                   {"uuid": "g2", "name": "empty", "origin": [8, 0, 8], "children": [
                    {"uuid": "g3", "name": "leaf", "origin": [24, 8, 8], "children": ["e2"]}]}, "e1"]},
                  "e3", "locator", "e4"]}
                """);
        List<BlockbenchEntityModelParser.PartElements> split = BlockbenchEntityModelParser.split(BlockbenchEntityModelParser.read(file));
        EntityModelBone root = new EntityModelBone("root", "g1", 0, 1, 0);
        // Only groups holding elements become parts, so g2 appears only inside leaf's bone chain.
        // The top-level e3 and e4 fall into a nameless part 2 with no bones.
        assertEquals(List.of(
                new EntityModelPart(0, "root", List.of(root), 0, 1, 0),
                new EntityModelPart(1, "leaf", List.of(root, new EntityModelBone("empty", "g2", 0, 0, 0),
                        new EntityModelBone("leaf", "g3", 1, 0.5F, 0)), 1, 0.5F, 0),
                new EntityModelPart(2, "", List.of(), 0, 0, 0)), split.stream().map(BlockbenchEntityModelParser.PartElements::part).toList());
        // The locator element is left out, leaving only e3 and e4 in the last part.
        assertEquals(List.of("e3", "e4"), split.get(2).elements().stream().map(element -> element.get("uuid").getAsString()).toList());
    }
}
