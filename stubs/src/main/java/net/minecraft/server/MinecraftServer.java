// Stand-in for the host (Minecraft 1.21): the game server: three levels under one world folder,
// its players, its commands, its task queue, and the tick that runs them all.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.commands.Commands;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public class MinecraftServer {
    /** Ticks between autosaves: five minutes. */
    public static final int AUTOSAVE_TICKS = 6000;

    private final Path worldDir;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList();
    private final GameProfileCache profiles = new GameProfileCache();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Consumer<String> console;
    private Commands commands;
    private Thread thread;
    private int tickCount;
    private boolean running;

    /**
     * @param generators the ground of each level, overworld first
     * @param console    where chat and command feedback are printed
     */
    public MinecraftServer(Path worldDir, Map<ResourceKey<Level>, ChunkGenerator> generators, Consumer<String> console) {
        this.worldDir = worldDir;
        this.console = console;
        for (var e : generators.entrySet()) levels.put(e.getKey(), new ServerLevel(this, e.getKey(), typeOf(e.getKey()), e.getValue()));
    }

    /** Slice-one form: a world folder with ground of nothing, for data that only needs storage. */
    public MinecraftServer(Path worldDir) {
        this(worldDir, Map.of(Level.OVERWORLD, new ChunkGenerator() {
            @Override public net.minecraft.world.level.block.state.BlockState getBlock(int x, int y, int z) {
                return net.minecraft.world.level.block.Blocks.AIR.defaultBlockState();
            }

            @Override public net.minecraft.world.level.biome.Biome getBiome(int x, int y, int z) {
                return new net.minecraft.world.level.biome.Biome(0, 0, 0);
            }
        }), System.out::println);
    }

    private static DimensionType typeOf(ResourceKey<Level> key) {
        if (key == Level.NETHER) return new DimensionType(true, 0, 256, 128);
        if (key == Level.END) return new DimensionType(false, 0, 256, 256);
        return new DimensionType(false, -64, 384, 384);
    }

    // ---- what the mod calls ----

    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }

    public ServerLevel getLevel(ResourceKey<Level> key) { return levels.get(key); }

    public Iterable<ServerLevel> getAllLevels() { return List.copyOf(levels.values()); }

    public PlayerList getPlayerList() { return playerList; }

    public int getPlayerCount() { return playerList.getPlayerCount(); }

    public GameProfileCache getProfileCache() { return profiles; }

    public Path getWorldPath(LevelResource resource) { return worldDir.resolve(resource.id()).normalize(); }

    /** This machine: the address the server is reached at, left empty as a local world does. */
    public String getLocalIp() { return ""; }

    public int getTickCount() { return tickCount; }

    public boolean isSameThread() { return Thread.currentThread() == thread; }

    /** Runs the work now when called on the server thread, else queues it for that thread. */
    public void execute(Runnable work) {
        if (isSameThread()) work.run();
        else tasks.add(work);
    }

    /** Queues the work for the server thread's next drain, wherever it is called from. */
    public void schedule(Runnable work) {
        tasks.add(work);
    }

    public <T> CompletableFuture<T> submit(Supplier<T> work) {
        if (isSameThread()) return CompletableFuture.completedFuture(work.get());
        CompletableFuture<T> f = new CompletableFuture<>();
        tasks.add(() -> {
            try {
                f.complete(work.get());
            } catch (Throwable t) {
                f.completeExceptionally(t);
            }
        });
        return f;
    }

    public Commands getCommands() { return commands; }

    // ---- what the stand-in host drives ----

    /** Prints a line on the host's console. */
    public void log(String line) { console.accept(line); }

    public boolean isRunning() { return running; }

    /** Builds the command tree (posting RegisterCommandsEvent), then posts ServerStartedEvent. */
    public void start(Thread serverThread, Consumer<Commands> hostCommands) {
        this.thread = serverThread;
        this.commands = new Commands(hostCommands);
        ServerLifecycleHooks.setCurrentServer(this);
        running = true;
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(this));
    }

    /** Queued work, then every level, every player and the tick events; an autosave every five minutes. */
    public void tick() {
        runTasks();
        tickCount++;
        for (ServerLevel level : levels.values()) level.tick();
        for (ServerPlayer p : playerList.getPlayers()) NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(p));
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
        if (tickCount % AUTOSAVE_TICKS == 0) saveAll();
        runTasks();
    }

    public void runTasks() {
        for (Runnable r; (r = tasks.poll()) != null; ) r.run();
    }

    public void saveAll() {
        for (ServerLevel level : levels.values()) {
            NeoForge.EVENT_BUS.post(new LevelEvent.Save(level));
            level.save();
        }
    }

    /** Offline-mode id, as a server without accounts gives each name. */
    public static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    /** A player logs in at the overworld spawn and PlayerLoggedInEvent is posted. */
    public ServerPlayer join(String name) {
        return join(name, p -> {});
    }

    /** The same, with the player's connection made (connect) before the login event, as on the wire. */
    public ServerPlayer join(String name, Consumer<ServerPlayer> connect) {
        GameProfile profile = new GameProfile(offlineId(name), name);
        ServerLevel level = overworld();
        ServerPlayer player = new ServerPlayer(this, level, profile);
        var spawn = level.getSharedSpawnPos();
        player.setPos(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5);
        profiles.add(profile);
        playerList.getPlayers().add(player);
        log(name + " joined the game");
        connect.accept(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        return player;
    }

    public void leave(ServerPlayer player) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        playerList.getPlayers().remove(player);
        player.disconnect();
        log(player.getGameProfile().getName() + " left the game");
    }

    /** Moves a player, into another level if need be (posting PlayerChangedDimensionEvent). */
    public void teleport(ServerPlayer player, ServerLevel to, double x, double y, double z) {
        ResourceKey<Level> from = player.level().dimension();
        player.setLevel(to);
        player.setPos(x, y, z);
        if (from != to.dimension())
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(player, from, to.dimension()));
    }

    /** Stopping: ServerStoppingEvent, players logged out, levels saved and unloaded, ServerStoppedEvent. */
    public void stop() {
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(this));
        for (ServerPlayer p : new ArrayList<>(playerList.getPlayers())) leave(p);
        runTasks();
        saveAll();
        for (ServerLevel level : levels.values()) NeoForge.EVENT_BUS.post(new LevelEvent.Unload(level));
        running = false;
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(this));
        ServerLifecycleHooks.setCurrentServer(null);
    }
}
