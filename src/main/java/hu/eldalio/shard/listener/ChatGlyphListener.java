/*
 * Rewrites chat text late in handling, at HIGHEST priority, and skips cancelled events. The
 * message is flattened to plain text, the glyph manager replaces any tokens, and the message is
 * swapped only if the text changed.
 */
package hu.eldalio.shard.listener;

import hu.eldalio.shard.Shard;

import io.papermc.paper.event.player.AsyncChatEvent;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

public final class ChatGlyphListener implements Listener {
    private final Shard plugin;

    public ChatGlyphListener(Shard plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onAsyncChat(AsyncChatEvent event) {
        if (plugin.getGlyphManager() == null) {
            return;
        }

        String plain = PlainTextComponentSerializer.plainText().serialize(event.message());
        String replaced = plugin.getGlyphManager().replaceTokens(plain);
        // The comparison keeps the original component and its styling whenever no token was found,
        // because any replacement is unstyled plain text.
        if (!plain.equals(replaced)) {
            event.message(Component.text(replaced));
        }
    }
}
