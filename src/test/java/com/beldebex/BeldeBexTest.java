/*
 * Loads the mod through KwamiTestHost and checks what loading registered: every public static
 * registry object resolves under the kwami_plus namespace, the main network channel holds its
 * message classes, and the KwamiBond capability and three commands exist. It also checks that
 * every compiled class marked as an event bus subscriber is registered on the bus its annotation
 * names.
 */
package com.beldebex;

import com.beldebex.bond.KwamiBond;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.StandInLoader;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.registries.RegistryObject;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.*;

class BeldeBexTest {
    @Test
    void loadingTheModFillsItsRegistriesChannelCapabilityCommandsAndSubscribers() throws Exception {
        KwamiTestHost host = KwamiTestHost.start();

        for (Field field : BeldeBex.class.getFields()) {
            if (Modifier.isStatic(field.getModifiers()) && field.getType() == RegistryObject.class) {
                RegistryObject<?> object = (RegistryObject<?>) field.get(null);
                assertNotNull(object.get(), field.getName());
                // Ids follow field names in lower case, so a field KWAMI_ESSENCE must carry the id
                // kwami_plus:kwami_essence.
                assertEquals(new ResourceLocation("kwami_plus", field.getName().toLowerCase()), object.getId());
            }
        }

        // Adding or removing a message type means this count of 23 must change too.
        assertEquals(23, NetworkRegistry.findChannel(new ResourceLocation("kwami_plus", "main")).getRegisteredMessageClasses().size());
        StandInLoader.LoadedMod loaded = StandInLoader.loaded(BeldeBex.class);
        assertTrue(loaded.registeredCapabilities.contains(KwamiBond.class));

        var root = host.server.m_129892_().m_82094_().getRoot();
        for (String command : List.of("kwamibond", "kwami", "kwamihaywire")) {
            assertNotNull(root.getChild(command), command);
        }

        Path classes = Path.of(BeldeBex.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        List<String> subscribers;
        try (Stream<Path> files = Files.walk(classes)) {
            // A file such as com/beldebex/BeldeBex.class becomes com.beldebex.BeldeBex: the six
            // characters of .class are dropped and path separators turn into dots.
            subscribers = files.map(path -> classes.relativize(path).toString())
                    .filter(name -> name.endsWith(".class"))
                    .map(name -> name.substring(0, name.length() - 6).replace(File.separatorChar, '.'))
                    .filter(name -> classFor(name).isAnnotationPresent(Mod.EventBusSubscriber.class))
                    .toList();
        }
        // This keeps the loop below from passing when no subscriber is found at all.
        assertFalse(subscribers.isEmpty());
        for (String name : subscribers) {
            Class<?> type = classFor(name);
            boolean modBus = type.getAnnotation(Mod.EventBusSubscriber.class).bus() == Mod.EventBusSubscriber.Bus.MOD;
            assertTrue(((EventBus) (modBus ? loaded.modEventBus() : MinecraftForge.EVENT_BUS)).isRegistered(type), name);
        }
    }

    private static Class<?> classFor(String name) {
        try {
            // Passing false leaves static initializers unrun, so the class is only inspected for
            // its annotations.
            return Class.forName(name, false, BeldeBexTest.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            // The exception is rethrown unchecked because the stream lambdas that call this method
            // cannot throw ClassNotFoundException.
            throw new IllegalStateException(e);
        }
    }
}
