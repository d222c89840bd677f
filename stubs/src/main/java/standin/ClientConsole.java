// Stand-in for the host: the client's keyboard and mouse, typed on the console. `key <mapping>`
// taps a key mapping (named by its id without "key.<mod>.", as open_map), `hold <mapping> <ticks>`
// holds it, `mouse <x> <y>` moves the mouse, `click <x> <y> [button]`, `drag <x0> <y0> <x1> <y1>`,
// `scroll <x> <y> <amount>`, `type <text>` and `press <key>` (ENTER, P, CTRL+Z) go to the open
// screen, or with none open to the game (a right click uses the item in hand, a key or button taps
// the mappings bound to it); `screen` prints the text of the last frame with its positions;
// `config <modid>` opens the mod's config screen, as the Mods menu's Config button does.
package standin;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import org.lwjgl.glfw.GLFW;

final class ClientConsole {
    private static final Map<String, Integer> KEYS = Map.ofEntries(
            Map.entry("ENTER", GLFW.GLFW_KEY_ENTER), Map.entry("ESCAPE", GLFW.GLFW_KEY_ESCAPE),
            Map.entry("BACKSPACE", GLFW.GLFW_KEY_BACKSPACE), Map.entry("TAB", GLFW.GLFW_KEY_TAB),
            Map.entry("SPACE", GLFW.GLFW_KEY_SPACE), Map.entry("DELETE", GLFW.GLFW_KEY_DELETE),
            Map.entry("EQUAL", GLFW.GLFW_KEY_EQUAL), Map.entry("MINUS", GLFW.GLFW_KEY_MINUS),
            Map.entry("LEFT", GLFW.GLFW_KEY_LEFT), Map.entry("RIGHT", GLFW.GLFW_KEY_RIGHT),
            Map.entry("UP", GLFW.GLFW_KEY_UP), Map.entry("DOWN", GLFW.GLFW_KEY_DOWN));

    private ClientConsole() {}

    /** Runs the line if it is client input; false if it is not. */
    static boolean run(Host host, String line, Host.Options options) {
        String[] w = line.split("\\s+");
        Minecraft mc = host.client();
        switch (w[0]) {
            case "key" -> {
                KeyMapping k = mapping(mc, w[1]);
                tap(host, List.of(k));
            }
            case "hold" -> {
                KeyMapping k = mapping(mc, w[1]);
                host.run(() -> k.setDown(true));
                for (int i = Integer.parseInt(w[2]); i > 0; i--) {
                    if (!options.realTime) host.tick(1);
                    sleep();
                }
                host.run(() -> k.setDown(false));
            }
            case "mouse" -> host.run(() -> mc.mouseHandler.moveTo(num(w[1]), num(w[2])));
            case "click" -> {
                double x = num(w[1]), y = num(w[2]);
                int button = w.length > 3 ? Integer.parseInt(w[3]) : 0;
                if (host.call(() -> mc.screen) == null) {
                    if (button == 1) host.run(() -> use(mc));
                    else tap(host, bound(mc, InputConstants.Type.MOUSE, button));
                } else {
                    host.run(() -> {
                        mc.mouseHandler.moveTo(x, y);
                        on(mc, s -> s.mouseClicked(x, y, button));
                        on(mc, s -> s.mouseReleased(x, y, button));
                    });
                }
            }
            case "drag" -> host.run(() -> drag(mc, num(w[1]), num(w[2]), num(w[3]), num(w[4])));
            case "scroll" -> host.run(() -> {
                mc.mouseHandler.moveTo(num(w[1]), num(w[2]));
                on(mc, s -> s.mouseScrolled(num(w[1]), num(w[2]), 0, num(w[3])));
            });
            case "type" -> host.run(() -> {
                for (char c : line.substring(line.indexOf("type") + 4).strip().toCharArray()) on(mc, s -> s.charTyped(c, 0));
            });
            case "press" -> {
                String name = w[1].toUpperCase();
                int mods = 0;
                if (name.startsWith("CTRL+")) mods = GLFW.GLFW_MOD_CONTROL;
                if (name.startsWith("SHIFT+")) mods = GLFW.GLFW_MOD_SHIFT;
                name = name.substring(name.indexOf('+') + 1);
                if (name.length() > 1 && !KEYS.containsKey(name)) throw new IllegalArgumentException("No key " + name);
                int key = name.length() == 1 ? name.charAt(0) : KEYS.get(name);
                int m = mods;
                if (host.call(() -> mc.screen) == null) tap(host, bound(mc, InputConstants.Type.KEYSYM, key));
                else host.run(() -> on(mc, s -> s.keyPressed(key, 0, m)));
            }
            case "config" -> {
                ModContainer mod = host.game().container();
                Optional<IConfigScreenFactory> factory = mod.getModId().equals(w[1])
                        ? mod.getCustomExtension(IConfigScreenFactory.class) : Optional.empty();
                if (factory.isEmpty()) {
                    options.out.accept("No config screen for " + w[1]);
                    return true;
                }
                host.run(() -> mc.setScreen(factory.get().createScreen(mod, mc.screen)));
            }
            case "screen" -> {
                print(mc, options.out);
                return true;
            }
            default -> {
                return false;
            }
        }
        // Each input shows its outcome on a fresh frame.
        host.run(mc::frame);
        return true;
    }

