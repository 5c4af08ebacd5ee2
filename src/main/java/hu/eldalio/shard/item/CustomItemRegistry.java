/*
 * Builds an in-memory catalog of addon-defined items, blocks, furniture and entities, and turns
 * catalog entries into Bukkit ItemStacks. As the constructor copies each definition in, it gives
 * the entry a unique custom model data number, and each block a state number; after that the four
 * maps are only read. Every stack factory looks up a definition by its lowercased id and fills the
 * item meta with an item model key under the plugin namespace, hidden attributes and a
 * persistent-data tag holding the definition id. Each factory returns null for an unknown id.
 * Displayed text goes through glyph token replacement, then mini-tag conversion, then legacy and
 * hex colorizing.
 */
package hu.eldalio.shard.item;

import hu.eldalio.shard.Shard;
import hu.eldalio.shard.addon.model.AddonDefinition;
import hu.eldalio.shard.addon.model.CustomBlockDefinition;
import hu.eldalio.shard.addon.model.CustomEntityDefinition;
import hu.eldalio.shard.addon.model.CustomItemDefinition;
import hu.eldalio.shard.addon.model.FurnitureDefinition;
import hu.eldalio.shard.addon.model.ItemCategory;
import hu.eldalio.shard.util.TextUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.EntityType;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.components.CustomModelDataComponent;
import org.bukkit.persistence.PersistentDataType;

public final class CustomItemRegistry {
    /**
     * Supplies the logger, the persistent-data keys for each kind, the namespace for model keys
     * and the optional glyph manager.
     */
    private final Shard plugin;
    /**
     * Keys are lowercased ids, and LinkedHashMap keeps registration order (addon order, then each
     * addon's own iteration order), which the accessors and grouping methods return. Ids are
     * unique only within one map, so the same id may exist as both an item and a block.
     */
    private final Map<String, CustomItemDefinition> itemsById = new LinkedHashMap<>();
    private final Map<String, CustomBlockDefinition> blocksById = new LinkedHashMap<>();
    private final Map<String, FurnitureDefinition> furnituresById = new LinkedHashMap<>();
    private final Map<String, CustomEntityDefinition> entitiesById = new LinkedHashMap<>();

    /**
     * The order of the addon list decides which duplicate is kept and which numbers each
     * definition receives.
     */
    public CustomItemRegistry(Shard plugin, List<AddonDefinition> addons) {
        this.plugin = plugin;
        // Model data and block state values are assigned sequentially across all addons
        int nextModelData = 10000;
        // Block states start at 1 and advance only for blocks, so 0 never names a registered
        // block.
        int nextBlockState = 1;

        for (AddonDefinition addon : addons) {
            // Example: a first addon with two items and one block gives the items model data 10000
            // and 10001 and the block 10002 with state 1. The next addon's first item then gets
            // 10003. Item, block, furniture and entity numbers come from one counter, so they
            // never collide.
            for (CustomItemDefinition item : addon.items().values()) {
                String id = item.id().toLowerCase(Locale.ROOT);
                // The first definition of an id is kept. The skip happens before the counter
                // advances, so a dropped duplicate uses up no model data number. The comparison
                // ignores case, so "Ruby" and "ruby" clash.
                if (itemsById.containsKey(id)) {
                    plugin.getLogger().warning("Duplicate item id skipped: " + id);
                    continue;
                }
                // A new definition is built because the incoming one has no assigned number. Every
                // other field is copied unchanged, including the id in its original case.
                CustomItemDefinition withModelData = new CustomItemDefinition(
                        item.addonName(), item.id(), item.displayName(), item.lore(),
                        item.baseMaterial(), item.texturePath(), item.modelPath(), item.category(), nextModelData++,
                        item.damage(), item.durability(), item.miningEfficiency(), item.nutrition(),
                        item.stackConfigured(), item.stackable(), item.maxStackSize()
                );
                itemsById.put(id, withModelData);
            }

            for (CustomBlockDefinition block : addon.blocks().values()) {
                String id = block.id().toLowerCase(Locale.ROOT);
                if (blocksById.containsKey(id)) {
                    plugin.getLogger().warning("Duplicate block id skipped: " + id);
                    continue;
                }
                // Each block takes one value from each counter: model data for its inventory
                // stack, and a block state that getBlockDefinitionByState later matches.
                CustomBlockDefinition withModelData = new CustomBlockDefinition(
                        block.addonName(), block.id(), block.displayName(), block.inventoryMaterial(), block.type(),
                        block.drop(), block.dropCount(), block.hardness(), block.texturePath(), nextModelData++, nextBlockState++
                );
                blocksById.put(id, withModelData);
            }

            for (FurnitureDefinition furniture : addon.furnitures().values()) {
                String id = furniture.id().toLowerCase(Locale.ROOT);
                if (furnituresById.containsKey(id)) {
                    plugin.getLogger().warning("Duplicate furniture id skipped: " + id);
                    continue;
                }
                FurnitureDefinition withModelData = new FurnitureDefinition(
                        furniture.addonName(), furniture.id(), furniture.displayName(), furniture.lore(),
                        furniture.modelPath(), furniture.placement(), nextModelData++
                );
                furnituresById.put(id, withModelData);
            }

            // Each entity takes one model data number, which its spawn egg stack carries.
            for (CustomEntityDefinition entity : addon.entities().values()) {
                String id = entity.id().toLowerCase(Locale.ROOT);
                if (entitiesById.containsKey(id)) {
                    plugin.getLogger().warning("Duplicate entity id skipped: " + id);
                    continue;
                }
                CustomEntityDefinition withModelData = new CustomEntityDefinition(
                        entity.addonName(), entity.id(), entity.sunBurn(), entity.fallDamage(),
                        entity.modelPath(), entity.baseMob(), entity.spawnEggDisplayName(), entity.spawnEggLore(),
                        entity.spawnEggTexturePath(), nextModelData++
                );
                entitiesById.put(id, withModelData);
            }
        }
    }

