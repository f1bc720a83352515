// Stand-in for Brigadier's ParseResults (small working replacement).
package com.mojang.brigadier;

import java.util.Map;

import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

public class ParseResults<S> {
    private final CommandContextBuilder<S> context;
    private final ImmutableStringReader reader;
    private final Map<CommandNode<S>, CommandSyntaxException> exceptions;
    private final CommandNode<S> lastNode;

    /**
     * Brigadier's constructor has no last-node argument; this four-argument form exists only in
     * the stub.
     */
    public ParseResults(CommandContextBuilder<S> context, ImmutableStringReader reader, Map<CommandNode<S>, CommandSyntaxException> exceptions, CommandNode<S> lastNode) {
        this.context = context;
        this.reader = reader;
        this.exceptions = exceptions;
        this.lastNode = lastNode;
    }

    public CommandContextBuilder<S> getContext() { return context; }

    public ImmutableStringReader getReader() { return reader; }

    public Map<CommandNode<S>, CommandSyntaxException> getExceptions() { return exceptions; }

    /** Stand-in helper: the deepest node the parse reached. */
    public CommandNode<S> getLastNode() { return lastNode; }
}
