// Stand-in for Brigadier (the host's command library): a node that reads a typed argument.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.Map;
import java.util.function.Predicate;

public class ArgumentCommandNode<S, T> extends CommandNode<S> {
    private final String name;
    private final ArgumentType<T> type;
    private final SuggestionProvider<S> suggestions;

    public ArgumentCommandNode(String name, ArgumentType<T> type, Command<S> command, Predicate<S> requirement,
                               CommandNode<S> redirect, SuggestionProvider<S> suggestions) {
        super(command, requirement, redirect);
        this.name = name;
        this.type = type;
        this.suggestions = suggestions;
    }

    @Override public String getName() { return name; }

    public SuggestionProvider<S> getCustomSuggestions() { return suggestions; }

    @Override
    public boolean parse(StringReader reader, Map<String, Object> arguments) throws CommandSyntaxException {
        // Brigadier stores the value with its input range on a context builder and returns
        // nothing; this stub keeps only the value.
        arguments.put(name, type.parse(reader));
        return true;
    }
}
