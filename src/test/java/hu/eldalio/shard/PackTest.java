/*
 * Checks how resource packs are built, served over the plugin's web server and sent to players.
 * After "shard pack generate", the zip in the data folder is compared with what was sent and
 * served: the URL and hash a player recorded, and the bytes returned over HTTP. Other tests cover
 * delivery timing on join and the case with no URL. The last test reads every zip entry into
 * memory and, through the json helper, checks the model, texture, blockstate, item, font and sound
 * files the plugin refers to.
 */
package hu.eldalio.shard;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;


import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class PackTest extends ShardTestBase {
    /**
     * Group 1 captures the pack URL and group 2 the SHA-1 hex that a test player records when a
     * pack is sent to it.
     */
    private static final Pattern SENT = Pattern.compile("resource pack (\\S+) sha1 (\\S+)");

    @Test
    void packGenerateBuildsServesAndAppliesThePack() throws Exception {
        int port = usePackServer();
        List<String> out = run(server.getConsole(), "shard pack generate");
        // Steve is the only player online, hence 1 player.
        assertEquals(List.of("[Shard] Resource pack generated: shard-resourcepack.zip", "[Shard] Resource pack sent to 1 player(s)."), out);

        // The pack message must be the last line Steve received.
        Matcher sent = SENT.matcher(steve.getReceived().get(steve.getReceived().size() - 1));
        assertTrue(sent.matches(), steve.getReceived().toString());
        // The URL is the loopback bind address and port followed by a 32-hex-character path
        // segment before the file name.
        assertTrue(sent.group(1).matches("http://127\\.0\\.0\\.1:" + port + "/[0-9a-f]{32}/shard-resourcepack\\.zip"), sent.group(1));
        byte[] zip = Files.readAllBytes(data("generated-pack/shard-resourcepack.zip").toPath());
        // The lowercase hex SHA-1 of the zip on disk must equal the hash that was sent, so clients
        // check the same file that is served.
        assertEquals(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(zip)), sent.group(2));

        HttpClient client = HttpClient.newHttpClient();
        HttpResponse<byte[]> served = client.send(HttpRequest.newBuilder(URI.create(sent.group(1))).build(), HttpResponse.BodyHandlers.ofByteArray());
        assertEquals(200, served.statusCode());
        assertArrayEquals(zip, served.body());
        // The file name without the hex segment gets 404.
        URI wrong = URI.create("http://127.0.0.1:" + port + "/shard-resourcepack.zip");
        assertEquals(404, client.send(HttpRequest.newBuilder(wrong).build(), HttpResponse.BodyHandlers.discarding()).statusCode());
    }

    @Test
    void withoutServerOrUrlThePackIsWrittenButNotSent() throws IOException {
        // With the web server off and no public-url set, there is no URL to send.
        configure("pack.server.enabled", false);
        List<String> out = run(server.getConsole(), "shard pack generate");
        assertEquals("[Shard] No resource pack URL: enable pack.server.enabled or set pack.server.public-url.", out.get(1));
        assertTrue(data("generated-pack/shard-resourcepack.zip").isFile());
        assertTrue(steve.getReceived().stream().noneMatch(line -> line.startsWith("resource pack")));
    }

    @Test
    void joiningPlayersGetTheLatestPackAfterFortyTicks() throws IOException {
        usePackServer();
        run(server.getConsole(), "shard pack generate");
        Player alex = server.join("Alex");
        // No pack arrives within 39 ticks of joining; the 40th tick sends it.
        for (int tick = 0; tick < 39; tick++) {
            server.tick();
        }
        assertTrue(alex.getReceived().isEmpty(), alex.getReceived().toString());
        server.tick();
        assertTrue(alex.getReceived().get(0).startsWith("resource pack http://127.0.0.1:"), alex.getReceived().toString());

        // After auto-apply-pack is turned off and reloaded, a new player gets nothing, even after
        // 60 ticks.
        configure("auto-apply-pack", false);
        run(server.getConsole(), "shard reload");
        Player bob = server.join("Bob");
        for (int tick = 0; tick < 60; tick++) {
            server.tick();
        }
        assertTrue(bob.getReceived().isEmpty());
    }

    /** Every kind of addon content lands at the key the plug-in hands clients, and nothing it names is missing. */
    @Test
    void generatedPackLayout() throws IOException {
        // The broken addon names a texture that does not exist; generation still finishes, logs
        // the path and leaves it out.
        File addon = data("addons/broken");
        addon.mkdirs();
        Files.writeString(new File(addon, "config.yml").toPath(), "items:\n  ghost:\n    custom:\n      texture: textures/nope.png\n");
        configure("pack.server.enabled", false);
        run(server.getConsole(), "shard pack generate");
        assertTrue(logs.contains("Missing file for addon broken, left out of the pack: textures/nope.png"), logs.toString());

        Map<String, byte[]> zip = new HashMap<>();
        try (ZipFile file = new ZipFile(data("generated-pack/shard-resourcepack.zip"))) {
            for (ZipEntry entry : java.util.Collections.list(file.entries())) {
                zip.put(entry.getName(), file.getInputStream(entry).readAllBytes());
            }
        }
        assertEquals(75, json(zip, "pack.mcmeta").getAsJsonObject("pack").get("pack_format").getAsInt());
        for (String path : List.of("item/test/test_item", "item/test/test_sword", "item/test/test_pickaxe", "item/test/test_food",
                "item/test/test_model", "block/test/test_block", "furniture/test/test_furniture", "furniture/test/test_furniture_placed",
                "entity/test/test_entity", "entity/test/test_entity_model", "entity/test/test_entity/part_0",
                "entity/test/test_entity/part_1")) {
            // Only models in the shard namespace are followed; substring(6) drops "shard:", so
            // "shard:item/test/test_sword" is read from
            // assets/shard/models/item/test/test_sword.json.
            String model = json(zip, "assets/shard/items/" + path + ".json").getAsJsonObject("model").get("model").getAsString();
            if (model.startsWith("shard:")) {
                JsonObject textures = json(zip, "assets/shard/models/" + model.substring(6) + ".json").getAsJsonObject("textures");
                for (Map.Entry<String, JsonElement> texture : textures.entrySet()) {
                    String name = texture.getValue().getAsString();
                    // A texture named "shard:item/test/test_sword" must exist as
                    // assets/shard/textures/item/test/test_sword.png.
                    assertTrue(zip.containsKey("assets/shard/textures/" + name.substring(6) + ".png"), path + " names " + name);
                }
            }
        }
        assertFalse(zip.containsKey("assets/shard/textures/item/broken/ghost.png"));
        assertEquals("shard:item/test/test_sword", json(zip, "assets/shard/models/item/test/test_sword.json")
                .getAsJsonObject("textures").get("layer0").getAsString());
        // The sword model uses the handheld parent instead of a flat item parent.
        assertEquals("minecraft:item/handheld", json(zip, "assets/shard/models/item/test/test_sword.json").get("parent").getAsString());

        JsonObject variants = json(zip, "assets/minecraft/blockstates/brown_mushroom_block.json").getAsJsonObject("variants");
        // Six boolean face properties give 2^6 = 64 variants.
        assertEquals(64, variants.size());
        // This single face combination maps to the custom block; the all-true combination keeps
        // the vanilla model.
        assertEquals("shard:block/test/test_block", variants.getAsJsonObject("down=true,east=false,north=false,south=false,up=false,west=false")
                .get("model").getAsString());
        assertEquals("minecraft:block/brown_mushroom_block", variants.getAsJsonObject("down=true,east=true,north=true,south=true,up=true,west=true")
                .get("model").getAsString());

        // Paper's item definition chooses by custom model data; the first entry starts at 10000,
        // and other values fall back to the vanilla paper model.
        JsonObject paper = json(zip, "assets/minecraft/items/paper.json").getAsJsonObject("model");
        assertEquals("minecraft:custom_model_data", paper.get("property").getAsString());
        assertEquals(10000.0F, paper.getAsJsonArray("entries").get(0).getAsJsonObject().get("threshold").getAsFloat());
        assertEquals("minecraft:item/paper", paper.getAsJsonObject("fallback").get("model").getAsString());
        assertTrue(zip.containsKey("assets/minecraft/items/brown_mushroom_block.json"));

        // Expected provider order: the test_emoji glyph with ascent 7, then a provider whose file
        // is a zip texture, then the space provider.
        List<JsonElement> providers = json(zip, "assets/minecraft/font/default.json").getAsJsonArray("providers").asList();
        assertEquals("\uE000", providers.get(0).getAsJsonObject().getAsJsonArray("chars").get(0).getAsString());
        assertEquals(7, providers.get(0).getAsJsonObject().get("ascent").getAsInt());
        // The file reference is turned into a zip path by replacing "shard:" with the textures
        // folder.
        assertTrue(zip.containsKey(providers.get(1).getAsJsonObject().get("file").getAsString().replace("shard:", "assets/shard/textures/")));
        JsonObject advances = providers.get(2).getAsJsonObject().getAsJsonObject("advances");
        // The space provider has one advance for each entry in GlyphManager.spaceAdvances.
        assertEquals(shard.getGlyphManager().spaceAdvances().size(), advances.size());
        assertEquals(-256, advances.get("\uF8FE").getAsInt());

        assertEquals("shard:test/test_sound", json(zip, "assets/shard/sounds.json").getAsJsonObject("test_sound")
                .getAsJsonArray("sounds").get(0).getAsJsonObject().get("name").getAsString());
        // The sound event points at shard:test/test_sound, and the .ogg file is packed at the
        // matching path.
        assertTrue(zip.containsKey("assets/shard/sounds/test/test_sound.ogg"));
    }

    private static JsonObject json(Map<String, byte[]> zip, String path) {
        // Asserting presence first gives a failure that names the missing path, instead of a null
        // error from parsing.
        assertTrue(zip.containsKey(path), path);
        return JsonParser.parseString(new String(zip.get(path), java.nio.charset.StandardCharsets.UTF_8)).getAsJsonObject();
    }
}
