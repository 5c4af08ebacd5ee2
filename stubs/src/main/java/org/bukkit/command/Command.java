// Stand-in for the Paper API: only the members Shard, its tests and the stand-in server call.
package org.bukkit.command;

public class Command {
    private final String name;

    protected Command(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
