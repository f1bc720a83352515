// Stand-in for Forge 1.20.1's CapabilityProvider (base of entities and block entities: attached capabilities).
package net.minecraftforge.common.capabilities;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.INBTSerializable;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.AttachCapabilitiesEvent;

public abstract class CapabilityProvider<B> implements ICapabilityProvider {
    private final Class<B> baseClass;
    private Map<ResourceLocation, ICapabilityProvider> caps;
    private final List<Runnable> listeners = new ArrayList<>();
    private boolean valid = true;

    protected CapabilityProvider(Class<B> baseClass) { this.baseClass = baseClass; }

    /** Reads B from the subclass declaration, e.g. {@code Entity extends CapabilityProvider<Entity>}. */
    @SuppressWarnings("unchecked")
    protected CapabilityProvider() {
        Class<?> c = getClass();
        while (c.getSuperclass() != CapabilityProvider.class) c = c.getSuperclass();
        Type t = c.getGenericSuperclass();
        Class<?> base = c;
        if (t instanceof ParameterizedType pt) {
            Type arg = pt.getActualTypeArguments()[0];
            if (arg instanceof ParameterizedType p) arg = p.getRawType();
            if (arg instanceof Class<?> k) base = k;
        }
        this.baseClass = (Class<B>) base;
    }

    /** Stand-in helper: whether gatherCapabilities() has run for this object. */
    public final boolean areCapsGathered() { return caps != null; }

    /**
     * Fires AttachCapabilitiesEvent for this object once (later calls do nothing); the host calls it
     * when the object first joins a level.
     */
    @SuppressWarnings("unchecked")
    public void gatherCapabilities() {
        if (caps != null) return;
        AttachCapabilitiesEvent<B> event = new AttachCapabilitiesEvent<>(baseClass, (B) this);
        MinecraftForge.EVENT_BUS.post(event);
        caps = new LinkedHashMap<>(event.getCapabilities());
        listeners.addAll(event.getListeners());
    }

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
        if (!valid || caps == null) return LazyOptional.empty();
        for (ICapabilityProvider p : caps.values()) {
            LazyOptional<T> r = p.getCapability(cap, side);
            if (r != null && r.isPresent()) return r;
        }
        return LazyOptional.empty();
    }

    public void invalidateCaps() {
        valid = false;
        for (Runnable r : listeners) r.run();
    }

    public void reviveCaps() { valid = true; }

    /** Stand-in helper: whether capabilities are currently valid (not invalidated). */
    public boolean areCapsValid() { return valid; }

    /** Stand-in helper: the providers attached by AttachCapabilitiesEvent, by key. */
    public Map<ResourceLocation, ICapabilityProvider> getAttachedCapabilities() {
        return caps == null ? Collections.emptyMap() : Collections.unmodifiableMap(caps);
    }

    /** Saved form of every attached serializable capability, keyed by its id; null when none. Stored under "ForgeCaps". */
    @SuppressWarnings("unchecked")
    public CompoundTag serializeCaps() {
        if (caps == null) return null;
        CompoundTag tag = new CompoundTag();
        for (Map.Entry<ResourceLocation, ICapabilityProvider> e : caps.entrySet()) {
            if (e.getValue() instanceof INBTSerializable<?> s) {
                Tag t = ((INBTSerializable<Tag>) s).serializeNBT();
                if (t != null) tag.m_128365_(e.getKey().toString(), t);
            }
        }
        return tag;
    }

    @SuppressWarnings("unchecked")
    public void deserializeCaps(CompoundTag tag) {
        if (caps == null || tag == null) return;
        for (Map.Entry<ResourceLocation, ICapabilityProvider> e : caps.entrySet()) {
            String key = e.getKey().toString();
            if (e.getValue() instanceof INBTSerializable<?> s && tag.m_128441_(key)) {
                ((INBTSerializable<Tag>) s).deserializeNBT(tag.m_128423_(key));
            }
        }
    }
}
