/*
 * Assigns each addon glyph a private-use character and expands `:id:` tokens in text into that
 * character. Offset glyphs are wrapped in fixed-advance space characters. The constructor first
 * fills the space tables for every advance from -256 to 256. It then numbers glyphs upward from
 * 0xE000 and registers each glyph's horizontal offset pair, so `replacementFor` can find spaces
 * for both directions. `replaceTokens`, `replaceGuiTokens` and `glyphText` all build on
 * `replacementFor`. The GUI variant also applies the left correction and colour codes for GUI
 * glyphs. `spaceAdvances` exposes the character-to-advance table that was built.
 */
package hu.eldalio.shard.glyph;

import hu.eldalio.shard.addon.model.AddonDefinition;
import hu.eldalio.shard.addon.model.GlyphDefinition;
import hu.eldalio.shard.util.TextUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class GlyphManager {

    /**
     * Captures the id between colons, for example `:coin_icon:` yields `coin_icon`; ids are later
     * lower-cased before lookup.
     */
    private static final Pattern TOKEN_PATTERN = Pattern.compile(":([a-zA-Z0-9_\\-]+):");
    private static final String LEGACY_WHITE = "\u00A7f";
    private static final String LEGACY_RESET = "\u00A7r";
    private static final int GUI_TITLE_LEFT_CORRECTION = -8;
    private static final int COMMON_SPACE_ADVANCE_LIMIT = 256;
    private static final int FIRST_SPACE_CODE_POINT = 0xF8FE;
    private static final int LAST_SPACE_CODE_POINT = 0xF000;

    private final Map<String, GlyphEntry> byId = new LinkedHashMap<>();
    private final Map<Character, GlyphEntry> byChar = new LinkedHashMap<>();
    /**
     * Advance-to-character and character-to-advance tables kept in step by `registerSpaceAdvance`,
     * so each advance maps to one space character and back.
     */
    private final Map<Integer, Character> spaceByAdvance = new LinkedHashMap<>();
    private final Map<Character, Integer> spaceAdvances = new LinkedHashMap<>();
    /**
     * Space characters are handed out downward from 0xF8FE, one per distinct advance.
     */
    private int nextSpaceCodePoint = FIRST_SPACE_CODE_POINT;

    public GlyphManager(Collection<AddonDefinition> addons) {
        registerCommonSpaces();
        int nextGlyphCodePoint = 0xE000;
        for (AddonDefinition addon : addons) {
            // Glyph characters count up across all addons in iteration order, so a glyph's
            // character depends on how many glyphs came before it. A later glyph with the same
            // lower-cased id replaces the earlier one in `byId`.
            for (GlyphDefinition glyph : addon.glyphs().values()) {
                char ch = (char) nextGlyphCodePoint++;
                String id = glyph.id().toLowerCase(Locale.ROOT);
                String addonPath = TextUtil.normalizeId(glyph.addonName()).replace("/", "_");
                // A glyph counts as a GUI glyph when its id ends in `_gui` or its texture path
                // contains "gui" in any case.
                boolean guiGlyph = id.endsWith("_gui") || glyph.texturePath().toLowerCase(Locale.ROOT).contains("gui");
                registerOffsetPair(glyph.positionX());
                if (guiGlyph) {
                    // GUI glyphs also need spaces for the corrected offset used in GUI context.
                    // For example, positionX 3 also registers ±(-5).
                    registerOffsetPair(glyph.positionX() + GUI_TITLE_LEFT_CORRECTION);
                }
                GlyphEntry entry = new GlyphEntry(glyph, addonPath, ch, guiGlyph);
                byId.put(id, entry);
                byChar.put(ch, entry);
            }
        }
    }

    public String replaceTokens(String text) {
        return replaceTokens(text, false);
    }

    public String replaceGuiTokens(String text) {
        return replaceTokens(text, true);
    }

    private String replaceTokens(String text, boolean guiContext) {
        if (text == null || text.isEmpty()) {
            return "";
        }
        Matcher matcher = TOKEN_PATTERN.matcher(text);
        StringBuilder out = new StringBuilder();
        while (matcher.find()) {
            String id = matcher.group(1).toLowerCase(Locale.ROOT);
            GlyphEntry entry = byId.get(id);
            // Unknown ids keep the original `:id:` text. The replacement is quoted so `$` or `\`
            // in it are not read as group references.
            String replacement = entry == null ? matcher.group(0) : replacementFor(entry, guiContext);
            matcher.appendReplacement(out, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(out);
        return out.toString();
    }

    private String replacementFor(GlyphEntry entry, boolean guiContext) {
        int offset = entry.definition().positionX();
        if (guiContext && entry.guiGlyph()) {
            offset += GUI_TITLE_LEFT_CORRECTION;
        }
        // With zero offset the glyph is emitted bare. Otherwise it is shifted by the offset and
        // then shifted back, so following text is not moved. For example, positionX 3 in GUI
        // context gives offset -5, producing space(-5) + glyph + space(5).
        if (offset == 0) {
            return visibleGlyph(entry, guiContext);
        }
        return spaceFor(offset) + visibleGlyph(entry, guiContext) + spaceFor(-offset);
    }

    private String visibleGlyph(GlyphEntry entry, boolean guiContext) {
        String glyph = Character.toString(entry.character());
        if (guiContext && entry.guiGlyph()) {
            // In GUI context, GUI glyphs are wrapped in legacy white and reset codes so they
            // render untinted and do not colour the text after them.
            return LEGACY_WHITE + glyph + LEGACY_RESET;
        }
        return glyph;
    }

    /**
     * Accepts an id with or without surrounding colons and returns its non-GUI replacement, or
     * null for blank or unknown input. A bare "::" is not stripped and so yields null.
     */
    public String glyphText(String token) {
        if (token == null || token.isBlank()) {
            return null;
        }
        String normalized = token.trim().toLowerCase(Locale.ROOT);
        if (normalized.startsWith(":") && normalized.endsWith(":") && normalized.length() > 2) {
            normalized = normalized.substring(1, normalized.length() - 1);
        }
        GlyphEntry entry = byId.get(normalized);
        return entry == null ? null : replacementFor(entry, false);
    }

    public Collection<GlyphEntry> entries() {
        return byId.values();
    }

    public Map<Character, Integer> spaceAdvances() {
        return Collections.unmodifiableMap(spaceAdvances);
    }

    private void registerOffsetPair(int offset) {
        if (offset == 0) {
            return;
        }
        registerSpaceAdvance(offset);
        registerSpaceAdvance(-offset);
    }

    /**
     * Returns the existing character for an advance already seen, so repeated offsets share one
     * space character. It throws once the counter has gone below 0xF000.
     */
    private char registerSpaceAdvance(int advance) {
        Character existing = spaceByAdvance.get(advance);
        if (existing != null) {
            return existing;
        }
        if (nextSpaceCodePoint < LAST_SPACE_CODE_POINT) {
            throw new IllegalStateException("Too many glyph offset spaces were registered.");
        }
        char character = (char) nextSpaceCodePoint--;
        spaceByAdvance.put(advance, character);
        spaceAdvances.put(character, advance);
        return character;
    }

    private String spaceFor(int advance) {
        Character character = spaceByAdvance.get(advance);
        // Unregistered advances produce an empty string, so the glyph is then drawn without that
        // shift.
        return character == null ? "" : Character.toString(character);
    }

    /**
     * Registers every non-zero advance from -256 to 256 (512 characters) in ascending order. The
     * first one, -256, gets 0xF8FE and -255 gets 0xF8FD.
     */
    private void registerCommonSpaces() {
        for (int advance = -COMMON_SPACE_ADVANCE_LIMIT; advance <= COMMON_SPACE_ADVANCE_LIMIT; advance++) {
            if (advance != 0) {
                registerSpaceAdvance(advance);
            }
        }
    }

    public record GlyphEntry(
            GlyphDefinition definition,
            String addonPath,
            char character,
            boolean guiGlyph
    ) {
    }
}
