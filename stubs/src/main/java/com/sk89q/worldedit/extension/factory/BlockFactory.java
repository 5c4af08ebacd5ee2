// Stand-in for WorldEdit: only the members Shard and its checks call.
package com.sk89q.worldedit.extension.factory;

import com.sk89q.worldedit.extension.input.InputParseException;
import com.sk89q.worldedit.extension.input.ParserContext;
import com.sk89q.worldedit.internal.registry.InputParser;
import com.sk89q.worldedit.world.block.BaseBlock;

import java.util.ArrayList;
import java.util.List;

public final class BlockFactory {
    private final List<InputParser<BaseBlock>> parsers = new ArrayList<>();

    public void register(InputParser<BaseBlock> parser) {
        parsers.add(parser);
    }

    /**
     * Parsers run in registration order and the first non-null result wins. A parser's exception
     * ends the search.
     */
    public BaseBlock parseFromInput(String input, ParserContext context) throws InputParseException {
        for (InputParser<BaseBlock> parser : parsers) {
            BaseBlock block = parser.parseFromInput(input, context);
            if (block != null) {
                return block;
            }
        }
        throw new InputParseException("No block found for '" + input + "'");
    }

    public List<String> getSuggestions(String input) {
        return parsers.stream().flatMap(parser -> parser.getSuggestions(input, new ParserContext())).toList();
    }
}
