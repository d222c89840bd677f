// Stand-in for the host (Minecraft 1.21): a player named on the command line, online or known to
// the server.
package net.minecraft.commands.arguments;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Collection;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

public final class GameProfileArgument implements ArgumentType<GameProfileArgument.Name> {
    /** The name as typed, resolved when the command runs. */
    public record Name(String value) {}

    private GameProfileArgument() {}

    public static GameProfileArgument gameProfile() {
        return new GameProfileArgument();
    }

    public static Collection<GameProfile> getGameProfiles(CommandContext<CommandSourceStack> ctx, String name)
            throws CommandSyntaxException {
        String typed = ctx.getArgument(name, Name.class).value();
        var server = ctx.getSource().getServer();
        ServerPlayer online = server.getPlayerList().getPlayerByName(typed);
        if (online != null) return List.of(online.getGameProfile());
        var known = server.getProfileCache().get(typed);
        if (known.isPresent()) return List.of(known.get());
        throw new CommandSyntaxException("That player does not exist");
    }

    @Override
    public Name parse(StringReader reader) throws CommandSyntaxException {
        // Only a plain name is read here, whereas the game also accepts entity selectors such as
        // @a, which can name several players.
        int start = reader.getCursor();
        String word = reader.readUnquotedString();
        if (word.isEmpty()) throw CommandSyntaxException.at(reader, start, "Expected a player name");
        return new Name(word);
    }
}
