/*
 * Loads addon definitions from each subfolder of the plugin's addons folder. loadAddons reads each
 * folder's config.yml, first passing the text through normalizeRecipeShorthand so the YAML parser
 * accepts it. It then hands each top-level section to a reader that builds an insertion-ordered
 * map keyed by the lower-cased id. An entry that fails a check is logged as a warning and skipped,
 * and the rest of its addon still loads. The results live in loadedAddons, which each loadAddons
 * call clears and refills, and getLoadedAddons returns a copy of that list.
 */
package hu.eldalio.shard.addon;

import hu.eldalio.shard.Shard;
import hu.eldalio.shard.addon.model.AddonDefinition;
import hu.eldalio.shard.addon.model.CustomBlockDefinition;
import hu.eldalio.shard.addon.model.CustomEntityDefinition;
import hu.eldalio.shard.addon.model.CustomItemDefinition;
import hu.eldalio.shard.addon.model.CustomRecipeDefinition;
import hu.eldalio.shard.addon.model.FurnitureDefinition;
import hu.eldalio.shard.addon.model.GlyphDefinition;
import hu.eldalio.shard.addon.model.ItemCategory;
import hu.eldalio.shard.addon.model.SoundDefinition;
import hu.eldalio.shard.message.MessageService;
import hu.eldalio.shard.util.TextUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.EntityType;

public final class AddonManager {

    private final Shard plugin;
    private final MessageService messages;
    /**
     * Holds only the addons from the most recent loadAddons call, in the order File.listFiles
     * returned their folders; that method does not promise any sort order.
     */
    private final List<AddonDefinition> loadedAddons = new ArrayList<>();

    public AddonManager(Shard plugin, MessageService messages) {
        this.plugin = plugin;
        this.messages = messages;
    }

    /**
     * Treats every subdirectory as one addon. A folder without config.yml, or with YAML that fails
     * to read or parse, is skipped. Each reader returns an empty map when its section is absent,
     * so an addon that defines only items still loads.
     */
    public void loadAddons() {
        // Clearing first lets a second call act as a reload instead of adding duplicate addons
        // after the old ones.
        loadedAddons.clear();
        File addonsRoot = plugin.getAddonsFolder();
        File[] directories = addonsRoot.listFiles(File::isDirectory);
        // listFiles returns null when the addons folder is missing or cannot be read; the list is
        // then left empty.
        if (directories == null) {
            return;
        }

        for (File addonDir : directories) {
            File config = new File(addonDir, "config.yml");
            if (!config.exists()) {
                plugin.getLogger().warning("Skipping addon '" + addonDir.getName() + "': missing config.yml");
                continue;
            }
            YamlConfiguration yaml = loadAddonYaml(config);
            if (yaml == null) {
                continue;
            }

            // Without info.addon, the folder name becomes the addon name, so a folder "forest"
            // loads as addon "forest".
            String name = yaml.getString("info.addon", addonDir.getName());
            Map<String, CustomItemDefinition> items = readItems(name, yaml.getConfigurationSection("items"));
            Map<String, CustomBlockDefinition> blocks = readBlocks(name, yaml.getConfigurationSection("blocks"));
            Map<String, GlyphDefinition> glyphs = readGlyphs(name, yaml.getConfigurationSection("glyphs"));
            Map<String, FurnitureDefinition> furnitures = readFurnitures(name, yaml.getConfigurationSection("furnitures"));
            // Both "entity" and "entities" are accepted; if a file has both, only "entity" is
            // read.
            ConfigurationSection entitySection = yaml.getConfigurationSection("entity");
            if (entitySection == null) {
                entitySection = yaml.getConfigurationSection("entities");
            }
            Map<String, CustomEntityDefinition> entities = readEntities(name, entitySection);
            Map<String, CustomRecipeDefinition> recipes = readRecipes(name, yaml.getConfigurationSection("recipes"));
            // "sounds" is preferred over "sound"; the folder is passed along because readSounds
            // also scans the addon's sounds directory.
            ConfigurationSection soundsSection = yaml.getConfigurationSection("sounds");
            if (soundsSection == null) {
                soundsSection = yaml.getConfigurationSection("sound");
            }
            Map<String, SoundDefinition> sounds = readSounds(name, addonDir, soundsSection);

            loadedAddons.add(new AddonDefinition(name, addonDir, items, blocks, glyphs, furnitures, entities, recipes, sounds));
            plugin.getLogger().info("Loaded addon '" + name + "': "
                    + items.size() + " items, "
                    + blocks.size() + " blocks, "
                    + furnitures.size() + " furnitures, "
                    + entities.size() + " entities, "
                    + glyphs.size() + " glyphs, "
                    + recipes.size() + " recipes, "
                    + sounds.size() + " sounds.");
        }
        plugin.getLogger().info("Shard addon load complete: " + loadedAddons.size() + " addon(s).");
    }

