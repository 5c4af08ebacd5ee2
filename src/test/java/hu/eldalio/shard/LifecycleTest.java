/*
 * Exercises Shard's enable, stop, restart and reload against a server built on the temporary
 * folder from ShardTestBase. Checks go through written data files, the collected log lines,
 * registered recipes and console replies. restart replaces the server and plugin on the same
 * folder and moves the base class's log collector across, so logs spans both runs. Tests that call
 * it stop the running server first. recordPlacedBlock writes placed-blocks.yml directly, so a
 * later start or reload must rebuild the block, which blockAt then reads back.
 */
package hu.eldalio.shard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hu.eldalio.shard.addon.model.ItemCategory;
import hu.eldalio.shard.compat.VersionSupport;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Handler;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.BlockFace;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;

class LifecycleTest extends ShardTestBase {
    /** Starts Shard again on the same folder in a new server reporting the given version; logs keep collecting. */
    private void restart(String version) throws Exception {
        // Captured before shard is replaced; the last handler is taken to be the collector that
        // ShardTestBase.startServer added, since java.util.logging returns handlers in the order
        // they were added.
        Handler[] handlers = shard.getLogger().getHandlers();
        server = new Server(folder.toFile());
        // Set before load and enable so the version check run on enable sees it; the
        // unlisted-version warning test depends on this.
        server.setMinecraftVersion(version);
        shard = (Shard) server.load(new File("target/classes"));
        // Attached before enable so messages logged while enabling, such as the version warning,
        // still reach logs.
        shard.getLogger().addHandler(handlers[handlers.length - 1]);
        server.enable(shard);
    }

    /** Records test_block at x 64 z in placed-blocks.yml, as an earlier run would have. */
    private void recordPlacedBlock(int x, int z) throws IOException {
        YamlConfiguration placed = new YamlConfiguration();
        // The key is world;x;y;z, so recordPlacedBlock(5, 5) writes "world;5;64;5" with the value
        // test_block.
        placed.set("world;" + x + ";64;" + z, "test_block");
        placed.save(data("placed-blocks.yml"));
    }

    private Material blockAt(int x, int z) {
        // y is fixed at 64 to match the height recordPlacedBlock writes.
        return server.getWorlds().get(0).getBlockAt(x, 64, z).getType();
    }

    private List<String> console(String line) {
        return run(server.getConsole(), line);
    }

    @Test
    void enableWritesFilesLoadsAddonAndRegistersCommand() {
        assertTrue(data("config.yml").isFile());
        assertTrue(data("messages/en.yml").isFile());
        assertTrue(data("messages/hu.yml").isFile());
        assertTrue(data("addons/test/models/test_entity.bbmodel").isFile());
        // The counts must match the bundled test addon's content, so adding anything there changes
        // this expected line.
        assertTrue(logs.contains("Loaded addon 'test': 5 items, 1 blocks, 1 furnitures, 1 entities, 2 glyphs, 1 recipes, 1 sounds."), logs.toString());
        assertTrue(logs.stream().anyMatch(line -> line.startsWith("Running on supported Minecraft version 1.21.11")));
        assertTrue(logs.contains("Custom entity renderer started. Tick interval=1t, mode=Blockbench bone displays."));
        // Recipe keys are built as recipe_<addon>_<recipe id> in the shard namespace.
        assertNotNull(server.getRecipe(new NamespacedKey("shard", "recipe_test_test_sword_recipe")));
        List<String> out = console("shard list");
        // The default prefix shows as "[Shard] " once run has stripped the section-sign colour
        // codes.
        assertEquals("[Shard] Custom ids:", out.get(0));
    }

    @Test
    void laterStartKeepsOwnerEditsAndRestoresDeletedFilesAndPlacedBlocks() throws Exception {
        // The server is stopped before the files are edited, so the new server started by restart
        // reads them fresh on enable.
        server.stop();
        configure("prefix", "&e<Owner> ");
        Path addonConfig = data("addons/test/config.yml").toPath();
        Files.writeString(addonConfig, Files.readString(addonConfig).replace("&fTest Item", "&fOwner Item"));
        // Only this missing file should be written back; the edited addon config must survive,
        // which the "1 file(s)" log line and the Owner Item name both check.
        Files.delete(data("addons/test/textures/test_item.png").toPath());
        recordPlacedBlock(5, 5);
        restart("1.21.11");
        assertEquals("<Owner> Custom ids:", console("shard list").get(0));
        // The & colour code in the config comes back as a section-sign code in the display name.
        assertEquals("\u00A7fOwner Item", shard.getRegistry().createItemStack("test_item").getItemMeta().getDisplayName());
        assertTrue(data("addons/test/textures/test_item.png").isFile());
        assertTrue(logs.contains("Created/filled bundled test addon with 1 file(s)."), logs.toString());
        // The recorded test_block is rebuilt in the world as a brown mushroom block.
        assertEquals(Material.BROWN_MUSHROOM_BLOCK, blockAt(5, 5));
    }

