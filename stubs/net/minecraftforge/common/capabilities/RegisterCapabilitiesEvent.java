// Stand-in for Forge 1.20.1's RegisterCapabilitiesEvent (mod bus).
package net.minecraftforge.common.capabilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.event.IModBusEvent;

public final class RegisterCapabilitiesEvent extends Event implements IModBusEvent {
    private final List<Class<?>> registered = new ArrayList<>();

    public RegisterCapabilitiesEvent() {}

    public <T> void register(Class<T> type) {
        CapabilityManager.register(type);
        registered.add(type);
    }

    /** Stand-in helper: the types registered through this event. */
    public List<Class<?>> getRegistered() { return Collections.unmodifiableList(registered); }
}