    private static KeyMapping mapping(Minecraft mc, String name) {
        for (KeyMapping k : mc.options.keyMappings) {
            if (k.getName().equals(name) || k.getName().endsWith("." + name)) return k;
        }
        throw new IllegalArgumentException("No key mapping " + name);
    }

    private static List<KeyMapping> bound(Minecraft mc, InputConstants.Type type, int key) {
        return mc.options.keyMappings.stream().filter(k -> k.matches(type, key)).toList();
    }

    /** Down for one client tick, then up. */
    private static void tap(Host host, List<KeyMapping> keys) {
        host.run(() -> keys.forEach(k -> k.setDown(true)));
        host.tick(1);
        host.run(() -> keys.forEach(k -> k.setDown(false)));
    }

    /** A right click in the world: the item in the main hand, then the off hand unless that was cancelled. */
    private static void use(Minecraft mc) {
        if (mc.player == null) return;
        for (ItemStack stack : List.of(mc.player.getMainHandItem(), mc.player.getOffhandItem())) {
            if (stack.isEmpty()) continue;
            if (NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(mc.player, stack)).isCanceled()) return;
        }
    }

    /** Press, eight moves along the way, release: as a hand drags. */
    private static void drag(Minecraft mc, double x0, double y0, double x1, double y1) {
        mc.mouseHandler.moveTo(x0, y0);
        on(mc, s -> s.mouseClicked(x0, y0, 0));
        double px = x0, py = y0;
        for (int i = 1; i <= 8; i++) {
            double x = x0 + (x1 - x0) * i / 8, y = y0 + (y1 - y0) * i / 8, dx = x - px, dy = y - py;
            mc.mouseHandler.moveTo(x, y);
            on(mc, s -> s.mouseDragged(x, y, 0, dx, dy));
            px = x;
            py = y;
        }
        on(mc, s -> s.mouseReleased(x1, y1, 0));
    }

    private static void on(Minecraft mc, Consumer<Screen> input) {
        if (mc.screen != null) input.accept(mc.screen);
    }

    private static void print(Minecraft mc, Consumer<String> out) {
        Screen s = mc.screen;
        out.accept("[" + (s == null ? "HUD" : s.getTitle().getString()) + "]");
        mc.lastFrame().stream()
                .sorted(Comparator.comparingInt(GuiGraphics.Text::y).thenComparingInt(GuiGraphics.Text::x))
                .forEach(t -> out.accept("  " + t));
    }

    private static double num(String s) { return Double.parseDouble(s); }

    private static void sleep() {
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
