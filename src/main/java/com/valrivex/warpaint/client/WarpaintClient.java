package com.valrivex.warpaint.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.valrivex.warpaint.ServerConfig;
import com.valrivex.warpaint.item.WarpaintItems;
import com.valrivex.warpaint.mark.MapTool;

import net.minecraft.client.KeyMapping;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.settings.KeyConflictContext;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.lwjgl.glfw.GLFW;

/**
 * Client-side keys and event hooks.
 */
public final class WarpaintClient {

    /**
     * Defaults to M and works only in game.
     */
    public static final KeyMapping OPEN_MAP = new KeyMapping(
            "key.warpaint.open_map",
            KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_M,
            "key.categories.warpaint");

    /** Hold for the wheel, tap for a quick ping. Rebindable. */
    public static final KeyMapping PING = new KeyMapping(
            "key.warpaint.ping",
            KeyConflictContext.IN_GAME,
            InputConstants.Type.MOUSE,
            GLFW.GLFW_MOUSE_BUTTON_MIDDLE,
            "key.categories.warpaint");

    /** Drop a place at the player, no map needed open. */
    public static final KeyMapping MARK_HERE = new KeyMapping(
            "key.warpaint.mark_here",
            KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_UNKNOWN,
            "key.categories.warpaint");

    /**
     * Unbound by default, like the zoom keys, until the player picks a key.
     */
    public static final KeyMapping TOGGLE_MINIMAP = new KeyMapping(
            "key.warpaint.toggle_minimap",
            KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_UNKNOWN,
            "key.categories.warpaint");

    public static final KeyMapping MINIMAP_ZOOM_IN = new KeyMapping(
            "key.warpaint.minimap_zoom_in",
            KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_UNKNOWN,
            "key.categories.warpaint");

    public static final KeyMapping MINIMAP_ZOOM_OUT = new KeyMapping(
            "key.warpaint.minimap_zoom_out",
            KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_UNKNOWN,
            "key.categories.warpaint");

    private WarpaintClient() {}

    /** When the ping key was first held down, or 0 when it is up. */
    private static long pingHeldSince;

    /** Where the held ping has been swiped, in screen pixels around centre. */
    private static double wheelDX;

    private static double wheelDY;

    /** Whether the player counts as carrying the map for gameplay purposes. */
    public static boolean carryingMap(Player player) {
        // No player never carries a map. When the item is not required everyone counts; otherwise
        // only hotbar slots 0 to 8 and the offhand are checked, not the rest of the inventory.
        if (player == null) {
            return false;
        }
        if (!ServerConfig.mapItemRequired()) {
            return true;
        }
        for (int i = 0; i < 9; i++) {
            if (isMap(player.getInventory().getItem(i))) {
                return true;
            }
        }
        return isMap(player.getOffhandItem());
    }

    private static boolean isMap(ItemStack stack) {
        return stack != null && stack.is(WarpaintItems.MAP.get());
    }

    private static void open() {
        net.minecraft.client.Minecraft.getInstance().setScreen(new MapScreen());
    }

