// Stand-in for Forge 1.20.1's NetworkRegistry (creates named channels).
package net.minecraftforge.network;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.simple.SimpleChannel;

public class NetworkRegistry {
    public static final String ABSENT = "ABSENT \uD83E\uDD14";
    public static final String ACCEPTVANILLA = "ALLOWVANILLA \uD83D\uDC93\uD83D\uDC93\uD83D\uDC93";

    private static final Map<ResourceLocation, SimpleChannel> CHANNELS = new LinkedHashMap<>();

    public static SimpleChannel newSimpleChannel(ResourceLocation name, Supplier<String> networkProtocolVersion,
                                                 Predicate<String> clientAcceptedVersions, Predicate<String> serverAcceptedVersions) {
        synchronized (CHANNELS) {
            // Unlike Forge, which refuses new channels once its registration phase is locked, this
            // stub has no lock and creates channels at any time; only a duplicate name throws.
            if (CHANNELS.containsKey(name)) throw new IllegalArgumentException("NetworkDirection channel " + name + " already registered.");
            SimpleChannel channel = new SimpleChannel(name, networkProtocolVersion, clientAcceptedVersions, serverAcceptedVersions);
            CHANNELS.put(name, channel);
            return channel;
        }
    }

    /** Stand-in helper: the channel created under this name, or null. */
    public static SimpleChannel findChannel(ResourceLocation name) {
        synchronized (CHANNELS) {
            return CHANNELS.get(name);
        }
    }
}
