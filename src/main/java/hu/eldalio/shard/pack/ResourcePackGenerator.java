package hu.eldalio.shard.pack;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import hu.eldalio.shard.Shard;
import hu.eldalio.shard.addon.model.AddonDefinition;
import hu.eldalio.shard.addon.model.CustomBlockDefinition;
import hu.eldalio.shard.addon.model.CustomEntityDefinition;
import hu.eldalio.shard.addon.model.CustomItemDefinition;
import hu.eldalio.shard.addon.model.FurnitureDefinition;
import hu.eldalio.shard.addon.model.ItemCategory;
import hu.eldalio.shard.addon.model.SoundDefinition;
import hu.eldalio.shard.block.MushroomBlockStateUtil;
import hu.eldalio.shard.config.ShardSettings;
import hu.eldalio.shard.entity.BlockbenchEntityModelParser;
import hu.eldalio.shard.entity.EntityModelPart;
import hu.eldalio.shard.glyph.GlyphManager;
import hu.eldalio.shard.item.CustomItemRegistry;
import hu.eldalio.shard.util.TextUtil;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.bukkit.Material;
import org.joml.Vector3f;

/**
 * Builds the resource pack zip. Every asset sits at the key the rest of the plug-in hands to
 * clients: item models at "<kind>/<addon>/<id>" in the plug-in's namespace, sound events from
 * SoundRegistry.eventName and glyph characters from GlyphManager.
 */
public final class ResourcePackGenerator {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private final Shard plugin;
    private final ShardSettings settings;
    private final String namespace;

    public ResourcePackGenerator(Shard plugin, ShardSettings settings) {
        this.plugin = plugin;
        this.settings = settings;
        this.namespace = plugin.getName().toLowerCase(Locale.ROOT);
    }

