// Stand-in for MineColonies: the colonies and claims of each world, held in memory, and the
// /colony found <name> command that founds one around a player, claiming the chunks within two of
// theirs that no colony holds yet.
package com.minecolonies.api.colony;

import static com.mojang.brigadier.arguments.StringArgumentType.getString;
import static com.mojang.brigadier.arguments.StringArgumentType.greedyString;
import static net.minecraft.commands.Commands.argument;
import static net.minecraft.commands.Commands.literal;

import com.minecolonies.api.colony.claim.IChunkClaimData;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public final class ColonyManager implements IColonyManager {
    public static final String MOD_ID = "minecolonies";
    static final ColonyManager INSTANCE = new ColonyManager();
    private static final int RADIUS = 2;
    private static final ChatFormatting[] COLOURS = {ChatFormatting.GOLD, ChatFormatting.DARK_AQUA,
            ChatFormatting.DARK_PURPLE, ChatFormatting.DARK_GREEN, ChatFormatting.BLUE, ChatFormatting.RED};

    record Colony(int getID, String getName, BlockPos getCenter, ChatFormatting getTeamColonyColor,
                  ResourceKey<Level> dimension) implements IColony {}

    record Claim(int getOwningColony) implements IChunkClaimData {}

    /** One world's colonies, by id, and claims, by dimension. */
    private static final class World {
        final Map<Integer, Colony> colonies = new LinkedHashMap<>();
        final Map<ResourceKey<Level>, Map<ChunkPos, IChunkClaimData>> claims = new HashMap<>();
    }

    private final Map<Path, World> worlds = new HashMap<>();

    private ColonyManager() {}

    private synchronized World world(MinecraftServer server) {
        return server == null ? new World()
                : worlds.computeIfAbsent(server.getWorldPath(LevelResource.ROOT), k -> new World());
    }

    @Override
    public Map<ChunkPos, IChunkClaimData> getClaimData(ResourceKey<Level> dimension) {
        return world(ServerLifecycleHooks.getCurrentServer()).claims.getOrDefault(dimension, Map.of());
    }

    @Override
    public List<IColony> getColonies(Level level) {
        List<IColony> out = new ArrayList<>();
        for (Colony c : world(ServerLifecycleHooks.getCurrentServer()).colonies.values())
            if (c.dimension() == level.dimension()) out.add(c);
        return out;
    }

    public static void register(CommandDispatcher<CommandSourceStack> d) {
        d.register(literal("colony").then(literal("found").then(argument("name", greedyString())
                .executes(c -> found(c.getSource(), getString(c, "name"))))));
    }

    private static int found(CommandSourceStack src, String name) throws CommandSyntaxException {
        ServerPlayer p = src.getPlayerOrException();
        World w = INSTANCE.world(src.getServer());
        Map<ChunkPos, IChunkClaimData> claims = w.claims.computeIfAbsent(p.level().dimension(), k -> new HashMap<>());
        ChunkPos at = p.chunkPosition();
        if (claims.containsKey(at)) {
            src.sendFailure(Component.literal("This ground already belongs to a colony."));
            return 0;
        }
        int id = w.colonies.size() + 1;
        w.colonies.put(id, new Colony(id, name, p.blockPosition(), COLOURS[(id - 1) % COLOURS.length], p.level().dimension()));
        int n = 0;
        for (int dx = -RADIUS; dx <= RADIUS; dx++)
            for (int dz = -RADIUS; dz <= RADIUS; dz++)
                if (claims.putIfAbsent(new ChunkPos(at.x + dx, at.z + dz), new Claim(id)) == null) n++;
        int claimed = n;
        src.sendSuccess(() -> Component.literal("Founded the colony " + name + " (#" + id + "), claiming " + claimed + " chunks."), false);
        return 1;
    }
}