    /**
     * Returns a live view backed by the map, in registration order, not a copy.
     */
    public Collection<CustomItemDefinition> itemDefinitions() {
        return itemsById.values();
    }

    public Collection<CustomBlockDefinition> blockDefinitions() {
        return blocksById.values();
    }

    public Collection<FurnitureDefinition> furnitureDefinitions() {
        return furnituresById.values();
    }

    public Collection<CustomEntityDefinition> entityDefinitions() {
        return entitiesById.values();
    }

    /**
     * The id is lowercased to match the map keys, so lookup ignores case. A null id throws
     * NullPointerException and an unknown id yields null.
     */
    public CustomItemDefinition getItemDefinition(String id) {
        return itemsById.get(id.toLowerCase(Locale.ROOT));
    }

    public CustomBlockDefinition getBlockDefinition(String id) {
        return blocksById.get(id.toLowerCase(Locale.ROOT));
    }

    /**
     * Scans every block in turn. States are unique because each block took the next counter value,
     * so the first match is the only one. Unknown states, including 0, give null.
     */
    public CustomBlockDefinition getBlockDefinitionByState(int blockState) {
        for (CustomBlockDefinition definition : blocksById.values()) {
            if (definition.blockState() == blockState) {
                return definition;
            }
        }
        return null;
    }

    public FurnitureDefinition getFurnitureDefinition(String id) {
        return furnituresById.get(id.toLowerCase(Locale.ROOT));
    }

    public CustomEntityDefinition getEntityDefinition(String id) {
        return entitiesById.get(id.toLowerCase(Locale.ROOT));
    }

