// Stand-in for Forge 1.20.1's CapabilityManager (one Capability object per type name).
package net.minecraftforge.common.capabilities;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public enum CapabilityManager {
    INSTANCE;

    private static final Map<String, Capability<?>> PROVIDERS = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    public static <T> Capability<T> get(CapabilityToken<T> type) {
        return (Capability<T>) lookup(type.getType());
    }

    static synchronized Capability<?> lookup(String name) {
        return PROVIDERS.computeIfAbsent(name, Capability::new);
    }

    static synchronized void register(Class<?> type) {
        lookup(type.getName()).markRegistered();
    }

    /** Stand-in helper: names of every capability that has been registered. */
    public static synchronized List<String> registeredNames() {
        List<String> out = new ArrayList<>();
        for (Capability<?> c : PROVIDERS.values()) if (c.isRegistered()) out.add(c.getName());
        return out;
    }

    /** Stand-in helper: the capability for a type name, if someone asked for or registered it. */
    public static synchronized Capability<?> byName(String name) { return PROVIDERS.get(name); }

}
