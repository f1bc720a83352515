// Stand-in for Brigadier's CommandContext (small working replacement: source, parsed arguments, input).
package com.mojang.brigadier.context;

import java.util.Map;

import com.mojang.brigadier.Command;

public class CommandContext<S> {
    private final S source;
    private final String input;
    private final Map<String, ParsedArgument<S, ?>> arguments;
    private final Command<S> command;
    private final StringRange range;

    public CommandContext(S source, String input, Map<String, ParsedArgument<S, ?>> arguments, Command<S> command, StringRange range) {
        this.source = source;
        this.input = input;
        this.arguments = arguments;
        this.command = command;
        this.range = range;
    }

    public S getSource() { return source; }

    public CommandContext<S> copyFor(S newSource) {
        return new CommandContext<>(newSource, input, arguments, command, range);
    }

    @SuppressWarnings("unchecked")
    public <V> V getArgument(String name, Class<V> clazz) {
        ParsedArgument<S, ?> argument = arguments.get(name);
        if (argument == null) throw new IllegalArgumentException("No such argument '" + name + "' exists on this command");
        Object result = argument.getResult();
        if (clazz.isInstance(result)) return (V) result;
        // Any result passes for a primitive class, so int.class on a String argument fails later
        // on a cast, where Brigadier checks the wrapper type and throws IllegalArgumentException.
        if (clazz.isPrimitive()) return (V) result;
        throw new IllegalArgumentException("Argument '" + name + "' is defined as " + result.getClass().getSimpleName() + ", not " + clazz);
    }

    public Command<S> getCommand() { return command; }

    public String getInput() { return input; }

    public StringRange getRange() { return range; }

    public boolean hasNodes() { return !range.isEmpty(); }
}
