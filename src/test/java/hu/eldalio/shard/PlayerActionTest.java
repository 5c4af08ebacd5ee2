/*
 * Drives player actions through the server and checks what the plugin does with them: chat glyphs,
 * weapon damage and food, furniture placing, protection, breaking and culling, addon recipes,
 * glyph spacing, and text colour conversion. The helpers act on Steve and the first world. hold
 * puts a registry stack in his main hand, and placeFurniture uses it on the block at 2 63 2.
 * furniture() finds every entity that carries a placement id. visibleAfterMove teleports Steve and
 * waits six ticks for culling. addon writes an addon config and reloads, so each call replaces
 * that addon's earlier content.
 */
package hu.eldalio.shard;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hu.eldalio.shard.glyph.GlyphManager;
import hu.eldalio.shard.util.TextUtil;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.Item;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerArmorStandManipulateEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.RecipeChoice;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;

class PlayerActionTest extends ShardTestBase {
    @Test
    void chatGlyphTokensBecomeGlyphCharacters() {
        Player alex = server.join("Alex");
        server.chat(steve, "hi :test_emoji:");
        // Both the sender and the other player see the token replaced with the glyph character.
        assertEquals("<Steve> hi \uE000", last(alex));
        assertEquals("<Steve> hi \uE000", last(steve));
    }

    @Test
    void customSwordSetsDamageAndFoodAddsCappedNutrition() {
        hold("test_sword");
        Entity zombie = world().spawnEntity(new Location(world(), 1, 64, 1), EntityType.ZOMBIE);
        // The custom sword sets the damage to 9 whatever damage the attack started with.
        assertEquals(9.0D, server.attack(steve, zombie, 1.0D).getDamage());
        hold("test_food");
        steve.setFoodLevel(17);
        server.eat(steve);
        // 17 plus the food's nutrition is capped at 20; from 5 the level reaches 11, so the food
        // gives 6.
        assertEquals(20, steve.getFoodLevel());
        steve.setFoodLevel(5);
        server.eat(steve);
        assertEquals(11, steve.getFoodLevel());
    }

    @Test
    void furniturePlacesThreeLinkedEntitiesAndIsRemovedByHitOrSneakClick() {
        placeFurniture();
        List<Entity> parts = furniture();
        assertEquals(3, parts.size());
        // All three parts share one placement id, which is how they are found and removed
        // together.
        assertEquals(1, parts.stream().map(this::placementId).distinct().count());
        ArmorStand stand = (ArmorStand) parts.stream().filter(ArmorStand.class::isInstance).findFirst().orElseThrow();
        assertTrue(stand.isSmall() && !stand.isVisible());
        assertTrue(parts.stream().anyMatch(Interaction.class::isInstance) && parts.stream().anyMatch(ItemDisplay.class::isInstance));
        // Placing in survival uses up the furniture item in hand.
        assertEquals(Material.AIR, steve.getInventory().getItemInMainHand().getType());

        // Plain right-clicks and armor stand manipulation are cancelled, so all three parts
        // remain.
        assertTrue(server.rightClickEntity(steve, parts.get(0)).isCancelled());
        assertTrue(server.call(new PlayerArmorStandManipulateEvent(steve, stand, EquipmentSlot.HAND)).isCancelled());
        assertEquals(3, furniture().size());
        // One hit on any part removes all three and drops the furniture item.
        server.attack(steve, parts.get(0), 1.0D);
        assertEquals(List.of(), furniture());
        assertTrue(drops().get(0).getItemStack().isSimilar(shard.getRegistry().createFurnitureItemStack("test_furniture")));

        placeFurniture();
        // A sneaking right-click also removes it and drops a second item.
        steve.setSneaking(true);
        server.rightClickEntity(steve, furniture().get(0));
        assertEquals(List.of(), furniture());
        assertEquals(2, drops().size());

        steve.setGameMode(GameMode.CREATIVE);
        placeFurniture();
        // In creative, placing keeps the item, which is built on paper, and breaking drops
        // nothing, so the drop count stays 2.
        assertEquals(Material.PAPER, steve.getInventory().getItemInMainHand().getType());
        server.attack(steve, furniture().get(0), 1.0D);
        assertEquals(List.of(), furniture());
        assertEquals(2, drops().size());
    }

