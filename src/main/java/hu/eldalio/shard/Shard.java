/*
 * Runs the plugin lifecycle. On enable it creates the persistent-data keys and makes sure the data
 * folders and bundled files exist. It then builds every config-derived service in reloadShardState
 * and registers the listeners and the shard command. Reload and pack generation both rebuild that
 * state from scratch. Pack generation also writes a zip, works out a download URL (starting the
 * embedded HTTP server when enabled) and pushes it to players through whichever setResourcePack
 * overload the server exposes. Placed custom blocks live in placed-blocks.yml; they are written
 * back into the world on every reload and saved on disable.
 */
package hu.eldalio.shard;

import hu.eldalio.shard.addon.AddonManager;
import hu.eldalio.shard.addon.model.AddonDefinition;
import hu.eldalio.shard.addon.model.CustomBlockDefinition;
import hu.eldalio.shard.block.MushroomBlockStateUtil;
import hu.eldalio.shard.block.PlacedBlockStore;
import hu.eldalio.shard.command.ShardCommand;
import hu.eldalio.shard.compat.VersionSupport;
import hu.eldalio.shard.config.ShardSettings;
import hu.eldalio.shard.entity.CustomEntityManager;
import hu.eldalio.shard.glyph.GlyphManager;
import hu.eldalio.shard.integration.WorldEditIntegration;
import hu.eldalio.shard.item.CustomItemRegistry;
import hu.eldalio.shard.listener.ChatGlyphListener;
import hu.eldalio.shard.listener.CustomItemListener;
import hu.eldalio.shard.listener.GuiListener;
import hu.eldalio.shard.listener.PackJoinListener;
import hu.eldalio.shard.message.MessageService;
import hu.eldalio.shard.optimization.FurnitureVisibilityManager;
import hu.eldalio.shard.pack.PackGenerationResult;
import hu.eldalio.shard.pack.PackHttpServer;
import hu.eldalio.shard.pack.ResourcePackGenerator;
import hu.eldalio.shard.recipe.RecipeManager;
import hu.eldalio.shard.sound.SoundRegistry;
import hu.eldalio.shard.util.TextUtil;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.jar.JarFile;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.data.MultipleFacing;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class Shard extends JavaPlugin {
    /**
     * These folder fields are reassigned by ensurePluginStructure on every reload, always under
     * getDataFolder().
     */
    private File addonsFolder;
    private File generatedPackFolder;
    private File messagesFolder;

    /**
     * The keys are created once in onEnable and namespaced to this plugin; every getter below
     * returns null until then.
     */
    private NamespacedKey itemKey;
    private NamespacedKey blockKey;
    private NamespacedKey furnitureKey;
    private NamespacedKey furniturePlacementKey;
    private NamespacedKey entityKey;
    private NamespacedKey entityInstanceKey;
    private NamespacedKey entityBaseKey;
    private NamespacedKey entityPartIndexKey;

    /**
     * Most service fields are replaced wholesale by reloadShardState, so a reference taken from a
     * getter can go stale after a reload.
     */
    private ShardSettings settings;
    private MessageService messages;
    private AddonManager addonManager;
    private CustomItemRegistry registry;
    private ResourcePackGenerator resourcePackGenerator;
    private PackHttpServer packHttpServer;
    private GlyphManager glyphManager;
    private PlacedBlockStore placedBlockStore;
    private RecipeManager recipeManager;
    private SoundRegistry soundRegistry;
    private FurnitureVisibilityManager furnitureVisibilityManager;
    /**
     * This manager is created once in onEnable after the first reloadShardState, and reloads never
     * replace it.
     */
    private CustomEntityManager customEntityManager;
    /**
     * Stays null when neither WorldEdit nor FastAsyncWorldEdit is present or registration failed;
     * the getter may fill it later.
     */
    private WorldEditIntegration worldEditIntegration;

    @Override
    public void onEnable() {
        // The keys are assigned first so that every component built below with this plugin can
        // read them through the getters.
        this.itemKey = new NamespacedKey(this, "item_id");
        this.blockKey = new NamespacedKey(this, "block_id");
        this.furnitureKey = new NamespacedKey(this, "furniture_id");
        this.furniturePlacementKey = new NamespacedKey(this, "furniture_placement_id");
        this.entityKey = new NamespacedKey(this, "entity_id");
        this.entityInstanceKey = new NamespacedKey(this, "entity_instance_id");
        this.entityBaseKey = new NamespacedKey(this, "entity_base_uuid");
        this.entityPartIndexKey = new NamespacedKey(this, "entity_part_index");

        // saveDefaultConfig writes config.yml only when it is absent, so reloadShardState always
        // has a file to read.
        saveDefaultConfig();
        ensurePluginStructure();
        logVersionSupport();
        // customEntityManager is still null here, so the restart inside this reload is skipped;
        // the manager is started explicitly further down.
        reloadShardState();
        setupWorldEditIntegration();

        CustomItemListener customItemListener = new CustomItemListener(this);
        ChatGlyphListener chatGlyphListener = new ChatGlyphListener(this);
        GuiListener guiListener = new GuiListener(this);
        PackJoinListener packJoinListener = new PackJoinListener(this);
        // The entity manager is built after the first reload so that registry, settings and
        // messages are already set when it reads them.
        this.customEntityManager = new CustomEntityManager(this);

        Bukkit.getPluginManager().registerEvents(customItemListener, this);
        Bukkit.getPluginManager().registerEvents(chatGlyphListener, this);
        Bukkit.getPluginManager().registerEvents(guiListener, this);
        Bukkit.getPluginManager().registerEvents(packJoinListener, this);
        Bukkit.getPluginManager().registerEvents(customEntityManager, this);
        customEntityManager.start();

        // getCommand returns null when plugin.yml declares no such command; the plugin still
        // enables, just without the command.
        PluginCommand command = getCommand("shard");
        if (command != null) {
            // One instance handles both execution and tab completion.
            ShardCommand shardCommand = new ShardCommand(this);
            command.setExecutor(shardCommand);
            command.setTabCompleter(shardCommand);
        } else {
            getLogger().severe("Command 'shard' not found in plugin.yml.");
        }

        if (messages != null) {
            getLogger().info("Shard enabled with " + registry.allIds().size() + " custom ids loaded.");
        }
    }

    @Override
    public void onDisable() {
        // Each service is null-checked so that a disable after a partial enable does not throw;
        // placed blocks are saved last.
        if (packHttpServer != null) packHttpServer.stop();
        if (furnitureVisibilityManager != null) furnitureVisibilityManager.shutdown();
        if (customEntityManager != null) customEntityManager.shutdown();
        savePlacedBlocks();
    }

    public void reloadShard(CommandSender sender) {
        // Rebuilds everything from disk, including addons, registry, recipes and the HTTP server,
        // before confirming to the sender.
        reloadShardState();
        if (messages != null) {
            messages.send(sender, "commands.reload.success");
        }
    }

    public void generatePackAndMaybeApply(CommandSender sender) {
        // Reloads first so the pack is built from the addon files as they are on disk now.
        reloadShardState();
        // Guards against a reload that left a core service unset; the plain string is used because
        // messages may be missing.
        if (resourcePackGenerator == null || addonManager == null || registry == null || messages == null) {
            sender.sendMessage("Shard is not fully loaded yet.");
            return;
        }

        try {
            PackGenerationResult result = resourcePackGenerator.generate(addonManager.getLoadedAddons(), registry);
            messages.send(sender, "pack.generated", Map.of("file", result.zipFile().getName()));

            // May start the embedded HTTP server as a side effect; a null or blank URL means
            // nothing can be offered to clients.
            String url = resolvePackUrl(result.zipFile());
            if (url == null || url.isBlank()) {
                messages.send(sender, "pack.url-missing");
                return;
            }

            // applied counts only the players for whom some setResourcePack overload was invoked
            // without throwing.
            if (settings.autoApplyPack()) {
                int applied = 0;
                for (Player player : Bukkit.getOnlinePlayers()) {
                    if (applyResourcePack(player, url, result.sha1Hex())) {
                        applied++;
                    }
                }
                messages.send(sender, "pack.applied", Map.of("count", String.valueOf(applied)));
            }
            // Runs only on success; an early return for a missing URL skips it.
            restartCustomEntityManager();
        } catch (Exception exception) {
            getLogger().severe("Failed to generate pack: " + exception.getMessage());
            exception.printStackTrace();
            messages.send(sender, "pack.failed");
        }
    }

    public String getGuiTitle() {
        // Returns the raw config string; "&" colour codes are left for the caller to translate.
        return getConfig().getString("gui-title", "&8Shard &7Items");
    }

    public File getAddonsFolder() {
        return addonsFolder;
    }

    public File getGeneratedPackFolder() {
        return generatedPackFolder;
    }

    public File getMessagesFolder() {
        return messagesFolder;
    }

    public NamespacedKey getItemKey() {
        return itemKey;
    }

    public NamespacedKey getBlockKey() {
        return blockKey;
    }

    public NamespacedKey getFurnitureKey() {
        return furnitureKey;
    }

    public NamespacedKey getFurniturePlacementKey() {
        return furniturePlacementKey;
    }

    public NamespacedKey getEntityKey() {
        return entityKey;
    }

    public NamespacedKey getEntityInstanceKey() {
        return entityInstanceKey;
    }

    public NamespacedKey getEntityBaseKey() {
        return entityBaseKey;
    }

    public NamespacedKey getEntityPartIndexKey() {
        return entityPartIndexKey;
    }

    public CustomEntityManager getCustomEntityManager() {
        return customEntityManager;
    }

    public ShardSettings getSettings() {
        return settings;
    }

    public MessageService getMessages() {
        return messages;
    }

    public CustomItemRegistry getRegistry() {
        return registry;
    }

    public GlyphManager getGlyphManager() {
        return glyphManager;
    }

    public SoundRegistry getSoundRegistry() {
        return soundRegistry;
    }

    public PlacedBlockStore getPlacedBlockStore() {
        return placedBlockStore;
    }

    public WorldEditIntegration getWorldEditIntegration() {
        // If startup registration failed, the field is still null, so each call tries again while
        // one of the plugins is present. Unlike setupWorldEditIntegration, errors thrown here
        // reach the caller.
        if (worldEditIntegration == null && hasPlugin("WorldEdit", "FastAsyncWorldEdit")) {
            worldEditIntegration = new WorldEditIntegration(this);
            worldEditIntegration.registerParser();
        }
        return worldEditIntegration;
    }

    /**
     * Matches loaded addons by name, ignoring case. Otherwise it builds a path from the normalized
     * name; that path may not exist.
     */
    public File findAddonFolder(String addonName) {
        if (addonManager != null) {
            for (AddonDefinition addon : addonManager.getLoadedAddons()) {
                if (addon.name().equalsIgnoreCase(addonName)) {
                    return addon.folder();
                }
            }
        }

        return new File(addonsFolder, TextUtil.normalizeId(addonName));
    }

    /**
     * Recomputes the SHA-1 of the zip on disk each call, so the hash always matches the file
     * currently served. It returns false when the zip is missing, the URL is blank, no overload
     * succeeds or anything throws.
     */
    public boolean applyLatestPackToPlayer(Player player) {
        try {
            File zipFile = new File(generatedPackFolder, settings.packFileName());
            if (!zipFile.exists()) {
                return false;
            }
            String sha1Hex = sha1Hex(zipFile.toPath());
            String url = resolvePackUrl(zipFile);
            if (url == null || url.isBlank()) {
                return false;
            }
            return applyResourcePack(player, url, sha1Hex);
        } catch (Exception exception) {
            getLogger().warning("Failed to auto-apply pack on join for " + player.getName() + ": " + exception.getMessage());
            return false;
        }
    }

    /**
     * Order matters here. Settings come before messages and the pack generator, and addons load
     * before every registry built from them. Recipes need the finished item registry, and
     * reconciling placed blocks needs both the store and the registry.
     */
    private void reloadShardState() {
        reloadConfig();
        this.settings = ShardSettings.from(getConfig());
        ensurePluginStructure();

        // Addon loading reports through this new MessageService, so it must exist before the
        // AddonManager.
        this.messages = new MessageService(this, settings);
        this.addonManager = new AddonManager(this, messages);
        this.addonManager.loadAddons();

        this.glyphManager = new GlyphManager(addonManager.getLoadedAddons());
        this.registry = new CustomItemRegistry(this, addonManager.getLoadedAddons());
        this.soundRegistry = new SoundRegistry(this, addonManager.getLoadedAddons());
        this.recipeManager = new RecipeManager(this);
        this.recipeManager.registerRecipes(addonManager.getLoadedAddons(), registry);
        this.resourcePackGenerator = new ResourcePackGenerator(this, settings);
        // The store is rebuilt from placed-blocks.yml, so block records reflect what was last
        // saved to that file.
        this.placedBlockStore = new PlacedBlockStore(new File(getDataFolder(), "placed-blocks.yml"));
        this.placedBlockStore.load();
        reconcilePlacedBlocks();
        // The old server is stopped before its replacement is created. The new one stays idle
        // until resolvePackUrl starts it.
        if (packHttpServer != null) packHttpServer.stop();
        this.packHttpServer = new PackHttpServer();
        // The old furniture manager is shut down before a new one starts, so only one runs at a
        // time.
        restartFurnitureVisibilityManager();
        restartCustomEntityManager();
    }

    private void logVersionSupport() {
        String current = VersionSupport.currentMinecraftVersion();
        String normalized = VersionSupport.currentNormalizedMinecraftVersion();
        String supported = VersionSupport.supportedVersionsText();

        // An unsupported version only logs a warning; enabling continues either way.
        if (VersionSupport.isCurrentSupported()) {
            getLogger().info("Running on supported Minecraft version " + current + " (normalized " + normalized + "). Supported: " + supported + ".");
            return;
        }

        getLogger().warning("Minecraft version " + current + " (normalized " + normalized + ") is not officially listed. Supported: " + supported + ".");
    }

    private void setupWorldEditIntegration() {
        // hasPlugin is true if either name is registered, so FastAsyncWorldEdit alone is enough.
        if (!hasPlugin("WorldEdit", "FastAsyncWorldEdit")) {
            getLogger().info("WorldEdit/FAWE not detected. Install one of them to use //set shard:<block>.");
            return;
        }
        try {
            worldEditIntegration = new WorldEditIntegration(this);
            worldEditIntegration.registerParser();
        } catch (NoClassDefFoundError | Exception error) {
            getLogger().warning("Could not register WorldEdit/FAWE integration: " + error.getMessage());
            worldEditIntegration = null;
        }
    }

    /**
     * Returns true as soon as any listed name resolves to a loaded plugin, and false for an empty
     * argument list.
     */
    private boolean hasPlugin(String... names) {
        for (String name : names) {
            if (Bukkit.getPluginManager().getPlugin(name) != null) return true;
        }
        return false;
    }

    private void restartFurnitureVisibilityManager() {
        if (furnitureVisibilityManager != null) {
            furnitureVisibilityManager.shutdown();
        }
        this.furnitureVisibilityManager = new FurnitureVisibilityManager(this);
        this.furnitureVisibilityManager.start();
    }

    /**
     * Only start() is called, on the existing instance; there is no shutdown or new instance as
     * with the furniture manager.
     */
    private void restartCustomEntityManager() {
        if (customEntityManager != null) {
            customEntityManager.start();
        }
    }

    /**
     * Every step creates only what is missing: mkdirs and saveResourceIfAbsent leave existing
     * folders and edited files alone. This makes the method fine to call on every reload.
     */
    private void ensurePluginStructure() {
        if (!getDataFolder().exists()) {
            getDataFolder().mkdirs();
        }
        this.addonsFolder = new File(getDataFolder(), "addons");
        this.generatedPackFolder = new File(getDataFolder(), "generated-pack");
        this.messagesFolder = new File(getDataFolder(), "messages");

        addonsFolder.mkdirs();
        generatedPackFolder.mkdirs();
        messagesFolder.mkdirs();

        saveResourceIfAbsent("messages/en.yml");
        saveResourceIfAbsent("messages/hu.yml");

        ensureExampleAddon();
    }

    /**
     * Only missing files are written, so an example file the user deleted is recreated on the next
     * reload or enable. saveResource throws IllegalArgumentException for a path that is not in the
     * jar; each such path is logged and skipped.
     */
    private void ensureExampleAddon() {
        List<String> resources = bundledResourcesUnder("addons/test/");
        if (resources.isEmpty()) {
            resources = fallbackExampleAddonResources();
        }

        int created = 0;
        for (String resource : resources) {
            try {
                if (saveResourceIfAbsent(resource)) {
                    created++;
                }
            } catch (IllegalArgumentException exception) {
                getLogger().warning("Could not create example addon file " + resource + ": " + exception.getMessage());
            }
        }

        if (created > 0) {
            getLogger().info("Created/filled bundled test addon with " + created + " file(s).");
        }
    }

    /**
     * getFile() is the plugin jar in normal use, but may be a directory of classes and resources.
     * Both cases yield jar-style paths with forward slashes. Example: prefix "addons/test/" and a
     * file at root/addons/test/textures/a.png give "addons/test/textures/a.png".
     */
    private List<String> bundledResourcesUnder(String prefix) {
        List<String> resources = new ArrayList<>();
        File pluginFile = getFile();

        if (pluginFile.isFile()) {
            try (JarFile jarFile = new JarFile(pluginFile)) {
                // Jar entry names already start from the jar root, so the prefix filter checks the
                // full path directly.
                jarFile.stream()
                    .filter(entry -> !entry.isDirectory())
                    .map(entry -> entry.getName().replace('\\', '/'))
                    .filter(name -> name.startsWith(prefix))
                    .forEach(resources::add);
            } catch (IOException exception) {
                getLogger().warning("Could not scan bundled resources under " + prefix + ": " + exception.getMessage());
            }
        } else if (pluginFile.isDirectory()) {
            Path root = pluginFile.toPath().resolve(prefix);
            if (Files.isDirectory(root)) {
                // Files.walk is closed by try-with-resources, because the stream holds open
                // directory handles.
                try (var files = Files.walk(root)) {
                    files.filter(Files::isRegularFile)
                        .map(path -> prefix + root.relativize(path).toString().replace('\\', '/'))
                        .forEach(resources::add);
                } catch (IOException exception) {
                    getLogger().warning("Could not scan bundled resources under " + prefix + ": " + exception.getMessage());
                }
            }
        }

        // Sorting makes the order of the result stable regardless of how the jar or filesystem
        // lists its entries.
        resources.sort(String.CASE_INSENSITIVE_ORDER);
        return resources;
    }

    /**
     * Used only when the scan finds nothing under addons/test/, for example when the jar could not
     * be read.
     */
    private List<String> fallbackExampleAddonResources() {
        return List.of(
            "addons/test/config.yml",
            "addons/test/models/test_furniture.bbmodel",
            "addons/test/models/test_entity.bbmodel",
            "addons/test/models/test_model.json",
            "addons/test/sounds/test_sound.ogg",
            "addons/test/textures/test_block.png",
            "addons/test/textures/test_emoji.png",
            "addons/test/textures/test_food.png",
            "addons/test/textures/test_gui.png",
            "addons/test/textures/test_item.png",
            "addons/test/textures/test_model.png",
            "addons/test/textures/test_pickaxe.png",
            "addons/test/textures/test_entity_spawn_egg.png",
            "addons/test/textures/test_sword.png"
        );
    }

    /**
     * Entries in unloaded worlds, entries that fail to parse and entries whose id is no longer
     * registered are skipped but kept in the store. Every other location is forced back to a brown
     * mushroom block carrying that definition's face state.
     */
    private void reconcilePlacedBlocks() {
        if (placedBlockStore == null || registry == null) return;
        for (Map.Entry<String, String> entry : placedBlockStore.entries().entrySet()) {
            Location location = PlacedBlockStore.parseLocation(entry.getKey());
            if (location == null || location.getWorld() == null) continue;
            CustomBlockDefinition definition = registry.getBlockDefinition(entry.getValue());
            if (definition == null) continue;
            if (location.getBlock().getType() != Material.BROWN_MUSHROOM_BLOCK) {
                // The false argument turns off physics updates, so rewriting the block does not
                // disturb its neighbours.
                location.getBlock().setType(Material.BROWN_MUSHROOM_BLOCK, false);
            }
            // Mushroom blocks expose their six faces through MultipleFacing. The state is changed
            // on this copy and only takes effect once it is written back.
            if (location.getBlock().getBlockData() instanceof MultipleFacing multipleFacing) {
                MushroomBlockStateUtil.apply(multipleFacing, definition.blockState());
                location.getBlock().setBlockData(multipleFacing, false);
            }
        }
    }

    /**
     * Returns true only when the file was missing and has now been written from the jar; an
     * existing file is never overwritten.
     */
    private boolean saveResourceIfAbsent(String path) {
        File file = new File(getDataFolder(), path);
        if (!file.exists()) {
            saveResource(path, false);
            return true;
        }
        return false;
    }

    private void savePlacedBlocks() {
        if (placedBlockStore == null) return;
        // An IOException here is logged rather than thrown, so shutdown carries on even if saving
        // fails.
        try {
            placedBlockStore.save();
        } catch (IOException exception) {
            getLogger().warning("Could not save placed-blocks.yml: " + exception.getMessage());
        }
    }

    private String resolvePackUrl(File zipFile) throws IOException {
        if (!settings.packServerEnabled()) {
            return settings.packServerPublicUrl();
        }

        // Starts the server with the current zip and settings on every call. The returned path is
        // the part of the URL the server will answer on.
        String protectedPath = packHttpServer.start(
            settings.packServerBindAddress(),
            settings.packServerPort(),
            zipFile,
            settings.packServerProtectedUrls(),
            settings.packFileName()
        );

        String configured = settings.packServerPublicUrl();
        if (configured != null && !configured.isBlank()) {
            if (settings.packServerProtectedUrls() && configured.contains("{path}")) {
                return configured.replace("{path}", protectedPath);
            }
            if (settings.packServerProtectedUrls()) {
                // A public URL without {path} is still returned, so clients get a URL that lacks
                // the protected path.
                getLogger().warning("pack.server.public-url is set without {path}; protected resource-pack URLs cannot be applied to the custom URL.");
            }
            return configured;
        }

        return "http://127.0.0.1:" + settings.packServerPort() + protectedPath;
    }

    /**
     * Returns true after the first overload that can be invoked without throwing. A false result
     * means the server exposes no matching setResourcePack form.
     */
    private boolean applyResourcePack(Player player, String url, String sha1Hex) {
        String promptText = TextUtil.colorizeLegacyAndHex(settings.packPrompt());

        // Prefer the modern Adventure component signature, then fall back to other
        // setResourcePack overloads via reflection.
        try {
            // Needs both the Adventure overload and the Adventure Component class; any failure,
            // including linkage errors, drops through to the reflective search.
            Method modern = player.getClass().getMethod("setResourcePack", String.class, String.class, boolean.class, Component.class);
            modern.invoke(player, url, sha1Hex, settings.forcePack(), Component.text(promptText));
            return true;
        } catch (Throwable ignored) {
            // Continue with compatibility methods.
        }

        // The byte[] overloads take the raw hash: a 40-character SHA-1 hex string becomes 20
        // bytes.
        byte[] hashBytes = hexToBytes(sha1Hex);
        List<Method> methods = new ArrayList<>(List.of(player.getClass().getMethods()));
        // Sorting by parameter count in descending order tries richer overloads first: the
        // five-argument form, then three, then two. A two-argument form is used only when nothing
        // richer matches.
        methods.sort(Comparator.comparing(Method::getParameterCount).reversed());
        for (Method method : methods) {
            if (!method.getName().equals("setResourcePack")) continue;
            Class<?>[] params = method.getParameterTypes();
            try {
                if (params.length == 3 && params[0] == String.class && params[1] == byte[].class && params[2] == boolean.class) {
                    method.invoke(player, url, hashBytes, settings.forcePack());
                    return true;
                }
                if (params.length == 3 && params[0] == String.class && params[1] == byte[].class && params[2] == String.class) {
                    method.invoke(player, url, hashBytes, promptText);
                    return true;
                }
                if (params.length == 2 && params[0] == String.class && params[1] == byte[].class) {
                    method.invoke(player, url, hashBytes);
                    return true;
                }
                if (params.length == 2 && params[0] == String.class && params[1] == String.class) {
                    method.invoke(player, url, sha1Hex);
                    return true;
                }
                // Parameter 3 is not type-checked; the prompt is passed as a String there. A fresh
                // random UUID identifies each pack offer.
                if (params.length == 5 && params[0] == UUID.class && params[1] == String.class && params[2] == byte[].class && params[4] == boolean.class) {
                    method.invoke(player, UUID.randomUUID(), url, hashBytes, promptText, settings.forcePack());
                    return true;
                }
            } catch (Throwable ignored) {
                // Try next overload.
            }
        }
        return false;
    }

    /**
     * Reads two hex digits per byte and expects an even-length string. Example: "0aff" gives
     * {0x0a, (byte) 0xff}, and the second byte is -1 as a Java byte.
     */
    private byte[] hexToBytes(String hex) {
        int length = hex.length();
        byte[] bytes = new byte[length / 2];
        for (int i = 0; i < length; i += 2) {
            bytes[i / 2] = (byte) Integer.parseInt(hex.substring(i, i + 2), 16);
        }
        return bytes;
    }

    /**
     * Reads the whole file into memory before hashing, which is fine for a single pack zip.
     */
    private String sha1Hex(Path file) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException exception) {
            // The Java platform requires SHA-1, so this checked exception is rethrown unchecked
            // instead of being declared.
            throw new IllegalStateException("SHA-1 digest unavailable", exception);
        }
        byte[] bytes = Files.readAllBytes(file);
        byte[] hash = digest.digest(bytes);
        StringBuilder builder = new StringBuilder(hash.length * 2);
        for (byte value : hash) {
            // %02x prints a negative byte as its unsigned value, so (byte) -1 becomes "ff" and 5
            // becomes "05". The result is always two lowercase digits per byte.
            builder.append(String.format("%02x", value));
        }
        return builder.toString();
    }
}
