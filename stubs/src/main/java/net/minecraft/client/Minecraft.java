// Stand-in for the host (Minecraft 1.21): the one client of this process, with its player, its
// level, its textures, its work queue, its window, mouse, options and font, and the open screen.
// Each frame sets the camera, posts the level stage, then draws the open screen or the HUD; the
// text of the last frame is kept.
package net.minecraft.client;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4f;

public class Minecraft {
    public static final boolean ON_OSX = false;
    private static Minecraft instance;

    public LocalPlayer player;
    public ClientLevel level;
    public Screen screen;
    public final Options options = new Options();
    public final Font font = new Font();
    private final Window window = new Window();
    public final MouseHandler mouseHandler = new MouseHandler(window.getScreenWidth() / 2.0, window.getScreenHeight() / 2.0);
    private final RenderTarget mainTarget = new RenderTarget();
    private final Camera camera = new Camera();
    private List<GuiGraphics.Text> lastFrame = List.of();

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

    public Window getWindow() { return window; }

    public RenderTarget getMainRenderTarget() { return mainTarget; }

    /** Closes the open screen (removed) and shows the new one, sized to the window (init). */
    public void setScreen(Screen next) {
        if (screen != null) screen.removed();
        screen = next;
        if (next != null) next.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }

    /** The client tick's own part: the open screen ticks. */
    public void tick() {
        if (screen != null) screen.tick();
    }

    /** One frame: the level stage with the camera's matrices, then the open screen or the HUD. */
    public void frame() {
        GuiGraphics g = new GuiGraphics(window.getGuiScaledWidth(), window.getGuiScaledHeight());
        if (player != null) {
            camera.setup(player);
            Matrix4f view = new Matrix4f().rotateY((float) Math.toRadians(camera.getYRot() + 180f));
            Matrix4f projection = new Matrix4f().perspective((float) Math.toRadians(70),
                    (float) window.getScreenWidth() / window.getScreenHeight(), 0.05f, 1024f);
            NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_WEATHER, view, projection, camera));
        }
        if (screen != null) screen.render(g, (int) mouseHandler.xpos(), (int) mouseHandler.ypos(), 0f);
        else if (player != null) NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(g));
        lastFrame = List.copyOf(g.texts());
    }

    /** The text the last frame drew, with where it was drawn. */
    public List<GuiGraphics.Text> lastFrame() { return lastFrame; }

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
