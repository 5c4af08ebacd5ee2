/*
 * Checks the /shard command surface: help, list, give, the inv and creative catalog, emoji, sound,
 * tab completion, permissions and usage messages. Each test runs command lines as Steve, another
 * joined player or the console. It compares the returned lines, inventory contents, events or
 * completions against exact text. IDS fixes the id order that list, the catalog and give
 * completion are expected to share. plain strips colour codes so names and lore compare as bare
 * text.
 */
package hu.eldalio.shard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;

class CommandTest extends ShardTestBase {
    /**
     * Registry order of the test addon's ids. list output, the catalog line and give completion
     * are each checked against this exact order.
     */
    static final List<String> IDS = List.of("test_item", "test_sword", "test_pickaxe", "test_food", "test_model",
            "test_block", "test_furniture", "test_entity");
    static final String NO_PERMISSION = "[Shard] You do not have permission to do that.";

    @Test
    void helpAndBareShardShowHeaderAndCommands() {
        List<String> help = run(steve, "shard help");
        assertEquals("[Shard] Shard commands:", help.get(0));
        // The header followed by ten more lines.
        assertEquals(11, help.size());
        assertTrue(help.contains("/shard give <item> <player> [amount] - gives custom item(s)"), help.toString());
        // A bare /shard from the console prints the same lines as help from a player.
        assertEquals(help, run(server.getConsole(), "shard"));
    }

    @Test
    void listShowsEveryCustomId() {
        List<String> out = run(server.getConsole(), "shard list");
        assertEquals("[Shard] Custom ids:", out.get(0));
        assertEquals(IDS.stream().map(id -> " - " + id).toList(), out.subList(1, out.size()));
    }

    @Test
    void giveHandsOutEveryKindWithItsMetaAndSplitsAmounts() {
        Player alex = server.join("Alex");
        assertEquals(List.of("[Shard] Gave 1x test_item to Alex."), run(server.getConsole(), "shard give test_item Alex"));
        // Steve gives these to Alex, so Alex's slots 1 to 3 follow this order after slot 0 from
        // the console give.
        for (String id : List.of("test_block", "test_furniture", "test_entity")) {
            run(steve, "shard give " + id + " Alex");
        }
        ItemStack[] got = alex.getInventory().getContents();
        // Each kind gets its own material, custom model data, item model path under kind/addon/id,
        // and persistent data key naming the id.
        assertStack(got[0], Material.PAPER, "Test Item", List.of("A plain custom item."), 10000, "item/test/test_item", "item_id", "test_item");
        assertStack(got[1], Material.BROWN_MUSHROOM_BLOCK, "Test Block", List.of("id: test_block", "type: mushroom"), 10005,
                "block/test/test_block", "block_id", "test_block");
        assertStack(got[2], Material.PAPER, "Test Furniture", List.of("Right-click a block to place."), 10006,
                "furniture/test/test_furniture", "furniture_id", "test_furniture");
        assertStack(got[3], Material.ZOMBIE_SPAWN_EGG, "Test Entity Spawn Egg", List.of("Spawns a test entity."), 10007,
                "entity/test/test_entity", "entity_id", "test_entity");

        // The report states the full 100 even though the inventory receives it as 64 and 36.
        assertEquals(List.of("[Shard] Gave 100x test_model to Steve."), run(steve, "shard give test_model Steve 100"));
        run(steve, "shard give test_sword Steve 3");
        run(steve, "shard give test_food Steve 20");
        // takeWhile stops at the first empty slot. Swords come one per slot, and 20 cooked beef
        // split into stacks of 16 and 4, so stacks follow each item's own maximum.
        assertEquals(List.of("PAPER 64", "PAPER 36", "DIAMOND_SWORD 1", "DIAMOND_SWORD 1", "DIAMOND_SWORD 1",
                "COOKED_BEEF 16", "COOKED_BEEF 4"), Arrays.stream(steve.getInventory().getContents())
                .takeWhile(stack -> stack != null).map(stack -> stack.getType() + " " + stack.getAmount()).toList());

        assertEquals(List.of("[Shard] Unknown item: nope"), run(steve, "shard give nope Steve"));
        assertEquals(List.of("[Shard] Player not found: Nobody"), run(steve, "shard give test_item Nobody"));
        // A non-numeric amount falls back to the usage line instead of a default amount.
        assertEquals(List.of("[Shard] Usage: /shard give <item> <player> [amount]"), run(steve, "shard give test_item Steve lots"));
    }

    @Test
    void invAndCreativeOpenTheCatalogForPlayersOnly() {
        // Expected chat line: "opened 'Shard Items':" followed by " <display name>," for each id
        // in IDS order.
        String shown = "opened 'Shard Items':" + IDS.stream().map(id -> " " + name(id) + ",").reduce("", String::concat);
        for (String sub : List.of("inv", "creative")) {
            assertEquals(List.of(shown), run(steve, "shard " + sub));
            Inventory gui = steve.getOpenInventory().getTopInventory();
            // Both subcommands open the same 54-slot catalog.
            assertEquals(54, gui.getSize());
            assertEquals(List.of("[Shard] Only players can use this command."), run(server.getConsole(), "shard " + sub));
        }
    }

