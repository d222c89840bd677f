// Stand-in for the host: what NeoForge's loader does when the game starts. Once per process it
// builds the mod list, constructs each @Mod class, registers every @EventBusSubscriber class of the
// mod (found by scanning the mod's own classes), loads the COMMON and CLIENT configs, and posts the
// registry pass, the payload registration and the creative tab contents on the mod bus.
package standin;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.net.URISyntaxException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import com.valrivex.warpaint.Warpaint;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

public final class Game {
    private static Game current;

    final Path gameDir;
    final Dist dist;
    final GameThread thread = new GameThread();
    final IEventBus modBus = BusBuilder.builder().build();
    final ModContainer container = new ModContainer(Warpaint.MODID);
    final Map<ResourceKey<CreativeModeTab>, List<ItemStack>> tabs = new LinkedHashMap<>();
    final Minecraft client;

    private Game(Path gameDir, Dist dist, Set<String> mods) {
        this.gameDir = gameDir;
        this.dist = dist;
        FMLEnvironment.dist = dist;
        ModList.of(mods);
        thread.start();
        client = dist.isClient() ? new Minecraft(thread) : null;
    }

    /** The game of this process, loading it on first use; later calls get the same game. */
    public static synchronized Game load(Path gameDir, boolean client, Set<String> otherMods) {
        if (current != null) return current;
        Set<String> mods = new LinkedHashSet<>(List.of("minecraft", "neoforge", Warpaint.MODID));
        mods.addAll(otherMods);
        Game game = new Game(gameDir, client ? Dist.CLIENT : Dist.DEDICATED_SERVER, mods);
        OtherMods.load(mods);
        game.thread.run(game::loadMod);
        current = game;
        return game;
    }

    public Path gameDir() {
        return gameDir;
    }

    /** What each creative tab holds, as the mods filled it. */
    public Map<ResourceKey<CreativeModeTab>, List<ItemStack>> creativeTabs() {
        return tabs;
    }

    public ModContainer container() {
        return container;
    }

    public IEventBus modBus() {
        return modBus;
    }

    private void loadMod() {
        List<Class<?>> classes = modClasses();
        for (Class<?> c : classes) {
            Mod mod = c.getAnnotation(Mod.class);
            if (mod != null && mod.value().equals(Warpaint.MODID) && List.of(mod.dist()).contains(dist)) construct(c);
        }
        for (Class<?> c : classes) {
            EventBusSubscriber sub = c.getAnnotation(EventBusSubscriber.class);
            if (sub == null || !sub.modid().equals(Warpaint.MODID) || !List.of(sub.value()).contains(dist)) continue;
            (sub.bus() == EventBusSubscriber.Bus.MOD ? modBus : NeoForge.EVENT_BUS).register(c);
        }
        for (ModContainer.Registered r : container.getConfigs()) {
            if (r.type() == ModConfig.Type.COMMON || r.type() == ModConfig.Type.CLIENT && dist.isClient())
                r.spec().load(gameDir.resolve("config").resolve(r.fileName()));
        }
        // Only the item registry gets a pass here. NeoForge posts a RegisterEvent for every
        // registry, so entries bound for any other registry are never created.
        modBus.post(new RegisterEvent(Registries.ITEM, BuiltInRegistries.ITEM));
        modBus.post(new RegisterPayloadHandlersEvent());
        if (dist.isClient()) postClientRegistration();
        for (ResourceKey<CreativeModeTab> tab : CreativeModeTabs.allTabs()) {
            tabs.put(tab, modBus.post(new BuildCreativeModeTabContentsEvent(tab)).getEntries());
        }
    }

    /** The client-only registration events: the key mappings. */
    private void postClientRegistration() {
        modBus.post(new RegisterKeyMappingsEvent(client.options));
    }

    /** Posts an event on the mod bus. */
    public <E extends Event> E postModBus(E event) {
        return modBus.post(event);
    }

    private void construct(Class<?> c) {
        try {
            Constructor<?> ctor = c.getConstructors()[0];
            Object[] args = new Object[ctor.getParameterCount()];
            Class<?>[] types = ctor.getParameterTypes();
            for (int i = 0; i < args.length; i++) {
                if (types[i] == IEventBus.class) args[i] = modBus;
                else if (types[i] == ModContainer.class) args[i] = container;
                else if (types[i] == Dist.class) args[i] = dist;
                else throw new IllegalStateException("Cannot hand a " + types[i] + " to " + c);
            }
            ctor.newInstance(args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not construct " + c, e);
        }
    }

    /** Every class of the mod, read from where the mod's own classes are (a folder or a jar). */
    private static List<Class<?>> modClasses() {
        try {
            Path where = Path.of(Warpaint.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            if (Files.isDirectory(where)) return scan(where);
            try (FileSystem jar = FileSystems.newFileSystem(where)) {
                return scan(jar.getPath("/"));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<Class<?>> scan(Path root) throws IOException {
        String pkg = Warpaint.class.getPackageName().replace('.', '/');
        List<Class<?>> out = new ArrayList<>();
        try (Stream<Path> files = Files.walk(root.resolve(pkg))) {
            for (Path f : (Iterable<Path>) files.sorted()::iterator) {
                String rel = root.relativize(f).toString().replace('\\', '/');
                if (!rel.endsWith(".class")) continue;
                String name = rel.substring(0, rel.length() - ".class".length()).replace('/', '.');
                try {
                    out.add(Class.forName(name, false, Game.class.getClassLoader()));
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return out;
    }
}
