// Stand-in for Nastya's Miracle Stones' player variables (capability attached to every player; only the fields kwami_plus uses).
package net.mcreator.nastyasmiraclestonesmod.network;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.CapabilityManager;
import net.minecraftforge.common.capabilities.CapabilityToken;
import net.minecraftforge.common.capabilities.ICapabilitySerializable;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.AttachCapabilitiesEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;

/**
 * A PlayerVariables provider is attached to each Player through Forge's attach event, and the
 * variables are copied across on PlayerEvent.Clone. writeNBT and readNBT walk the public fields by
 * reflection and handle only String, boolean and double fields, so syncCount is neither saved nor
 * carried to a clone.
 */
public class NastyasMiracleStonesModModVariables {
    public static final Capability<PlayerVariables> PLAYER_VARIABLES_CAPABILITY = CapabilityManager.get(new CapabilityToken<PlayerVariables>() {
    });

    public static final ResourceLocation CAPABILITY_ID = new ResourceLocation("nastyas_miracle_stones_mod", "player_variables");

    /** Stand-in helper: how many times syncPlayerVariables ran, over all players. */
    public static int totalSyncs;

    private static boolean listening;

    static {
        init();
    }

    /** Stand-in helper: puts the attach and clone listeners on MinecraftForge.EVENT_BUS (once); runs when this class loads. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static synchronized void init() {
        // This flag keeps a second init() call from adding both listeners twice.
        if (listening) return;
        listening = true;
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, AttachCapabilitiesEvent.class, event -> {
            AttachCapabilitiesEvent e = (AttachCapabilitiesEvent) event;
            // The key check skips a second attach to the same player, because Forge's
            // addCapability rejects a duplicate key.
            if (e.getObject() instanceof Player && !e.getCapabilities().containsKey(CAPABILITY_ID)) {
                e.addCapability(CAPABILITY_ID, new PlayerVariablesProvider());
            }
        });
        // A respawned or returning player keeps its variables.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, PlayerEvent.Clone.class, event -> {
            // The old player's capabilities are invalidated when it is removed, so they are
            // revived for the copy and invalidated again afterwards. The copy runs on every clone,
            // after a death or a return from the End alike.
            Player original = event.getOriginal();
            original.reviveCaps();
            copy(original, event.getEntity());
            original.invalidateCaps();
        });
    }

    /** Stand-in helper: the variables of this player, or null when the capability is not attached. */
    public static PlayerVariables of(Entity entity) {
        return entity.getCapability(PLAYER_VARIABLES_CAPABILITY, null).resolve().orElse(null);
    }

    /** Stand-in helper: copies every variable from one player to another (what Nastya does on respawn). */
    public static void copy(Entity from, Entity to) {
        PlayerVariables a = of(from);
        PlayerVariables b = of(to);
        // If either player lacks the capability, of() gives null and nothing is copied.
        if (a != null && b != null) b.readNBT(a.writeNBT());
    }

    public static class PlayerVariablesProvider implements ICapabilitySerializable<CompoundTag> {
        private final PlayerVariables playerVariables = new PlayerVariables();
        private final LazyOptional<PlayerVariables> instance = LazyOptional.of(() -> playerVariables);

        @Override
        public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
            return cap == PLAYER_VARIABLES_CAPABILITY ? instance.cast() : LazyOptional.empty();
        }

        @Override
        public CompoundTag serializeNBT() { return playerVariables.writeNBT(); }

        @Override
        public void deserializeNBT(CompoundTag nbt) { playerVariables.readNBT(nbt); }
    }

    public static class PlayerVariables {
        public String main_miraculous = "";
        public boolean is_player_transformed = false;
        public String miracle_box_dimension = "";
        public double BozX = 0;
        public double BoxY = 0;
        public double BoxZ = 0;

        public boolean ladybug_miraculous_equiped = false;
        public boolean cat_mirac_equiped = false;
        public boolean butterfly_miraculous_equiped = false;
        public boolean fox_equiped = false;
        public boolean bee_equiped = false;
        public boolean bee_miraculous_active_equiped = false;
        public boolean turtle_equiped = false;
        public boolean turtle_miraculous_active_equiped = false;
        public boolean peacock_equiped = false;
        public boolean peacock_active_equiped = false;
        public boolean meishi_camo_equiped = false;
        public boolean meishi_act = false;
        public boolean toad_mirac_equiped = false;
        public boolean snake_camo_equiped = false;
        public boolean snake_damage_equiped = false;

        public String ladybug_camo_pref = "";
        public String cat_camo_pref = "";
        public String butterfly_camo_pref = "";
        public String fox_camo_pref = "";
        public String bee_camo_pref = "";
        public String turtle_camo_pref = "";
        public String peacock_camo_pref = "";
        public String toad_camo_pref = "";
        public String wolf_camo_pref = "";
        public double snake_camo_pref = 0;
        public double snake_active_pref = 0;

        public boolean Tikki_Hide = false;
        public boolean Tikki_Sad_Hide = false;
        public boolean Plagg_hide = false;
        public boolean Plagg_sad_hide = false;
        public boolean Nooroo_Hide = false;
        public boolean Nooroo_Sad_Hide = false;
        public boolean Trixx_hide = false;
        public boolean sad_trixx_hide = false;
        public boolean pollen_hide = false;
        public boolean pollen_sad_hide = false;
        public boolean wayzz_hide = false;
        public boolean wayss_sad_hide = false;
        public boolean dusuu_hode = false;
        public boolean duusu_sad_hide = false;

        /** Stand-in helper: how many times this player's variables were synced. */
        public int syncCount;

        /** Stand-in: Nastya sends these to the client; here the sync is counted (no client reads them). */
        public void syncPlayerVariables(Entity entity) {
            syncCount++;
            totalSyncs++;
        }

        public CompoundTag writeNBT() {
            CompoundTag nbt = new CompoundTag();
            for (java.lang.reflect.Field f : PlayerVariables.class.getFields()) {
                try {
                    if (f.getType() == String.class) nbt.m_128359_(f.getName(), (String) f.get(this));
                    else if (f.getType() == boolean.class) nbt.m_128379_(f.getName(), f.getBoolean(this));
                    else if (f.getType() == double.class) nbt.m_128347_(f.getName(), f.getDouble(this));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
            return nbt;
        }

        public void readNBT(CompoundTag nbt) {
            for (java.lang.reflect.Field f : PlayerVariables.class.getFields()) {
                try {
                    // A key missing from the tag reads as the empty string, false or 0.0. A
                    // partial tag therefore resets the other fields rather than leaving them
                    // unchanged.
                    if (f.getType() == String.class) f.set(this, nbt.m_128461_(f.getName()));
                    else if (f.getType() == boolean.class) f.setBoolean(this, nbt.m_128471_(f.getName()));
                    else if (f.getType() == double.class) f.setDouble(this, nbt.m_128459_(f.getName()));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }
}