    public List<AddonDefinition> getLoadedAddons() {
        // List.copyOf returns an unmodifiable snapshot, so a later reload does not change a list
        // that callers already hold.
        return List.copyOf(loadedAddons);
    }

    /**
     * Returns null after logging when the file cannot be read or parsed; loadAddons treats null as
     * "skip this addon".
     */
    private YamlConfiguration loadAddonYaml(File configFile) {
        YamlConfiguration yaml = new YamlConfiguration();
        try {
            String raw = Files.readString(configFile.toPath(), StandardCharsets.UTF_8);
            // The shorthand rewrite must run before parsing, because bare pattern rows and
            // key=value lines would otherwise make the parser fail or give other values.
            yaml.loadFromString(normalizeRecipeShorthand(raw));
            return yaml;
        } catch (IOException | InvalidConfigurationException exception) {
            plugin.getLogger().warning("Could not load addon config '" + configFile.getName() + "': " + exception.getMessage());
            return null;
        }
    }

    // Rewrites bare pattern rows into quoted list entries and "key=value" lines into "key: value" so the YAML parser accepts them.
    private String normalizeRecipeShorthand(String raw) {
        // Line endings are turned into "\n" before splitting; the limit of -1 keeps trailing empty
        // strings, so blank lines at the end survive.
        String[] lines = raw.replace("\r\n", "\n").replace('\r', '\n').split("\n", -1);
        StringBuilder output = new StringBuilder(raw.length() + 64);
        // -1 means the scan is outside a pattern block; otherwise it holds the indent of the
        // "pattern:" line that opened the block.
        int patternIndent = -1;
        for (String line : lines) {
            String trimmed = line.trim();
            int indent = leadingSpaces(line);
            // A non-blank, non-comment line indented no deeper than "pattern:" closes the block,
            // while blank and comment lines inside it keep it open.
            if (patternIndent >= 0 && !trimmed.isEmpty() && !trimmed.startsWith("#") && indent <= patternIndent) {
                patternIndent = -1;
            }

            String rewritten = line;
            // Inside a pattern block, a line of at most three characters that starts with "#" is a
            // row using "#" as a key, not a comment, since a shaped row is at most three wide.
            if (!trimmed.startsWith("#") || (patternIndent >= 0 && indent > patternIndent && trimmed.length() <= 3)) {
                // Only a bare "pattern:" opens a block; "pattern: [...]" with an inline value does
                // not match and is left as YAML.
                if (trimmed.equals("pattern:")) {
                    patternIndent = indent;
                } else if (patternIndent >= 0 && indent > patternIndent && !trimmed.startsWith("-") && !trimmed.contains(":") && !trimmed.contains("=") && !trimmed.isEmpty()) {
                    // Any double quote in the row is escaped so the quoted scalar stays valid.
                    rewritten = " ".repeat(indent) + "- \"" + trimmed.replace("\"", "\\\"") + "\"";
                } else {
                    // The rewrite applies to any line in the file that has "=" and no ":", not
                    // only to lines inside recipes. Example: "    I=iron_ingot" gives index 1, key
                    // "I" and value "iron_ingot", and becomes "    I: iron_ingot".
                    int equalsIndex = indexOfRecipeEquals(trimmed);
                    // Requiring an index above 0 leaves a line that begins with "=" untouched,
                    // since it has no key.
                    if (equalsIndex > 0) {
                        String key = trimmed.substring(0, equalsIndex).trim();
                        String value = trimmed.substring(equalsIndex + 1).trim();
                        // A key containing a space, or an empty side, leaves the line unchanged,
                        // so prose such as "a b=c" is not turned into a mapping.
                        if (!key.isEmpty() && !value.isEmpty() && key.indexOf(' ') < 0) {
                            rewritten = " ".repeat(indent) + key + ": " + value;
                        }
                    }
                }
            }
            // Every line, rewritten or not, is written back with a "\n", which keeps the line
            // count the same.
            output.append(rewritten).append('\n');
        }
        return output.toString();
    }

