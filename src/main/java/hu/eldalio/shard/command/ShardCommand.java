/*
 * Handles the /shard command and its tab completion. onCommand first checks that a message service
 * exists. It then switches on the lower-cased first argument, and each branch checks permission
 * and argument count before calling a private handler or a plugin method. Permission checks go
 * through hasPermission, which also accepts shard.admin and shard.*. The handlers fetch the
 * plugin's registries at call time and report a message when one is null. onTabComplete mirrors
 * the same subcommands and permissions, filtering candidates by case-insensitive prefix.
 */
package hu.eldalio.shard.command;

import hu.eldalio.shard.Shard;
import hu.eldalio.shard.addon.model.SoundDefinition;
import hu.eldalio.shard.item.CustomItemRegistry;
import hu.eldalio.shard.listener.GuiListener;
import hu.eldalio.shard.message.MessageService;
import hu.eldalio.shard.sound.SoundRegistry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.SoundCategory;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public final class ShardCommand implements TabExecutor {

    /**
     * Source of messages, registries and the glyph manager. They are fetched from it on every
     * call, so whatever the plugin holds at that moment is used.
     */
    private final Shard plugin;

    public ShardCommand(Shard plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        MessageService messages = plugin.getMessages();
        // Without a message service there is no keyed text to send, so a fixed plain string is
        // used.
        if (messages == null) {
            sender.sendMessage("Shard is still loading.");
            return true;
        }
        // No arguments, or help in any case, shows the help; this is tested before the first word
        // is lower-cased.
        if (args.length == 0 || args[0].equalsIgnoreCase("help")) {
            if (!hasPermission(sender, "shard.help")) {
                messages.send(sender, "error.no-permission");
                return true;
            }
            sendHelp(sender);
            return true;
        }

        // Locale.ROOT keeps the matching independent of the server's default locale, such as a
        // Turkish dotless i.
        String sub = args[0].toLowerCase(Locale.ROOT);
        // Arrow cases do not fall through; each branch that does not return early ends at the
        // final return true.
        switch (sub) {
            case "pack" -> {
                if (!hasPermission(sender, "shard.pack.generate")) {
                    messages.send(sender, "error.no-permission");
                    return true;
                }
                // Only generate, in any case, is accepted as the second word; any words after it
                // are ignored.
                if (args.length < 2 || !args[1].equalsIgnoreCase("generate")) {
                    messages.send(sender, "commands.usage.pack-generate");
                    return true;
                }
                plugin.generatePackAndMaybeApply(sender);
            }
            // inv and creative open the same item inventory and differ only in the permission they
            // check.
            case "inv" -> {
                if (!hasPermission(sender, "shard.inv")) {
                    messages.send(sender, "error.no-permission");
                    return true;
                }
                if (sender instanceof Player player) {
                    openItemInventory(player);
                } else {
                    messages.send(sender, "error.players-only");
                }
            }
            case "creative" -> {
                if (!hasPermission(sender, "shard.creative")) {
                    messages.send(sender, "error.no-permission");
                    return true;
                }
                if (sender instanceof Player player) {
                    openItemInventory(player);
                } else {
                    messages.send(sender, "error.players-only");
                }
            }
            case "emoji" -> {
                if (!hasPermission(sender, "shard.emoji")) {
                    messages.send(sender, "error.no-permission");
                    return true;
                }
                if (args.length < 2) {
                    messages.send(sender, "commands.usage.emoji");
                    return true;
                }
                handleEmoji(sender, args[1]);
            }
            case "sound" -> {
                if (!hasPermission(sender, "shard.sound")) {
                    messages.send(sender, "error.no-permission");
                    return true;
                }
                // Both a sound id and a target are required; a target of @a is resolved in
                // handleSound.
                if (args.length < 3) {
                    messages.send(sender, "commands.usage.sound");
                    return true;
                }
                handleSound(sender, args[1], args[2]);
            }
            case "give" -> {
                if (!hasPermission(sender, "shard.give")) {
                    messages.send(sender, "error.no-permission");
                    return true;
                }
                if (args.length < 3) {
                    messages.send(sender, "commands.usage.give");
                    return true;
                }
                // Amount defaults to 1. A parsed value below 1 is raised to 1, so 0 or -5 gives
                // one item. Non-numeric text, or a number too large for an int, shows the usage.
                int amount = 1;
                if (args.length >= 4) {
                    try {
                        amount = Math.max(1, Integer.parseInt(args[3]));
                    } catch (NumberFormatException ignored) {
                        messages.send(sender, "commands.usage.give");
                        return true;
                    }
                }
                handleGive(sender, args[1], args[2], amount);
            }
            case "list" -> {
                if (!hasPermission(sender, "shard.list")) {
                    messages.send(sender, "error.no-permission");
                    return true;
                }
                CustomItemRegistry registry = plugin.getRegistry();
                // A null registry and an empty id list both get the same empty message.
                if (registry == null || registry.allIds().isEmpty()) {
                    messages.send(sender, "commands.list.empty");
                    return true;
                }
                messages.send(sender, "commands.list.header");
                for (String id : registry.allIds()) {
                    messages.sendRaw(sender, " - " + id);
                }
            }
            case "reload" -> {
                if (!hasPermission(sender, "shard.reload")) {
                    messages.send(sender, "error.no-permission");
                    return true;
                }
                plugin.reloadShard(sender);
            }
            default -> messages.send(sender, "commands.unknown");
        }
        return true;
    }

    /**
     * Only the header is looked up as a message key; the command lines are fixed English text sent
     * raw. messages is not null-checked here because onCommand already checked it.
     */
    private void sendHelp(CommandSender sender) {
        MessageService messages = plugin.getMessages();
        messages.send(sender, "commands.help.header");
        messages.sendRaw(sender, "/shard help - shows the commands and usage");
        messages.sendRaw(sender, "/shard pack generate - generates the resourcepack and auto applies it");
        messages.sendRaw(sender, "/shard inv - opens a GUI with all created items");
        messages.sendRaw(sender, "/shard creative - opens the operator custom item catalog");
        messages.sendRaw(sender, "/shard give <item> <player> [amount] - gives custom item(s)");
        messages.sendRaw(sender, "/shard emoji :id: - sends a glyph/emoji");
        messages.sendRaw(sender, "/shard sound <sound> <player|@a> - plays a custom sound");
        messages.sendRaw(sender, "//set shard:<block> - WorldEdit/FAWE set with a Shard custom block");
        messages.sendRaw(sender, "/shard list - shows all custom ids");
        messages.sendRaw(sender, "/shard reload - reloads the plugin");
    }

    private void openItemInventory(Player player) {
        CustomItemRegistry registry = plugin.getRegistry();
        if (registry == null) {
            return;
        }
        // Builds a 54-slot chest inventory with no holder. addItem fills free slots in the order
        // allIds returns the ids.
        Inventory inventory = Bukkit.createInventory(null, 54, GuiListener.title(plugin));
        for (String id : registry.allIds()) {
            // Ids for which no stack can be built come back null and are left out.
            ItemStack stack = registry.createAnyStack(id);
            if (stack != null) {
                inventory.addItem(stack);
            }
        }
        player.openInventory(inventory);
    }

    /**
     * The token is used exactly as typed; tab completion offers the :id: form. A missing glyph
     * manager and an unknown token get different messages.
     */
    private void handleEmoji(CommandSender sender, String token) {
        MessageService messages = plugin.getMessages();
        if (plugin.getGlyphManager() == null) {
            messages.send(sender, "commands.emoji.empty");
            return;
        }
        String glyph = plugin.getGlyphManager().glyphText(token);
        if (glyph == null) {
            messages.send(sender, "commands.emoji.not-found", Map.of("emoji", token));
            return;
        }
        messages.sendRaw(sender, glyph);
    }

    /**
     * The sound is resolved before the target, so an unknown sound is reported even when the
     * player name is also wrong.
     */
    private void handleSound(CommandSender sender, String soundId, String targetName) {
        MessageService messages = plugin.getMessages();
        SoundRegistry soundRegistry = plugin.getSoundRegistry();
        if (soundRegistry == null) {
            messages.send(sender, "error.not-loaded");
            return;
        }
        SoundDefinition definition = soundRegistry.get(soundId);
        if (definition == null) {
            messages.send(sender, "error.sound-not-found", Map.of("sound", soundId));
            return;
        }

        List<Player> targets = new ArrayList<>();
        // @a, in any case, selects every online player; the success count is then the number
        // online, which can be 0.
        if (targetName.equalsIgnoreCase("@a")) {
            targets.addAll(Bukkit.getOnlinePlayers());
        } else {
            // getPlayerExact needs the full name, ignoring case, not a prefix.
            Player target = Bukkit.getPlayerExact(targetName);
            if (target == null) {
                messages.send(sender, "error.player-not-found", Map.of("player", targetName));
                return;
            }
            targets.add(target);
        }

        // The event name is built once. Each target hears it at their own location in the MASTER
        // category, at volume 1 and pitch 1.
        String soundEvent = soundRegistry.eventName(definition);
        for (Player target : targets) {
            target.playSound(target.getLocation(), soundEvent, SoundCategory.MASTER, 1.0f, 1.0f);
        }
        messages.send(sender, "commands.sound.success",
                Map.of("sound", definition.id(), "count", String.valueOf(targets.size())));
    }

    /**
     * Checks run in the order registry, player, then item, so a missing player is reported before
     * an unknown item.
     */
    private void handleGive(CommandSender sender, String itemId, String playerName, int amount) {
        MessageService messages = plugin.getMessages();
        CustomItemRegistry registry = plugin.getRegistry();
        if (registry == null) {
            messages.send(sender, "error.not-loaded");
            return;
        }
        Player target = Bukkit.getPlayerExact(playerName);
        if (target == null) {
            messages.send(sender, "error.player-not-found", Map.of("player", playerName));
            return;
        }
        ItemStack stack = registry.createAnyStack(itemId);
        if (stack == null) {
            messages.send(sender, "error.item-not-found", Map.of("item", itemId));
            return;
        }
        // Splits the amount into stacks no larger than the item's max stack size: 130 with a max
        // of 64 gives 64, 64 and 2. Each part is a fresh clone, so the template stack keeps its
        // own amount.
        int max = stack.getMaxStackSize();
        int left = amount;
        while (left > 0) {
            ItemStack clone = stack.clone();
            int giveNow = Math.min(max, left);
            clone.setAmount(giveNow);
            target.getInventory().addItem(clone);
            left -= giveNow;
        }
        messages.send(sender, "commands.give.success",
                Map.of("item", itemId, "player", target.getName(), "amount", String.valueOf(amount)));
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // The first word offers only subcommands the sender may use, in a fixed order, filtered by
        // prefix.
        if (args.length == 1) {
            List<String> subcommands = new ArrayList<>();
            addIfAllowed(sender, subcommands, "help", "shard.help");
            addIfAllowed(sender, subcommands, "pack", "shard.pack.generate");
            addIfAllowed(sender, subcommands, "inv", "shard.inv");
            addIfAllowed(sender, subcommands, "creative", "shard.creative");
            addIfAllowed(sender, subcommands, "emoji", "shard.emoji");
            addIfAllowed(sender, subcommands, "sound", "shard.sound");
            addIfAllowed(sender, subcommands, "give", "shard.give");
            addIfAllowed(sender, subcommands, "list", "shard.list");
            addIfAllowed(sender, subcommands, "reload", "shard.reload");
            return startsWith(args[0], subcommands);
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("pack")
                && hasPermission(sender, "shard.pack.generate")) {
            return startsWith(args[1], List.of("generate"));
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("emoji")
                && hasPermission(sender, "shard.emoji")
                && plugin.getGlyphManager() != null) {
            List<String> tokens = new ArrayList<>();
            // Glyph ids are wrapped in colons, so id smile becomes :smile:.
            plugin.getGlyphManager().entries().forEach(entry -> tokens.add(":" + entry.definition().id() + ":"));
            return startsWith(args[1], tokens);
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("sound")
                && hasPermission(sender, "shard.sound")) {
            SoundRegistry soundRegistry = plugin.getSoundRegistry();
            if (soundRegistry == null) {
                return Collections.emptyList();
            }
            return startsWith(args[1], soundRegistry.ids());
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("sound")
                && hasPermission(sender, "shard.sound")) {
            List<String> playerNames = new ArrayList<>();
            // @a is offered ahead of the online player names for the sound target.
            playerNames.add("@a");
            Bukkit.getOnlinePlayers().forEach(p -> playerNames.add(p.getName()));
            return startsWith(args[2], playerNames);
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("give")
                && hasPermission(sender, "shard.give")) {
            CustomItemRegistry registry = plugin.getRegistry();
            if (registry == null) {
                return Collections.emptyList();
            }
            return startsWith(args[1], registry.allIds());
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("give")
                && hasPermission(sender, "shard.give")) {
            List<String> playerNames = new ArrayList<>();
            Bukkit.getOnlinePlayers().forEach(p -> playerNames.add(p.getName()));
            return startsWith(args[2], playerNames);
        }
        if (args.length == 4 && args[0].equalsIgnoreCase("give")
                && hasPermission(sender, "shard.give")) {
            // These are suggestions only; onCommand accepts any integer and raises values below 1
            // to 1.
            return startsWith(args[3], List.of("1", "16", "32", "64"));
        }
        return Collections.emptyList();
    }

    /**
     * Granted when the sender has the specific node, shard.admin or shard.*.
     */
    private boolean hasPermission(CommandSender sender, String permission) {
        return sender.hasPermission(permission)
                || sender.hasPermission("shard.admin")
                || sender.hasPermission("shard.*");
    }

    private void addIfAllowed(CommandSender sender, List<String> values, String value, String permission) {
        if (hasPermission(sender, permission)) {
            values.add(value);
        }
    }

    /**
     * Case-insensitive prefix filter that returns matches in their original casing. An empty token
     * keeps every value, and GE keeps generate.
     */
    private List<String> startsWith(String token, List<String> values) {
        String lower = token.toLowerCase(Locale.ROOT);
        List<String> out = new ArrayList<>();
        for (String value : values) {
            if (value.toLowerCase(Locale.ROOT).startsWith(lower)) {
                out.add(value);
            }
        }
        return out;
    }
}
