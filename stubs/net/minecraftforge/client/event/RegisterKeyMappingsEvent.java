// Stand-in for Forge 1.20.1's RegisterKeyMappingsEvent (mod bus, client): records the mappings registered.
package net.minecraftforge.client.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.event.IModBusEvent;

public class RegisterKeyMappingsEvent extends Event implements IModBusEvent {
    private static final List<KeyMapping> REGISTERED = new ArrayList<>();

    public RegisterKeyMappingsEvent() {}

    public void register(KeyMapping key) {
        if (!REGISTERED.contains(key)) REGISTERED.add(key);
    }

    /** Stand-in helper: every key mapping registered through this event. */
    public static List<KeyMapping> registered() { return Collections.unmodifiableList(REGISTERED); }
}
