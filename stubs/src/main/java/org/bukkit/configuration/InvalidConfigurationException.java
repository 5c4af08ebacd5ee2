// Stand-in for the Paper API: only the members Shard, its tests and the stand-in server call.
package org.bukkit.configuration;

public final class InvalidConfigurationException extends Exception {
    public InvalidConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