    @Test
    void disableStopsPackServerAndCullingAndSavesPlacedBlocks() throws Exception {
        int port = usePackServer();
        console("shard pack generate");
        // Binding the same loopback port fails while the pack server holds it, which proves the
        // server is listening.
        assertThrows(IOException.class, () -> new ServerSocket(port, 1, InetAddress.getLoopbackAddress()).close());
        // Furniture behind Steve, who looks towards +z, is culled from him.
        World world = server.getWorlds().get(0);
        console("shard give test_furniture Steve");
        // Clicking the top face of the block at 0 63 -10 places the furniture near z -10, behind
        // Steve.
        server.rightClickBlock(steve, world.getBlockAt(0, 63, -10), BlockFace.UP);
        // Six ticks give the culling pass time to run; visibleAfterMove in PlayerActionTest waits
        // the same number.
        for (int tick = 0; tick < 6; tick++) {
            server.tick();
        }
        // Furniture entities are recognised by a string under the plugin's furniture key in their
        // persistent data.
        List<Entity> furniture = world.getEntities().stream()
                .filter(entity -> entity.getPersistentDataContainer().has(shard.getFurnitureKey(), PersistentDataType.STRING)).toList();
        assertFalse(furniture.isEmpty());
        assertTrue(furniture.stream().noneMatch(steve::canSee));
        // The block goes straight into the in-memory store, so only the save on stop can put it in
        // the file checked below.
        shard.getPlacedBlockStore().put(new Location(world, 7, 64, 7), "test_block");

        server.stop();
        // Binding succeeds after stop, so the pack server has released its port.
        new ServerSocket(port, 1, InetAddress.getLoopbackAddress()).close();
        // Disabling reveals every culled part to Steve again.
        assertTrue(furniture.stream().allMatch(steve::canSee));
        assertEquals("test_block", YamlConfiguration.loadConfiguration(data("placed-blocks.yml")).getString("world;7;64;7"));
    }

    @Test
    void reloadRereadsConfigAddonsRecipesAndPlacedBlocks() throws Exception {
        Files.createDirectories(data("addons/extra").toPath());
        // E=test_item is a KEY=VALUE ingredient line placed directly under the recipe, next to the
        // pattern rows.
        Files.writeString(data("addons/extra/config.yml").toPath(), """
                items:
                  extra_item:
                    base_material: DIAMOND
                recipes:
                  extra:
                    pattern:
                      EE
                    E=test_item
                    output: extra_item
                """);
        configure("prefix", "&e<P> ");
        recordPlacedBlock(5, 5);
        // The reply already carries the new prefix, so config.yml is reread before the reload
        // message is sent.
        assertEquals(List.of("<P> Shard reloaded."), console("shard reload"));
        assertTrue(console("shard list").contains(" - extra_item"));
        assertNotNull(server.getRecipe(new NamespacedKey("shard", "recipe_extra_extra")));
        // Reload restores placed blocks from the file, just as a start does.
        assertEquals(Material.BROWN_MUSHROOM_BLOCK, blockAt(5, 5));
    }

    @Test
    void messagesFollowLanguageFallBackToEnglishAndShowGlyphs() throws Exception {
        configure("language", "hu");
        assertEquals(List.of("[Shard] A Shard újratöltve."), console("shard reload"));
        // An unknown language code falls back to the English messages; the prefix is changed in
        // the same write.
        configure("language", "xx", "prefix", "&e<P> ");
        assertEquals(List.of("<P> Shard reloaded."), console("shard reload"));
        YamlConfiguration english = YamlConfiguration.loadConfiguration(data("messages/en.yml"));
        // Glyph tokens inside message texts are replaced with their glyph character, the same as
        // in chat.
        english.set("commands.reload.success", "&aReloaded :test_emoji:");
        english.save(data("messages/en.yml"));
        assertEquals(List.of("<P> Reloaded \uE000"), console("shard reload"));
    }

