package hu.eldalio.shard.entity;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joml.Vector3f;

/**
 * Splits a Blockbench model into the parts CustomEntityManager poses. The pack generator builds
 * the part models from split(), so part indices always match between server and pack.
 */
public final class BlockbenchEntityModelParser {
    private BlockbenchEntityModelParser() {
    }

    public static List<EntityModelPart> parse(Path file) throws IOException {
        return split(read(file)).stream().map(PartElements::part).toList();
    }

    public static JsonObject read(Path file) throws IOException {
        return JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /**
     * One part per group that directly holds cubes, depth-first in outliner order; the cubes
     * outside any group come last as one static part with a blank bone id.
     */
    public static List<PartElements> split(JsonObject model) {
        // Only cubes have from/to; locators and meshes cannot become Java model elements.
        Map<String, JsonObject> cubes = new HashMap<>();
        for (JsonElement element : model.getAsJsonArray("elements")) {
            if (element.getAsJsonObject().has("from")) {
                cubes.put(element.getAsJsonObject().get("uuid").getAsString(), element.getAsJsonObject());
            }
        }
        List<PartElements> parts = new ArrayList<>();
        List<JsonObject> loose = new ArrayList<>();
        Vector3f centre = feetCentre(model);
        for (JsonElement node : model.getAsJsonArray("outliner")) {
            if (node.isJsonObject()) {
                walk(node.getAsJsonObject(), List.of(), cubes, centre, parts);
            } else if (cubes.containsKey(node.getAsString())) {
                loose.add(cubes.get(node.getAsString()));
            }
        }
        if (!loose.isEmpty()) {
            parts.add(new PartElements(new EntityModelPart(parts.size(), "", 0.0F, 0.0F, 0.0F), loose));
        }
        return parts;
    }

    private static void walk(JsonObject group, List<EntityModelBone> parents, Map<String, JsonObject> cubes, Vector3f centre, List<PartElements> parts) {
        String name = group.get("name").getAsString();
        Vector3f origin = vector(group, "origin").sub(centre).div(16.0F);
        List<EntityModelBone> chain = new ArrayList<>(parents);
        // The uuid keys this group's animator in the model's animations.
        chain.add(new EntityModelBone(name, group.get("uuid").getAsString(), origin.x, origin.y, origin.z));
        List<JsonObject> elements = new ArrayList<>();
        for (JsonElement child : group.getAsJsonArray("children")) {
            if (child.isJsonPrimitive() && cubes.containsKey(child.getAsString())) {
                elements.add(cubes.get(child.getAsString()));
            }
        }
        if (!elements.isEmpty()) {
            parts.add(new PartElements(new EntityModelPart(parts.size(), name, chain, origin.x, origin.y, origin.z), elements));
        }
        for (JsonElement child : group.getAsJsonArray("children")) {
            if (child.isJsonObject()) {
                walk(child.getAsJsonObject(), chain, cubes, centre, parts);
            }
        }
    }

    /**
     * The model's feet centre in pixels: java_block models put it at (8, 0, 8), every other
     * format at the origin.
     */
    public static Vector3f feetCentre(JsonObject model) {
        JsonObject meta = model.getAsJsonObject("meta");
        boolean javaBlock = meta != null && meta.has("model_format") && meta.get("model_format").getAsString().equals("java_block");
        return javaBlock ? new Vector3f(8.0F, 0.0F, 8.0F) : new Vector3f();
    }

    /**
     * Reads a three-number array; a missing one reads as zero.
     */
    public static Vector3f vector(JsonObject object, String key) {
        JsonArray array = object.getAsJsonArray(key);
        return array == null ? new Vector3f() : new Vector3f(array.get(0).getAsFloat(), array.get(1).getAsFloat(), array.get(2).getAsFloat());
    }

    /**
     * A part and the Blockbench element objects it holds, in model pixels.
     */
    public record PartElements(EntityModelPart part, List<JsonObject> elements) {
    }
}