    @Test
    void furnitureIsCulledByDistanceAngleAndWallsButNotWhenClose() {
        placeFurniture(); // at 2.5 64 2.5
        // From 22.5 -17.5, facing the furniture at yaw 45, it is about 28 blocks away and visible;
        // at 42.5 -37.5, about 57 blocks away, it is culled.
        assertTrue(visibleAfterMove(22.5D, -17.5D, 45.0F));
        assertFalse(visibleAfterMove(42.5D, -37.5D, 45.0F));
        // Yaw 0 faces +z, towards the furniture; yaw 180 faces away from it.
        assertTrue(visibleAfterMove(2.5D, -20.0D, 0.0F));
        assertFalse(visibleAfterMove(2.5D, -20.0D, 180.0F));
        assertTrue(visibleAfterMove(2.5D, -20.0D, 0.0F));
        // The wall stands between Steve at z -20 and the furniture at z 2.5.
        wall(Material.STONE);
        assertFalse(visibleAfterMove(2.5D, -20.0D, 0.0F));
        wall(Material.AIR);
        assertTrue(visibleAfterMove(2.5D, -20.0D, 0.0F));
        wall(Material.STONE);
        // At z 0.5, two blocks from the furniture, it stays visible even when Steve faces away and
        // a wall at z 1 is in between.
        assertTrue(visibleAfterMove(2.5D, 0.5D, 180.0F));
    }

    @Test
    void addonRecipesAreRegisteredAndReplacedOnReload() throws Exception {
        ShapedRecipe recipe = (ShapedRecipe) server.getRecipe(new NamespacedKey("shard", "recipe_test_test_sword_recipe"));
        assertArrayEquals(new String[] {" D ", " D ", " S "}, recipe.getShape());
        // Vanilla ingredients become material choices.
        assertEquals(new RecipeChoice.MaterialChoice(Material.DIAMOND), recipe.getChoiceMap().get('D'));
        assertEquals(new RecipeChoice.MaterialChoice(Material.STICK), recipe.getChoiceMap().get('S'));
        assertEquals(2, recipe.getChoiceMap().size());
        assertTrue(recipe.getResult().isSimilar(shard.getRegistry().createItemStack("test_sword")));

        addon("cook", "recipes:\n  r:\n    pattern:\n      II\n    I=test_item\n    output: test_food\n");
        ShapedRecipe own = (ShapedRecipe) server.getRecipe(new NamespacedKey("shard", "recipe_cook_r"));
        // An addon item id as the ingredient becomes an exact choice of that item's stack.
        assertTrue(((RecipeChoice.ExactChoice) own.getChoiceMap().get('I')).itemStack().isSimilar(shard.getRegistry().createItemStack("test_item")));
        // An id with a space and an ingredient key that no row uses still register.
        addon("cook", "recipes:\n  My R:\n    pattern: [I]\n    ingredients:\n      I: minecraft:paper\n      X: stone\n    output: test_food\n");
        // The id "My R" becomes the key part my_r.
        own = (ShapedRecipe) server.getRecipe(new NamespacedKey("shard", "recipe_cook_my_r"));
        assertArrayEquals(new String[] {"I"}, own.getShape());
        assertEquals(new RecipeChoice.MaterialChoice(Material.PAPER), own.getChoiceMap().get('I'));
        // recipe_cook_r is gone, so reloading removes recipes the addon no longer defines.
        assertEquals(List.of("recipe_cook_my_r", "recipe_test_test_sword_recipe"), recipeKeys());
    }

