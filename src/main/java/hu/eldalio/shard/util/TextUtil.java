/*
 * Text helpers for chat formatting and resource names. convertMiniTagsToLegacy rewrites
 * angle-bracket tags into '&' codes and "#RRGGBB" hex markers, which colorizeLegacyAndHex then
 * turns into section-sign colour codes, so tag conversion has to run before colorizing. The
 * remaining methods tidy paths, file names and ids.
 */
package hu.eldalio.shard.util;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.ChatColor;

public final class TextUtil {
    private static final Pattern HEX_PATTERN = Pattern.compile("#([A-Fa-f0-9]{6})");
    private static final Pattern TAG_HEX_PATTERN = Pattern.compile("(?i)<#([A-Fa-f0-9]{6})>");
    private static final Pattern OPEN_TAG_PATTERN = Pattern.compile("(?i)<([a-z_]+)>");
    private static final Pattern CLOSE_TAG_PATTERN = Pattern.compile("(?i)</([a-z_]+)>");
    /**
     * Tag names are stored lower-case; both tag passes lower-case the matched name before looking
     * it up.
     */
    private static final Map<String, String> TAG_TO_LEGACY = new LinkedHashMap<>();

    static {
        TAG_TO_LEGACY.put("black", "&0");
        TAG_TO_LEGACY.put("dark_blue", "&1");
        TAG_TO_LEGACY.put("dark_green", "&2");
        TAG_TO_LEGACY.put("dark_aqua", "&3");
        TAG_TO_LEGACY.put("dark_red", "&4");
        TAG_TO_LEGACY.put("dark_purple", "&5");
        TAG_TO_LEGACY.put("gold", "&6");
        TAG_TO_LEGACY.put("gray", "&7");
        TAG_TO_LEGACY.put("dark_gray", "&8");
        TAG_TO_LEGACY.put("blue", "&9");
        TAG_TO_LEGACY.put("green", "&a");
        TAG_TO_LEGACY.put("aqua", "&b");
        TAG_TO_LEGACY.put("red", "&c");
        TAG_TO_LEGACY.put("light_purple", "&d");
        TAG_TO_LEGACY.put("yellow", "&e");
        TAG_TO_LEGACY.put("white", "&f");
        TAG_TO_LEGACY.put("bold", "&l");
        TAG_TO_LEGACY.put("italic", "&o");
        TAG_TO_LEGACY.put("underlined", "&n");
        TAG_TO_LEGACY.put("strikethrough", "&m");
        TAG_TO_LEGACY.put("obfuscated", "&k");
        TAG_TO_LEGACY.put("reset", "&r");
    }

    private TextUtil() {
    }

    public static String colorizeLegacyAndHex(String input) {
        if (input == null || input.isEmpty()) {
            return "";
        }
        String withHex = applyHex(input);
        // Runs after applyHex, whose output already uses section signs, so only the remaining '&'
        // codes are translated here.
        return ChatColor.translateAlternateColorCodes('&', withHex);
    }

    /**
     * Any "#" followed by six hex digits is rewritten, even in the middle of other text. For
     * example, "#ff0000" becomes "§x§f§f§0§0§0§0".
     */
    public static String applyHex(String input) {
        Matcher matcher = HEX_PATTERN.matcher(input);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            String color = matcher.group(1);
            StringBuilder replacement = new StringBuilder("§x");
            for (char c : color.toCharArray()) {
                replacement.append('§').append(c);
            }
            matcher.appendReplacement(result, Matcher.quoteReplacement(replacement.toString()));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    public static String convertMiniTagsToLegacy(String input) {
        if (input == null || input.isEmpty()) {
            return "";
        }

        String output = input;
        // First pass: "<#AbCdEf>" becomes "#AbCdEf", leaving it for applyHex to expand later. The
        // captured group holds only hex digits, so it is appended without quoting.
        Matcher hexMatcher = TAG_HEX_PATTERN.matcher(output);
        StringBuilder hexOut = new StringBuilder();
        while (hexMatcher.find()) {
            hexMatcher.appendReplacement(hexOut, "#" + hexMatcher.group(1));
        }
        hexMatcher.appendTail(hexOut);
        output = hexOut.toString();

        Matcher openTagMatcher = OPEN_TAG_PATTERN.matcher(output);
        StringBuilder openOut = new StringBuilder();
        // Second pass: known opening tags become their code, and an unknown tag such as "<foo>" is
        // written back unchanged.
        while (openTagMatcher.find()) {
            String tag = openTagMatcher.group(1).toLowerCase(Locale.ROOT);
            String replacement = TAG_TO_LEGACY.get(tag);
            if (replacement == null) {
                replacement = openTagMatcher.group(0);
            }
            openTagMatcher.appendReplacement(openOut, Matcher.quoteReplacement(replacement));
        }
        openTagMatcher.appendTail(openOut);
        output = openOut.toString();

        Matcher closeTagMatcher = CLOSE_TAG_PATTERN.matcher(output);
        StringBuilder closeOut = new StringBuilder();
        while (closeTagMatcher.find()) {
            String tag = closeTagMatcher.group(1).toLowerCase(Locale.ROOT);
            // Third pass: closing any known tag emits "&r", which resets all formatting, not only
            // that tag's. For example, "<red>Hi</red> <bold>x" ends up as "&cHi&r &lx".
            String replacement = TAG_TO_LEGACY.containsKey(tag) ? "&r" : closeTagMatcher.group(0);
            closeTagMatcher.appendReplacement(closeOut, Matcher.quoteReplacement(replacement));
        }
        closeTagMatcher.appendTail(closeOut);
        return closeOut.toString();
    }

    public static String sanitizeResourcePath(String value) {
        // Backslashes become forward slashes and all leading slashes are removed, so
        // "\\sounds\\a.ogg" yields "sounds/a.ogg".
        String out = value.replace('\\', '/');
        while (out.startsWith("/")) {
            out = out.substring(1);
        }
        return out;
    }

    public static String stripExtension(String fileName) {
        int index = fileName.lastIndexOf('.');
        // A name with no dot, or whose only dot is the first character such as ".hidden", is
        // returned whole. Otherwise only the last extension is cut: "a.b.ogg" gives "a.b".
        if (index <= 0) {
            return fileName;
        }
        return fileName.substring(0, index);
    }

    public static String normalizeId(String id) {
        // Lower-cases the id, then replaces each character outside a-z, 0-9, '_', '-' and '/' with
        // '_'. For example, "Wind Howl.v2" becomes "wind_howl_v2".
        return id.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_\\-/]", "_");
    }
}
