// Stand-in for Forge 1.20.1's FMLJavaModLoadingContext (holds the mod event bus of the mod being loaded).
package net.minecraftforge.fml.javafmlmod;

import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;

public class FMLJavaModLoadingContext {
    private static FMLJavaModLoadingContext current;

    private final IEventBus modEventBus;
    private final String modId;

    public FMLJavaModLoadingContext(String modId) {
        this.modId = modId;
        this.modEventBus = new EventBus("mod:" + modId);
    }

    public static FMLJavaModLoadingContext get() {
        if (current == null) current = new FMLJavaModLoadingContext("unknown");
        return current;
    }

    /** Stand-in helper used by the loader: makes this the context of the mod being loaded. */
    public static void setCurrent(FMLJavaModLoadingContext context) { current = context; }

    public IEventBus getModEventBus() { return modEventBus; }

    public String getModId() { return modId; }
}
