/*
 * Works out which Minecraft version the server runs and checks it against a fixed list of
 * supported versions. The version comes from Bukkit's getMinecraftVersion when reflection finds
 * it, and otherwise is pulled out of Bukkit.getVersion. normalize maps both "1.x" forms and newer
 * forms without a leading "1." onto one "1."-prefixed key, and that key is what the supported set
 * is checked against.
 */
package hu.eldalio.shard.compat;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;

public final class VersionSupport {
    /**
     * Matches the first run of two to four dot-separated numbers, so "26.1" or "1.21.11" match but
     * a bare "123" does not.
     */
    private static final Pattern VERSION_PATTERN = Pattern.compile("(\\d+(?:\\.\\d+){1,3})");
    /**
     * Holds the normalized forms. SUPPORTED_DISPLAY lists the same versions as users see them, so
     * an entry added to one belongs in the other too.
     */
    private static final Set<String> SUPPORTED_NORMALIZED = Set.of("1.21.11", "1.26.1", "1.26.1.1", "1.26.1.2", "1.26.2", "1.26.3");
    private static final List<String> SUPPORTED_DISPLAY = List.of("1.21.11", "26.1", "26.1.1", "26.1.2", "26.2", "26.3");

    private VersionSupport() {
    }

    public static String currentMinecraftVersion() {
        try {
            // Looked up by reflection so the class still works on server APIs that lack this
            // method; a missing method or failed call falls back to parsing.
            Method method = Bukkit.class.getMethod("getMinecraftVersion");
            Object value = method.invoke(null);
            // A non-string or blank result also falls through to parsing the full server version
            // string.
            if (value instanceof String version && !version.isBlank()) {
                return version;
            }
        } catch (ReflectiveOperationException ignored) {
            // Method not available; fall back to parsing the server version string.
        }
        return extractVersion(Bukkit.getVersion());
    }

    public static String currentNormalizedMinecraftVersion() {
        return normalize(currentMinecraftVersion());
    }

    public static boolean isCurrentSupported() {
        return isSupported(currentMinecraftVersion());
    }

    public static boolean isSupported(String version) {
        return SUPPORTED_NORMALIZED.contains(normalize(version));
    }

    public static String supportedVersionsText() {
        return String.join(", ", SUPPORTED_DISPLAY);
    }

    public static String modelFormatVersion() {
        String normalized = currentNormalizedMinecraftVersion();
        // normalized is blank only when the server reports no version text at all, and then
        // 1.21.11 is used.
        return normalized.isBlank() ? "1.21.11" : normalized;
    }

    public static String normalize(String version) {
        String extracted = extractVersion(version).toLowerCase(Locale.ROOT);
        if (extracted.isBlank()) {
            return "";
        }
        if (extracted.startsWith("1.")) {
            return extracted;
        }
        return "1." + extracted;
    }

    private static String extractVersion(String raw) {
        if (raw == null || raw.isBlank()) {
            return "";
        }
        Matcher matcher = VERSION_PATTERN.matcher(raw);
        if (matcher.find()) {
            return matcher.group(1);
        }
        // With no dotted number, the trimmed text itself is returned, so normalize turns
        // "Snapshot" into "1.snapshot", which matches no supported entry.
        return raw.trim();
    }
}
