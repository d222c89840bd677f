// Stand-in for the host: the launcher. It loads the mod as NeoForge would (see Game), runs a server
// on a world folder with its three levels, joins players, gives the first one the process's client,
// and takes commands from the console. Tests drive the same host in-process.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import standin.world.Worlds;

public final class Host {

    /** How to start: the game folder (configs live in its config folder), the world inside it, who joins. */
    public static final class Options {
        public Path gameDir = Path.of("run");
        public String world = "world";
        public List<String> players = new ArrayList<>();
        public boolean client = true;
        /** The other mods loaded beside this one: all of them unless some are left out. */
        public Set<String> mods = new LinkedHashSet<>(OtherMods.ALL);
        public boolean realTime;
        public Consumer<String> out = System.out::println;

        public Options gameDir(Path dir) { gameDir = dir; return this; }

        public Options players(String... names) { players = List.of(names); return this; }

        public Options client(boolean on) { client = on; return this; }
    }

    private final Game game;
    private final Options options;
    private final CountDownLatch stopped = new CountDownLatch(1);
    private MinecraftServer server;

    private Host(Game game, Options options) {
        this.game = game;
        this.options = options;
    }

    /** Loads the game if this process has not yet, starts a server on the world, and joins the players. */
    public static Host start(Options options) {
        Game game = Game.load(options.gameDir, options.client, options.mods);
        Host host = new Host(game, options);
        game.thread.run(host::startServer);
        for (String name : options.players) host.join(name);
        if (options.realTime) game.thread.realTime(host::tickOnce);
        return host;
    }

    private void startServer() {
        Path worldDir = game.gameDir.resolve(options.world);
        for (ModContainer.Registered r : game.container.getConfigs()) {
            if (r.type() == ModConfig.Type.SERVER) r.spec().load(worldDir.resolve("serverconfig").resolve(r.fileName()));
        }
        server = new MinecraftServer(worldDir, Worlds.generators(0L), options.out);
        server.start(game.thread, c -> HostCommands.register(c, this));
        game.thread.onIdle(() -> {
            server.runTasks();
            if (game.client != null) {
                // The client learns of a move before the payloads sent after it, as on the wire.
                ServerPlayer local = localPlayer();
                if (local != null) syncClient(local);
                game.client.runTasks();
            }
        });
    }

    public Game game() { return game; }

    public MinecraftServer server() { return server; }

    public Minecraft client() { return game.client; }

    public ServerPlayer player(String name) {
        return call(() -> server.getPlayerList().getPlayerByName(name));
    }

    /** A player joins; the first one plays on this process's client and owns the world (op level 4). */
    public ServerPlayer join(String name) {
        return call(() -> {
            boolean first = server.getPlayerList().getPlayerCount() == 0;
            return server.join(name, p -> {
                if (first && game.client != null) {
                    server.getPlayerList().op(p.getGameProfile(), 4);
                    connect(p);
                }
            });
        });
    }

    public void leave(String name) {
        game.thread.run(() -> {
            ServerPlayer p = server.getPlayerList().getPlayerByName(name);
            if (p == null) return;
            if (game.client != null && game.client.isConnectedAs(p)) disconnect();
            server.leave(p);
        });
    }

    private void connect(ServerPlayer p) {
        Minecraft mc = game.client;
        mc.level = new ClientLevel(p.level().dimension(), p.level().dimensionType(), null);
        mc.player = new LocalPlayer(mc.level, p.getGameProfile());
        mc.player.shareInventory(p);
        syncClient(p);
    }

