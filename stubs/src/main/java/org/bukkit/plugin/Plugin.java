// Stand-in for the Paper API: only the members Shard, its tests and the stand-in server call.
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.Server;

public interface Plugin {
    String getName();

    File getDataFolder();

    Logger getLogger();

    boolean isEnabled();

    Server getServer();
}
