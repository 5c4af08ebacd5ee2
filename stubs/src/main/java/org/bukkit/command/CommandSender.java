// Stand-in for the Paper API: only the members Shard, its tests and the stand-in server call.
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);

    boolean hasPermission(String permission);

    String getName();
}
