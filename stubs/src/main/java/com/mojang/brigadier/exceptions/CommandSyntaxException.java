// Stand-in for Brigadier (the host's command library): a command line that does not parse, or a
// command that refuses its source.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.StringReader;

public class CommandSyntaxException extends Exception {
    private final String input;
    private final int cursor;

    public CommandSyntaxException(String message) {
        this(message, null, -1);
    }

    private CommandSyntaxException(String message, String input, int cursor) {
        super(message, null, false, false);
        this.input = input;
        this.cursor = cursor;
    }

    public static CommandSyntaxException at(StringReader reader, int cursor, String message) {
        return new CommandSyntaxException(message, reader.getString(), cursor);
    }

    /** The message with the place in the input where parsing stopped, as the game prints it. */
    @Override
    public String getMessage() {
        if (input == null || cursor < 0) return super.getMessage();
        int from = Math.max(0, cursor - 10);
        return super.getMessage() + " at position " + cursor + ": " + (from > 0 ? "..." : "")
                + input.substring(from, Math.min(cursor, input.length())) + "<--[HERE]";
    }
}
