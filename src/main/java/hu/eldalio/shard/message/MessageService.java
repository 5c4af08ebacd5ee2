/*
 * Looks up message texts by key and sends them to command senders with placeholders, glyph tokens
 * and colour codes applied. The constructor loads three YAML sources once: the configured language
 * file from the messages folder, the English file from that folder, and the English file bundled
 * as a resource. Each send variant resolves a key and substitutes %name% placeholders. It then
 * replaces glyph tokens, converts mini tags to legacy codes, and colourizes the result.
 */
package hu.eldalio.shard.message;

import hu.eldalio.shard.Shard;
import hu.eldalio.shard.config.ShardSettings;
import hu.eldalio.shard.util.TextUtil;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;

public final class MessageService {
    private final Shard plugin;
    private final ShardSettings settings;
    private final YamlConfiguration languageConfig;
    private final YamlConfiguration fallbackConfig;
    private final YamlConfiguration bundledFallbackConfig;

    public MessageService(Shard plugin, ShardSettings settings) {
        this.plugin = plugin;
        this.settings = settings;
        this.languageConfig = loadLanguage(plugin, settings.language());
        this.fallbackConfig = loadLanguage(plugin, "en");
        this.bundledFallbackConfig = loadBundledLanguage(plugin, "en");
    }

    /**
     * Falls through the three sources in order. If none has the key, the key itself is returned,
     * so get("no.such.key") yields "no.such.key".
     */
    public String get(String key) {
        String value = languageConfig.getString(key);
        if (value == null)
            value = fallbackConfig.getString(key);
        if (value == null)
            value = bundledFallbackConfig.getString(key, key);
        return value;
    }

    public void send(CommandSender sender, String key) {
        // Map.of() is empty, so only glyph tokens are applied to the text.
        send(sender, key, Map.of());
    }

    public void send(CommandSender sender, String key, Map<String, String> placeholders) {
        String text = applyPlaceholders(get(key), placeholders);
        // The prefix is joined before colour conversion, so colour codes in the prefix are
        // converted too.
        sendFormatted(sender, settings.prefix() + text);
    }

    public void sendPlain(CommandSender sender, String key, Map<String, String> placeholders) {
        String text = applyPlaceholders(get(key), placeholders);
        sendFormatted(sender, text);
    }

    public void sendRaw(CommandSender sender, String rawText) {
        // Raw text skips key lookup and placeholders, but it still gets glyph tokens and colour
        // conversion.
        sendFormatted(sender, applyGlyphTokens(rawText));
    }

    private void sendFormatted(CommandSender sender, String message) {
        // Mini tags become legacy codes first, so one colourizer handles both forms.
        String normalized = TextUtil.convertMiniTagsToLegacy(message);
        sender.sendMessage(TextUtil.colorizeLegacyAndHex(normalized));
    }

    private String applyPlaceholders(String input, Map<String, String> placeholders) {
        String output = input;
        // Each %key% is replaced in turn. A value that itself contains %other% can still be
        // replaced by a later entry.
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            output = output.replace("%" + entry.getKey() + "%", entry.getValue());
        }
        return applyGlyphTokens(output);
    }

    private YamlConfiguration loadLanguage(Shard plugin, String languageCode) {
        // If this file yields no keys, get falls through to the next source.
        File langFile = new File(plugin.getMessagesFolder(), languageCode + ".yml");
        return YamlConfiguration.loadConfiguration(langFile);
    }

    private YamlConfiguration loadBundledLanguage(Shard plugin, String languageCode) {
        YamlConfiguration yaml = new YamlConfiguration();
        try (InputStream input = plugin.getResource("messages/" + languageCode + ".yml")) {
            // A missing resource leaves the config empty, and a load failure is logged. In both
            // cases a config object is returned, never null.
            if (input != null) {
                yaml.load(new InputStreamReader(input, StandardCharsets.UTF_8));
            }
        } catch (Exception exception) {
            plugin.getLogger().warning(
                    "Could not load bundled language fallback " + languageCode + ".yml: " + exception.getMessage());
        }
        return yaml;
    }

    private String applyGlyphTokens(String text) {
        // Without a glyph manager the text is returned unchanged.
        if (plugin.getGlyphManager() == null) {
            return text;
        }
        return plugin.getGlyphManager().replaceTokens(text);
    }
}