    /**
     * Returns null for an unknown id, otherwise a single stack of the definition's base material.
     */
    public ItemStack createItemStack(String id) {
        CustomItemDefinition definition = getItemDefinition(id);
        if (definition == null) {
            return null;
        }

        ItemStack stack = new ItemStack(definition.baseMaterial());
        ItemMeta meta = stack.getItemMeta();
        // Changes to the meta reach the stack only through setItemMeta at the end. If the material
        // has no meta, the bare stack is returned.
        if (meta != null) {
            meta.setDisplayName(TextUtil.colorizeLegacyAndHex(applyGlyphs(definition.displayName())));
            // The same number is written both as legacy integer model data and as the float in the
            // model data component. The item model points at item/<addon>/<id>.
            meta.setCustomModelData(definition.customModelData());
            setFloatCustomModelData(meta, definition.customModelData());
            meta.setItemModel(itemModelKey("item", definition.addonName(), definition.id()));
            // Durability applies only when the meta supports damage. Max damage is set and current
            // damage cleared, so a fresh stack starts undamaged.
            if (definition.durability() > 0 && meta instanceof Damageable damageable) {
                damageable.setMaxDamage(definition.durability());
                damageable.resetDamage();
            }
            // Tools get Efficiency at a level equal to their mining efficiency. The enchantment is
            // hidden from the tooltip and the glint is turned off, so the stack does not look
            // enchanted.
            if (definition.category() == ItemCategory.TOOL && definition.miningEfficiency() > 0) {
                meta.addEnchant(Enchantment.EFFICIENCY, Math.max(1, definition.miningEfficiency()), true);
                meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
                meta.setEnchantmentGlintOverride(false);
            }
            applyCustomStackSize(meta, definition);
            meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
            // The tag stores the id as written in the addon, not the lowercased key. Passing it to
            // getItemDefinition still resolves, because lookup lowercases.
            meta.getPersistentDataContainer().set(plugin.getItemKey(), PersistentDataType.STRING, definition.id());
            List<String> lore = new ArrayList<>();
            // Author lore replaces the generated lines entirely. Example: a SWORD with damage 7,
            // durability 250 and no lore gets "id: <id>", "Damage: 7", "Durability: 250". A TOOL
            // with efficiency 3 gets "Mining Efficiency: 3" instead of the damage line.
            if (!definition.lore().isEmpty()) {
                for (String line : definition.lore()) {
                    lore.add(TextUtil.colorizeLegacyAndHex(applyGlyphs(line)));
                }
            } else {
                lore.add(TextUtil.colorizeLegacyAndHex("&8id: &7" + definition.id()));
                if (definition.category() == ItemCategory.SWORD && definition.damage() > 0) {
                    lore.add(TextUtil.colorizeLegacyAndHex("&cDamage: &f" + definition.damage()));
                }
                if (definition.category() == ItemCategory.TOOL && definition.miningEfficiency() > 0) {
                    lore.add(TextUtil.colorizeLegacyAndHex("&eMining Efficiency: &f" + definition.miningEfficiency()));
                }
                if (definition.category() == ItemCategory.FOOD && definition.nutrition() > 0) {
                    lore.add(TextUtil.colorizeLegacyAndHex("&aNutrition: &f" + definition.nutrition()));
                }
                if (definition.durability() > 0) {
                    lore.add(TextUtil.colorizeLegacyAndHex("&7Durability: &f" + definition.durability()));
                }
            }
            meta.setLore(lore);
            stack.setItemMeta(meta);
        }
        return stack;
    }