    @Test
    void glyphOffsetsUseSpaceCharactersAndGuiCorrection() throws Exception {
        addon("icons", "glyphs:\n  shifted:\n    custom:\n      texture: textures/s.png\n    position:\n      x: 5\n");
        GlyphManager glyphs = shard.getGlyphManager();
        // The token matches although its case differs from the glyph id; the result is a +5 space,
        // the glyph, then a -5 space.
        String shifted = glyphs.replaceTokens(":Shifted:");
        assertEquals(3, shifted.length());
        assertEquals(5, glyphs.spaceAdvances().get(shifted.charAt(0)));
        assertEquals(-5, glyphs.spaceAdvances().get(shifted.charAt(2)));
        String gui = glyphs.replaceGuiTokens(":test_gui:");
        assertEquals(-8, glyphs.spaceAdvances().get(gui.charAt(0)));
        // A GUI glyph is wrapped in -8 and +8 spaces, with white colour before it and a reset
        // after it.
        assertEquals("\u00A7f" + glyphs.replaceTokens(":test_gui:") + "\u00A7r", gui.substring(1, gui.length() - 1));
        assertEquals(8, glyphs.spaceAdvances().get(gui.charAt(gui.length() - 1)));
        // Unknown tokens are left as written.
        assertEquals("a :nope: b", glyphs.replaceTokens("a :nope: b"));
    }

    @Test
    void miniTagsAndHexColoursConvertToLegacyCodes() {
        // Known tags become & codes, a closing tag becomes &r, a hex tag becomes #rrggbb, and
        // unknown tags stay.
        assertEquals("&ca&r#ff8800b<foo>c</foo>", TextUtil.convertMiniTagsToLegacy("<red>a</bold><#ff8800>b<foo>c</foo>"));
        // #rrggbb becomes §x followed by one §digit pair per hex digit, and &a becomes §a.
        assertEquals("\u00A7x\u00A7f\u00A7f\u00A78\u00A78\u00A70\u00A70x\u00A7ay", TextUtil.colorizeLegacyAndHex("#ff8800x&ay"));
    }

    private World world() {
        return server.getWorlds().get(0);
    }

    private String last(Player player) {
        return player.getReceived().get(player.getReceived().size() - 1);
    }

    private void hold(String id) {
        // createAnyStack takes furniture ids as well as item ids.
        steve.getInventory().setItemInMainHand(shard.getRegistry().createAnyStack(id));
    }

    private void placeFurniture() {
        hold("test_furniture");
        server.rightClickBlock(steve, world().getBlockAt(2, 63, 2), BlockFace.UP);
    }

    private String placementId(Entity entity) {
        return entity.getPersistentDataContainer().get(new NamespacedKey("shard", "furniture_placement_id"), PersistentDataType.STRING);
    }

    private List<Entity> furniture() {
        return world().getEntities().stream().filter(entity -> placementId(entity) != null).toList();
    }

    private List<Item> drops() {
        // Dropped items on the ground are counted to check what breaking dropped.
        return List.copyOf(world().getEntitiesByClass(Item.class));
    }

    private boolean visibleAfterMove(double x, double z, float yaw) {
        steve.teleport(new Location(world(), x, 64, z, yaw, 0.0F));
        for (int tick = 0; tick < 6; tick++) {
            server.tick();
        }
        List<Entity> parts = furniture();
        // allMatch equals anyMatch only when every part has the same visibility, so no part is
        // culled on its own.
        assertEquals(parts.stream().allMatch(steve::canSee), parts.stream().anyMatch(steve::canSee));
        return steve.canSee(parts.get(0));
    }

    private void wall(Material type) {
        // Two walls, x 0 to 5 and y 64 to 67, at z -10 and z 1.
        for (int x = 0; x <= 5; x++) {
            for (int y = 64; y <= 67; y++) {
                world().getBlockAt(x, y, -10).setType(type);
                world().getBlockAt(x, y, 1).setType(type);
            }
        }
    }

    private List<String> recipeKeys() {
        List<String> keys = new ArrayList<>();
        // The cast assumes every registered recipe is shaped; keys are sorted so the comparison
        // does not depend on registration order.
        Bukkit.recipeIterator().forEachRemaining(recipe -> keys.add(((ShapedRecipe) recipe).getKey().getKey()));
        return keys.stream().sorted().toList();
    }

    private void addon(String name, String config) throws Exception {
        Files.createDirectories(data("addons/" + name).toPath());
        Files.writeString(data("addons/" + name + "/config.yml").toPath(), config);
        // Reloading makes the new addon config take effect.
        run(server.getConsole(), "shard reload");
    }
}