    /**
     * Counts only space characters, so a line indented with tabs has an indent of 0.
     */
    private int leadingSpaces(String line) {
        int index = 0;
        while (index < line.length() && line.charAt(index) == ' ') {
            index++;
        }
        return index;
    }

    /**
     * Returns -1 when "=" is absent or when the line has a ":" anywhere, so a YAML line such as
     * "name: a=b" is never rewritten.
     */
    private int indexOfRecipeEquals(String trimmed) {
        int index = trimmed.indexOf('=');
        if (index < 0 || trimmed.indexOf(':') >= 0) {
            return -1;
        }
        return index;
    }

    /**
     * Builds one CustomItemDefinition per child section of "items"; an entry whose value is not a
     * section is skipped without a warning.
     */
    private Map<String, CustomItemDefinition> readItems(String addon, ConfigurationSection section) {
        Map<String, CustomItemDefinition> items = new LinkedHashMap<>();
        if (section == null) {
            return items;
        }
        for (String id : section.getKeys(false)) {
            ConfigurationSection itemSection = section.getConfigurationSection(id);
            if (itemSection == null) {
                continue;
            }
            String displayName = itemSection.getString("name", id);
            List<String> lore = readLore(itemSection.getStringList("lore"), addon, id);
            String materialName = itemSection.getString("base_material", "PAPER");
            // An unknown base_material name skips only that item; PAPER is used when the key is
            // absent.
            Material material = Material.matchMaterial(materialName);
            if (material == null) {
                plugin.getLogger().warning("Invalid material '" + materialName + "' in addon " + addon + " item " + id);
                continue;
            }
            String texturePath = itemSection.getString("custom.texture", "");
            String modelPath = itemSection.getString("custom.model", "");
            int damage = itemSection.getInt("damage", 0);
            int durability = itemSection.getInt("durability", 0);
            int miningEfficiency = itemSection.getInt("mining_efficiency", 0);
            int nutrition = itemSection.getInt("nutrition", 0);
            // Category is chosen from the item's keys and material; see detectCategory.
            ItemCategory category = detectCategory(itemSection, material);
            ConfigurationSection stackSection = itemSection.getConfigurationSection("stack");
            // maxStackSize 0 marks "no stack section". With a section and no max_size, a stackable
            // PAPER item gets the material's 64, and max_size 200 is clamped to 99.
            boolean stackConfigured = stackSection != null;
            boolean stackable = stackSection == null || stackSection.getBoolean("stackable", true);
            int maxStackSize = stackSection == null ? 0
                    : clampStackSize(stackSection.getInt("max_size", stackable ? material.getMaxStackSize() : 1));
            // stackable: false always wins over any max_size, forcing a stack size of 1.
            if (!stackable) {
                maxStackSize = 1;
            }
            // The durability check runs only when a stack section exists. Example: durability 50
            // with max_size 16 logs a warning and sets 1, while the same item without a stack
            // section keeps 0.
            if (stackConfigured && durability > 0 && maxStackSize > 1) {
                plugin.getLogger().warning("Item " + addon + ":" + id + " has custom durability, so max stack size was forced to 1.");
                maxStackSize = 1;
            }
            // Ids are lower-cased, so two entries that differ only in case share one key and the
            // later one replaces the earlier.
            items.put(id.toLowerCase(Locale.ROOT), new CustomItemDefinition(
                    addon,
                    id.toLowerCase(Locale.ROOT),
                    displayName,
                    lore,
                    material,
                    texturePath,
                    modelPath,
                    category,
                    0,
                    damage,
                    durability,
                    miningEfficiency,
                    nutrition,
                    stackConfigured,
                    stackable,
                    maxStackSize
            ));
        }
        return items;
    }