    public ItemStack createBlockItemStack(String id) {
        CustomBlockDefinition definition = getBlockDefinition(id);
        if (definition == null) {
            return null;
        }

        // Block stacks use the inventory material, and their lore is always the two fixed id and
        // type lines, never author lore.
        ItemStack stack = new ItemStack(definition.inventoryMaterial());
        ItemMeta meta = stack.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(TextUtil.colorizeLegacyAndHex(applyGlyphs(definition.displayName())));
            meta.setCustomModelData(definition.customModelData());
            setFloatCustomModelData(meta, definition.customModelData());
            meta.setItemModel(itemModelKey("block", definition.addonName(), definition.id()));
            meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
            meta.getPersistentDataContainer().set(plugin.getBlockKey(), PersistentDataType.STRING, definition.id());
            meta.setLore(List.of(
                    TextUtil.colorizeLegacyAndHex("&8id: &7" + definition.id()),
                    TextUtil.colorizeLegacyAndHex("&8type: &7" + definition.type())
            ));
            stack.setItemMeta(meta);
        }
        return stack;
    }

    public ItemStack createFurnitureItemStack(String id) {
        FurnitureDefinition definition = getFurnitureDefinition(id);
        if (definition == null) {
            return null;
        }

        // All furniture stacks are PAPER and differ only by item model and furniture tag. Lore is
        // set only when the definition has some.
        ItemStack stack = new ItemStack(Material.PAPER);
        ItemMeta meta = stack.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(TextUtil.colorizeLegacyAndHex(applyGlyphs(definition.displayName())));
            meta.setCustomModelData(definition.customModelData());
            setFloatCustomModelData(meta, definition.customModelData());
            meta.setItemModel(itemModelKey("furniture", definition.addonName(), definition.id()));
            meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
            meta.getPersistentDataContainer().set(plugin.getFurnitureKey(), PersistentDataType.STRING, definition.id());
            if (!definition.lore().isEmpty()) {
                List<String> lore = new ArrayList<>();
                for (String line : definition.lore()) {
                    lore.add(TextUtil.colorizeLegacyAndHex(applyGlyphs(line)));
                }
                meta.setLore(lore);
            }
            stack.setItemMeta(meta);
        }
        return stack;
    }

    /**
     * Part stacks carry just an item model and the furniture tag, with no name or model data.
     * partIndex goes into the key as given, so 2 yields .../<id>/part_2.
     */
    public ItemStack createFurniturePartStack(String id, int partIndex) {
        FurnitureDefinition definition = getFurnitureDefinition(id);
        if (definition == null) {
            return null;
        }
        ItemStack stack = new ItemStack(Material.PAPER);
        ItemMeta meta = stack.getItemMeta();
        if (meta != null) {
            meta.setItemModel(furniturePartModelKey(definition.addonName(), definition.id(), partIndex));
            meta.getPersistentDataContainer().set(plugin.getFurnitureKey(), PersistentDataType.STRING, definition.id());
            meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
            stack.setItemMeta(meta);
        }
        return stack;
    }

    /**
     * Same bare form as a part stack, but the model key ends in <id>_placed.
     */
    public ItemStack createFurniturePlacedStack(String id) {
        FurnitureDefinition definition = getFurnitureDefinition(id);
        if (definition == null) {
            return null;
        }
        ItemStack stack = new ItemStack(Material.PAPER);
        ItemMeta meta = stack.getItemMeta();
        if (meta != null) {
            meta.setItemModel(furniturePlacedModelKey(definition.addonName(), definition.id()));
            meta.getPersistentDataContainer().set(plugin.getFurnitureKey(), PersistentDataType.STRING, definition.id());
            meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
            stack.setItemMeta(meta);
        }
        return stack;
    }

    public ItemStack createEntitySpawnEggStack(String id) {
        CustomEntityDefinition definition = getEntityDefinition(id);
        if (definition == null) {
            return null;
        }

        // The material comes from the base mob, so the egg matches the mob unless the zombie
        // fallback applies.
        ItemStack stack = new ItemStack(spawnEggMaterial(definition));
        ItemMeta meta = stack.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(TextUtil.colorizeLegacyAndHex(applyGlyphs(definition.spawnEggDisplayName())));
            meta.setCustomModelData(definition.customModelData());
            setFloatCustomModelData(meta, definition.customModelData());
            meta.setItemModel(itemModelKey("entity", definition.addonName(), definition.id()));
            meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
            meta.getPersistentDataContainer().set(plugin.getEntityKey(), PersistentDataType.STRING, definition.id());
            if (!definition.spawnEggLore().isEmpty()) {
                List<String> lore = new ArrayList<>();
                for (String line : definition.spawnEggLore()) {
                    lore.add(TextUtil.colorizeLegacyAndHex(applyGlyphs(line)));
                }
                meta.setLore(lore);
            }
            stack.setItemMeta(meta);
        }
        return stack;
    }

    /**
     * Bare display stack whose model key is entity/<addon>/<id>_model.
     */
    public ItemStack createEntityModelStack(String id) {
        CustomEntityDefinition definition = getEntityDefinition(id);
        if (definition == null) {
            return null;
        }
        ItemStack stack = new ItemStack(Material.PAPER);
        ItemMeta meta = stack.getItemMeta();
        if (meta != null) {
            meta.setItemModel(entityDisplayModelKey(definition.addonName(), definition.id()));
            meta.getPersistentDataContainer().set(plugin.getEntityKey(), PersistentDataType.STRING, definition.id());
            meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
            stack.setItemMeta(meta);
        }
        return stack;
    }

    /**
     * Entity parts follow the furniture part pattern: entity/<addon>/<id>/part_<index>, with the
     * index used unchecked.
     */
    public ItemStack createEntityPartStack(String id, int partIndex) {
        CustomEntityDefinition definition = getEntityDefinition(id);
        if (definition == null) {
            return null;
        }
        ItemStack stack = new ItemStack(Material.PAPER);
        ItemMeta meta = stack.getItemMeta();
        if (meta != null) {
            meta.setItemModel(entityPartModelKey(definition.addonName(), definition.id(), partIndex));
            meta.getPersistentDataContainer().set(plugin.getEntityKey(), PersistentDataType.STRING, definition.id());
            meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
            stack.setItemMeta(meta);
        }
        return stack;
    }

    /**
     * Tries the kinds in a fixed order: item, block, furniture, entity. Because ids are unique
     * only per kind, an id shared by an item and a block always gives the item. Returns null only
     * when no map holds the id.
     */
    public ItemStack createAnyStack(String id) {
        ItemStack item = createItemStack(id);
        if (item != null) {
            return item;
        }
        ItemStack block = createBlockItemStack(id);
        if (block != null) {
            return block;
        }
        ItemStack furniture = createFurnitureItemStack(id);
        if (furniture != null) {
            return furniture;
        }
        return createEntitySpawnEggStack(id);
    }

    /**
     * Joins the lowercased keys kind by kind, so an id registered under two kinds appears twice.
     */
    public List<String> allIds() {
        List<String> out = new ArrayList<>(itemsById.keySet());
        out.addAll(blocksById.keySet());
        out.addAll(furnituresById.keySet());
        out.addAll(entitiesById.keySet());
        return out;
    }

    /**
     * Builds a fresh map on each call, with groups and their entries in registration order.
     * Example: items a and b on PAPER and c on STICK, registered in that order, give PAPER→[a, b]
     * then STICK→[c].
     */
    public Map<Material, List<CustomItemDefinition>> itemsByBaseMaterial() {
        Map<Material, List<CustomItemDefinition>> grouped = new LinkedHashMap<>();
        for (CustomItemDefinition definition : itemsById.values()) {
            grouped.computeIfAbsent(definition.baseMaterial(), ignored -> new ArrayList<>()).add(definition);
        }
        return grouped;
    }

    public Map<Material, List<CustomBlockDefinition>> blocksByInventoryMaterial() {
        Map<Material, List<CustomBlockDefinition>> grouped = new LinkedHashMap<>();
        for (CustomBlockDefinition definition : blocksById.values()) {
            grouped.computeIfAbsent(definition.inventoryMaterial(), ignored -> new ArrayList<>()).add(definition);
        }
        return grouped;
    }

    // Mirrors the integer model data into the float list of the model data component
    private void setFloatCustomModelData(ItemMeta meta, int modelData) {
        // The whole float list is replaced with one entry. Model data numbers this small fit
        // exactly in a float, so 10003 becomes 10003.0.
        CustomModelDataComponent component = meta.getCustomModelDataComponent();
        component.setFloats(List.of((float) modelData));
        meta.setCustomModelDataComponent(component);
    }

    private void applyCustomStackSize(ItemMeta meta, CustomItemDefinition definition) {
        // Items without a stack setting keep the material's own max stack size.
        if (!definition.stackConfigured()) {
            return;
        }
        // A non-stackable item is forced to 1. Otherwise the configured size is clamped to 1..99,
        // so 128 gives 99, 0 gives 1 and 16 stays 16.
        int maxStackSize = definition.stackable() ? definition.maxStackSize() : 1;
        meta.setMaxStackSize(Math.max(1, Math.min(99, maxStackSize)));
    }

    /**
     * The key path is <type>/<addon>/<id> under the plugin namespace. Any slash left in the
     * normalized addon name becomes an underscore, so the addon occupies exactly one path segment.
     */
    private NamespacedKey itemModelKey(String type, String addonName, String id) {
        String addonPath = TextUtil.normalizeId(addonName).replace("/", "_");
        return new NamespacedKey(plugin, type + "/" + addonPath + "/" + TextUtil.normalizeId(id));
    }

    private NamespacedKey furniturePartModelKey(String addonName, String id, int partIndex) {
        String addonPath = TextUtil.normalizeId(addonName).replace("/", "_");
        return new NamespacedKey(plugin, "furniture/" + addonPath + "/" + TextUtil.normalizeId(id) + "/part_" + partIndex);
    }

    private NamespacedKey furniturePlacedModelKey(String addonName, String id) {
        String addonPath = TextUtil.normalizeId(addonName).replace("/", "_");
        return new NamespacedKey(plugin, "furniture/" + addonPath + "/" + TextUtil.normalizeId(id) + "_placed");
    }

    private NamespacedKey entityDisplayModelKey(String addonName, String id) {
        String addonPath = TextUtil.normalizeId(addonName).replace("/", "_");
        return new NamespacedKey(plugin, "entity/" + addonPath + "/" + TextUtil.normalizeId(id) + "_model");
    }

    private NamespacedKey entityPartModelKey(String addonName, String id, int partIndex) {
        String addonPath = TextUtil.normalizeId(addonName).replace("/", "_");
        return new NamespacedKey(plugin, "entity/" + addonPath + "/" + TextUtil.normalizeId(id) + "/part_" + partIndex);
    }

    public Material spawnEggMaterial(CustomEntityDefinition definition) {
        return spawnEggMaterial(definition.baseMob());
    }

    /**
     * The material name is built from the entity type, so COW looks up COW_SPAWN_EGG. If no
     * material has that name, the zombie spawn egg is used, so the result is never null.
     */
    public static Material spawnEggMaterial(EntityType baseMob) {
        Material material = Material.matchMaterial(baseMob.name() + "_SPAWN_EGG");
        return material == null ? Material.ZOMBIE_SPAWN_EGG : material;
    }

    /**
     * Glyph tokens are replaced first, and only when a glyph manager exists; mini tags are then
     * turned into legacy codes. Callers colorize the result afterwards, so every displayed string
     * goes through the steps in that order.
     */
    private String applyGlyphs(String text) {
        String out = text;
        if (plugin.getGlyphManager() != null) {
            out = plugin.getGlyphManager().replaceTokens(out);
        }
        return TextUtil.convertMiniTagsToLegacy(out);
    }
}