    /**
     * The zip is written beside the target and then moved over it, so a pack being served is
     * replaced in one step. The addons are read through the registries built from them.
     */
    public PackGenerationResult generate(List<AddonDefinition> addons, CustomItemRegistry registry) throws IOException {
        // Entries are collected by path first, so a file two definitions share is written once.
        Map<String, byte[]> files = new LinkedHashMap<>();
        json(files, "pack.mcmeta", Map.of("pack", Map.of("pack_format", settings.packFormat(), "description", settings.packDescription())));
        // Material -> model data -> model, sorted by threshold for range_dispatch.
        Map<Material, Map<Integer, String>> modelData = new LinkedHashMap<>();

        for (CustomItemDefinition item : registry.itemDefinitions()) {
            String path = "item/" + key(item.addonName(), item.id());
            copy(files, asset("textures", path + ".png"), item.addonName(), item.texturePath(), "textures");
            boolean handheld = item.category() == ItemCategory.TOOL || item.category() == ItemCategory.SWORD;
            Object model = layer0(handheld ? "minecraft:item/handheld" : "minecraft:item/generated", ref(path));
            Path custom = item.modelPath().isBlank() ? null : resolve(item.addonName(), item.modelPath(), "models");
            if (custom != null) {
                JsonObject json = BlockbenchEntityModelParser.read(custom);
                if (json.has("textures")) {
                    json.getAsJsonObject("textures").entrySet().forEach(entry -> entry.setValue(new JsonPrimitive(ref(path))));
                }
                model = json;
            }
            model(files, path, model);
            modelData.computeIfAbsent(item.baseMaterial(), ignored -> new TreeMap<>()).put(item.customModelData(), ref(path));
        }

        Map<String, Object> variants = new LinkedHashMap<>();
        for (String variant : MushroomBlockStateUtil.allVariantKeys()) {
            variants.put(variant, Map.of("model", "minecraft:block/brown_mushroom_block"));
        }
        for (CustomBlockDefinition block : registry.blockDefinitions()) {
            String path = "block/" + key(block.addonName(), block.id());
            copy(files, asset("textures", path + ".png"), block.addonName(), block.texturePath(), "textures");
            model(files, path, Map.of("parent", "minecraft:block/cube_all", "textures", Map.of("all", ref(path))));
            variants.put(MushroomBlockStateUtil.variantKey(block.blockState()), Map.of("model", ref(path)));
            modelData.computeIfAbsent(block.inventoryMaterial(), ignored -> new TreeMap<>()).put(block.customModelData(), ref(path));
        }
        // Without custom blocks the vanilla mushroom block states are left alone.
        if (!registry.blockDefinitions().isEmpty()) {
            json(files, "assets/minecraft/blockstates/brown_mushroom_block.json", Map.of("variants", variants));
        }

        for (Map.Entry<Material, Map<Integer, String>> entry : modelData.entrySet()) {
            String name = entry.getKey().name().toLowerCase(Locale.ROOT);
            List<Object> entries = new ArrayList<>();
            entry.getValue().forEach((data, model) -> entries.add(Map.of("threshold", (float) data, "model", modelRef(model))));
            json(files, "assets/minecraft/items/" + name + ".json", Map.of("model", Map.of(
                    "type", "minecraft:range_dispatch",
                    "property", "minecraft:custom_model_data",
                    "index", 0,
                    "entries", entries,
                    "fallback", modelRef((entry.getKey().isBlock() ? "minecraft:block/" : "minecraft:item/") + name))));
        }

        for (FurnitureDefinition furniture : registry.furnitureDefinitions()) {
            String path = "furniture/" + key(furniture.addonName(), furniture.id());
            convert(files, furniture.addonName(), furniture.modelPath(), path, path, false);
            // The placed display sits 0.5 blocks up under ItemDisplayTransform.NONE, which centres
            // the model's (8, 8, 8) on the display, so model y=0 already rests on the block and
            // the placed display can show the inventory model unchanged.
            itemModel(files, path + "_placed", ref(path));
        }

        for (CustomEntityDefinition entity : registry.entityDefinitions()) {
            String path = "entity/" + key(entity.addonName(), entity.id());
            byte[] egg = entity.spawnEggTexturePath().isBlank() ? null
                    : copy(files, asset("textures", path + ".png"), entity.addonName(), entity.spawnEggTexturePath(), "textures");
            if (egg != null) {
                model(files, path, layer0("minecraft:item/generated", ref(path)));
            } else {
                itemModel(files, path, "minecraft:item/" + registry.spawnEggMaterial(entity).name().toLowerCase(Locale.ROOT));
            }
            convert(files, entity.addonName(), entity.modelPath(), path, path + "_model", true);
        }

        List<Object> providers = new ArrayList<>();
        for (GlyphManager.GlyphEntry glyph : plugin.getGlyphManager().entries()) {
            String path = "glyph/" + glyph.addonPath() + "/" + TextUtil.normalizeId(glyph.definition().id());
            byte[] png = copy(files, asset("textures", path + ".png"), glyph.definition().addonName(), glyph.definition().texturePath(), "textures");
            if (png != null) {
                // A PNG's pixel height is the big-endian int at byte 20, inside the IHDR chunk.
                int height = ByteBuffer.wrap(png).getInt(20);
                providers.add(Map.of("type", "bitmap", "file", ref(path) + ".png", "height", height,
                        "ascent", Math.min(glyph.definition().positionY(), height), "chars", List.of(String.valueOf(glyph.character()))));
            }
        }
        providers.add(Map.of("type", "space", "advances", plugin.getGlyphManager().spaceAdvances()));
        json(files, "assets/minecraft/font/default.json", Map.of("providers", providers));

        Map<String, Object> sounds = new LinkedHashMap<>();
        for (SoundDefinition sound : plugin.getSoundRegistry().sounds()) {
            String file = TextUtil.sanitizeResourcePath(sound.soundPath());
            String name = key(sound.addonName(), TextUtil.stripExtension(file.substring(file.lastIndexOf('/') + 1)));
            if (copy(files, asset("sounds", name + ".ogg"), sound.addonName(), sound.soundPath(), "sounds") != null) {
                String event = plugin.getSoundRegistry().eventName(sound);
                sounds.put(event.substring(event.indexOf(':') + 1), Map.of("sounds", List.of(Map.of("name", ref(name)))));
            }
        }
        json(files, "assets/" + namespace + "/sounds.json", sounds);

        File target = new File(plugin.getGeneratedPackFolder(), settings.packFileName());
        Path temp = target.toPath().resolveSibling(settings.packFileName() + ".tmp");
        MessageDigest sha1;
        try {
            sha1 = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-1 digest unavailable", exception);
        }
        try {
            try (ZipOutputStream zip = new ZipOutputStream(new DigestOutputStream(Files.newOutputStream(temp), sha1))) {
                for (Map.Entry<String, byte[]> file : files.entrySet()) {
                    zip.putNextEntry(new ZipEntry(file.getKey()));
                    zip.write(file.getValue());
                    zip.closeEntry();
                }
            }
            Files.move(temp, target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } finally {
            Files.deleteIfExists(temp);
        }
        return new PackGenerationResult(target, HexFormat.of().formatHex(sha1.digest()));
    }

    /**
     * Converts a .bbmodel: its textures to textures/<path>/<n>.png, all its cubes to the model
     * <whole>, and with parts one model <path>/part_<n> per part of the entity split.
     */
    private void convert(Map<String, byte[]> files, String addonName, String file, String path, String whole, boolean parts) throws IOException {
        Path source = resolve(addonName, file, "models");
        if (source == null) {
            return;
        }
        JsonObject bbmodel = BlockbenchEntityModelParser.read(source);
        Map<String, String> textures = new LinkedHashMap<>();
        JsonArray list = bbmodel.has("textures") ? bbmodel.getAsJsonArray("textures") : new JsonArray();
        for (int i = 0; i < list.size(); i++) {
            JsonObject texture = list.get(i).getAsJsonObject();
            String data = texture.has("source") ? texture.get("source").getAsString() : "";
            String target = asset("textures", path + "/" + i + ".png");
            if (data.startsWith("data:")) {
                files.put(target, Base64.getDecoder().decode(data.substring(data.indexOf(',') + 1)));
            } else if (copy(files, target, addonName, texture.has("path") ? texture.get("path").getAsString() : "", "textures") == null) {
                continue;
            }
            textures.put(String.valueOf(i), ref(path + "/" + i));
        }

        List<BlockbenchEntityModelParser.PartElements> split = BlockbenchEntityModelParser.split(bbmodel);
        Vector3f centre = BlockbenchEntityModelParser.feetCentre(bbmodel);
        // Whole-model displays are lifted 0.5 blocks, so the feet go to Java y=0 and the feet
        // centre to x=z=8.
        List<JsonObject> all = split.stream().flatMap(part -> part.elements().stream()).toList();
        model(files, whole, javaModel(bbmodel, all, textures, new Vector3f(8.0F, 0.0F, 8.0F).sub(centre)));
        for (BlockbenchEntityModelParser.PartElements part : parts ? split : List.<BlockbenchEntityModelParser.PartElements>of()) {
            // A part display stands at its translation, where NONE puts Java (8, 8, 8), so the
            // part's pivot goes there.
            EntityModelPart pose = part.part();
            Vector3f offset = new Vector3f(8.0F, 8.0F, 8.0F).sub(centre)
                    .sub(pose.translationX() * 16.0F, pose.translationY() * 16.0F, pose.translationZ() * 16.0F);
            model(files, path + "/part_" + pose.index(), javaModel(bbmodel, part.elements(), textures, offset));
        }
    }

    /**
     * Java models allow one rotation axis in 22.5 degree steps from -45 to 45, so the strongest
     * axis is kept and snapped. UVs are rescaled from the model's texture resolution to 0-16.
     */
    private Map<String, Object> javaModel(JsonObject bbmodel, List<JsonObject> elements, Map<String, String> textures, Vector3f offset) {
        JsonObject resolution = bbmodel.getAsJsonObject("resolution");
        float u = resolution == null ? 1.0F : 16.0F / resolution.get("width").getAsFloat();
        float v = resolution == null ? 1.0F : 16.0F / resolution.get("height").getAsFloat();
        List<Object> converted = new ArrayList<>();
        for (JsonObject element : elements) {
            Vector3f rotation = BlockbenchEntityModelParser.vector(element, "rotation");
            int axis = new Vector3f(rotation).absolute().maxComponent();
            float angle = Math.max(-45.0F, Math.min(45.0F, Math.round(rotation.get(axis) / 22.5F) * 22.5F));
            Map<String, Object> faces = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject("faces").entrySet()) {
                JsonObject face = entry.getValue().getAsJsonObject();
                // Faces without a texture are not drawn.
                if (!(face.get("texture") instanceof JsonPrimitive texture)) {
                    continue;
                }
                JsonArray uv = face.getAsJsonArray("uv");
                Map<String, Object> java = new LinkedHashMap<>();
                java.put("uv", List.of(uv.get(0).getAsFloat() * u, uv.get(1).getAsFloat() * v, uv.get(2).getAsFloat() * u, uv.get(3).getAsFloat() * v));
                java.put("texture", "#" + texture.getAsString());
                if (face.has("rotation")) {
                    java.put("rotation", face.get("rotation"));
                }
                faces.put(entry.getKey(), java);
            }
            converted.add(Map.of(
                    "from", xyz(BlockbenchEntityModelParser.vector(element, "from").add(offset)),
                    "to", xyz(BlockbenchEntityModelParser.vector(element, "to").add(offset)),
                    "rotation", Map.of("angle", angle, "axis", String.valueOf("xyz".charAt(axis)),
                            "origin", xyz(BlockbenchEntityModelParser.vector(element, "origin").add(offset))),
                    "faces", faces));
        }
        Map<String, Object> model = new LinkedHashMap<>();
        model.put("textures", textures);
        model.put("elements", converted);
        // Blockbench keeps the item display transforms in the same shape Java models use.
        if (bbmodel.has("display")) {
            model.put("display", bbmodel.get("display"));
        }
        return model;
    }

