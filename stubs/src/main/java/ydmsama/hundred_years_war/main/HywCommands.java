// Stand-in for Hundred Years War: /hyw raise <count> [player] raises soldiers for a player (the one
// running it unless named), in a ring three blocks around them.
package ydmsama.hundred_years_war.main;

import static net.minecraft.commands.Commands.argument;
import static net.minecraft.commands.Commands.literal;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import ydmsama.hundred_years_war.main.entity.entities.BaseCombatEntity;

public final class HywCommands {
    public static final String MOD_ID = "hundred_years_war";

    private HywCommands() {}

    public static void register(CommandDispatcher<CommandSourceStack> d) {
        d.register(literal("hyw").then(literal("raise").then(argument("count", IntegerArgumentType.integer())
                .executes(c -> raise(c.getSource(), c.getSource().getPlayerOrException(), IntegerArgumentType.getInteger(c, "count")))
                .then(argument("player", StringArgumentType.word()).executes(c -> raise(c.getSource(),
                        c.getSource().getServer().getPlayerList().getPlayerByName(StringArgumentType.getString(c, "player")),
                        IntegerArgumentType.getInteger(c, "count")))))));
    }

    private static int raise(CommandSourceStack src, ServerPlayer p, int count) {
        if (p == null || count < 1) {
            src.sendFailure(Component.literal("Raise at least one soldier, for a player who is online."));
            return 0;
        }
        for (int i = 0; i < count; i++) {
            BaseCombatEntity soldier = new BaseCombatEntity(p.level(), p.getUUID());
            double a = 2 * Math.PI * i / count;
            soldier.setPos(p.getX() + 3 * Math.cos(a), p.getY(), p.getZ() + 3 * Math.sin(a));
            p.serverLevel().addFreshEntity(soldier);
        }
        src.sendSuccess(() -> Component.literal("Raised " + count + " soldier(s) for " + p.getGameProfile().getName() + "."), false);
        return count;
    }
}
