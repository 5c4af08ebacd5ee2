// Stand-in for WorldEdit: only the members Shard and its checks call.
package com.sk89q.worldedit.internal.registry;

import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.extension.input.InputParseException;
import com.sk89q.worldedit.extension.input.ParserContext;

import java.util.stream.Stream;

public abstract class InputParser<E> {

    protected InputParser(WorldEdit worldEdit) {
    }

    /**
     * Returns null when the input is not for this parser, so the factory tries the next one.
     */
    public abstract E parseFromInput(String input, ParserContext context) throws InputParseException;

    public Stream<String> getSuggestions(String input, ParserContext context) {
        return Stream.empty();
    }
}
