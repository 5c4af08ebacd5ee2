package hu.eldalio.shard.furniture;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import hu.eldalio.shard.entity.BlockbenchEntityModelParser;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.joml.Vector3f;

/**
 * Reads the part layout of a Blockbench furniture model: one part per top-level group, in
 * outliner order, then one for the elements outside any group.
 */
public final class BlockbenchFurnitureParser {
    private BlockbenchFurnitureParser() {
    }

    public static List<FurnitureModelPart> parse(Path file) throws IOException {
        List<FurnitureModelPart> parts = new ArrayList<>();
        boolean loose = false;
        for (JsonElement node : BlockbenchEntityModelParser.read(file).getAsJsonArray("outliner")) {
            if (!node.isJsonObject()) {
                loose = true;
                continue;
            }
            JsonObject group = node.getAsJsonObject();
            // Origins are in pixels, 16 to a block; rotations stay in degrees.
            Vector3f origin = BlockbenchEntityModelParser.vector(group, "origin").div(16.0F);
            Vector3f rotation = BlockbenchEntityModelParser.vector(group, "rotation");
            parts.add(new FurnitureModelPart(parts.size(), origin.x, origin.y, origin.z, 1.0F, 1.0F, 1.0F, rotation.x, rotation.y, rotation.z));
        }
        if (loose) {
            parts.add(new FurnitureModelPart(parts.size(), 0.0F, 0.0F, 0.0F, 1.0F, 1.0F, 1.0F, 0.0F, 0.0F, 0.0F));
        }
        return parts;
    }
}
