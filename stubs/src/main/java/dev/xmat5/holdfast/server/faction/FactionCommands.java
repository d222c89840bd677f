// Stand-in for the faction mod (Holdfast Factions): its own /faction commands, as a player runs
// them: create, join, leave, promote, claim [core], relation, rename, disband.
package dev.xmat5.holdfast.server.faction;

import static com.mojang.brigadier.arguments.StringArgumentType.getString;
import static com.mojang.brigadier.arguments.StringArgumentType.word;
import static net.minecraft.commands.Commands.argument;
import static net.minecraft.commands.Commands.literal;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.xmat5.holdfast.server.api.events.FactionDisbandEvent;
import dev.xmat5.holdfast.server.claims.ClaimManager;
import dev.xmat5.holdfast.server.claims.model.ClaimData;
import dev.xmat5.holdfast.server.claims.model.ClaimType;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;

public final class FactionCommands {
    private static final int[] COLOURS = {0xD64541, 0x3B7DD8, 0x3FA34D, 0xE0A526, 0x8E5CC2, 0x2BB3B1, 0xE4762B, 0xC94C8A};

    private FactionCommands() {}

    public static void register(CommandDispatcher<CommandSourceStack> d) {
        d.register(literal("faction")
                .then(literal("create").then(argument("name", word()).executes(c -> create(c.getSource(), getString(c, "name")))))
                .then(literal("join").then(argument("name", word()).executes(c -> join(c.getSource(), getString(c, "name")))))
                .then(literal("leave").executes(c -> leave(c.getSource())))
                .then(literal("promote").then(argument("player", word()).executes(c -> promote(c.getSource(), getString(c, "player")))))
                .then(literal("claim").executes(c -> claim(c.getSource(), false))
                        .then(literal("core").executes(c -> claim(c.getSource(), true))))
                .then(literal("relation").then(argument("faction", word()).then(argument("relation", word())
                        .executes(c -> relation(c.getSource(), getString(c, "faction"), getString(c, "relation"))))))
                .then(literal("rename").then(argument("name", word()).executes(c -> rename(c.getSource(), getString(c, "name")))))
                .then(literal("disband").executes(c -> disband(c.getSource()))));
    }

    private static int create(CommandSourceStack src, String name) throws CommandSyntaxException {
        UUID me = src.getPlayerOrException().getUUID();
        FactionStateManager m = FactionStateManager.get(src.getServer());
        if (m.getFactionByPlayer(me) != null) return say(src, 0, "You are already in a faction.");
        if (m.factions.containsKey(name)) return say(src, 0, "There is already a faction called " + name + ".");
        m.factions.put(name, new Faction(name, me, COLOURS[m.factions.size() % COLOURS.length]));
        return say(src, 1, "You founded " + name + ".");
    }

    private static int join(CommandSourceStack src, String name) throws CommandSyntaxException {
        UUID me = src.getPlayerOrException().getUUID();
        FactionStateManager m = FactionStateManager.get(src.getServer());
        Faction f = m.getFactionByName(name);
        if (m.getFactionByPlayer(me) != null) return say(src, 0, "You are already in a faction.");
        if (f == null) return say(src, 0, "There is no faction called " + name + ".");
        f.members.add(me);
        return say(src, 1, "You joined " + name + ".");
    }

    /** The owner leaves only as the last member, and the faction dissolves with them (no disband event). */
    private static int leave(CommandSourceStack src) throws CommandSyntaxException {
        UUID me = src.getPlayerOrException().getUUID();
        Faction f = FactionStateManager.get(src.getServer()).getFactionByPlayer(me);
        if (f == null) return say(src, 0, "You are not in a faction.");
        if (f.getOwner().equals(me)) {
            if (f.members.size() > 1) return say(src, 0, "You own " + f.name + ": disband it, or leave it last.");
            remove(src, f);
            return say(src, 1, "You left " + f.name + ", and it dissolved.");
        }
        f.members.remove(me);
        f.officers.remove(me);
        return say(src, 1, "You left " + f.name + ".");
    }

    private static int promote(CommandSourceStack src, String player) throws CommandSyntaxException {
        Faction f = owned(src);
        ServerPlayer p = src.getServer().getPlayerList().getPlayerByName(player);
        if (f == null) return 0;
        if (p == null || !f.members.contains(p.getUUID())) return say(src, 0, player + " is not in " + f.name + ".");
        f.officers.add(p.getUUID());
        return say(src, 1, player + " is now an officer of " + f.name + ".");
    }

