/*
 * Holds an immutable snapshot of the plugin's configuration, built by from() out of a Bukkit
 * FileConfiguration and then read through plain getters. from() supplies a default for every key,
 * reads legacy paths as fallbacks for three settings, and clamps the furniture-culling numbers to
 * fixed ranges so readers need no further checks. No field changes after construction, so edited
 * configuration is only seen through a newly built instance.
 */
package hu.eldalio.shard.config;

import org.bukkit.configuration.file.FileConfiguration;

public final class ShardSettings {
    /**
     * General options: message language, chat prefix, the prefix format name (default "legacy")
     * and the debug switch.
     */
    private final String language;
    private final String prefix;
    private final String prefixFormat;
    private final boolean debug;

    /**
     * Resource pack delivery and generation settings, including the built-in pack server's bind
     * address, port and optional public URL.
     */
    private final boolean autoApplyPack;
    private final boolean forcePack;
    private final String packPrompt;
    private final boolean packServerEnabled;
    private final String packServerBindAddress;
    private final int packServerPort;
    private final String packServerPublicUrl;
    private final boolean packServerProtectedUrls;
    private final String packFileName;
    private final String packDescription;
    private final int packFormat;
    private final boolean packProtection1;
    private final boolean packProtection2;

    /**
     * Optimization switches and furniture-culling tuning; the numeric values arrive already
     * clamped by from().
     */
    private final boolean optimizationEnabled;
    private final boolean furnitureCullingEnabled;
    private final int furnitureCullingIntervalTicks;
    private final double furnitureCullingViewDistance;
    private final double furnitureCullingViewAngle;
    private final double furnitureCullingAlwaysVisibleDistance;
    private final boolean furnitureOcclusionCulling;

    /**
     * Private so that from() is the only way to build one. Arguments are positional and many share
     * a type, so swapping two booleans or doubles here or in from() compiles silently and mixes up
     * settings.
     */
    private ShardSettings(
            String language,
            String prefix,
            String prefixFormat,
            boolean debug,

            boolean autoApplyPack,
            boolean forcePack,
            String packPrompt,
            boolean packServerEnabled,
            String packServerBindAddress,
            int packServerPort,
            String packServerPublicUrl,
            boolean packServerProtectedUrls,
            String packFileName,
            String packDescription,
            int packFormat,
            boolean packProtection1,
            boolean packProtection2,

            boolean optimizationEnabled,
            boolean furnitureCullingEnabled,
            int furnitureCullingIntervalTicks,
            double furnitureCullingViewDistance,
            double furnitureCullingViewAngle,
            double furnitureCullingAlwaysVisibleDistance,
            boolean furnitureOcclusionCulling
    ) {
        this.language = language;
        this.prefix = prefix;
        this.prefixFormat = prefixFormat;
        this.debug = debug;

        this.autoApplyPack = autoApplyPack;
        this.forcePack = forcePack;
        this.packPrompt = packPrompt;
        this.packServerEnabled = packServerEnabled;
        this.packServerBindAddress = packServerBindAddress;
        this.packServerPort = packServerPort;
        this.packServerPublicUrl = packServerPublicUrl;
        this.packServerProtectedUrls = packServerProtectedUrls;
        this.packFileName = packFileName;
        this.packDescription = packDescription;
        this.packFormat = packFormat;
        this.packProtection1 = packProtection1;
        this.packProtection2 = packProtection2;

        this.optimizationEnabled = optimizationEnabled;
        this.furnitureCullingEnabled = furnitureCullingEnabled;
        this.furnitureCullingIntervalTicks = furnitureCullingIntervalTicks;
        this.furnitureCullingViewDistance = furnitureCullingViewDistance;
        this.furnitureCullingViewAngle = furnitureCullingViewAngle;
        this.furnitureCullingAlwaysVisibleDistance = furnitureCullingAlwaysVisibleDistance;
        this.furnitureOcclusionCulling = furnitureOcclusionCulling;
    }