    @Test
    void guiClickGivesACopyAndCancelsOnlyInTheCatalog() {
        run(steve, "shard inv");
        InventoryView view = steve.getOpenInventory();
        String before = Arrays.toString(view.getTopInventory().getContents());
        // Slot 1 holds test_sword, the second id. The click is cancelled, a copy goes to Steve's
        // first free slot 0, and the catalog's contents stay as they were.
        assertTrue(server.call(new InventoryClickEvent(view, 1)).isCancelled());
        ItemStack given = steve.getInventory().getItem(0);
        assertEquals("Test Sword", plain(given.getItemMeta().getDisplayName()));
        assertEquals(before, Arrays.toString(view.getTopInventory().getContents()));
        // An empty catalog slot and the player's own inventory below give nothing but stay cancelled.
        assertTrue(server.call(new InventoryClickEvent(view, 53)).isCancelled());
        assertTrue(server.call(new InventoryClickEvent(view, 54)).isCancelled());
        assertNull(steve.getInventory().getItem(1));
        // An ordinary 27-slot chest view is not the catalog, so the click passes uncancelled and
        // gives nothing.
        InventoryView chest = new InventoryView(new Inventory(27, "Chest"), steve.getInventory(), steve);
        chest.getTopInventory().setItem(0, new ItemStack(Material.PAPER));
        assertFalse(server.call(new InventoryClickEvent(chest, 0)).isCancelled());
        assertNull(steve.getInventory().getItem(1));
    }

    @Test
    void emojiSendsTheGlyphWithOffsetSpaces() throws Exception {
        // The reply is the glyph character alone, and the id may be written with or without
        // surrounding colons.
        assertEquals(List.of("\uE000"), run(steve, "shard emoji :test_emoji:"));
        assertEquals(List.of("\uE001"), run(steve, "shard emoji test_gui"));
        assertEquals(List.of("[Shard] Unknown emoji: :nope:"), run(steve, "shard emoji :nope:"));
        // An owner's glyph moved 5 to the right gets a space of 5 before it and -5 after.
        Files.createDirectories(data("addons/shifted").toPath());
        Files.writeString(data("addons/shifted/config.yml").toPath(),
                "glyphs:\n  shifted:\n    custom:\n      texture: textures/s.png\n    position:\n      x: 5\n");
        run(server.getConsole(), "shard reload");
        String shifted = run(steve, "shard emoji :shifted:").get(0);
        // Three characters: a space character, the glyph, then another space character.
        assertEquals(3, shifted.length());
        assertTrue(shifted.charAt(1) >= '\uE000' && shifted.charAt(1) <= '\uE002', shifted);
        // spaceAdvances maps each space character to its horizontal advance. The +5 before and -5
        // after cancel, so text after the glyph keeps its position.
        assertEquals(5, shard.getGlyphManager().spaceAdvances().get(shifted.charAt(0)));
        assertEquals(-5, shard.getGlyphManager().spaceAdvances().get(shifted.charAt(2)));
    }

    @Test
    void soundPlaysToAPlayerOrEveryone() {
        Player alex = server.join("Alex");
        // The console is told one player was reached. Only Alex receives the sound, and Steve does
        // not.
        assertEquals(List.of("[Shard] Played test_sound for 1 player(s)."), run(server.getConsole(), "shard sound test_sound Alex"));
        assertEquals("sound shard:test_sound", alex.getReceived().get(alex.getReceived().size() - 1));
        assertFalse(steve.getReceived().contains("sound shard:test_sound"));
        // @a includes the sender, so Steve's own output starts with the sound line before the
        // report of 2 players.
        assertEquals(List.of("sound shard:test_sound", "[Shard] Played test_sound for 2 player(s)."),
                run(steve, "shard sound test_sound @a"));
        // Alex now holds both plays, the targeted one and the @a one.
        assertEquals(2, alex.getReceived().stream().filter("sound shard:test_sound"::equals).count());
        assertEquals(List.of("[Shard] Unknown sound: nope"), run(steve, "shard sound nope @a"));
        assertEquals(List.of("[Shard] Player not found: Nobody"), run(steve, "shard sound test_sound Nobody"));
    }

