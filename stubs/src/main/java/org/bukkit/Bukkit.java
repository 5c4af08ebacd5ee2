// Stand-in for the Paper API: only the members Shard, its tests and the stand-in server call.
package org.bukkit;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.Recipe;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/** The static front of the one running stand-in server. */
public final class Bukkit {
    private static Server server;

    private Bukkit() {
    }

    static void setServer(Server running) {
        server = running;
    }

    public static Server getServer() {
        return server;
    }

    public static PluginManager getPluginManager() {
        return server.getPluginManager();
    }

    public static BukkitScheduler getScheduler() {
        return server.getScheduler();
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return server.getOnlinePlayers();
    }

    public static Player getPlayerExact(String name) {
        return server.getPlayerExact(name);
    }

    public static Player getPlayer(UUID id) {
        return server.getOnlinePlayers().stream().filter(player -> player.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    public static Entity getEntity(UUID id) {
        return server.getEntity(id);
    }

    public static World getWorld(String name) {
        return server.getWorlds().stream().filter(world -> world.getName().equals(name)).findFirst().orElse(null);
    }

    public static List<World> getWorlds() {
        return server.getWorlds();
    }

    /**
     * The owner argument is ignored here, unlike Bukkit, where the created inventory reports that
     * owner as its holder.
     */
    public static Inventory createInventory(InventoryHolder owner, int size, String title) {
        return new Inventory(size, title);
    }

    /**
     * The resendRecipes flag is ignored here, unlike Paper, where true also updates online
     * players' recipe books.
     */
    public static boolean addRecipe(Recipe recipe, boolean resendRecipes) {
        return server.addRecipe(recipe);
    }

    public static boolean removeRecipe(NamespacedKey key) {
        return server.removeRecipe(key);
    }

    public static Iterator<Recipe> recipeIterator() {
        return server.recipeIterator();
    }

    public static String getVersion() {
        return "stand-in (MC: " + server.getMinecraftVersion() + ")";
    }

    public static String getMinecraftVersion() {
        return server.getMinecraftVersion();
    }
}