    /**
     * Each typed getter returns the given default when the key is absent, and Bukkit's typed
     * getters also return that default when the stored value has the wrong type.
     */
    public static ShardSettings from(FileConfiguration config) {
        // A top-level auto-apply-pack key wins over pack.auto-apply-pack, which defaults to true,
        // and the pack.protection flags fall back to the resourcepack-protection section. Clamps:
        // interval ticks at least 1, view distance at least 4, view angle from 5 to 179,
        // always-visible distance at least 0. For example, a view-angle of 200 becomes 179, 2
        // becomes 5, and an interval of 0 becomes 1.
        return new ShardSettings(
                config.getString("language", "en"),
                config.getString("prefix", "&d[Shard] &7"),
                config.getString("prefix-format", "legacy"),
                config.getBoolean("debug", false),

                config.getBoolean("auto-apply-pack", config.getBoolean("pack.auto-apply-pack", true)),
                config.getBoolean("pack.force", false),
                config.getString("pack.prompt", "&7Please accept the &dShard &7resource pack."),
                config.getBoolean("pack.server.enabled", true),
                config.getString("pack.server.bind-address", "0.0.0.0"),
                config.getInt("pack.server.port", 8123),
                config.getString("pack.server.public-url", ""),
                config.getBoolean("pack.server.protected-urls", true),
                config.getString("pack.file-name", "shard-resourcepack.zip"),
                config.getString("pack.description", "Shard generated resource pack"),
                config.getInt("pack.pack-format", 75),
                config.getBoolean("pack.protection.protection_1", config.getBoolean("resourcepack-protection.protection_1", false)),
                config.getBoolean("pack.protection.protection_2", config.getBoolean("resourcepack-protection.protection_2", false)),

                config.getBoolean("optimization.enabled", true),
                config.getBoolean("optimization.furniture-culling.enabled", true),
                Math.max(1, config.getInt("optimization.furniture-culling.interval-ticks", 5)),
                Math.max(4.0D, config.getDouble("optimization.furniture-culling.view-distance", 48.0D)),
                Math.max(5.0D, Math.min(179.0D, config.getDouble("optimization.furniture-culling.view-angle", 95.0D))),
                Math.max(0.0D, config.getDouble("optimization.furniture-culling.always-visible-distance", 4.0D)),
                config.getBoolean("optimization.furniture-culling.occlusion-culling", true)
        );
    }

    public String language() {
        return language;
    }

    public String prefix() {
        return prefix;
    }

    public String prefixFormat() {
        return prefixFormat;
    }

    public boolean debug() {
        return debug;
    }

    /**
     * Taken from the top-level auto-apply-pack key when set, else from pack.auto-apply-pack, else
     * true.
     */
    public boolean autoApplyPack() {
        return autoApplyPack;
    }

    public boolean forcePack() {
        return forcePack;
    }

    public String packPrompt() {
        return packPrompt;
    }

    public boolean packServerEnabled() {
        return packServerEnabled;
    }

    public String packServerBindAddress() {
        return packServerBindAddress;
    }

    public int packServerPort() {
        return packServerPort;
    }

    /**
     * Defaults to an empty string when the key is absent.
     */
    public String packServerPublicUrl() {
        return packServerPublicUrl;
    }

    public boolean packServerProtectedUrls() {
        return packServerProtectedUrls;
    }

    public String packFileName() {
        return packFileName;
    }

    public String packDescription() {
        return packDescription;
    }

    public int packFormat() {
        return packFormat;
    }

    /**
     * Read from pack.protection.protection_1, or from resourcepack-protection.protection_1 when
     * the newer key is missing, and false when both are.
     */
    public boolean packProtection1() {
        return packProtection1;
    }

    /**
     * Same fallback chain as packProtection1, using the protection_2 keys.
     */
    public boolean packProtection2() {
        return packProtection2;
    }

    public boolean optimizationEnabled() {
        return optimizationEnabled;
    }

    public boolean furnitureCullingEnabled() {
        return furnitureCullingEnabled;
    }

    /**
     * Clamped to at least 1.
     */
    public int furnitureCullingIntervalTicks() {
        return furnitureCullingIntervalTicks;
    }

    /**
     * Clamped to at least 4.
     */
    public double furnitureCullingViewDistance() {
        return furnitureCullingViewDistance;
    }

    /**
     * Clamped to the range 5 to 179 inclusive.
     */
    public double furnitureCullingViewAngle() {
        return furnitureCullingViewAngle;
    }

    /**
     * Clamped to at least 0.
     */
    public double furnitureCullingAlwaysVisibleDistance() {
        return furnitureCullingAlwaysVisibleDistance;
    }

    public boolean furnitureOcclusionCulling() {
        return furnitureOcclusionCulling;
    }
}
