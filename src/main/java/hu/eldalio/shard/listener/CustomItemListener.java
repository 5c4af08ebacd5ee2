/*
 * Makes custom items, blocks, spawn eggs and furniture behave in the world by reading string ids
 * from persistent data containers and looking up their definitions in the plugin's registry.
 * Custom blocks are stored as brown mushroom blocks whose face combination encodes the block, and
 * a placed-block store keyed by location mirrors them. That store is corrected on every lookup and
 * saved in batches through queueStoreSave. Furniture is an interaction box, an invisible armor
 * stand and an item display that share one placement id, so hitting or sneak-clicking any of them
 * drops the item and removes the whole group. Block-carrier items in player inventories are
 * rebuilt whenever their material no longer matches their definition.
 */
package hu.eldalio.shard.listener;

import hu.eldalio.shard.Shard;
import hu.eldalio.shard.addon.model.CustomBlockDefinition;
import hu.eldalio.shard.addon.model.CustomEntityDefinition;
import hu.eldalio.shard.addon.model.CustomItemDefinition;
import hu.eldalio.shard.addon.model.FurnitureDefinition;
import hu.eldalio.shard.block.MushroomBlockStateUtil;
import hu.eldalio.shard.block.PlacedBlockStore;
import hu.eldalio.shard.furniture.BlockbenchFurnitureParser;
import hu.eldalio.shard.furniture.FurnitureModelPart;
import hu.eldalio.shard.item.CustomItemRegistry;
import hu.eldalio.shard.util.TextUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.block.Block;
import org.bukkit.block.data.MultipleFacing;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockDamageEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerArmorStandManipulateEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class CustomItemListener implements Listener {
    private final Shard plugin;

    /**
     * Wait between the first store change and the snapshot that gets saved; 10 ticks is half a
     * second at the normal 20 ticks per second, so a burst of placements or breaks in that window
     * costs one write.
     */
    private static final long PLACED_BLOCK_SAVE_DELAY_TICKS = 10L;

    /**
     * True while a delayed save is pending. It is read and written only on the main thread, by
     * event handlers and by the synchronous delayed task.
     */
    private boolean placedBlockSaveQueued;

    /**
     * The repair pass is deferred to the first tick, so players already online when the listener
     * is created get their carriers fixed.
     */
    public CustomItemListener(Shard plugin) {
        this.plugin = plugin;
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            for (Player player : plugin.getServer().getOnlinePlayers()) {
                repairCustomBlockCarriers(player);
            }
        });
    }

    /**
     * Runs one tick later, once the joined player's inventory is in place.
     */
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        plugin.getServer().getScheduler().runTask(plugin, () -> repairCustomBlockCarriers(event.getPlayer()));
    }

    /**
     * Deferred by one tick so the repair sees the inventory after the held-slot change has gone
     * through.
     */
    @EventHandler
    public void onPlayerItemHeld(PlayerItemHeldEvent event) {
        plugin.getServer().getScheduler().runTask(plugin, () -> repairCustomBlockCarriers(event.getPlayer()));
    }

    /**
     * Handles two things: a player hitting furniture breaks it, and a custom weapon replaces the
     * hit's damage with its configured value.
     */
    @EventHandler(ignoreCancelled = true)
    public void onEntityDamage(EntityDamageByEntityEvent event) {
        if (!(event.getDamager() instanceof Player player)) {
            return;
        }

        // Any entity tagged with the furniture key counts, whether the interaction box, the armor
        // stand or the display, so a hit on whichever part the player reached breaks the whole
        // piece.
        String furnitureId = event.getEntity().getPersistentDataContainer().get(plugin.getFurnitureKey(), PersistentDataType.STRING);
        if (furnitureId != null) {
            // Cancelling keeps the hit from harming or knocking back the furniture entities, which
            // are removed just below anyway.
            event.setCancelled(true);
            String placementId = event.getEntity().getPersistentDataContainer()
                    .get(plugin.getFurniturePlacementKey(), PersistentDataType.STRING);
            dropFurniture(event.getEntity(), furnitureId, player);
            removeFurnitureEntities(event.getEntity(), furnitureId, placementId);
            return;
        }

        ItemStack hand = player.getInventory().getItemInMainHand();
        if (hand.getType() == Material.AIR || !hand.hasItemMeta()) {
            return;
        }

        ItemMeta meta = hand.getItemMeta();
        String itemId = meta.getPersistentDataContainer().get(plugin.getItemKey(), PersistentDataType.STRING);
        if (itemId == null) {
            return;
        }

        CustomItemRegistry registry = plugin.getRegistry();
        if (registry == null) {
            return;
        }

        CustomItemDefinition definition = registry.getItemDefinition(itemId);
        // A damage value of zero or less leaves the vanilla damage untouched; a positive one
        // becomes the event's damage outright, not a bonus.
        if (definition != null && definition.damage() > 0) {
            event.setDamage(definition.damage());
        }
    }

    /**
     * Places custom blocks from carrier items that are not block materials themselves, since
     * vanilla would never place those. HIGHEST priority lets the cancellation and DENY results
     * here be seen by the spawn-egg handler.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onCustomBlockInteractPlace(PlayerInteractEvent event) {
        if (event.getHand() != EquipmentSlot.HAND || event.getAction() != Action.RIGHT_CLICK_BLOCK || event.getClickedBlock() == null) {
            return;
        }

        CustomBlockDefinition definition = resolveBlockDefinition(event.getItem());
        if (definition == null) {
            return;
        }

        // Carriers whose material is a real block are left to vanilla placement, which fires
        // BlockPlaceEvent and is finished in onBlockPlace.
        if (event.getItem() != null && event.getItem().getType().isBlock()) {
            return;
        }

        // The new block goes on the clicked face, for example one above the clicked block when its
        // top face was hit, and only if that spot is replaceable such as air or grass.
        Block target = event.getClickedBlock().getRelative(event.getBlockFace());
        if (!target.isReplaceable()) {
            return;
        }

        // The face combination that identifies this custom block is written onto fresh mushroom
        // block data before the placement check, so canPlace judges the exact block being placed.
        MultipleFacing blockData = (MultipleFacing) Material.BROWN_MUSHROOM_BLOCK.createBlockData();
        MushroomBlockStateUtil.apply(blockData, definition.blockState());
        if (!target.canPlace(blockData)) {
            return;
        }

        // Cancelling and denying both results keeps vanilla from also using the item or the
        // clicked block.
        event.setCancelled(true);
        event.setUseInteractedBlock(Event.Result.DENY);
        event.setUseItemInHand(Event.Result.DENY);
        // Placed without physics, so neighbour updates do not run as part of this placement.
        target.setBlockData(blockData, false);
        putPlacedBlock(target, definition.id());
        // Pushes the final block data to the placing player's client right away.
        event.getPlayer().sendBlockChange(target.getLocation(), blockData);
        playCustomBlockPlaceAnimation(event.getPlayer(), target, blockData);
        consumeOne(event.getPlayer());
    }

    @EventHandler(ignoreCancelled = true)
    public void onItemConsume(PlayerItemConsumeEvent event) {
        ItemStack item = event.getItem();
        if (!item.hasItemMeta()) {
            return;
        }

        ItemMeta meta = item.getItemMeta();
        String itemId = meta.getPersistentDataContainer().get(plugin.getItemKey(), PersistentDataType.STRING);
        if (itemId == null) {
            return;
        }

        CustomItemRegistry registry = plugin.getRegistry();
        if (registry == null) {
            return;
        }

        CustomItemDefinition definition = registry.getItemDefinition(itemId);
        if (definition != null && definition.nutrition() > 0) {
            Player player = event.getPlayer();
            player.setFoodLevel(Math.min(20, player.getFoodLevel() + definition.nutrition()));
        }
    }

    // Not ignoreCancelled: a click in the air arrives cancelled, so only a denied item use stops it.
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onCustomEntitySpawnEggUse(PlayerInteractEvent event) {
        // A result of DENY here means an earlier handler, such as custom block placement, already
        // used this click.
        if (event.getHand() != EquipmentSlot.HAND || event.useItemInHand() == Event.Result.DENY) {
            return;
        }
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK && event.getAction() != Action.RIGHT_CLICK_AIR) {
            return;
        }

        CustomEntityDefinition definition = resolveEntityDefinition(event.getItem());
        if (definition == null) {
            return;
        }

        // Clicking a block spawns on the centre of the neighbouring block on the clicked face;
        // clicking air spawns two blocks along the player's view direction.
        Location location = resolveEntitySpawnLocation(event);
        if (location == null || location.getWorld() == null) {
            return;
        }

        event.setCancelled(true);
        event.setUseInteractedBlock(Event.Result.DENY);
        event.setUseItemInHand(Event.Result.DENY);

        // Adding 180 degrees turns the mob to face the player; for example a player yaw of 250
        // gives 430, normalized to 70.
        float facingYaw = normalizeYaw(event.getPlayer().getLocation().getYaw() + 180.0F);
        location.setYaw(facingYaw);
        location.setPitch(0.0F);

        // The vanilla base mob carries the definition id and a fresh instance id, so the displays
        // spawned for it can be matched back to this one mob.
        Entity base = location.getWorld().spawnEntity(location, definition.baseMob());
        String instanceId = UUID.randomUUID().toString();
        base.getPersistentDataContainer().set(plugin.getEntityKey(), PersistentDataType.STRING, definition.id());
        base.getPersistentDataContainer().set(plugin.getEntityInstanceKey(), PersistentDataType.STRING, instanceId);
        // The mob's name is the spawn egg's display name with " Spawn Egg" removed and its colour
        // tags converted to legacy codes.
        base.setCustomName(TextUtil.colorizeLegacyAndHex(
                TextUtil.convertMiniTagsToLegacy(definition.spawnEggDisplayName().replace(" Spawn Egg", ""))
        ));

        // The base mob is made permanently invisible and stripped of equipment, and it is kept
        // from despawning or picking up items, so only its displays are seen.
        if (base instanceof LivingEntity livingEntity) {
            livingEntity.addPotionEffect(new PotionEffect(PotionEffectType.INVISIBILITY, Integer.MAX_VALUE, 0, false, false));
            livingEntity.setRemoveWhenFarAway(false);
            livingEntity.setCanPickupItems(false);
            if (livingEntity.getEquipment() != null) {
                livingEntity.getEquipment().setHelmet(null);
                livingEntity.getEquipment().setChestplate(null);
                livingEntity.getEquipment().setLeggings(null);
                livingEntity.getEquipment().setBoots(null);
                livingEntity.getEquipment().setItemInMainHand(null);
                livingEntity.getEquipment().setItemInOffHand(null);
            }
        }
        if (plugin.getCustomEntityManager() != null) {
            plugin.getCustomEntityManager().spawnCustomEntityDisplays(base, definition, instanceId, facingYaw);
        }
        event.getPlayer().swingMainHand();
        consumeOne(event.getPlayer());
    }

    /**
     * Finishes placement of carriers whose material is a real block: the placed block becomes a
     * mushroom block with the definition's face state and is recorded in the store.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        ItemStack item = event.getItemInHand();
        CustomBlockDefinition definition = resolveBlockDefinition(item);
        if (definition == null) {
            return;
        }

        Block block = event.getBlockPlaced();
        Material placeMaterial = resolvePlacedMaterial(definition);
        if (placeMaterial != Material.AIR && block.getType() != placeMaterial) {
            block.setType(placeMaterial, false);
        }

        applyBlockState(block, definition);
        putPlacedBlock(block, definition.id());
        // Resends the final block data to the placing player.
        event.getPlayer().sendBlockChange(block.getLocation(), block.getBlockData());
    }

    /**
     * Breaking a recorded custom block drops the configured item in place of the vanilla drops.
     */
    @EventHandler(ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        // getPlacedBlock trusts the block's face state, so a mushroom block whose faces match a
        // definition is treated as custom even if the store had no entry for it.
        String blockId = getPlacedBlock(event.getBlock());
        if (blockId == null) {
            return;
        }

        CustomItemRegistry registry = plugin.getRegistry();
        if (registry == null) {
            return;
        }

        CustomBlockDefinition definition = registry.getBlockDefinition(blockId);
        if (definition == null) {
            return;
        }

        // A negative hardness makes the block unbreakable except in creative mode.
        if (definition.hardness() < 0 && event.getPlayer().getGameMode() != GameMode.CREATIVE) {
            event.setCancelled(true);
            return;
        }

        // The store entry is removed before the drop; the configured drop is made in every game
        // mode, creative included.
        removePlacedBlock(event.getBlock());
        event.setDropItems(false);
        dropConfiguredItem(event.getBlock(), definition, registry);
    }

    /**
     * Sets instant breaking for strong custom tools and for soft custom blocks, and stops damage
     * on unbreakable custom blocks.
     */
    @EventHandler(ignoreCancelled = true)
    public void onBlockDamage(BlockDamageEvent event) {
        CustomItemDefinition tool = resolveItemDefinition(event.getPlayer().getInventory().getItemInMainHand());
        // Any tool with mining efficiency 10 or more breaks any block instantly, custom or not;
        // the hardness check below can still cancel it.
        if (tool != null && tool.miningEfficiency() >= 10) {
            event.setInstaBreak(true);
        }

        String blockId = getPlacedBlock(event.getBlock());
        if (blockId == null) {
            return;
        }

        CustomItemRegistry registry = plugin.getRegistry();
        if (registry == null) {
            return;
        }

        CustomBlockDefinition definition = registry.getBlockDefinition(blockId);
        if (definition == null) {
            return;
        }

        if (definition.hardness() < 0 && event.getPlayer().getGameMode() != GameMode.CREATIVE) {
            event.setCancelled(true);
            return;
        }

        // Custom blocks with hardness from 0 to 1 break instantly; higher values keep the vanilla
        // mushroom block breaking time.
        if (definition.hardness() <= 1) {
            event.setInstaBreak(true);
        }
    }

    /**
     * Places furniture on the clicked face as three entities that share one placement id: an
     * interaction box for clicks and hits, a hidden armor stand, and an item display for the
     * model.
     */
    @EventHandler(ignoreCancelled = true)
    public void onFurniturePlace(PlayerInteractEvent event) {
        if (event.getHand() != EquipmentSlot.HAND || event.getAction() != Action.RIGHT_CLICK_BLOCK || event.getClickedBlock() == null) {
            return;
        }

        ItemStack item = event.getItem();
        FurnitureDefinition definition = resolveFurnitureDefinition(item);
        if (definition == null) {
            return;
        }

        // Adding 0.5 on X and Z centres the furniture in the target block; Y stays at the block's
        // floor.
        Location location = event.getClickedBlock().getRelative(event.getBlockFace()).getLocation().add(0.5D, 0.0D, 0.5D);
        float facingYaw = normalizeYaw(event.getPlayer().getLocation().getYaw() + 180.0F);
        location.setYaw(facingYaw);
        UUID placementId = UUID.randomUUID();

        location.getWorld().spawn(location, Interaction.class, interaction -> {
            interaction.setInteractionWidth(1.2F);
            // Small-armorstand placements get a 0.9 tall hitbox and all others 1.6; the width is
            // 1.2 in both cases.
            interaction.setInteractionHeight(definition.placement().equalsIgnoreCase("small-armorstand") ? 0.9F : 1.6F);
            interaction.setResponsive(true);
            interaction.getPersistentDataContainer().set(plugin.getFurnitureKey(), PersistentDataType.STRING, definition.id());
            interaction.getPersistentDataContainer().set(plugin.getFurniturePlacementKey(), PersistentDataType.STRING, placementId.toString());
        });

        location.getWorld().spawn(location, ArmorStand.class, armorStand -> {
            armorStand.setSmall(definition.placement().equalsIgnoreCase("small-armorstand"));
            armorStand.setVisible(false);
            armorStand.setGravity(false);
            armorStand.setBasePlate(false);
            armorStand.setArms(false);
            armorStand.setCollidable(false);
            armorStand.getPersistentDataContainer().set(plugin.getFurnitureKey(), PersistentDataType.STRING, definition.id());
            armorStand.getPersistentDataContainer().set(plugin.getFurniturePlacementKey(), PersistentDataType.STRING, placementId.toString());
        });

        spawnFurnitureDisplays(location, definition, placementId.toString(), facingYaw);
        consumeOne(event.getPlayer());
        // Cancelled last, after the entities are spawned and one item is taken, so vanilla does
        // not also use the item on the block.
        event.setCancelled(true);
    }

    /**
     * Stops players from taking or swapping equipment on a furniture armor stand.
     */
    @EventHandler(ignoreCancelled = true)
    public void onFurnitureManipulate(PlayerArmorStandManipulateEvent event) {
        if (event.getRightClicked().getPersistentDataContainer().has(plugin.getFurnitureKey(), PersistentDataType.STRING)) {
            event.setCancelled(true);
        }
    }

    /**
     * Right-clicking furniture is always cancelled; only a sneaking click picks the furniture up
     * and removes it.
     */
    @EventHandler(ignoreCancelled = true)
    public void onFurnitureInteract(PlayerInteractEntityEvent event) {
        if (event.getHand() != EquipmentSlot.HAND) {
            return;
        }

        String furnitureId = event.getRightClicked().getPersistentDataContainer().get(plugin.getFurnitureKey(), PersistentDataType.STRING);
        if (furnitureId == null) {
            return;
        }

        event.setCancelled(true);
        if (event.getPlayer().isSneaking()) {
            String placementId = event.getRightClicked().getPersistentDataContainer()
                    .get(plugin.getFurniturePlacementKey(), PersistentDataType.STRING);
            dropFurniture(event.getRightClicked(), furnitureId, event.getPlayer());
            removeFurnitureEntities(event.getRightClicked(), furnitureId, placementId);
        }
    }

    /**
     * Returns null when the item is missing, has no meta, lacks a block id or the registry is not
     * loaded; otherwise the registry's answer, which may itself be null for an unknown id.
     */
    private CustomBlockDefinition resolveBlockDefinition(ItemStack item) {
        if (item == null || !item.hasItemMeta()) {
            return null;
        }

        ItemMeta meta = item.getItemMeta();
        String blockId = meta.getPersistentDataContainer().get(plugin.getBlockKey(), PersistentDataType.STRING);
        if (blockId == null) {
            return null;
        }

        CustomItemRegistry registry = plugin.getRegistry();
        if (registry == null) {
            return null;
        }

        return registry.getBlockDefinition(blockId);
    }

    /**
     * Only the main storage slots and the off hand are scanned; armor slots are not.
     */
    private void repairCustomBlockCarriers(Player player) {
        if (plugin.getRegistry() == null) {
            return;
        }

        ItemStack[] contents = player.getInventory().getStorageContents();
        boolean changed = false;
        for (int slot = 0; slot < contents.length; slot++) {
            ItemStack repaired = repairedCustomBlockCarrier(contents[slot]);
            if (repaired != null) {
                contents[slot] = repaired;
                changed = true;
            }
        }
        if (changed) {
            // Storage contents are written back in one call, and only when some slot changed.
            player.getInventory().setStorageContents(contents);
        }

        ItemStack offHand = player.getInventory().getItemInOffHand();
        ItemStack repairedOffHand = repairedCustomBlockCarrier(offHand);
        if (repairedOffHand != null) {
            player.getInventory().setItemInOffHand(repairedOffHand);
        }
    }

    /**
     * Returns a rebuilt stack with the same amount when the carrier's material differs from the
     * definition's inventory material, and null when nothing needs replacing.
     */
    private ItemStack repairedCustomBlockCarrier(ItemStack stack) {
        CustomBlockDefinition definition = resolveBlockDefinition(stack);
        if (definition == null || stack.getType() == definition.inventoryMaterial()) {
            return null;
        }

        // The new stack comes from the registry, not from the old stack; if the registry cannot
        // build one, the old stack stays as it is.
        ItemStack repaired = plugin.getRegistry().createBlockItemStack(definition.id());
        if (repaired == null) {
            return null;
        }
        repaired.setAmount(stack.getAmount());
        return repaired;
    }

    private Material resolvePlacedMaterial(CustomBlockDefinition definition) {
        return Material.BROWN_MUSHROOM_BLOCK;
    }

    /**
     * Gives the swing, the wood placing sound and 18 block particles at the block's centre that
     * custom placement would otherwise lack.
     */
    private void playCustomBlockPlaceAnimation(Player player, Block block, MultipleFacing blockData) {
        player.swingMainHand();
        Location effectLocation = block.getLocation().add(0.5D, 0.5D, 0.5D);
        block.getWorld().playSound(effectLocation, Sound.BLOCK_WOOD_PLACE, SoundCategory.BLOCKS, 0.9F, 1.0F);
        block.getWorld().spawnParticle(Particle.BLOCK, effectLocation, 18, 0.32D, 0.32D, 0.32D, 0.01D, blockData);
    }

    /**
     * Makes sure the block is a mushroom block before applying the definition's face state, and
     * writes the state back without physics.
     */
    private void applyBlockState(Block block, CustomBlockDefinition definition) {
        if (block.getType() != Material.BROWN_MUSHROOM_BLOCK) {
            block.setType(Material.BROWN_MUSHROOM_BLOCK, false);
        }
        if (block.getBlockData() instanceof MultipleFacing multipleFacing) {
            MushroomBlockStateUtil.apply(multipleFacing, definition.blockState());
            block.setBlockData(multipleFacing, false);
        }
    }

    private CustomItemDefinition resolveItemDefinition(ItemStack item) {
        if (item == null || !item.hasItemMeta()) {
            return null;
        }

        ItemMeta meta = item.getItemMeta();
        String itemId = meta.getPersistentDataContainer().get(plugin.getItemKey(), PersistentDataType.STRING);
        if (itemId == null || plugin.getRegistry() == null) {
            return null;
        }

        return plugin.getRegistry().getItemDefinition(itemId);
    }

    private FurnitureDefinition resolveFurnitureDefinition(ItemStack item) {
        if (item == null || !item.hasItemMeta()) {
            return null;
        }

        ItemMeta meta = item.getItemMeta();
        String furnitureId = meta.getPersistentDataContainer().get(plugin.getFurnitureKey(), PersistentDataType.STRING);
        if (furnitureId == null || plugin.getRegistry() == null) {
            return null;
        }

        return plugin.getRegistry().getFurnitureDefinition(furnitureId);
    }

    private CustomEntityDefinition resolveEntityDefinition(ItemStack item) {
        if (item == null || !item.hasItemMeta()) {
            return null;
        }

        ItemMeta meta = item.getItemMeta();
        String entityId = meta.getPersistentDataContainer().get(plugin.getEntityKey(), PersistentDataType.STRING);
        if (entityId == null || plugin.getRegistry() == null) {
            return null;
        }

        return plugin.getRegistry().getEntityDefinition(entityId);
    }

    /**
     * Only blocks use the clicked face; with no clicked block the spot is two blocks ahead along
     * the normalized look vector, pitch included.
     */
    private Location resolveEntitySpawnLocation(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        if (event.getClickedBlock() != null) {
            return event.getClickedBlock().getRelative(event.getBlockFace()).getLocation().add(0.5D, 0.0D, 0.5D);
        }
        return player.getLocation().add(player.getLocation().getDirection().normalize().multiply(2.0D));
    }

    /**
     * Spawns one full-bright item display at the mob's position, rotated to the facing yaw and
     * lifted half a block, tagged with the definition id, instance id and the base mob's UUID.
     */
    private void spawnCustomEntityDisplay(Entity base, CustomEntityDefinition definition, String instanceId, float facingYaw) {
        if (plugin.getRegistry() == null || base.getWorld() == null) {
            return;
        }

        ItemStack displayStack = plugin.getRegistry().createEntityModelStack(definition.id());
        if (displayStack == null) {
            return;
        }

        Location displayLocation = base.getLocation().clone();
        displayLocation.setYaw(facingYaw);
        displayLocation.setPitch(0.0F);

        base.getWorld().spawn(displayLocation, ItemDisplay.class, itemDisplay -> {
            itemDisplay.getPersistentDataContainer().set(plugin.getEntityKey(), PersistentDataType.STRING, definition.id());
            itemDisplay.getPersistentDataContainer().set(plugin.getEntityInstanceKey(), PersistentDataType.STRING, instanceId);
            itemDisplay.getPersistentDataContainer().set(plugin.getEntityBaseKey(), PersistentDataType.STRING, base.getUniqueId().toString());
            itemDisplay.setItemStack(displayStack);
            itemDisplay.setItemDisplayTransform(ItemDisplay.ItemDisplayTransform.NONE);
            itemDisplay.setTransformation(new Transformation(
                    new Vector3f(0.0F, 0.5F, 0.0F),
                    furnitureFacingRotation(facingYaw),
                    new Vector3f(1.0F, 1.0F, 1.0F),
                    new Quaternionf()
            ));
            itemDisplay.setInterpolationDelay(0);
            itemDisplay.setInterpolationDuration(0);
            // A teleport duration of one tick smooths the display's movement when it is
            // teleported.
            itemDisplay.setTeleportDuration(1);
            itemDisplay.setViewRange(64.0F);
            itemDisplay.setShadowRadius(0.0F);
            itemDisplay.setBrightness(new Display.Brightness(15, 15));
        });
    }

    /**
     * The placed-model stack is preferred, and the held item is used as the model when no placed
     * variant exists; without either, no display is spawned.
     */
    private void spawnFurnitureDisplays(Location location, FurnitureDefinition definition, String placementId, float facingYaw) {
        if (plugin.getRegistry() == null) {
            return;
        }

        ItemStack displayStack = plugin.getRegistry().createFurniturePlacedStack(definition.id());
        if (displayStack == null) {
            displayStack = plugin.getRegistry().createFurnitureItemStack(definition.id());
        }
        if (displayStack == null) {
            return;
        }

        spawnDisplayPart(location, definition.id(), placementId, displayStack, new Transformation(
                new Vector3f(0.0F, 0.5F, 0.0F),
                furnitureFacingRotation(facingYaw),
                new Vector3f(1.0F, 1.0F, 1.0F),
                new Quaternionf()
        ));
    }

    /**
     * Folds any yaw into the range 0 up to but not including 360: for example -20 stays -20 after
     * the remainder and is lifted to 340, and 430 becomes 70.
     */
    private float normalizeYaw(float yaw) {
        float normalized = yaw % 360.0F;
        return normalized < 0.0F ? normalized + 360.0F : normalized;
    }

    /**
     * Converts the yaw into a rotation around the vertical axis, with the sign flipped; a yaw of
     * 90 gives a rotation of minus a quarter turn.
     */
    private Quaternionf furnitureFacingRotation(float yaw) {
        return new Quaternionf().rotationY((float) Math.toRadians(-yaw));
    }

    private void spawnDisplayPart(Location location, String furnitureId, String placementId, ItemStack displayStack, Transformation transformation) {
        location.getWorld().spawn(location, ItemDisplay.class, itemDisplay -> {
            itemDisplay.getPersistentDataContainer().set(plugin.getFurnitureKey(), PersistentDataType.STRING, furnitureId);
            itemDisplay.getPersistentDataContainer().set(plugin.getFurniturePlacementKey(), PersistentDataType.STRING, placementId);
            itemDisplay.setItemStack(displayStack);
            itemDisplay.setItemDisplayTransform(ItemDisplay.ItemDisplayTransform.NONE);
            itemDisplay.setTransformation(transformation);
            itemDisplay.setInterpolationDelay(0);
            itemDisplay.setInterpolationDuration(0);
            itemDisplay.setTeleportDuration(0);
            itemDisplay.setViewRange(64.0F);
            itemDisplay.setShadowRadius(0.0F);
            itemDisplay.setBrightness(new Display.Brightness(15, 15));
        });
    }

    /**
     * Looks up the model path inside the addon folder first, then under its models subfolder when
     * the path does not already start with models/. A missing file or a parse error is logged and
     * yields an empty list.
     */
    private List<FurnitureModelPart> loadFurnitureParts(FurnitureDefinition definition) {
        try {
            File addonFolder = plugin.findAddonFolder(definition.addonName());
            Path modelPath = addonFolder.toPath().resolve(definition.modelPath());
            if (!Files.exists(modelPath) && !definition.modelPath().replace('\\', '/').startsWith("models/")) {
                modelPath = addonFolder.toPath().resolve("models").resolve(definition.modelPath());
            }
            if (!Files.exists(modelPath)) {
                plugin.getLogger().warning("Missing furniture model for placement: " + modelPath);
                return List.of();
            }
            return BlockbenchFurnitureParser.parse(modelPath);
        } catch (IOException exception) {
            plugin.getLogger().warning("Could not parse furniture model for placement: " + exception.getMessage());
            return List.of();
        }
    }

    /**
     * Creative players keep their item; otherwise the last item clears the hand slot and a larger
     * stack loses one.
     */
    private void consumeOne(Player player) {
        if (player.getGameMode() == GameMode.CREATIVE) {
            return;
        }

        ItemStack hand = player.getInventory().getItemInMainHand();
        if (hand.getAmount() <= 1) {
            player.getInventory().setItemInMainHand(null);
        } else {
            hand.setAmount(hand.getAmount() - 1);
        }
    }

    /**
     * The configured drop is first tried as any registry id; failing that, it is read as a vanilla
     * material with an optional minecraft: prefix. Unknown names and air drop nothing.
     */
    private void dropConfiguredItem(Block block, CustomBlockDefinition definition, CustomItemRegistry registry) {
        String configuredDrop = definition.drop();
        // The amount is at least one, so a drop count of 0 or a negative one still drops a single
        // item.
        int amount = Math.max(1, definition.dropCount());

        ItemStack customDrop = registry.createAnyStack(configuredDrop);
        if (customDrop != null) {
            dropStacked(block, customDrop, amount);
            return;
        }

        // The prefix check ignores case but keeps the rest as written, so "Minecraft:Stone"
        // becomes "Stone", which matchMaterial resolves.
        String materialName = configuredDrop.toLowerCase(Locale.ROOT).startsWith("minecraft:")
                ? configuredDrop.substring("minecraft:".length())
                : configuredDrop;
        Material material = Material.matchMaterial(materialName);
        if (material == null || material == Material.AIR) {
            return;
        }

        dropStacked(block, new ItemStack(material), amount);
    }

    /**
     * Splits the amount into stacks no larger than the item's maximum; 100 of an item that stacks
     * to 64 drops as 64 and then 36.
     */
    private void dropStacked(Block block, ItemStack template, int amount) {
        int max = template.getMaxStackSize();
        int remaining = amount;
        while (remaining > 0) {
            ItemStack drop = template.clone();
            int stackAmount = Math.min(max, remaining);
            drop.setAmount(stackAmount);
            block.getWorld().dropItemNaturally(block.getLocation(), drop);
            remaining -= stackAmount;
        }
    }

    /**
     * Drops the furniture item where the hit or clicked entity stands, except for creative
     * players.
     */
    private void dropFurniture(Entity source, String furnitureId, Player player) {
        if (player.getGameMode() == GameMode.CREATIVE || plugin.getRegistry() == null) {
            return;
        }

        ItemStack stack = plugin.getRegistry().createFurnitureItemStack(furnitureId);
        if (stack != null) {
            source.getWorld().dropItemNaturally(source.getLocation(), stack);
        }
    }

    /**
     * Without a placement id, only the touched entity is removed.
     */
    private void removeFurnitureEntities(Entity source, String furnitureId, String placementId) {
        if (placementId == null || placementId.isBlank()) {
            source.remove();
            return;
        }

        // Every entity within 8 blocks that has the same placement id is removed, which covers the
        // interaction, armor stand and display of one placement; the source is removed last in
        // both cases.
        for (Entity nearby : source.getNearbyEntities(8.0D, 8.0D, 8.0D)) {
            String nearbyPlacementId = nearby.getPersistentDataContainer().get(plugin.getFurniturePlacementKey(), PersistentDataType.STRING);
            if (placementId.equals(nearbyPlacementId)) {
                nearby.remove();
            }
        }
        source.remove();
    }

    /**
     * Ids are lowercased before storing.
     */
    private void putPlacedBlock(Block block, String id) {
        PlacedBlockStore store = plugin.getPlacedBlockStore();
        if (store == null) {
            return;
        }

        store.put(block.getLocation(), id.toLowerCase(Locale.ROOT));
        queueStoreSave(store);
    }

    /**
     * Returns the id that was stored at the location, or null; a save is queued only when
     * something was actually removed.
     */
    private String removePlacedBlock(Block block) {
        PlacedBlockStore store = plugin.getPlacedBlockStore();
        if (store == null) {
            return null;
        }
        String removed = store.remove(block.getLocation());
        if (removed != null) {
            queueStoreSave(store);
        }
        return removed;
    }

    // The block's mushroom state is authoritative; the store is brought in line with it.
    private String getPlacedBlock(Block block) {
        PlacedBlockStore store = plugin.getPlacedBlockStore();
        if (store == null) {
            return null;
        }

        // When the block's faces match a definition, a missing or different store entry is
        // overwritten; when they do not, any store entry at that spot is dropped, so a block
        // changed outside this listener stops counting as custom.
        String detected = detectCustomBlockState(block);
        if (detected != null) {
            String stored = store.get(block.getLocation());
            if (!detected.equals(stored)) {
                store.put(block.getLocation(), detected);
                queueStoreSave(store);
            }
            return detected;
        }

        String stored = store.remove(block.getLocation());
        if (stored != null) {
            queueStoreSave(store);
        }
        return null;
    }

    /**
     * Returns a definition id only for a mushroom block whose face combination maps to a
     * registered block state, and null in every other case.
     */
    private String detectCustomBlockState(Block block) {
        if (block.getType() != Material.BROWN_MUSHROOM_BLOCK || !(block.getBlockData() instanceof MultipleFacing multipleFacing) || plugin.getRegistry() == null) {
            return null;
        }

        int state = MushroomBlockStateUtil.stateFrom(multipleFacing);
        CustomBlockDefinition definition = plugin.getRegistry().getBlockDefinitionByState(state);
        return definition == null ? null : definition.id();
    }

    // Batches store changes into one delayed snapshot that is written off the main thread.
    private void queueStoreSave(PlacedBlockStore store) {
        // Further changes while a save is pending are covered by that save, since the snapshot is
        // taken only when the delay ends.
        if (placedBlockSaveQueued) {
            return;
        }
        placedBlockSaveQueued = true;
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            // The flag is cleared before the snapshot, so any change made after this point queues
            // a new save and is not lost.
            placedBlockSaveQueued = false;
            // The snapshot is taken on the main thread, so the asynchronous write works on a copy
            // that later store changes cannot affect.
            Map<String, String> snapshot = store.snapshot();
            plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
                try {
                    store.save(snapshot);
                } catch (IOException exception) {
                    plugin.getLogger().warning("Could not save placed-blocks.yml: " + exception.getMessage());
                }
            });
        }, PLACED_BLOCK_SAVE_DELAY_TICKS);
    }
}
