/*
 * Bridges the plugin's custom mushroom-backed blocks into WorldEdit. It does this in two ways. A
 * block parser lets WorldEdit commands accept `shard:<id>`. `setSelection` fills a player's
 * current WorldEdit selection with a custom block over several server ticks. Filling sets each
 * block to a brown mushroom block with the definition's face state and records its location in the
 * placed-block store. The store is saved once, after the last tick. Both paths use
 * `MushroomBlockStateUtil` to turn a definition's block state into mushroom faces.
 */
package hu.eldalio.shard.integration;

import com.sk89q.worldedit.IncompleteRegionException;
import com.sk89q.worldedit.LocalSession;
import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldedit.bukkit.WorldEditPlugin;
import com.sk89q.worldedit.extension.input.InputParseException;
import com.sk89q.worldedit.extension.input.ParserContext;
import com.sk89q.worldedit.internal.registry.InputParser;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.regions.Region;
import com.sk89q.worldedit.registry.state.Property;
import com.sk89q.worldedit.world.block.BaseBlock;
import com.sk89q.worldedit.world.block.BlockState;
import com.sk89q.worldedit.world.block.BlockTypes;

import hu.eldalio.shard.Shard;
import hu.eldalio.shard.addon.model.CustomBlockDefinition;
import hu.eldalio.shard.block.MushroomBlockStateUtil;
import hu.eldalio.shard.item.CustomItemRegistry;

import java.io.IOException;
import java.util.Iterator;
import java.util.Locale;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.MultipleFacing;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitRunnable;

public final class WorldEditIntegration {

    /**
     * Caps how many blocks one tick places. For example, a 15000-block selection finishes on the
     * third tick, placing 6000, 6000 and then 3000.
     */
    private static final int BLOCKS_PER_TICK = 6000;
    private static final String SHARD_PREFIX = "shard:";
    /**
     * Face property names in the bit order of the mask from `MushroomBlockStateUtil.stateFrom`, so
     * bit 0 is down and bit 5 is west.
     */
    private static final String[] WORLD_EDIT_FACE_NAMES = {
            "down",
            "east",
            "north",
            "south",
            "up",
            "west"
    };

    private final Shard plugin;
    /**
     * Guards `registerParser` so repeated calls add only one parser to WorldEdit's block factory.
     */
    private boolean parserRegistered;

    public WorldEditIntegration(Shard plugin) {
        this.plugin = plugin;
    }

    public void registerParser() {
        if (parserRegistered) {
            return;
        }
        WorldEdit worldEdit = WorldEdit.getInstance();
        worldEdit.getBlockFactory().register(new ShardBlockParser(worldEdit, plugin));
        parserRegistered = true;
        plugin.getLogger().info("Registered WorldEdit/FAWE parser for shard:<block> custom blocks.");
    }

    public boolean isAvailable() {
        return findWorldEdit() != null;
    }

    public void setSelection(Player player, CustomBlockDefinition definition) {
        WorldEditPlugin worldEdit = findWorldEdit();
        if (worldEdit == null) {
            plugin.getMessages().sendRaw(player, "&cWorldEdit or FAWE was not found.");
            return;
        }
        // The placed-block store is checked up front because every placed block is recorded there
        // and it is saved at the end.
        if (plugin.getPlacedBlockStore() == null) {
            plugin.getMessages().sendRaw(player, "&cShard placed block storage is not loaded.");
            return;
        }

        Region region;
        try {
            LocalSession session = worldEdit.getSession(player);
            region = session.getSelection(BukkitAdapter.adapt(player.getWorld()));
        } catch (IncompleteRegionException exception) {
            plugin.getMessages().sendRaw(player, "&cMake a WorldEdit selection first.");
            return;
        }

        long volume = region.getVolume();
        plugin.getMessages().sendRaw(player, "&7Setting &d" + volume + " &7block(s) to &d" + definition.id() + "&7...");
        // The region iterator is shared with the repeating task and consumed gradually, so each
        // tick resumes where the previous one stopped.
        Iterator<BlockVector3> iterator = region.iterator();
        World world = player.getWorld();

        new BukkitRunnable() {
            private long placed;

            @Override
            public void run() {
                int processedThisTick = 0;
                while (iterator.hasNext() && processedThisTick < BLOCKS_PER_TICK) {
                    BlockVector3 vector = iterator.next();
                    placeShardBlock(world.getBlockAt(vector.getBlockX(), vector.getBlockY(), vector.getBlockZ()), definition);
                    placed++;
                    processedThisTick++;
                }
                // Runs after the tick's batch, including the first tick of an empty selection. The
                // task cancels itself and saves exactly once, reporting the running `placed`
                // count.
                if (!iterator.hasNext()) {
                    cancel();
                    savePlacedBlocks(player, placed, definition);
                }
            }
        }.runTaskTimer(plugin, 1L, 1L);
    }

