// Stand-in only (FML's mod loading, the host's part): constructs a @Mod class, registers its event subscribers and fires the loading events.
package net.minecraftforge.fml.loading;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.capabilities.RegisterCapabilitiesEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.IForgeRegistry;
import net.minecraftforge.registries.RegisterEvent;

public final class StandInLoader {
    /** One @Mod.EventBusSubscriber class the loader registered. */
    public record Subscriber(Class<?> type, Mod.EventBusSubscriber.Bus bus, List<Dist> sides) {}

    /** What loading one mod did, kept for inspection. */
    public static final class LoadedMod {
        public final String modId;
        public final Object instance;
        public final FMLJavaModLoadingContext context;
        public final List<Subscriber> subscribers = new ArrayList<>();
        public final List<Class<?>> registeredCapabilities = new ArrayList<>();
        private final List<Dist> sidesLoaded = new ArrayList<>();

        LoadedMod(String modId, Object instance, FMLJavaModLoadingContext context) {
            this.modId = modId;
            this.instance = instance;
            this.context = context;
        }

        public IEventBus modEventBus() { return context.getModEventBus(); }

        public List<Dist> sidesLoaded() { return Collections.unmodifiableList(sidesLoaded); }
    }

    private static final Map<Class<?>, LoadedMod> LOADED = new LinkedHashMap<>();

    private StandInLoader() {}

    /**
     * Loads the mod as Forge would on the given physical side and returns the mod's instance.
     * A second call for the same class returns the same instance (adding the client part when the
     * side is now CLIENT).
     */
    public static synchronized Object load(Class<?> modClass, Dist side) {
        Mod mod = modClass.getAnnotation(Mod.class);
        if (mod == null) throw new IllegalArgumentException(modClass.getName() + " is not annotated @Mod");
        // Unlike FML, where the physical side is set once at launch, every call here overwrites
        // FMLEnvironment.dist, so DistExecutor and later side checks follow the side of the most
        // recent load.
        FMLEnvironment.dist = side;
        LoadedMod loaded = LOADED.get(modClass);
        if (loaded != null) {
            FMLJavaModLoadingContext.setCurrent(loaded.context);
            // FML constructs and loads each mod once per run. Here a repeat call with a new side
            // only registers that side's subscribers and, for CLIENT, posts the client events on
            // the existing mod bus; registry, capability and common setup events are not posted
            // again.
            if (!loaded.sidesLoaded.contains(side)) {
                registerSubscribers(loaded, modClass, side);
                loaded.sidesLoaded.add(side);
                if (side == Dist.CLIENT) fireClientEvents(loaded);
            }
            return loaded.instance;
        }

        FMLJavaModLoadingContext context = new FMLJavaModLoadingContext(mod.value());
        FMLJavaModLoadingContext.setCurrent(context);
        Object instance;
        try {
            var ctor = modClass.getDeclaredConstructor();
            ctor.setAccessible(true);
            instance = ctor.newInstance();
        } catch (java.lang.reflect.InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException re) throw re;
            if (cause instanceof Error er) throw er;
            throw new IllegalStateException("Failed to construct mod " + mod.value(), cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Failed to construct mod " + mod.value(), e);
        }
        loaded = new LoadedMod(mod.value(), instance, context);
        LOADED.put(modClass, loaded);
        registerSubscribers(loaded, modClass, side);
        loaded.sidesLoaded.add(side);

        IEventBus modBus = context.getModEventBus();
        for (IForgeRegistry<?> registry : ForgeRegistries.all()) modBus.post(new RegisterEvent(registry));
        RegisterCapabilitiesEvent caps = new RegisterCapabilitiesEvent();
        modBus.post(caps);
        loaded.registeredCapabilities.addAll(caps.getRegistered());
        modBus.post(new FMLCommonSetupEvent());
        if (side == Dist.CLIENT) fireClientEvents(loaded);
        return instance;
    }

    private static void fireClientEvents(LoadedMod loaded) {
        IEventBus modBus = loaded.context.getModEventBus();
        modBus.post(new FMLClientSetupEvent());
        modBus.post(new RegisterKeyMappingsEvent());
        modBus.post(new EntityRenderersEvent.RegisterRenderers());
    }

    /** Stand-in helper: what loading this mod class did, or null when it was not loaded. */
    public static synchronized LoadedMod loaded(Class<?> modClass) { return LOADED.get(modClass); }

    /** Stand-in helper: every @Mod.EventBusSubscriber class the loader registered, over all mods. */
    public static synchronized List<Subscriber> subscribers() {
        List<Subscriber> out = new ArrayList<>();
        for (LoadedMod m : LOADED.values()) out.addAll(m.subscribers);
        return out;
    }

    private static void registerSubscribers(LoadedMod loaded, Class<?> modClass, Dist side) {
        // FML finds subscriber classes in the scan data of the whole mod file. This loader only
        // sees classes in the mod class's package and its subpackages, in the same directory or
        // jar, so a subscriber outside that package is never registered.
        for (Class<?> type : findClasses(modClass)) {
            Mod.EventBusSubscriber sub = type.getAnnotation(Mod.EventBusSubscriber.class);
            if (sub == null) continue;
            if (!sub.modid().isEmpty() && !sub.modid().equals(loaded.modId)) continue;
            List<Dist> sides = Arrays.asList(sub.value());
            if (!sides.contains(side)) continue;
            boolean already = false;
            for (Subscriber s : loaded.subscribers) if (s.type() == type) already = true;
            if (already) continue;
            IEventBus bus = sub.bus() == Mod.EventBusSubscriber.Bus.MOD ? loaded.context.getModEventBus() : MinecraftForge.EVENT_BUS;
            bus.register(type);
            loaded.subscribers.add(new Subscriber(type, sub.bus(), sides));
        }
    }

    /** Every class in the mod class's package and below, from its classpath directory or jar, in name order. */
    private static List<Class<?>> findClasses(Class<?> modClass) {
        String pkg = modClass.getPackageName();
        String prefix = pkg.isEmpty() ? "" : pkg.replace('.', '/') + "/";
        List<String> names = new ArrayList<>();
        try {
            URL location = modClass.getProtectionDomain().getCodeSource().getLocation();
            File file = new File(location.toURI());
            if (file.isDirectory()) {
                Path base = file.toPath();
                Path dir = base.resolve(prefix);
                if (Files.isDirectory(dir)) {
                    try (Stream<Path> walk = Files.walk(dir)) {
                        walk.filter(p -> p.toString().endsWith(".class"))
                                .forEach(p -> names.add(base.relativize(p).toString().replace(File.separatorChar, '/')));
                    }
                }
            } else {
                try (JarFile jar = new JarFile(file)) {
                    Enumeration<JarEntry> entries = jar.entries();
                    while (entries.hasMoreElements()) {
                        String n = entries.nextElement().getName();
                        if (n.startsWith(prefix) && n.endsWith(".class")) names.add(n);
                    }
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("Cannot scan the classes of " + modClass.getName(), e);
        }
        Collections.sort(names);
        List<Class<?>> out = new ArrayList<>();
        ClassLoader loader = modClass.getClassLoader();
        for (String n : names) {
            if (n.endsWith("module-info.class") || n.endsWith("package-info.class")) continue;
            String className = n.substring(0, n.length() - ".class".length()).replace('/', '.');
            try {
                out.add(Class.forName(className, false, loader));
            } catch (ClassNotFoundException | LinkageError e) {
                System.err.println("[StandInLoader] skipping " + className + ": " + e);
            }
        }
        return out;
    }

}