    /**
     * Keeps the size within 1..99: 0 becomes 1 and 150 becomes 99.
     */
    private int clampStackSize(int configured) {
        return Math.max(1, Math.min(99, configured));
    }

    /**
     * Builds one CustomBlockDefinition per child section of "blocks"; defaults are type
     * "mushroom", drop "minecraft:air" and hardness 1.
     */
    private Map<String, CustomBlockDefinition> readBlocks(String addon, ConfigurationSection section) {
        Map<String, CustomBlockDefinition> blocks = new LinkedHashMap<>();
        if (section == null) {
            return blocks;
        }
        for (String id : section.getKeys(false)) {
            ConfigurationSection blockSection = section.getConfigurationSection(id);
            if (blockSection == null) {
                continue;
            }
            String displayName = blockSection.getString("name", id);
            String inventoryMaterialName = blockSection.getString("inventory_material", "paper");
            // The configured inventory_material name only appears in the warning text; the
            // material itself comes from resolveBlockInventoryMaterial.
            Material inventoryMaterial = resolveBlockInventoryMaterial(inventoryMaterialName);
            if (inventoryMaterial == null) {
                plugin.getLogger().warning("Invalid inventory_material '" + inventoryMaterialName
                        + "' in addon " + addon + " block " + id);
                continue;
            }
            String type = blockSection.getString("type", "mushroom");
            String drop = blockSection.getString("drop", "minecraft:air");
            // drop_count is raised to at least 1, so 0 or a negative value yields one drop.
            int dropCount = Math.max(1, blockSection.getInt("drop_count", 1));
            int hardness = blockSection.getInt("hardness", 1);
            String texturePath = blockSection.getString("custom.texture", "");
            blocks.put(id.toLowerCase(Locale.ROOT), new CustomBlockDefinition(
                    addon,
                    id.toLowerCase(Locale.ROOT),
                    displayName,
                    inventoryMaterial,
                    type,
                    drop,
                    dropCount,
                    hardness,
                    texturePath,
                    0,
                    0
            ));
        }
        return blocks;
    }

    // The configured value is ignored; custom blocks always use brown mushroom blocks in inventories.
    private Material resolveBlockInventoryMaterial(String configured) {
        return Material.BROWN_MUSHROOM_BLOCK;
    }

    /**
     * Builds glyphs from "glyphs"; a glyph without custom.texture is skipped with a warning, and a
     * missing position defaults to 0,0.
     */
    private Map<String, GlyphDefinition> readGlyphs(String addon, ConfigurationSection section) {
        Map<String, GlyphDefinition> glyphs = new LinkedHashMap<>();
        if (section == null) {
            return glyphs;
        }

        for (String id : section.getKeys(false)) {
            ConfigurationSection glyphSection = section.getConfigurationSection(id);
            if (glyphSection == null) {
                continue;
            }
            String texturePath = glyphSection.getString("custom.texture", "");
            if (texturePath.isBlank()) {
                plugin.getLogger().warning("Missing glyph texture for addon " + addon + " glyph " + id);
                continue;
            }
            int positionX = glyphSection.getInt("position.x", 0);
            int positionY = glyphSection.getInt("position.y", 0);
            glyphs.put(id.toLowerCase(Locale.ROOT), new GlyphDefinition(
                    addon,
                    id.toLowerCase(Locale.ROOT),
                    texturePath,
                    positionX,
                    positionY
            ));
        }
        return glyphs;
    }

