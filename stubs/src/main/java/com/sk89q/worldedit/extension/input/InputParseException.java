// Stand-in for WorldEdit: only the members Shard and its checks call.
package com.sk89q.worldedit.extension.input;

public final class InputParseException extends Exception {

    public InputParseException(String message) {
        super(message);
    }
}
