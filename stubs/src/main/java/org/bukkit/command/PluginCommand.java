// Stand-in for the Paper API: only the members Shard, its tests and the stand-in server call.
package org.bukkit.command;

import java.util.List;

/** A command that plugin.yml declares; the plugin hands it an executor and a tab completer. */
public final class PluginCommand extends Command {
    private CommandExecutor executor;
    private TabCompleter tabCompleter;

    public PluginCommand(String name) {
        super(name);
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(TabCompleter tabCompleter) {
        this.tabCompleter = tabCompleter;
    }

    public boolean execute(CommandSender sender, String label, String[] args) {
        return executor != null && executor.onCommand(sender, this, label, args);
    }

    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        return tabCompleter == null ? List.of() : tabCompleter.onTabComplete(sender, this, alias, args);
    }
}
