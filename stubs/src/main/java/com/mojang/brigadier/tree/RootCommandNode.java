// Stand-in for Brigadier (the host's command library): the root of the command tree.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.StringReader;

import java.util.Map;

public class RootCommandNode<S> extends CommandNode<S> {
    public RootCommandNode() {
        super(null, s -> true, null);
    }

    @Override public String getName() { return ""; }

    @Override public boolean parse(StringReader reader, Map<String, Object> arguments) { return true; }
}
