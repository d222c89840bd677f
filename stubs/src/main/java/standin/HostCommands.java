// Stand-in for the host: the vanilla commands the mod's users reach for (tp, setblock, give, op,
// deop, time add, stop), and the host's own join and leave for players without a client.
package standin;

import static net.minecraft.commands.Commands.argument;
import static net.minecraft.commands.Commands.literal;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

final class HostCommands {
    private HostCommands() {}

    static void register(Commands commands, Host host) {
        var d = commands.getDispatcher();
        // Unlike vanilla /tp, this form takes only whole-block coordinates and a player name
        // rather than an entity selector, and adds a trailing dimension id, which vanilla reaches
        // through /execute in instead.
        d.register(literal("tp").requires(s -> s.hasPermission(2))
                .then(argument("x", IntegerArgumentType.integer()).then(argument("y", IntegerArgumentType.integer())
                        .then(argument("z", IntegerArgumentType.integer())
                                .executes(c -> tp(c, c.getSource().getPlayerOrException(), null))
                                .then(argument("dimension", StringArgumentType.word())
                                        .executes(c -> tp(c, c.getSource().getPlayerOrException(), StringArgumentType.getString(c, "dimension")))))))
                .then(argument("player", StringArgumentType.word()).then(argument("x", IntegerArgumentType.integer())
                        .then(argument("y", IntegerArgumentType.integer()).then(argument("z", IntegerArgumentType.integer())
                                .executes(c -> tp(c, player(c), null))
                                .then(argument("dimension", StringArgumentType.word())
                                        .executes(c -> tp(c, player(c), StringArgumentType.getString(c, "dimension")))))))));
        d.register(literal("setblock").requires(s -> s.hasPermission(2))
                .then(argument("x", IntegerArgumentType.integer()).then(argument("y", IntegerArgumentType.integer())
                        .then(argument("z", IntegerArgumentType.integer()).then(argument("block", StringArgumentType.word())
                                .executes(HostCommands::setblock))))));
        // The count here has no lower bound, whereas vanilla /give refuses a count under 1.
        d.register(literal("give").requires(s -> s.hasPermission(2))
                .then(argument("player", StringArgumentType.word()).then(argument("item", StringArgumentType.word())
                        .executes(c -> give(c, 1))
                        .then(argument("count", IntegerArgumentType.integer())
                                .executes(c -> give(c, IntegerArgumentType.getInteger(c, "count")))))));
        // Vanilla /op grants the server's configured op permission level and also accepts players
        // who are offline; here the level is always 4 and the player must be online.
        d.register(literal("op").requires(s -> s.hasPermission(3))
                .then(argument("player", StringArgumentType.word()).executes(c -> op(c, 4))));
        d.register(literal("deop").requires(s -> s.hasPermission(3))
                .then(argument("player", StringArgumentType.word()).executes(c -> op(c, 0))));
        d.register(literal("time").requires(s -> s.hasPermission(2))
                .then(literal("add").then(argument("ticks", IntegerArgumentType.integer()).executes(c -> {
                    int n = IntegerArgumentType.getInteger(c, "ticks");
                    for (ServerLevel l : c.getSource().getServer().getAllLevels()) l.setDayTime(l.getDayTime() + n);
                    // Vanilla reports the new day time modulo 24000 and returns it as the command
                    // result; here the full count is printed and the result is 1.
                    say(c, "Set the time to " + c.getSource().getLevel().getDayTime());
                    return 1;
                }))));
        d.register(literal("stop").requires(s -> s.hasPermission(4)).executes(c -> {
            say(c, "Stopping the server");
            c.getSource().getServer().execute(host::requestStop);
            return 1;
        }));
        d.register(literal("join").requires(s -> s.hasPermission(4) && s.getPlayer() == null)
                .then(argument("name", StringArgumentType.word()).executes(c -> {
                    host.join(StringArgumentType.getString(c, "name"));
                    return 1;
                })));
        d.register(literal("leave").requires(s -> s.hasPermission(4) && s.getPlayer() == null)
                .then(argument("player", StringArgumentType.word()).executes(c -> {
                    host.leave(player(c).getGameProfile().getName());
                    return 1;
                })));
    }

    private static void say(CommandContext<CommandSourceStack> c, String text) {
        c.getSource().sendSuccess(() -> Component.literal(text), true);
    }

    private static ServerPlayer player(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        String name = StringArgumentType.getString(c, "player");
        ServerPlayer p = c.getSource().getServer().getPlayerList().getPlayerByName(name);
        if (p == null) throw new CommandSyntaxException("No player was found");
        return p;
    }

    private static int tp(CommandContext<CommandSourceStack> c, ServerPlayer who, String dimension) throws CommandSyntaxException {
        ServerLevel to = who.serverLevel();
        if (dimension != null) {
            ResourceLocation rl = ResourceLocation.tryParse(dimension);
            to = rl == null ? null : c.getSource().getServer().getLevel(ResourceKey.create(Registries.DIMENSION, rl));
            if (to == null) throw new CommandSyntaxException("Unknown dimension " + dimension);
        }
        int x = IntegerArgumentType.getInteger(c, "x"), y = IntegerArgumentType.getInteger(c, "y"), z = IntegerArgumentType.getInteger(c, "z");
        c.getSource().getServer().teleport(who, to, x + 0.5, y, z + 0.5);
        say(c, "Teleported " + who.getGameProfile().getName() + " to " + (x + 0.5) + ", " + y + ", " + (z + 0.5));
        return 1;
    }

    private static int setblock(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ResourceLocation id = ResourceLocation.tryParse(StringArgumentType.getString(c, "block"));
        Block block = id == null ? null : BuiltInRegistries.BLOCK.get(id);
        if (block == null) throw new CommandSyntaxException("Unknown block type '" + StringArgumentType.getString(c, "block") + "'");
        BlockPos pos = new BlockPos(IntegerArgumentType.getInteger(c, "x"), IntegerArgumentType.getInteger(c, "y"), IntegerArgumentType.getInteger(c, "z"));
        c.getSource().getLevel().setBlockAndUpdate(pos, block.defaultBlockState());
        say(c, "Changed the block at " + pos.getX() + ", " + pos.getY() + ", " + pos.getZ());
        return 1;
    }

    private static int give(CommandContext<CommandSourceStack> c, int count) throws CommandSyntaxException {
        ServerPlayer who = player(c);
        ResourceLocation id = ResourceLocation.tryParse(StringArgumentType.getString(c, "item"));
        Item item = id == null ? null : BuiltInRegistries.ITEM.get(id);
        if (item == null) throw new CommandSyntaxException("Unknown item '" + StringArgumentType.getString(c, "item") + "'");
        // Vanilla /give drops whatever does not fit as items at the player's feet; here a full
        // inventory fails the whole command.
        if (!who.getInventory().add(new ItemStack(item, count))) throw new CommandSyntaxException("No room in the inventory");
        say(c, "Gave " + count + " [" + id + "] to " + who.getGameProfile().getName());
        return 1;
    }

    private static int op(CommandContext<CommandSourceStack> c, int level) throws CommandSyntaxException {
        ServerPlayer who = player(c);
        if (level > 0) who.server.getPlayerList().op(who.getGameProfile(), level);
        else who.server.getPlayerList().deop(who.getGameProfile());
        say(c, "Made " + who.getGameProfile().getName() + (level > 0 ? " a server operator" : " no longer a server operator"));
        return 1;
    }
}
