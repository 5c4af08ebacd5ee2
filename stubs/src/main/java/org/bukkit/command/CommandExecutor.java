// Stand-in for the Paper API: only the members Shard, its tests and the stand-in server call.
package org.bukkit.command;

public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
