/*
 * Exercises custom blocks carried by brown mushroom block states: placing from an item, breaking
 * under hardness and tool rules, repairing carrier items in another material, WorldEdit parsing
 * and fills, the placed-block store's keys and restore on reload, and the mapping between face
 * masks and state numbers. Each test drives the server, the player steve and the plugin shard
 * inherited from ShardTestBase through clicks, breaks, events and console commands. It then reads
 * back world blocks, Steve's last chat line or the saved placed-blocks.yml. The helpers place
 * blocks by clicking the top of y 63, so new blocks land at y 64. Record checks go through
 * saved(), which ticks and waits for async work before reading the file.
 */
package hu.eldalio.shard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldedit.bukkit.WorldEditPlugin;
import com.sk89q.worldedit.extension.factory.BlockFactory;
import com.sk89q.worldedit.extension.input.InputParseException;
import com.sk89q.worldedit.extension.input.ParserContext;
import com.sk89q.worldedit.math.BlockVector3;

import hu.eldalio.shard.block.MushroomBlockStateUtil;
import hu.eldalio.shard.block.PlacedBlockStore;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.MultipleFacing;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Item;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockDamageEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class BlockTest extends ShardTestBase {
    @Test
    void placingBlockItemMakesMushroomStateAndRecordsIt() throws Exception {
        // The give command puts the block item in Steve's hand, so the click on top of the block
        // at y 63 places the custom block at y 64.
        run(server.getConsole(), "shard give test_block Steve");
        server.rightClickBlock(steve, block(0, 63, 0), BlockFace.UP);
        assertEquals(Material.BROWN_MUSHROOM_BLOCK, block(0, 64, 0).getType());
        // The placed block's face mask must be the exact state number the registry assigned to
        // test_block.
        assertEquals(stateOf("test_block"), state(block(0, 64, 0)));
        // Store keys take the form world;x;y;z, which the store test below checks directly.
        assertEquals("test_block", saved().getString("world;0;64;0"));
    }

    @Test
    void breakingDropsConfiguredDropAndRemovesRecord() throws Exception {
        place("test_block", 0, 0);
        // A plain "broke x y z" line, without the "instantly" suffix seen in the next test, is
        // what a normal survival break reports.
        assertEquals("broke 0 64 0", breakAt(0, 64, 0));
        List<ItemStack> drops = world().getEntitiesByClass(Item.class).stream().map(Item::getItemStack).toList();
        // The list holds exactly one item type, so the configured diamond drop is the only drop
        // and no mushroom block is dropped alongside it.
        assertEquals(List.of(Material.DIAMOND), drops.stream().map(ItemStack::getType).toList());
        assertEquals(1, drops.get(0).getAmount());
        assertFalse(saved().contains("world;0;64;0"));
    }

    @Test
    void hardnessRulesAndEfficientToolDecideBreaking() throws Exception {
        // The addon is written and a reload follows. Hardness -1 makes bedrockish refuse survival
        // breaks, and soft has hardness 1 with 70 diamonds as its drop.
        addon("rules", "blocks:\n  bedrockish:\n    hardness: -1\n  soft:\n    hardness: 1\n    drop: minecraft:diamond\n    drop_count: 70\n");
        place("bedrockish", 0, 0);
        place("soft", 2, 0);
        place("test_block", 4, 0);
        assertEquals("could not break 0 64 0", breakAt(0, 64, 0));
        assertEquals(Material.BROWN_MUSHROOM_BLOCK, block(0, 64, 0).getType());
        // Either event alone must refuse it, as a real client may send the break without the damage.
        assertTrue(server.call(new BlockDamageEvent(steve, block(0, 64, 0))).isCancelled());
        assertTrue(server.call(new BlockBreakEvent(block(0, 64, 0), steve)).isCancelled());
        // Hardness 1 breaks instantly, and the 70 diamonds are split into item stacks of at most
        // 64 each.
        assertEquals("broke 2 64 0 instantly", breakAt(2, 64, 0));
        // 70 diamonds come as one full stack and the rest.
        assertEquals(List.of(64, 6), world().getEntitiesByClass(Item.class).stream().map(item -> item.getItemStack().getAmount()).toList());
        // The default test_block still breaks, but not instantly, when no efficient tool is held.
        assertEquals("broke 4 64 0", breakAt(4, 64, 0));
        steve.setGameMode(GameMode.CREATIVE);
        // Creative mode overrides the hardness -1 rule and breaks instantly.
        assertEquals("broke 0 64 0 instantly", breakAt(0, 64, 0));
        steve.setGameMode(GameMode.SURVIVAL);
        place("test_block", 4, 0);
        // Holding test_pickaxe turns the normal test_block break into an instant one.
        steve.getInventory().setItemInMainHand(shard.getRegistry().createItemStack("test_pickaxe"));
        assertEquals("broke 4 64 0 instantly", breakAt(4, 64, 0));
        // The clicked ground block at y 63 is not a custom block, and with the pickaxe in hand it
        // also reports an instant break.
        assertEquals("broke 6 63 0 instantly", breakAt(6, 63, 0));
    }

    @Test
    void carrierInAnotherMaterialIsRepairedOnJoinAndHotbarChange() {
        // Slot 3 holds 5 paper carrying test_block's item meta, so the id is right but the
        // material is wrong.
        steve.getInventory().setItem(3, paperCarrier());
        server.call(new PlayerJoinEvent(steve));
        // The join event does not swap the material at once. The repair shows up only after the
        // next tick.
        assertEquals(Material.PAPER, steve.getInventory().getItem(3).getType());
        server.tick();
        ItemStack repaired = steve.getInventory().getItem(3);
        assertEquals(Material.BROWN_MUSHROOM_BLOCK, repaired.getType());
        assertEquals(5, repaired.getAmount());
        // Repair keeps the amount of 5 and leaves the meta equal to a freshly created block item's
        // meta.
        assertEquals(shard.getRegistry().createBlockItemStack("test_block").getItemMeta(), repaired.getItemMeta());
        steve.getInventory().setItem(4, paperCarrier());
        // Switching the held slot to another carrier triggers the same repair on the following
        // tick.
        server.hold(steve, 4);
        server.tick();
        assertEquals(Material.BROWN_MUSHROOM_BLOCK, steve.getInventory().getItemInMainHand().getType());
    }

    @Test
    void worldEditParsesSuggestsAndFillsSelection() throws Exception {
        // The server is rebuilt with WorldEdit added before Shard is loaded and enabled. The
        // inherited server, shard and steve fields are replaced by the new instances.
        server.stop();
        server = new Server(folder.toFile());
        WorldEditPlugin worldEdit = server.addWorldEdit();
        shard = (Shard) server.load(new File("target/classes"));
        server.enable(shard);
        steve = server.join("Steve");
        BlockFactory factory = WorldEdit.getInstance().getBlockFactory();
        // The shard: prefix resolves to a brown mushroom block whose property string is the
        // variant key of test_block's state number.
        assertEquals("minecraft:brown_mushroom_block[" + MushroomBlockStateUtil.variantKey(stateOf("test_block")) + "]",
                factory.parseFromInput("shard:test_block", new ParserContext()).toString());
        // An unknown id after the prefix is rejected with InputParseException rather than a
        // fallback block.
        assertThrows(InputParseException.class, () -> factory.parseFromInput("shard:x", new ParserContext()));
        assertTrue(factory.getSuggestions("sh").contains("shard:test_block"));

        // The selection spans x 0..2, y 64..65 and z 0..1, which is 3 × 2 × 2 = 12 blocks.
        worldEdit.getSession(steve).setSelection(BukkitAdapter.adapt(world()), BlockVector3.at(0, 64, 0), BlockVector3.at(2, 65, 1));
        shard.getWorldEditIntegration().setSelection(steve, shard.getRegistry().getBlockDefinition("test_block"));
        // The file is read after two ticks, without the async wait that saved() performs.
        server.tick();
        server.tick();
        YamlConfiguration saved = YamlConfiguration.loadConfiguration(data("placed-blocks.yml"));
        // One record per filled block: 12 keys for the 12 blocks selected above.
        assertEquals(12, saved.getKeys(false).size());
        assertEquals("test_block", saved.getString("world;2;65;1"));
        assertEquals(stateOf("test_block"), state(block(2, 65, 1)));
    }

    @Test
    void placedBlockKeysRoundTripAndRestartRestoresBlocks() throws Exception {
        File file = data("keys.yml");
        // The dot in this world name must survive the round trip through store keys.
        World dotted = new World("my.world", 64);
        PlacedBlockStore store = new PlacedBlockStore(file);
        store.put(new Location(world(), 1, 2, -3), "a");
        store.put(new Location(dotted, 4, 5, 6), "b");
        store.save();
        PlacedBlockStore loaded = new PlacedBlockStore(file);
        loaded.load();
        // The dot in my.world is saved as %2E. In Bukkit's YamlConfiguration a dot separates path
        // sections, so a raw dot would split the key.
        assertEquals(Map.of("world;1;2;-3", "a", "my%2Eworld;4;5;6", "b"), loaded.entries());
        assertEquals("b", loaded.get(new Location(dotted, 4, 5, 6)));
        Location parsed = PlacedBlockStore.parseLocation("world;1;2;-3");
        assertEquals(List.of(1, 2, -3), List.of(parsed.getBlockX(), parsed.getBlockY(), parsed.getBlockZ()));
        assertEquals(world(), parsed.getWorld());
        // The escaped name parses to a location whose world is null.
        assertNull(PlacedBlockStore.parseLocation("my%2Eworld;4;5;6").getWorld());
        // A key with only three parts parses to null instead of a location.
        assertNull(PlacedBlockStore.parseLocation("world;1;2"));

        // The store's entry wins over what the world shows; unknown ids are left alone.
        Files.writeString(data("placed-blocks.yml").toPath(), "world;3;64;3: test_block\nworld;5;64;5: gone\n");
        // Stone is set where the file records test_block, so the reload below has to overwrite
        // what the world shows.
        block(3, 64, 3).setType(Material.STONE);
        run(server.getConsole(), "shard reload");
        assertEquals(stateOf("test_block"), state(block(3, 64, 3)));
        // The unknown id "gone" leaves its position untouched as air.
        assertEquals(Material.AIR, block(5, 64, 5).getType());
    }

    @Test
    void mushroomStatesMapToFaceMasksAndVariantKeys() {
        // State 1 sets only down, and 63 sets all six faces.
        assertEquals("down=true,east=false,north=false,south=false,up=false,west=false", MushroomBlockStateUtil.variantKey(1));
        assertEquals("down=true,east=true,north=true,south=true,up=true,west=true", MushroomBlockStateUtil.variantKey(63));
        // 64, beyond six bits, yields the same key as 1.
        assertEquals(MushroomBlockStateUtil.variantKey(1), MushroomBlockStateUtil.variantKey(64));
        // allVariantKeys returns 64 distinct keys.
        assertEquals(64, new HashSet<>(MushroomBlockStateUtil.allVariantKeys()).size());
        MultipleFacing data = (MultipleFacing) Material.BROWN_MUSHROOM_BLOCK.createBlockData();
        // Every state from 1 to 63 must survive apply followed by stateFrom on the same block
        // data.
        for (int state = 1; state <= 63; state++) {
            MushroomBlockStateUtil.apply(data, state);
            assertEquals(state, MushroomBlockStateUtil.stateFrom(data));
        }
        // Applying 64 reads back as state 1, matching the variantKey case above.
        MushroomBlockStateUtil.apply(data, 64);
        assertEquals(1, MushroomBlockStateUtil.stateFrom(data));
    }

    private World world() {
        return server.getWorlds().get(0);
    }

    private Block block(int x, int y, int z) {
        return world().getBlockAt(x, y, z);
    }

    /**
     * Reads a block's face mask as a state number. The cast fails with ClassCastException for
     * blocks whose data is not MultipleFacing.
     */
    private int state(Block block) {
        return MushroomBlockStateUtil.stateFrom((MultipleFacing) block.getBlockData());
    }

    private int stateOf(String id) {
        return shard.getRegistry().getBlockDefinition(id).blockState();
    }

    /**
     * Replaces Steve's main-hand item with the block item and clicks the top of (x, 63, z), so the
     * block lands at (x, 64, z).
     */
    private void place(String id, int x, int z) {
        steve.getInventory().setItemInMainHand(shard.getRegistry().createBlockItemStack(id));
        server.rightClickBlock(steve, block(x, 63, z), BlockFace.UP);
    }

    /**
     * Returns the last line Steve received. get(size - 1) throws if he has received nothing.
     */
    private String breakAt(int x, int y, int z) {
        server.breakBlock(steve, block(x, y, z));
        return steve.getReceived().get(steve.getReceived().size() - 1);
    }

    /**
     * Eleven ticks and the async wait come before the file is read, so the returned config
     * reflects what the plugin wrote to disk.
     */
    private YamlConfiguration saved() throws InterruptedException {
        for (int tick = 0; tick < 11; tick++) {
            server.tick();
        }
        server.getScheduler().awaitAsyncTasks();
        return YamlConfiguration.loadConfiguration(data("placed-blocks.yml"));
    }

    /**
     * Writes the addon's config.yml under addons/name and reloads from the console, so definitions
     * in the config are active on return.
     */
    private void addon(String name, String config) throws Exception {
        Files.createDirectories(data("addons/" + name).toPath());
        Files.writeString(data("addons/" + name + "/config.yml").toPath(), config);
        run(server.getConsole(), "shard reload");
    }

    /**
     * Paper with test_block's meta and an amount of 5: a carrier whose material disagrees with its
     * id.
     */
    private ItemStack paperCarrier() {
        ItemStack paper = new ItemStack(Material.PAPER, 5);
        paper.setItemMeta(shard.getRegistry().createBlockItemStack("test_block").getItemMeta());
        return paper;
    }
}