    private void placeShardBlock(Block block, CustomBlockDefinition definition) {
        // The type is set first so the block data read back is mushroom `MultipleFacing` data.
        // Physics is skipped here and in the data update, so neighbours do not reshape the faces.
        block.setType(Material.BROWN_MUSHROOM_BLOCK, false);
        if (block.getBlockData() instanceof MultipleFacing multipleFacing) {
            MushroomBlockStateUtil.apply(multipleFacing, definition.blockState());
            block.setBlockData(multipleFacing, false);
        }
        plugin.getPlacedBlockStore().put(block.getLocation(), definition.id());
    }

    /**
     * Placement has already happened by this point. A save failure is logged and reported to the
     * player, and the success message is sent only when the save succeeds.
     */
    private void savePlacedBlocks(Player player, long placed, CustomBlockDefinition definition) {
        try {
            plugin.getPlacedBlockStore().save();
        } catch (IOException exception) {
            plugin.getLogger().warning("Could not save WorldEdit/FAWE Shard block changes: " + exception.getMessage());
            plugin.getMessages().sendRaw(player, "&cBlocks were placed, but Shard could not save placed-blocks.yml.");
            return;
        }
        plugin.getMessages().sendRaw(player, "&aSet &f" + placed + " &ablock(s) to &f" + definition.id() + "&a.");
    }

    /**
     * Returns the first enabled plugin that is a `WorldEditPlugin`, or null when none is enabled.
     */
    private WorldEditPlugin findWorldEdit() {
        for (Plugin candidate : Bukkit.getPluginManager().getPlugins()) {
            if (!candidate.isEnabled()) {
                continue;
            }
            if (candidate instanceof WorldEditPlugin worldEditPlugin) {
                return worldEditPlugin;
            }
        }
        return null;
    }

    private static BaseBlock toWorldEditBlock(CustomBlockDefinition definition) throws InputParseException {
        // `BlockTypes` constants can be null when WorldEdit lacks that type, so this fails as a
        // parse error rather than throwing later.
        if (BlockTypes.BROWN_MUSHROOM_BLOCK == null) {
            throw new InputParseException("WorldEdit does not know minecraft:brown_mushroom_block on this server version.");
        }

        // The state is built through Bukkit data first, so the same face mapping as real placement
        // is reused and then read back as a bitmask.
        MultipleFacing bukkitData = (MultipleFacing) Material.BROWN_MUSHROOM_BLOCK.createBlockData();
        MushroomBlockStateUtil.apply(bukkitData, definition.blockState());

        // Bit i of the mask maps to WORLD_EDIT_FACE_NAMES[i]
        int mask = MushroomBlockStateUtil.stateFrom(bukkitData);
        BlockState state = BlockTypes.BROWN_MUSHROOM_BLOCK.getDefaultState();
        for (int index = 0; index < WORLD_EDIT_FACE_NAMES.length; index++) {
            Property<Boolean> property = state.getBlockType().getProperty(WORLD_EDIT_FACE_NAMES[index]);
            if (property != null) {
                // Each face property present is set from its bit. For example, mask 17 (bits 0 and
                // 4) makes down and up true and the other faces false.
                state = state.with(property, (mask & (1 << index)) != 0);
            }
        }
        return state.toBaseBlock();
    }

    private static final class ShardBlockParser extends InputParser<BaseBlock> {

        private final Shard plugin;

        private ShardBlockParser(WorldEdit worldEdit, Shard plugin) {
            super(worldEdit);
            this.plugin = plugin;
        }

        @Override
        public BaseBlock parseFromInput(String input, ParserContext context) throws InputParseException {
            String normalized = input == null ? "" : input.trim().toLowerCase(Locale.ROOT);
            // Returning null for input without the prefix leaves it for WorldEdit's other parsers.
            // Input with the prefix but an unknown id, or with no registry loaded, throws instead.
            if (!normalized.startsWith(SHARD_PREFIX)) {
                return null;
            }

            String blockId = normalized.substring(SHARD_PREFIX.length());
            CustomItemRegistry registry = plugin.getRegistry();
            if (registry == null) {
                throw new InputParseException("Shard registry is not loaded.");
            }

            CustomBlockDefinition definition = registry.getBlockDefinition(blockId);
            if (definition == null) {
                throw new InputParseException("Unknown Shard block: " + SHARD_PREFIX + blockId);
            }
            return toWorldEditBlock(definition);
        }

        @Override
        public Stream<String> getSuggestions(String input, ParserContext context) {
            String normalized = input == null ? "" : input.toLowerCase(Locale.ROOT);
            // Suggestions appear while the input is still a prefix of `shard:` (including empty
            // input or "sh") or already starts with it. Unlike parsing, the input is not trimmed.
            if (!SHARD_PREFIX.startsWith(normalized) && !normalized.startsWith(SHARD_PREFIX)) {
                return Stream.empty();
            }
            CustomItemRegistry registry = plugin.getRegistry();
            if (registry == null) {
                return Stream.empty();
            }
            return registry.blockDefinitions().stream()
                    .map(definition -> SHARD_PREFIX + definition.id())
                    .filter(value -> value.startsWith(normalized));
        }
    }
}
