package hu.eldalio.shard.listener;

import hu.eldalio.shard.Shard;
import hu.eldalio.shard.util.TextUtil;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;

/**
 * The item GUI opened by /shard inv and /shard creative is a catalog: clicking an item hands out a
 * copy, and nothing in the view can be moved.
 */
public final class GuiListener implements Listener {
    private final Shard plugin;

    public GuiListener(Shard plugin) {
        this.plugin = plugin;
    }

    /**
     * The GUI is recognised by its title, so ShardCommand opens it with this same title.
     */
    public static String title(Shard plugin) {
        // The title is processed in order: glyph tokens are replaced first, then mini tags become
        // legacy codes, then colour codes are applied.
        String title = plugin.getGuiTitle();
        if (plugin.getGlyphManager() != null) {
            title = plugin.getGlyphManager().replaceGuiTokens(title);
        }
        return TextUtil.colorizeLegacyAndHex(TextUtil.convertMiniTagsToLegacy(title));
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!event.getView().getTitle().equals(title(plugin))) {
            return;
        }
        // Cancelled for clicks in the player's own inventory too, so nothing is shift-clicked in.
        event.setCancelled(true);
        ItemStack item = event.getCurrentItem();
        if (event.getRawSlot() < event.getView().getTopInventory().getSize()
                && item != null && item.getType() != Material.AIR
                && event.getWhoClicked() instanceof Player player) {
            player.getInventory().addItem(item.clone());
        }
    }
}
