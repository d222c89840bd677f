// Stand-in for Brigadier (the host's command library): holds the command tree and runs command lines
// against it.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.LinkedHashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public RootCommandNode<S> getRoot() {
        return root;
    }

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> built = command.build();
        root.addChild(built);
        return built;
    }

    /** Parses the line from the root and runs the command it reaches. */
    public int execute(String input, S source) throws CommandSyntaxException {
        // Strips the line before parsing, which Brigadier's execute does not do.
        StringReader reader = new StringReader(input.strip());
        return run(root, reader, source, new LinkedHashMap<>());
    }

    private int run(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments)
            throws CommandSyntaxException {
        if (!reader.canRead()) {
            if (node.getCommand() == null || node == root)
                throw CommandSyntaxException.at(reader, reader.getCursor(), "Unknown or incomplete command, see below for error");
            return node.getCommand().run(new CommandContext<>(source, arguments));
        }
        if (node != root) {
            if (reader.peek() != ' ')
                throw CommandSyntaxException.at(reader, reader.getCursor(), "Expected whitespace to end one argument, but found trailing data");
            reader.setCursor(reader.getCursor() + 1);
        }
        CommandNode<S> from = node.getRedirect() != null ? node.getRedirect() : node;
        CommandSyntaxException error = null;
        int start = reader.getCursor();
        // Commits to the first child that parses and never goes back to its siblings if that
        // child's own subtree then fails; Brigadier tries each relevant child and keeps the best
        // parse.
        for (CommandNode<S> child : from.getChildren()) {
            if (!child.canUse(source)) continue;
            Map<String, Object> parsed = new LinkedHashMap<>(arguments);
            boolean matched = false;
            try {
                matched = child.parse(reader, parsed) && (!reader.canRead() || reader.peek() == ' ');
            } catch (CommandSyntaxException e) {
                if (error == null) error = e;
            }
            if (matched) return run(child, reader, source, parsed);
            reader.setCursor(start);
        }
        if (error != null) throw error;
        throw CommandSyntaxException.at(reader, start, node == root ? "Unknown or incomplete command, see below for error"
                : "Incorrect argument for command");
    }
}