    @Test
    void tabCompletionOffersWhatTheSenderMayUse() {
        // An op sees all nine subcommands, in this order.
        assertEquals(List.of("help", "pack", "inv", "creative", "emoji", "sound", "give", "list", "reload"),
                server.tabComplete(steve, "shard "));
        assertEquals(List.of("give"), server.tabComplete(steve, "shard gi"));
        assertEquals(List.of("generate"), server.tabComplete(steve, "shard pack "));
        assertEquals(IDS, server.tabComplete(steve, "shard give "));
        // Prefix matching ignores case: TEST_S completes to test_sword.
        assertEquals(List.of("test_sword"), server.tabComplete(steve, "shard give TEST_S"));
        assertEquals(List.of("Steve"), server.tabComplete(steve, "shard give test_item "));
        assertEquals(List.of("1", "16", "32", "64"), server.tabComplete(steve, "shard give test_item Steve "));
        assertEquals(List.of("test_sound"), server.tabComplete(steve, "shard sound "));
        // @a is offered before the online player names.
        assertEquals(List.of("@a", "Steve"), server.tabComplete(steve, "shard sound test_sound "));
        assertEquals(List.of(":test_emoji:", ":test_gui:"), server.tabComplete(steve, "shard emoji "));
        Player alex = server.join("Alex");
        alex.setOp(false);
        alex.addAttachment(shard, "shard.give", true);
        // A non-op holding only shard.give is offered give alone.
        assertEquals(List.of("give"), server.tabComplete(alex, "shard "));
        assertEquals(List.of("test_item"), server.tabComplete(alex, "shard give test_i"));
        for (String line : List.of("shard pack ", "shard sound ", "shard sound test_sound ", "shard emoji ")) {
            // Without the matching node, every other argument position completes to nothing.
            assertEquals(List.of(), server.tabComplete(alex, line), line);
        }
    }

    @Test
    void permissionsUsageAndUnknownSubcommand() {
        Player alex = server.join("Alex");
        alex.setOp(false);
        // Every subcommand, including help and the bare command, is refused for a non-op without
        // permission nodes.
        for (String line : List.of("shard", "shard help", "shard pack generate", "shard inv", "shard creative", "shard emoji :test_emoji:",
                "shard sound test_sound Alex", "shard give test_item Alex", "shard list", "shard reload")) {
            assertEquals(List.of(NO_PERMISSION), run(alex, line), line);
        }
        // The refused give placed nothing in Alex's inventory.
        assertNull(alex.getInventory().getItem(0));
        alex.addAttachment(shard, "shard.give", true);
        assertEquals(List.of("[Shard] Gave 1x test_item to Alex."), run(alex, "shard give test_item Alex"));
        // shard.give grants give only, and list stays refused.
        assertEquals(List.of(NO_PERMISSION), run(alex, "shard list"));
        for (String node : List.of("shard.admin", "shard.*")) {
            // Each node gets its own player, named after the node, so the two checks share no
            // state. Either node alone unlocks all nine completions, list and help.
            Player other = server.join(node);
            other.setOp(false);
            other.addAttachment(shard, node, true);
            assertEquals(9, server.tabComplete(other, "shard ").size(), node);
            assertEquals("[Shard] Custom ids:", run(other, "shard list").get(0), node);
            assertEquals("[Shard] Shard commands:", run(other, "shard").get(0), node);
        }
        // pack accepts only generate, so both a missing and a different argument print its usage.
        assertEquals(List.of("[Shard] Usage: /shard pack generate"), run(steve, "shard pack"));
        assertEquals(List.of("[Shard] Usage: /shard pack generate"), run(steve, "shard pack build"));
        assertEquals(List.of("[Shard] Usage: /shard emoji :id:"), run(steve, "shard emoji"));
        assertEquals(List.of("[Shard] Usage: /shard sound <sound> <player|@a>"), run(steve, "shard sound test_sound"));
        assertEquals(List.of("[Shard] Usage: /shard give <item> <player> [amount]"), run(steve, "shard give test_item"));
        assertEquals(List.of("[Shard] Unknown subcommand. Use /shard help."), run(steve, "shard nonsense"));
    }

    private static String plain(String text) {
        // Removes each section sign together with the single character after it.
        return text.replaceAll("\u00A7.", "");
    }

    private static String name(String id) {
        // Builds "Test " plus the id after the five-character "test_" prefix, first letter
        // capitalised, so test_sword gives "Test Sword". test_entity is named after its spawn egg
        // instead.
        return id.equals("test_entity") ? "Test Entity Spawn Egg" : "Test " + Character.toUpperCase(id.charAt(5)) + id.substring(6);
    }

    /**
     * Checks that model data appears both as the legacy integer and as the single float in the
     * custom model data component. Also checks the item model is shard:<model> and that idKey in
     * persistent data holds the id.
     */
    private void assertStack(ItemStack stack, Material type, String name, List<String> lore, int modelData, String model,
            String idKey, String id) {
        ItemMeta meta = stack.getItemMeta();
        assertEquals(type, stack.getType());
        assertEquals(name, plain(meta.getDisplayName()));
        assertEquals(lore, meta.getLore().stream().map(CommandTest::plain).toList());
        assertEquals(modelData, meta.getCustomModelData());
        assertEquals(List.of((float) modelData), meta.getCustomModelDataComponent().getFloats());
        assertEquals("shard:" + model, meta.getItemModel().toString());
        assertEquals(id, meta.getPersistentDataContainer().get(new NamespacedKey(shard, idKey), PersistentDataType.STRING));
    }
}