    private void disconnect() {
        Minecraft mc = game.client;
        mc.runTasks();
        mc.setScreen(null);
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(mc.player));
        mc.player = null;
        mc.level = null;
    }

    /** The client's copies follow the server's player and level, as the network would keep them. */
    private void syncClient(ServerPlayer p) {
        Minecraft mc = game.client;
        if (mc.level.dimension() != p.level().dimension()) {
            mc.level = new ClientLevel(p.level().dimension(), p.level().dimensionType(), null);
            LocalPlayer moved = new LocalPlayer(mc.level, p.getGameProfile());
            moved.shareInventory(p);
            LocalPlayer old = mc.player;
            mc.player = moved;
            NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.Clone(old, moved));
        }
        mc.level.setDayTime(p.level().getDayTime());
        mc.player.setPos(p.getX(), p.getY(), p.getZ());
        mc.player.setYRot(p.getYRot());
    }

    /** The local player's server side, or null when nobody plays on the client. */
    private ServerPlayer localPlayer() {
        Minecraft mc = game.client;
        return mc == null || mc.player == null ? null : server.getPlayerList().getPlayer(mc.player.getUUID());
    }

    private void tickOnce() {
        if (server == null || !server.isRunning()) return;
        server.tick();
        ServerPlayer local = localPlayer();
        if (local != null) {
            Minecraft mc = game.client;
            syncClient(local);
            mc.runTasks();
            NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(mc.player));
            mc.runTasks();
        }
        if (game.client != null) {
            game.client.tick();
            game.client.frame();
        }
    }

    /** Runs n ticks at once, server and client. */
    public void tick(int n) {
        game.thread.run(() -> {
            for (int i = 0; i < n; i++) tickOnce();
        });
    }

    /** Runs work on the game thread and returns its answer. */
    public <T> T call(Callable<T> work) {
        return game.thread.call(work);
    }

    public void run(Runnable work) {
        game.thread.run(work);
    }

    /** Runs a command as a player (with or without its slash); what it says lands in their messages. */
    public int command(String player, String line) {
        return call(() -> {
            ServerPlayer p = server.getPlayerList().getPlayerByName(player);
            if (p == null) throw new IllegalArgumentException("No player " + player);
            return server.getCommands().performPrefixedCommand(CommandSourceStack.of(p), line);
        });
    }

    /** Runs a command as the server console. */
    public int consoleCommand(String line) {
        return call(() -> server.getCommands().performPrefixedCommand(CommandSourceStack.console(server), line));
    }

    /**
     * One console line: "/cmd" as the client's player (the first to join), "as name /cmd" as another
     * player, "tick n" to run n ticks, "sent name [type]" for the last payloads a player was sent, the
     * client's input (see ClientConsole), and anything else as
     * the server console.
     */
    public void console(String line) {
        line = line.strip();
        if (line.isEmpty()) return;
        if (line.startsWith("/")) {
            ServerPlayer local = call(this::localPlayer);
            if (local == null && !server.getPlayerList().getPlayers().isEmpty()) local = server.getPlayerList().getPlayers().get(0);
            if (local == null) consoleCommand(line);
            else command(local.getGameProfile().getName(), line);
            return;
        }
        String[] words = line.split("\\s+", 3);
        if (words[0].equals("as") && words.length == 3) {
            command(words[1], words[2]);
        } else if (words[0].equals("tick")) {
            tick(words.length > 1 ? Integer.parseInt(words[1]) : 1);
        } else if (words[0].equals("sent") && words.length >= 2) {
            ServerPlayer p = player(words[1]);
            if (p == null) throw new IllegalArgumentException("No player " + words[1]);
            List<CustomPacketPayload> got = p.received().stream()
                    .filter(x -> words.length < 3 || x.getClass().getSimpleName().equals(words[2])).toList();
            for (CustomPacketPayload payload : got.subList(Math.max(0, got.size() - 10), got.size())) {
                String text = payload.toString();
                options.out.accept("[sent to " + words[1] + "] " + (text.length() > 200 ? text.substring(0, 200) + "..." : text));
            }
        } else if (game.client == null || !ClientConsole.run(this, line, options)) {
            consoleCommand(line);
        }
    }

    /** The stop command: the launcher shuts the server down once the command has returned. */
    void requestStop() {
        stopped.countDown();
    }

    /** Stops the server: events, players out, levels saved and unloaded; the game stays loaded. */
    public void stop() {
        game.thread.realTime(null);
        game.thread.run(() -> {
            if (game.client != null && game.client.player != null) disconnect();
            server.stop();
            for (ModContainer.Registered r : game.container.getConfigs()) {
                if (r.type() == ModConfig.Type.SERVER) r.spec().unload();
            }
            game.thread.onIdle(() -> {});
        });
    }

    /** Starts the server again on the same world, with the same players. */
    public Host restart() {
        stop();
        return start(options);
    }

    /**
     * The command line: --game DIR (default run), --world NAME (default world), --players A,B,
     * --server (no client), --without MOD,... Reads console lines until "stop" or end of input.
     */
    public static void main(String[] args) throws IOException, InterruptedException {
        Options o = new Options();
        o.realTime = true;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--game" -> o.gameDir = Path.of(args[++i]);
                case "--world" -> o.world = args[++i];
                case "--players" -> o.players = List.of(args[++i].split(","));
                case "--server" -> o.client = false;
                case "--without" -> o.mods.removeAll(List.of(args[++i].split(",")));
                default -> throw new IllegalArgumentException("Unknown option " + args[i]);
            }
        }
        Host host = start(o);
        Thread input = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    try {
                        host.console(line);
                    } catch (RuntimeException e) {
                        System.out.println("! " + e.getMessage());
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            host.requestStop();
        }, "Console");
        input.setDaemon(true);
        input.start();
        host.stopped.await();
        host.stop();
        System.exit(0);
    }
}
