package com.valrivex.warpaint;

import com.valrivex.warpaint.mark.Mark;
import com.valrivex.warpaint.net.WarpaintNet;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.nbt.CompoundTag;

import standin.Host;

/**
 * Starts the stand-in host in-process on a temporary game folder; each call gets a fresh world.
 * The game itself loads once per test class, as surefire gives each class its own process.
 */
public final class Hosts {
    private static Path gameDir;
    private static int worlds;

    /** Everything the host printed on its console. */
    public static final List<String> CONSOLE = new CopyOnWriteArrayList<>();

    private Hosts() {}

    public static synchronized Path gameDir() {
        try {
            if (gameDir == null) gameDir = Files.createTempDirectory("warpaint-game");
            return gameDir;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Writes a common config line under its section before the game loads it. */
    public static void commonConfig(String toml) {
        try {
            Path file = gameDir().resolve("config/warpaint-common.toml");
            Files.createDirectories(file.getParent());
            Files.writeString(file, toml);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static Host.Options options(String... players) {
        Host.Options o = new Host.Options().gameDir(gameDir()).players(players);
        o.world = "world" + (++worlds);
        o.out = CONSOLE::add;
        return o;
    }

    /** The last chat line or command reply a player got. */
    public static String last(Host h, String player) {
        List<String> m = h.player(player).messages();
        return m.get(m.size() - 1);
    }

    /** The marks in the last SyncMarks a player was sent. */
    public static List<Mark> lastSynced(Host h, String player) {
        List<WarpaintNet.SyncMarks> got = h.player(player).received(WarpaintNet.SyncMarks.class);
        return got.get(got.size() - 1).data().getList("marks", 10).stream()
                .map(t -> Mark.fromNbt((CompoundTag) t)).toList();
    }

    public static Host start(String... players) {
        return Host.start(options(players));
    }
}