    /**
     * Builds furniture from "furnitures"; the placement defaults to "small-armorstand".
     */
    private Map<String, FurnitureDefinition> readFurnitures(String addon, ConfigurationSection section) {
        Map<String, FurnitureDefinition> furnitures = new LinkedHashMap<>();
        if (section == null) {
            return furnitures;
        }

        for (String id : section.getKeys(false)) {
            ConfigurationSection furnitureSection = section.getConfigurationSection(id);
            if (furnitureSection == null) {
                continue;
            }
            String displayName = furnitureSection.getString("name", id);
            List<String> lore = readLore(furnitureSection.getStringList("lore"), addon, id);
            String modelPath = furnitureSection.getString("custom.model", "");
            String placement = furnitureSection.getString("custom.placement", "small-armorstand");

            // The extension check ignores case, so "Chair.BBMODEL" is accepted, while a blank
            // model or any other file type skips the entry.
            if (modelPath.isBlank() || !modelPath.toLowerCase(Locale.ROOT).endsWith(".bbmodel")) {
                plugin.getLogger().warning("Furniture model must be a .bbmodel file for addon " + addon + " furniture " + id);
                continue;
            }

            furnitures.put(id.toLowerCase(Locale.ROOT), new FurnitureDefinition(
                    addon,
                    id.toLowerCase(Locale.ROOT),
                    displayName,
                    lore,
                    modelPath,
                    placement,
                    0
            ));
        }
        return furnitures;
    }

    /**
     * Builds entities from the section loadAddons picked; an entry is skipped when its model is
     * not a .bbmodel file or its base mob is rejected by parseBaseMob.
     */
    private Map<String, CustomEntityDefinition> readEntities(String addon, ConfigurationSection section) {
        Map<String, CustomEntityDefinition> entities = new LinkedHashMap<>();
        if (section == null) {
            return entities;
        }

        for (String id : section.getKeys(false)) {
            ConfigurationSection entitySection = section.getConfigurationSection(id);
            if (entitySection == null) {
                continue;
            }
            String modelPath = entitySection.getString("custom.model", "");
            if (modelPath.isBlank() || !modelPath.toLowerCase(Locale.ROOT).endsWith(".bbmodel")) {
                plugin.getLogger().warning("Entity model must be a .bbmodel file for addon " + addon + " entity " + id);
                continue;
            }

            // Both properties default to true when absent.
            boolean sunBurn = entitySection.getBoolean("properties.sun-burn", true);
            boolean fallDamage = entitySection.getBoolean("properties.fall-damage", true);
            String baseMobName = entitySection.getString("custom.base-mob", "zombie");
            EntityType baseMob = parseBaseMob(addon, id, baseMobName);
            if (baseMob == null) {
                continue;
            }

            ConfigurationSection spawnEggSection = entitySection.getConfigurationSection("spawn_egg");
            // Without a spawn_egg section or name, the egg is named from the id as written, so id
            // "Goblin" gives "&fGoblin Spawn Egg" even though the map key is "goblin".
            String spawnEggName = spawnEggSection == null ? "&f" + id + " Spawn Egg" : spawnEggSection.getString("name", "&f" + id + " Spawn Egg");
            List<String> spawnEggLore = spawnEggSection == null ? List.of() : readLore(spawnEggSection.getStringList("lore"), addon, id + " spawn egg");
            String spawnEggTexture = spawnEggSection == null ? "" : spawnEggSection.getString("custom.texture", "");

            entities.put(id.toLowerCase(Locale.ROOT), new CustomEntityDefinition(
                    addon,
                    id.toLowerCase(Locale.ROOT),
                    sunBurn,
                    fallDamage,
                    modelPath,
                    baseMob,
                    spawnEggName,
                    spawnEggLore,
                    spawnEggTexture,
                    0
            ));
        }
        return entities;
    }

    /**
     * Upper-cases the name and turns "-" into "_", so "cave-spider" becomes CAVE_SPIDER. A name
     * that matches no EntityType, or a type that cannot be spawned, logs a warning and returns
     * null.
     */
    private EntityType parseBaseMob(String addon, String id, String configured) {
        String normalized = configured == null ? "ZOMBIE" : configured.toUpperCase(Locale.ROOT).replace('-', '_');
        EntityType type;
        try {
            type = EntityType.valueOf(normalized);
        } catch (IllegalArgumentException exception) {
            plugin.getLogger().warning("Invalid base-mob '" + configured + "' in addon " + addon + " entity " + id);
            return null;
        }
        if (!type.isSpawnable()) {
            plugin.getLogger().warning("base-mob must be spawnable in addon " + addon + " entity " + id + ": " + configured);
            return null;
        }
        return type;
    }

