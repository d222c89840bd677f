// Stand-in for the host (Minecraft 1.21): the one client of this process, with its player, its
// level, its textures and its work queue.
package net.minecraft.client;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.server.level.ServerPlayer;

public class Minecraft {
    private static Minecraft instance;

    public LocalPlayer player;
    public ClientLevel level;

    private final TextureManager textureManager = new TextureManager();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Thread thread;

    public Minecraft(Thread thread) {
        this.thread = thread;
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public boolean isSameThread() {
        return Thread.currentThread() == thread;
    }

    /** Runs the work now on the client thread, else queues it for that thread. */
    public void execute(Runnable work) {
        if (isSameThread()) work.run();
        else tasks.add(work);
    }

    /** Queues work for the client thread's next drain. */
    public void schedule(Runnable work) {
        tasks.add(work);
    }

    public void runTasks() {
        for (Runnable r; (r = tasks.poll()) != null; ) r.run();
    }

    /** Is this client playing as that server player? */
    public boolean isConnectedAs(ServerPlayer serverPlayer) {
        return player != null && player.getUUID().equals(serverPlayer.getUUID()) && !serverPlayer.hasDisconnected();
    }
}
