// Stand-in for the Paper API: only the members Shard, its tests and the stand-in server call.
package org.bukkit.command;

import java.util.List;

public interface TabCompleter {
    List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args);
}
