// Stand-in for the Paper API: only the members Shard, its tests and the stand-in server call.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.SoundCategory;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;

/**
 * A connected player. What the client would be shown (messages, opened inventories, resource packs,
 * sounds) is kept in order in getReceived() and printed by the host. Public, as Shard calls
 * setResourcePack reflectively on the runtime class.
 */
public class Player extends HumanEntity implements CommandSender {
    private final String name;
    private final PlayerInventory inventory = new PlayerInventory(this);
    private final Map<String, Boolean> permissions = new HashMap<>();
    private final Set<UUID> hiddenEntities = new HashSet<>();
    private final List<String> received = new ArrayList<>();
    private boolean op;
    private GameMode gameMode = GameMode.SURVIVAL;
    private int foodLevel = 20;
    private boolean sneaking;
    private InventoryView openInventory;

    public Player(Location location, String name) {
        super(location, EntityType.PLAYER);
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void sendMessage(String message) {
        receive(message);
    }

    /** Explicit grants win; anything else is granted to operators, as plugin.yml's "default: op" says. */
    @Override
    public boolean hasPermission(String permission) {
        return permissions.getOrDefault(permission, op);
    }

    /**
     * Returns nothing and ignores the plugin, unlike Bukkit, which returns the
     * PermissionAttachment it creates for that plugin.
     */
    public void addAttachment(Plugin plugin, String permission, boolean value) {
        permissions.put(permission, value);
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    public GameMode getGameMode() {
        return gameMode;
    }

    public void setGameMode(GameMode gameMode) {
        this.gameMode = gameMode;
    }

    public int getFoodLevel() {
        return foodLevel;
    }

    public void setFoodLevel(int foodLevel) {
        this.foodLevel = foodLevel;
    }

    public boolean isSneaking() {
        return sneaking;
    }

    public void setSneaking(boolean sneaking) {
        this.sneaking = sneaking;
    }

    public Location getEyeLocation() {
        // The eye height is fixed at 1.62 even while sneaking, unlike a real server, where it
        // drops when crouching.
        return getLocation().add(0.0D, 1.62D, 0.0D);
    }

    public InventoryView openInventory(Inventory top) {
        openInventory = new InventoryView(top, inventory, this);
        StringBuilder shown = new StringBuilder("opened '" + top.getTitle() + "':");
        for (var stack : top.getContents()) {
            if (stack != null) {
                shown.append(' ').append(stack.hasItemMeta() && stack.getItemMeta().getDisplayName() != null
                        ? stack.getItemMeta().getDisplayName() : stack.getType().name()).append(',');
            }
        }
        receive(shown.toString());
        return openInventory;
    }

    public InventoryView getOpenInventory() {
        return openInventory;
    }

    /**
     * Force and prompt are ignored here; a real server sends both to the client.
     */
    public void setResourcePack(String url, String hash, boolean force, Component prompt) {
        receive("resource pack " + url + " sha1 " + hash);
    }

    /**
     * Only the sound name is recorded; location, category, volume and pitch are ignored.
     */
    public void playSound(Location location, String sound, SoundCategory category, float volume, float pitch) {
        receive("sound " + sound);
    }

    public void hideEntity(Plugin plugin, Entity entity) {
        hiddenEntities.add(entity.getUniqueId());
    }

    /**
     * Hiding is not kept per plugin, so any plugin's showEntity reveals the entity, unlike Bukkit,
     * where each plugin that hid it must show it.
     */
    public void showEntity(Plugin plugin, Entity entity) {
        hiddenEntities.remove(entity.getUniqueId());
    }

    public boolean canSee(Entity entity) {
        return !hiddenEntities.contains(entity.getUniqueId());
    }

    /**
     * Empty here; on a real server this plays the arm swing to viewers.
     */
    public void swingMainHand() {
    }

    public void sendBlockChange(Location location, BlockData data) {
        receive("block change " + location.getBlockX() + " " + location.getBlockY() + " " + location.getBlockZ() + " " + data);
    }

    /** Everything this client was shown, oldest first. */
    public List<String> getReceived() {
        return received;
    }

    private void receive(String line) {
        received.add(line);
        Bukkit.getServer().print("[" + name + "] " + line);
    }
}