    /**
     * Key mappings are registered on the mod bus, not the game bus.
     */
    @EventBusSubscriber(modid = "warpaint", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
    public static final class ModBus {

        @SubscribeEvent
        public static void keys(RegisterKeyMappingsEvent event) {
            // A mapping left out here never shows in the controls screen.
            event.register(OPEN_MAP);
            event.register(PING);
            event.register(MARK_HERE);
            event.register(TOGGLE_MINIMAP);
            event.register(MINIMAP_ZOOM_IN);
            event.register(MINIMAP_ZOOM_OUT);
        }
    }

    @EventBusSubscriber(modid = "warpaint", value = Dist.CLIENT)
    public static final class GameBus {

        /**
         * In the air, right-click opens the map straight away.
         */
        @SubscribeEvent
        public static void rightClickAir(PlayerInteractEvent.RightClickItem event) {
            // Server-side events pass through untouched; cancelling on the client stops the item's
            // normal use.
            if (!event.getLevel().isClientSide() || !isMap(event.getItemStack())) {
                return;
            }
            event.setCanceled(true);
            open();
        }

        /**
         * Right-clicking a block with the map opens it too.
         */
        @SubscribeEvent
        public static void rightClickBlock(PlayerInteractEvent.RightClickBlock event) {
            if (!event.getLevel().isClientSide() || !isMap(event.getItemStack())) {
                return;
            }
            // Cancelling also stops the block's own right-click use.
            event.setCanceled(true);
            open();
        }

        /**
         * Reads the mod's keys once per tick of the local player.
         */
        @SubscribeEvent
        public static void tick(PlayerTickEvent.Post event) {
            net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
            // The tick event fires for every player the client ticks; only the local one reads
            // keys.
            if (mc.player == null || event.getEntity() != mc.player) {
                return;
            }
            // Ping is read here rather than as a passive keymapping because the
            // wheel needs the press *state* and for how long it has been held,
            // which consumeClick throws away. A tap fires on release; a hold
            // long enough opens the wheel.
            ping(mc);
            // The while loop acts on every press queued since the last tick, not just one.
            while (MARK_HERE.consumeClick()) {
                // Without the map the press is used up and does nothing.
                if (carryingMap(mc.player)) {
                    // Dropped where you stand; no map opens.
                    mc.setScreen(new MarkCreateScreen(null, MapTool.PIN,
                            new double[] {mc.player.getX(), mc.player.getZ()}, ""));
                }
            }
            while (TOGGLE_MINIMAP.consumeClick()) {
                boolean on = !ClientConfig.MINIMAP_ENABLED.get();
                ClientConfig.MINIMAP_ENABLED.set(on);
                // Saved at once so the choice outlasts a restart.
                ClientConfig.SPEC.save();
                mc.player.displayClientMessage(
                        net.minecraft.network.chat.Component.literal(on ? "Minimap on" : "Minimap off"), true);
            }
            while (MINIMAP_ZOOM_IN.consumeClick()) {
                zoomMinimap(mc, 2.0);
            }
            while (MINIMAP_ZOOM_OUT.consumeClick()) {
                zoomMinimap(mc, 0.5);
            }
            while (OPEN_MAP.consumeClick()) {
                if (carryingMap(mc.player)) {
                    open();
                }
            }
        }

        /** Zooms the minimap by a factor, clamped between 0.125 and 6. */
        private static void zoomMinimap(net.minecraft.client.Minecraft mc, double factor) {
            // Doubling and halving clamp at the ends: 4 × 2 gives 6, not 8, and 6 × 0.5 then gives
            // 3.
            double z = Math.max(0.125, Math.min(6.0, ClientConfig.MINIMAP_ZOOM.get() * factor));
            ClientConfig.MINIMAP_ZOOM.set(z);
            ClientConfig.SPEC.save();
            // Say what it changed to, in what you will actually see on it.
            int across = (int) Math.round(MinimapOverlay.size(mc.getWindow().getGuiScaledHeight()) / z);
            mc.player.displayClientMessage(
                    net.minecraft.network.chat.Component.literal("Minimap shows " + across + " blocks across"), true);
        }

        /**
         * Tap to ping here. Hold to open the wheel, swipe to a choice and
         * let go.
         */
        private static void ping(net.minecraft.client.Minecraft mc) {
            // Losing the map while the key is held reads as a release, so a held ping still fires
            // or resolves.
            boolean down = PING.isDown() && carryingMap(mc.player);
            long now = System.currentTimeMillis();

            // First tick of a hold: note the time and start the swipe from the centre.
            if (down && pingHeldSince == 0) {
                pingHeldSince = now;
                wheelDX = 0;
                wheelDY = 0;
            } else if (down) {
                // Held past 220 ms, the wheel opens; a release before that counts as a tap.
                if (!PingWheel.isOpen() && now - pingHeldSince > 220) {
                    PingWheel.openWheel();
                }
                if (PingWheel.isOpen() && mc.mouseHandler != null) {
                    // Adds each tick's cursor offset from the window centre, in window pixels, so
                    // the swipe builds up over the hold.
                    wheelDX += mc.mouseHandler.xpos() - mc.getWindow().getScreenWidth() / 2.0;
                    wheelDY += mc.mouseHandler.ypos() - mc.getWindow().getScreenHeight() / 2.0;
                }
            } else if (pingHeldSince != 0) {
                // On release an open wheel takes its choice; otherwise the tap sends a HERE ping.
                if (PingWheel.isOpen()) {
                    PingWheel.release();
                } else {
                    PingWheel.send(PingWheel.Kind.HERE);
                }
                // Back to 0 so the next press starts a fresh hold.
                pingHeldSince = 0;
            }
        }

        /** Draws the ping wheel on the HUD. */
        @SubscribeEvent
        public static void wheel(RenderGuiEvent.Post event) {
            net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
            // Hidden along with the rest of the HUD.
            if (mc.player == null || mc.options.hideGui) {
                return;
            }
            PingWheel.render(event.getGuiGraphics(),
                    mc.getWindow().getGuiScaledWidth(), mc.getWindow().getGuiScaledHeight(),
                    wheelDX, wheelDY);
        }

        /**
         * Leaving a server drops everything kept for it.
         */
        @SubscribeEvent
        public static void onLeave(ClientPlayerNetworkEvent.LoggingOut event) {
            // Logging out clears more than a dimension change does: reckoning, the dimension list
            // and any open wheel go too.
            forgetWorld();
            ClientReckoning.clear();
            ClientDimensions.clear();
            PingWheel.cancel();
        }

        /** A change of dimension drops the per-world stores. */
        @SubscribeEvent
        public static void onDimensionSwap(ClientPlayerNetworkEvent.Clone event) {
            // Clone also fires on respawn; only a real change of dimension clears the stores.
            if (event.getOldPlayer().level().dimension() != event.getNewPlayer().level().dimension()) {
                forgetWorld();
            }
        }

        /**
         * Clears every store kept for the current world.
         */
        private static void forgetWorld() {
            // This also zeroes the request timers, so the next world's first requests go out at
            // once.
            TerrainRequests.setDimension("");
            ClientUnits.clear();
            RegionTextures.clear();
            ClientTerrain.clear();
            ClientMarks.clear();
            ClientClaims.clear();
            ClientPlayers.clear();
        }
    }
}
