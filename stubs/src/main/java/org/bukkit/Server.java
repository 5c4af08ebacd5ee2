// Stand-in for the Paper server: the host that loads plugin jars, enables them, joins players, ticks the
// scheduler, passes console and player commands and player actions to them as events, and prints what
// the console and each client would see. It is how Shard is started, run and tested here.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.jar.JarFile;

import com.sk89q.worldedit.bukkit.WorldEditPlugin;

import io.papermc.paper.event.player.AsyncChatEvent;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockDamageEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.player.PlayerArmorStandManipulateEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public final class Server {
    private final File workFolder;
    private final List<World> worlds = new ArrayList<>();
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Map<NamespacedKey, Recipe> recipes = new LinkedHashMap<>();
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final Console console = new Console();
    private String minecraftVersion = "1.21.11";
    private PluginSetup pendingSetup;

    /** What the host tells a plugin it is creating: its name, jar or classes folder, data folder and commands. */
    public record PluginSetup(String name, File file, File dataFolder, List<String> commands) {
    }

    /** Creates the world "world", stone below y=64, in the given folder, and makes this the running server. */
    public Server(File workFolder) {
        this.workFolder = workFolder;
        worlds.add(new World("world", 64));
        Bukkit.setServer(this);
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("."));
        List<String> names = new ArrayList<>();
        for (int index = 0; index < args.length; index++) {
            if (args[index].equals("--worldedit")) {
                server.addWorldEdit();
            } else if (args[index].equals("--player")) {
                names.add(args[++index]);
            } else {
                server.enable(server.load(new File(args[index])));
            }
        }
        names.forEach(server::join);
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = input.readLine(); line != null; line = input.readLine()) {
                    lines.add(line);
                }
            } catch (IOException ignored) {
                // The end of input stops the server all the same.
            }
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        // One server thread: 20 ticks a second, with the input lines run between ticks.
        while (true) {
            long next = System.currentTimeMillis() + 50L;
            server.tick();
            for (String line = lines.poll(); line != null; line = lines.poll()) {
                if (line.trim().equals("stop")) {
                    server.stop();
                    System.exit(0);
                }
                server.runLine(line.trim());
            }
            Thread.sleep(Math.max(0L, next - System.currentTimeMillis()));
        }
    }

    /**
     * A console command, "tick N", or "as NAME ..." where ... is a command or one of the player
     * actions: chat TEXT, hold SLOT, eat, use X Y Z FACE (right-click that block's face), use (right-click
     * the air), break X Y Z.
     */
    public void runLine(String line) {
        String[] words = line.split(" ");
        if (words[0].equals("tick")) {
            for (int count = Integer.parseInt(words[1]); count > 0; count--) {
                tick();
            }
        } else if (words[0].equals("as") && words.length > 2) {
            Player player = getPlayerExact(words[1]);
            String rest = line.substring(line.indexOf(words[2], 3 + words[1].length()));
            World world = worlds.get(0);
            switch (player == null ? "" : words[2]) {
                case "" -> print("No player " + words[1]);
                case "chat" -> chat(player, rest.substring(4).trim());
                case "hold" -> hold(player, Integer.parseInt(words[3]));
                case "eat" -> eat(player);
                case "use" -> {
                    if (words.length == 3) {
                        rightClickAir(player);
                    } else {
                        rightClickBlock(player, world.getBlockAt(Integer.parseInt(words[3]), Integer.parseInt(words[4]),
                                Integer.parseInt(words[5])), BlockFace.valueOf(words[6].toUpperCase()));
                    }
                }
                case "break" -> breakBlock(player, world.getBlockAt(Integer.parseInt(words[3]), Integer.parseInt(words[4]),
                        Integer.parseInt(words[5])));
                default -> dispatch(player, rest);
            }
        } else if (!line.isEmpty()) {
            dispatch(console, line);
        }
    }

    /** Reads plugin.yml from the jar or classes folder and creates the plugin's main class, not yet enabled. */
    public JavaPlugin load(File file) throws Exception {
        YamlConfiguration description = new YamlConfiguration();
        try (InputStream input = file.isDirectory() ? Files.newInputStream(new File(file, "plugin.yml").toPath())
                : new JarFile(file).getInputStream(new JarFile(file).getEntry("plugin.yml"))) {
            description.loadFromString(new String(input.readAllBytes(), StandardCharsets.UTF_8));
        }
        ConfigurationSection commands = description.getConfigurationSection("commands");
        ClassLoader loader = new URLClassLoader(new URL[] {file.toURI().toURL()}, Server.class.getClassLoader());
        Class<?> main = Class.forName(description.getString("main"), true, loader);
        return load(description.getString("name"), file, commands == null ? List.of() : List.copyOf(commands.getKeys(false)),
                () -> (JavaPlugin) main.getDeclaredConstructor().newInstance());
    }

    private <T extends JavaPlugin> T load(String name, File file, List<String> commands, Callable<T> create) throws Exception {
        pendingSetup = new PluginSetup(name, file, new File(workFolder, "plugins/" + name), commands);
        T plugin = create.call();
        pluginManager.addPlugin(plugin);
        return plugin;
    }

    /** Enables the plugin; a failing onEnable is reported and the plugin disabled again, as a server would. */
    public void enable(JavaPlugin plugin) {
        print("Enabling " + plugin.getName());
        try {
            plugin.setEnabled(true);
        } catch (RuntimeException | LinkageError error) {
            print("Error occurred while enabling " + plugin.getName() + ": " + error);
            error.printStackTrace();
            plugin.setEnabled(false);
        }
    }

    /** Loads and enables the WorldEdit stand-in, a plugin named "WorldEdit". */
    public WorldEditPlugin addWorldEdit() throws Exception {
        WorldEditPlugin worldEdit = load("WorldEdit", workFolder, List.of(), WorldEditPlugin::new);
        enable(worldEdit);
        return worldEdit;
    }

    /** Used once by JavaPlugin's constructor. */
    public PluginSetup takePluginSetup() {
        PluginSetup setup = pendingSetup;
        pendingSetup = null;
        return setup;
    }

    /**
     * Lets the asynchronous tasks already started finish, as a server does when it shuts down, then
     * disables every plugin, newest first, with its tasks and listeners.
     */
    public void stop() throws InterruptedException {
        scheduler.awaitAsyncTasks();
        List<org.bukkit.plugin.Plugin> plugins = new ArrayList<>(Arrays.asList(pluginManager.getPlugins()));
        for (int index = plugins.size() - 1; index >= 0; index--) {
            JavaPlugin plugin = (JavaPlugin) plugins.get(index);
            print("Disabling " + plugin.getName());
            plugin.setEnabled(false);
            scheduler.cancelTasks(plugin);
            pluginManager.unregisterEvents(plugin);
        }
    }

    /** An op in survival at 0 64 0 of "world", announced with PlayerJoinEvent. */
    public Player join(String name) {
        Player player = new Player(new Location(worlds.get(0), 0.5D, 64.0D, 0.5D), name);
        player.setOp(true);
        players.put(name, player);
        worlds.get(0).addEntity(player);
        call(new PlayerJoinEvent(player));
        return player;
    }

    /** One tick: scheduled tasks run and every entity ages. */
    public void tick() {
        scheduler.tick();
        for (World world : worlds) {
            world.getEntities().forEach(entity -> entity.setTicksLived(entity.getTicksLived() + 1));
        }
    }

    public boolean dispatch(CommandSender sender, String line) {
        String[] words = line.replaceFirst("^/", "").split(" ");
        PluginCommand command = findCommand(words[0]);
        if (command == null) {
            sender.sendMessage("Unknown command: " + words[0]);
            return false;
        }
        return command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /** What the client offers for a partly typed command line; the last word may be empty. */
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] words = line.replaceFirst("^/", "").split(" ", -1);
        PluginCommand command = findCommand(words[0]);
        return command == null ? List.of() : command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    private PluginCommand findCommand(String label) {
        for (org.bukkit.plugin.Plugin plugin : pluginManager.getPlugins()) {
            if (plugin instanceof JavaPlugin javaPlugin && javaPlugin.isEnabled() && javaPlugin.getCommand(label) != null) {
                return javaPlugin.getCommand(label);
            }
        }
        return null;
    }

    /**
     * A right-click with the main hand on a block face. Unless a plugin cancels it, a held block item
     * is then placed in front of that face and announced with BlockPlaceEvent.
     */
    public PlayerInteractEvent rightClickBlock(Player player, Block block, BlockFace face) {
        ItemStack held = player.getInventory().getItemInMainHand();
        PlayerInteractEvent event = call(new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK,
                held.getType().isAir() ? null : held, block, face, EquipmentSlot.HAND));
        Block target = block.getRelative(face);
        if (!event.isCancelled() && held.getType().isBlock() && !held.getType().isAir() && target.isReplaceable()) {
            BlockData before = target.getBlockData();
            target.setType(held.getType());
            if (call(new BlockPlaceEvent(target, held, player)).isCancelled()) {
                target.setBlockData(before);
            } else {
                player.sendMessage("placed " + held.getType() + " at " + target.getX() + " " + target.getY() + " " + target.getZ());
                if (player.getGameMode() != GameMode.CREATIVE) {
                    held.setAmount(held.getAmount() - 1);
                    if (held.getAmount() <= 0) {
                        player.getInventory().setItemInMainHand(null);
                    }
                }
            }
        }
        return event;
    }

    /** A right-click with the main hand into the air; the event arrives cancelled. */
    public PlayerInteractEvent rightClickAir(Player player) {
        ItemStack held = player.getInventory().getItemInMainHand();
        return call(new PlayerInteractEvent(player, Action.RIGHT_CLICK_AIR, held.getType().isAir() ? null : held, null, null,
                EquipmentSlot.HAND));
    }

    /**
     * Starts mining the block (BlockDamageEvent) and then breaks it (BlockBreakEvent) unless a plugin
     * cancels either; the broken block drops itself when the event still drops items, outside creative.
     */
    public boolean breakBlock(Player player, Block block) {
        BlockDamageEvent damage = call(new BlockDamageEvent(player, block));
        BlockBreakEvent event = damage.isCancelled() ? null : call(new BlockBreakEvent(block, player));
        String where = block.getX() + " " + block.getY() + " " + block.getZ();
        if (event == null || event.isCancelled()) {
            player.sendMessage("could not break " + where);
            return false;
        }
        Material type = block.getType();
        block.setType(Material.AIR);
        if (event.isDropItems() && player.getGameMode() != GameMode.CREATIVE) {
            block.getWorld().dropItemNaturally(block.getLocation(), new ItemStack(type));
        }
        player.sendMessage("broke " + where + (damage.getInstaBreak() ? " instantly" : ""));
        return true;
    }

    public EntityDamageByEntityEvent attack(Player player, Entity target, double damage) {
        return call(new EntityDamageByEntityEvent(player, target, org.bukkit.event.entity.EntityDamageEvent.DamageCause.ENTITY_ATTACK, damage));
    }

    /** A main-hand right-click on an entity; on an armor stand it goes on to manipulate it. */
    public PlayerInteractEntityEvent rightClickEntity(Player player, Entity target) {
        PlayerInteractEntityEvent event = call(new PlayerInteractEntityEvent(player, target, EquipmentSlot.HAND));
        if (!event.isCancelled() && target instanceof ArmorStand armorStand) {
            return call(new PlayerArmorStandManipulateEvent(player, armorStand, EquipmentSlot.HAND));
        }
        return event;
    }

    /** Kills the mob: EntityDeathEvent, then it is dead. */
    public void kill(LivingEntity entity) {
        call(new EntityDeathEvent(entity));
        entity.setDead();
    }

    /** Sends a chat line through AsyncChatEvent and shows what comes out to every player. */
    public void chat(Player player, String text) {
        AsyncChatEvent event = call(new AsyncChatEvent(player, Component.text(text)));
        if (!event.isCancelled()) {
            String shown = "<" + player.getName() + "> " + PlainTextComponentSerializer.plainText().serialize(event.message());
            players.values().forEach(receiver -> receiver.sendMessage(shown));
        }
    }

    /** Finishes eating the main-hand item, announced with PlayerItemConsumeEvent. */
    public PlayerItemConsumeEvent eat(Player player) {
        PlayerItemConsumeEvent event = call(new PlayerItemConsumeEvent(player, player.getInventory().getItemInMainHand()));
        player.sendMessage("food level " + player.getFoodLevel());
        return event;
    }

    /** Selects another hotbar slot, announced with PlayerItemHeldEvent before it changes. */
    public void hold(Player player, int slot) {
        if (!call(new PlayerItemHeldEvent(player)).isCancelled()) {
            player.getInventory().setHeldItemSlot(slot);
        }
    }

    public <T extends Event> T call(T event) {
        pluginManager.callEvent(event);
        return event;
    }

    /** Prints a line as the console shows it, colour codes stripped. */
    public synchronized void print(String line) {
        System.out.println(line.replaceAll("\u00A7.", ""));
    }

    public Console getConsole() {
        return console;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public Collection<Player> getOnlinePlayers() {
        return List.copyOf(players.values());
    }

    public Player getPlayerExact(String name) {
        return players.get(name);
    }

    public Entity getEntity(UUID id) {
        for (World world : worlds) {
            for (Entity entity : world.getEntities()) {
                if (entity.getUniqueId().equals(id)) {
                    return entity;
                }
            }
        }
        return null;
    }

    public List<World> getWorlds() {
        return List.copyOf(worlds);
    }

    public boolean addRecipe(Recipe recipe) {
        return recipes.putIfAbsent(((Keyed) recipe).getKey(), recipe) == null;
    }

    public boolean removeRecipe(NamespacedKey key) {
        return recipes.remove(key) != null;
    }

    public Recipe getRecipe(NamespacedKey key) {
        return recipes.get(key);
    }

    public Iterator<Recipe> recipeIterator() {
        return List.copyOf(recipes.values()).iterator();
    }

    public String getMinecraftVersion() {
        return minecraftVersion;
    }

    public void setMinecraftVersion(String minecraftVersion) {
        this.minecraftVersion = minecraftVersion;
    }

    /** The server console: it holds every permission and prints what it is sent. */
    public final class Console implements CommandSender {
        private final List<String> received = new ArrayList<>();

        @Override
        public void sendMessage(String message) {
            received.add(message);
            print(message);
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }

        public List<String> getReceived() {
            return received;
        }
    }
}
