// Stand-in for the Paper API: only the members Shard, its tests and the stand-in server call.
package org.bukkit;

public final class ChatColor {
    private ChatColor() {
    }

    /** Turns altChar followed by a colour or format code into the section-sign form. */
    public static String translateAlternateColorCodes(char altChar, String text) {
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length - 1; i++) {
            if (chars[i] == altChar && "0123456789AaBbCcDdEeFfKkLlMmNnOoRrXx".indexOf(chars[i + 1]) >= 0) {
                chars[i] = '\u00A7';
                chars[i + 1] = Character.toLowerCase(chars[i + 1]);
            }
        }
        return new String(chars);
    }
}