    private static int claim(CommandSourceStack src, boolean core) throws CommandSyntaxException {
        ServerPlayer p = src.getPlayerOrException();
        Faction f = FactionStateManager.get(src.getServer()).getFactionByPlayer(p.getUUID());
        if (f == null) return say(src, 0, "You are not in a faction.");
        Map<Long, ClaimData> here = ClaimManager.get(src.getServer()).getClaimMap()
                .computeIfAbsent(p.level().dimension(), k -> new HashMap<>());
        var chunk = p.chunkPosition();
        if (here.containsKey(chunk.toLong())) return say(src, 0, "This chunk is already claimed.");
        here.put(chunk.toLong(), new ClaimData(core ? ClaimType.CORE : ClaimType.NORMAL,
                core ? p.getUUID().toString() : f.name, f.getColor()));
        return say(src, 1, "Claimed chunk " + chunk.x + ", " + chunk.z + " for " + f.name + (core ? " as its core." : "."));
    }

    private static int relation(CommandSourceStack src, String other, String word) throws CommandSyntaxException {
        UUID me = src.getPlayerOrException().getUUID();
        FactionStateManager m = FactionStateManager.get(src.getServer());
        Faction f = m.getFactionByPlayer(me);
        if (f == null || !m.playerIsOwnerOrOfficer(me)) return say(src, 0, "Only a faction's owner or officers set its relations.");
        if (other.equals(f.name) || m.getFactionByName(other) == null) return say(src, 0, "There is no other faction called " + other + ".");
        Faction.Relation r;
        try {
            r = Faction.Relation.valueOf(word.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return say(src, 0, "A relation is friendly, neutral or hostile.");
        }
        f.relations.put(other, r);
        return say(src, 1, f.name + " is now " + r + " toward " + other + ".");
    }

    private static int rename(CommandSourceStack src, String name) throws CommandSyntaxException {
        Faction f = owned(src);
        FactionStateManager m = FactionStateManager.get(src.getServer());
        if (f == null) return 0;
        if (m.factions.containsKey(name)) return say(src, 0, "There is already a faction called " + name + ".");
        String old = f.name;
        m.factions.remove(old);
        f.name = name;
        m.factions.put(name, f);
        for (Faction o : m.factions.values()) if (o.relations.containsKey(old)) o.relations.put(name, o.relations.remove(old));
        for (Map<Long, ClaimData> dim : ClaimManager.get(src.getServer()).getClaimMap().values())
            for (ClaimData c : dim.values()) if (c.owner.equals(old)) c.owner = name;
        return say(src, 1, old + " is now called " + name + ".");
    }

    private static int disband(CommandSourceStack src) throws CommandSyntaxException {
        Faction f = owned(src);
        if (f == null) return 0;
        remove(src, f);
        NeoForge.EVENT_BUS.post(new FactionDisbandEvent(f));
        return say(src, 1, f.name + " is disbanded.");
    }

    /** The caller's faction when they own it; otherwise they are told and get null. */
    private static Faction owned(CommandSourceStack src) throws CommandSyntaxException {
        UUID me = src.getPlayerOrException().getUUID();
        Faction f = FactionStateManager.get(src.getServer()).getFactionByPlayer(me);
        if (f != null && f.getOwner().equals(me)) return f;
        say(src, 0, "Only a faction's owner can do that.");
        return null;
    }

    /** Drops a faction with its claims and the relations others declared toward it. */
    private static void remove(CommandSourceStack src, Faction f) {
        FactionStateManager m = FactionStateManager.get(src.getServer());
        m.factions.remove(f.name);
        for (Faction o : m.factions.values()) o.relations.remove(f.name);
        Set<String> owners = new HashSet<>(Set.of(f.name));
        for (UUID u : f.members) owners.add(u.toString());
        for (Map<Long, ClaimData> dim : ClaimManager.get(src.getServer()).getClaimMap().values())
            dim.values().removeIf(c -> owners.contains(c.owner));
    }

    private static int say(CommandSourceStack src, int result, String text) {
        src.sendSuccess(() -> Component.literal(text), false);
        return result;
    }
}