    /**
     * Accepts two layouts. When the section has neither a "pattern" list nor an "output" key, each
     * child section is its own recipe, keyed by its lower-cased id. Otherwise the section itself
     * is one recipe.
     */
    private Map<String, CustomRecipeDefinition> readRecipes(String addon, ConfigurationSection section) {
        Map<String, CustomRecipeDefinition> recipes = new LinkedHashMap<>();
        if (section == null) {
            return recipes;
        }

        // Child recipes that fail readRecipe are left out, and the other recipes in the addon
        // still load.
        if (!section.isList("pattern") && !section.contains("output")) {
            for (String id : section.getKeys(false)) {
                ConfigurationSection recipeSection = section.getConfigurationSection(id);
                if (recipeSection == null) {
                    continue;
                }
                CustomRecipeDefinition recipe = readRecipe(addon, id, recipeSection);
                if (recipe != null) {
                    recipes.put(recipe.id(), recipe);
                }
            }
            return recipes;
        }

        // A single inline recipe always gets the id "recipe".
        CustomRecipeDefinition recipe = readRecipe(addon, "recipe", section);
        if (recipe != null) {
            recipes.put(recipe.id(), recipe);
        }
        return recipes;
    }

    /**
     * Configured entries are read first, then the addon's sounds folder is scanned. Because the
     * scan skips ids already present, a configured sound keeps its entry over a scanned file that
     * yields the same id.
     */
    private Map<String, SoundDefinition> readSounds(String addon, File addonDir, ConfigurationSection section) {
        Map<String, SoundDefinition> sounds = new LinkedHashMap<>();
        if (section != null) {
            for (String id : section.getKeys(false)) {
                ConfigurationSection soundSection = section.getConfigurationSection(id);
                if (soundSection == null) {
                    continue;
                }
                String soundPath = soundSection.getString("custom.sound", "");
                if (soundPath.isBlank()) {
                    plugin.getLogger().warning("Missing custom.sound for addon " + addon + " sound " + id);
                    continue;
                }
                // The ".ogg" check ignores case; a blank path or any other extension skips the
                // entry with a warning.
                if (!soundPath.toLowerCase(Locale.ROOT).endsWith(".ogg")) {
                    plugin.getLogger().warning("Sound must be a .ogg file for addon " + addon + " sound " + id + ": " + soundPath);
                    continue;
                }
                sounds.put(id.toLowerCase(Locale.ROOT),
                        new SoundDefinition(addon, id.toLowerCase(Locale.ROOT), soundPath));
            }
        }

        File soundsFolder = new File(addonDir, "sounds");
        if (!soundsFolder.isDirectory()) {
            return sounds;
        }
        // try-with-resources closes the stream from Files.walk, which holds open directory handles
        // until it is closed.
        try (Stream<Path> files = Files.walk(soundsFolder.toPath())) {
            files.filter(Files::isRegularFile)
                    .filter(path -> path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".ogg"))
                    .forEach(path -> {
                        // Backslashes become "/" so Windows paths give the same ids and stored
                        // paths as other systems.
                        String relative = soundsFolder.toPath().relativize(path).toString().replace('\\', '/');
                        // The id comes from the relative path without its extension, passed
                        // through TextUtil.normalizeId, with any remaining "/" turned into "_".
                        String id = TextUtil.normalizeId(TextUtil.stripExtension(relative)).replace("/", "_");
                        // Among scanned files that map to the same id, the first one the walk
                        // reaches is kept.
                        if (id.isBlank() || sounds.containsKey(id)) {
                            return;
                        }
                        // The stored path is relative to the addon folder, with "sounds/" put back
                        // in front of the path inside that folder.
                        sounds.put(id, new SoundDefinition(addon, id, "sounds/" + relative));
                    });
        } catch (IOException exception) {
            // A scan failure keeps whatever sounds were already collected instead of dropping
            // them.
            plugin.getLogger().warning("Could not scan sounds folder for addon " + addon + ": " + exception.getMessage());
        }
        return sounds;
    }

    /**
     * Returns null, after a warning, when the pattern list is empty or the output is blank.
     * Pattern and output are both required, but ingredients may be empty.
     */
    private CustomRecipeDefinition readRecipe(String addon, String id, ConfigurationSection section) {
        List<String> pattern = section.getStringList("pattern");
        if (pattern.isEmpty()) {
            plugin.getLogger().warning("Recipe missing pattern in addon " + addon + " recipe " + id);
            return null;
        }
        Map<Character, String> ingredients = new LinkedHashMap<>();
        // Only one-character keys count as ingredients, which excludes "pattern" and "output".
        // Lines like "I=iron_ingot", after the shorthand rewrite, land here.
        for (String key : section.getKeys(false)) {
            if (key.length() == 1) {
                ingredients.put(key.charAt(0), section.getString(key, "NOTHING"));
            }
        }
        ConfigurationSection ingredientSection = section.getConfigurationSection("ingredients");
        if (ingredientSection != null) {
            // Keys under "ingredients" are read after the top-level ones, so the same character
            // defined in both places takes the "ingredients" value.
            for (String key : ingredientSection.getKeys(false)) {
                if (key.length() == 1) {
                    ingredients.put(key.charAt(0), ingredientSection.getString(key, "NOTHING"));
                }
            }
        }
        String output = section.getString("output", "");
        if (output.isBlank()) {
            plugin.getLogger().warning("Recipe missing output in addon " + addon + " recipe " + id);
            return null;
        }
        // Map.copyOf does not keep insertion order. The output id is lower-cased, and output-count
        // is raised to at least 1.
        return new CustomRecipeDefinition(
                addon,
                id.toLowerCase(Locale.ROOT),
                Map.copyOf(ingredients),
                List.copyOf(pattern),
                output.toLowerCase(Locale.ROOT),
                Math.max(1, section.getInt("output-count", 1))
        );
    }

    /**
     * Keeps at most 20 lines: 25 configured lines log one warning and keep the first 20. Null or
     * empty input gives an empty list.
     */
    private List<String> readLore(List<String> configuredLore, String addon, String id) {
        if (configuredLore == null || configuredLore.isEmpty()) {
            return List.of();
        }
        int max = 20;
        if (configuredLore.size() > max) {
            plugin.getLogger().warning("Lore too long (max 20) for addon " + addon + " item " + id + ". Trimming extra lines.");
        }
        return List.copyOf(configuredLore.subList(0, Math.min(max, configuredLore.size())));
    }

    /**
     * Checks in a fixed order: an explicit type of food, sword or tool, then a nutrition key, then
     * a damage key or a material ending in _SWORD, then a mining_efficiency key or a tool word in
     * the material name. Otherwise the item is ITEM. Because presence is tested and not value,
     * damage: 0 still makes a SWORD, and a DIAMOND_SWORD base with a nutrition key is FOOD.
     */
    private ItemCategory detectCategory(ConfigurationSection itemSection, Material material) {
        String explicitType = itemSection.getString("type", "").toLowerCase(Locale.ROOT);
        if (explicitType.equals("food")) {
            return ItemCategory.FOOD;
        }
        if (explicitType.equals("sword")) {
            return ItemCategory.SWORD;
        }
        if (explicitType.equals("tool")) {
            return ItemCategory.TOOL;
        }
        if (itemSection.contains("nutrition")) {
            return ItemCategory.FOOD;
        }
        if (itemSection.contains("damage") || material.name().endsWith("_SWORD")) {
            return ItemCategory.SWORD;
        }
        // "AXE" also matches every PICKAXE material, so either check alone would catch pickaxes;
        // an IRON_PICKAXE base with no extra keys becomes TOOL.
        if (itemSection.contains("mining_efficiency")
                || material.name().contains("PICKAXE")
                || material.name().contains("AXE")
                || material.name().contains("SHOVEL")
                || material.name().contains("HOE")) {
            return ItemCategory.TOOL;
        }
        return ItemCategory.ITEM;
    }

}