    /**
     * Writes models/<path>.json and the item model definition items/<path>.json naming it.
     */
    private void model(Map<String, byte[]> files, String path, Object model) {
        json(files, asset("models", path + ".json"), model);
        itemModel(files, path, ref(path));
    }

    private void itemModel(Map<String, byte[]> files, String path, String model) {
        json(files, asset("items", path + ".json"), Map.of("model", modelRef(model)));
    }

    private void json(Map<String, byte[]> files, String path, Object json) {
        files.put(path, GSON.toJson(json).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Copies an addon file into the pack and returns its bytes, or null when the addon lacks it.
     */
    private byte[] copy(Map<String, byte[]> files, String path, String addonName, String file, String folder) throws IOException {
        Path source = resolve(addonName, file, folder);
        if (source == null) {
            return null;
        }
        byte[] bytes = Files.readAllBytes(source);
        files.put(path, bytes);
        return bytes;
    }

    /**
     * Looks the file up in the addon's folder as given, then under the given subfolder, like the
     * model lookups elsewhere. A missing file is logged and gives null, so it is left out.
     */
    private Path resolve(String addonName, String file, String folder) {
        Path addonFolder = plugin.findAddonFolder(addonName).toPath();
        String relative = TextUtil.sanitizeResourcePath(file);
        for (Path candidate : List.of(addonFolder.resolve(relative), addonFolder.resolve(folder).resolve(relative))) {
            if (Files.isRegularFile(candidate)) {
                return candidate;
            }
        }
        plugin.getLogger().warning("Missing file for addon " + addonName + ", left out of the pack: " + file);
        return null;
    }

    private static Map<String, Object> layer0(String parent, String texture) {
        return Map.of("parent", parent, "textures", Map.of("layer0", texture));
    }

    private static Map<String, Object> modelRef(String model) {
        return Map.of("type", "minecraft:model", "model", model);
    }

    private static List<Float> xyz(Vector3f vector) {
        return List.of(vector.x, vector.y, vector.z);
    }

    /**
     * "<addon>/<id>" as CustomItemRegistry builds its model keys: the addon is one path segment.
     */
    private static String key(String addonName, String id) {
        return TextUtil.normalizeId(addonName).replace("/", "_") + "/" + TextUtil.normalizeId(id);
    }

    private String asset(String folder, String path) {
        return "assets/" + namespace + "/" + folder + "/" + path;
    }

    private String ref(String path) {
        return namespace + ":" + path;
    }
}