    @Test
    void addonRulesForShorthandStacksCategoriesAndEntities() throws Exception {
        // The addon folder name rules appears in every log line checked below, as in "addon rules
        // item".
        Files.createDirectories(data("addons/rules").toPath());
        Files.writeString(data("addons/rules/config.yml").toPath(), """
                items:
                  r_capped: {stack: {max_size: 128}}
                  r_floor: {stack: {max_size: 0}}
                  r_single: {stack: {stackable: false, max_size: 16}}
                  r_durable: {durability: 50, stack: {max_size: 16}}
                  r_worn: {durability: 50}
                  r_food: {type: food, base_material: DIAMOND_SWORD}
                  r_snack: {nutrition: 0, damage: 3}
                  r_hit: {damage: 0}
                  r_sword: {base_material: diamond_sword}
                  r_pick: {base_material: DIAMOND_PICKAXE}
                  r_miner: {mining_efficiency: 1}
                  r_bad: {base_material: NOPE}
                entities:
                  r_spider: {custom: {model: models/none.bbmodel, base-mob: cave-spider}}
                  r_dragon: {custom: {model: models/none.bbmodel, base-mob: ender-dragon}}
                  r_item: {custom: {model: models/none.bbmodel, base-mob: item}}
                recipes:
                  r_recipe:
                    pattern:
                      D"D
                      DXD
                    output: >-
                      r_capped
                    D=DIAMOND
                    X=NOTHING
                    ingredients:
                      '"': STICK
                """);
        console("shard reload");
        var registry = shard.getRegistry();
        // Expected sizes: 128 is capped to 99, 0 is raised to 1, stackable false gives 1 despite
        // max_size 16, and custom durability forces 1. r_worn, which has durability but no stack
        // section, keeps 64.
        Map<String, Integer> stacks = Map.of("r_capped", 99, "r_floor", 1, "r_single", 1, "r_durable", 1, "r_worn", 64);
        stacks.forEach((id, size) -> assertEquals(size, registry.createItemStack(id).getMaxStackSize(), id));
        assertTrue(logs.contains("Item rules:r_durable has custom durability, so max stack size was forced to 1."));
        // Expected categories: an explicit food type beats a sword material, a nutrition key makes
        // food even with damage set, and a damage key, even 0, makes a sword. A lowercase sword
        // material is accepted, and mining_efficiency makes a tool.
        Map<String, ItemCategory> categories = Map.of("r_capped", ItemCategory.ITEM, "r_food", ItemCategory.FOOD,
                "r_snack", ItemCategory.FOOD, "r_hit", ItemCategory.SWORD, "r_sword", ItemCategory.SWORD,
                "r_pick", ItemCategory.TOOL, "r_miner", ItemCategory.TOOL);
        categories.forEach((id, category) -> assertEquals(category, registry.getItemDefinition(id).category(), id));
        // An unknown material drops the item from the registry and logs the bad name.
        assertNull(registry.getItemDefinition("r_bad"));
        assertTrue(logs.contains("Invalid material 'NOPE' in addon rules item r_bad"));

        // The lowercase, dash-separated base-mob name resolves to its entity type.
        assertEquals(EntityType.CAVE_SPIDER, registry.getEntityDefinition("r_spider").baseMob());
        // Both entities are rejected, each with a different log message: an unknown mob name, and
        // a type that exists but cannot be spawned.
        assertNull(registry.getEntityDefinition("r_dragon"));
        assertNull(registry.getEntityDefinition("r_item"));
        assertTrue(logs.contains("Invalid base-mob 'ender-dragon' in addon rules entity r_dragon"));
        assertTrue(logs.contains("base-mob must be spawnable in addon rules entity r_item: item"));

        // Bare rows become a list (quotes kept), KEY=VALUE lines keys, and the folded output after the rows stays text.
        ShapedRecipe recipe = (ShapedRecipe) server.getRecipe(new NamespacedKey("shard", "recipe_rules_r_recipe"));
        // X maps to NOTHING, so the X in DXD turns into a blank, and X is absent from the choice
        // map.
        assertEquals(List.of("D\"D", "D D"), List.of(recipe.getShape()));
        assertEquals(Set.of('D', '"'), recipe.getChoiceMap().keySet());
        // The result is identified by the item id stored under the plugin's item key.
        assertEquals("r_capped", recipe.getResult().getItemMeta().getPersistentDataContainer().get(shard.getItemKey(), PersistentDataType.STRING));
    }

    @Test
    void versionSupportNormalisesAndWarnsOnUnlistedVersions() throws Exception {
        // A bare 26.x version gets a "1." prefix, the number is pulled out of the "MC: ..." text,
        // and blank input gives an empty string.
        assertEquals("1.26.1", VersionSupport.normalize("26.1"));
        assertEquals("1.21.11", VersionSupport.normalize("1.21.11"));
        assertEquals("1.26.1.2", VersionSupport.normalize("build 5 (MC: 26.1.2)"));
        assertEquals("", VersionSupport.normalize(" "));
        // Both the prefixed and unprefixed forms are accepted; 1.21.4 is not listed.
        assertTrue(VersionSupport.isSupported("26.1.2"));
        assertTrue(VersionSupport.isSupported("1.26.3"));
        assertFalse(VersionSupport.isSupported("1.21.4"));
        server.stop();
        restart("1.20.4");
        // The message lists every supported version, so changing that list changes this expected
        // text.
        assertTrue(logs.contains("Minecraft version 1.20.4 (normalized 1.20.4) is not officially listed. "
                + "Supported: 1.21.11, 26.1, 26.1.1, 26.1.2, 26.2, 26.3."), logs.toString());
    }
}
