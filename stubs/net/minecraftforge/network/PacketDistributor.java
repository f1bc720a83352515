// Stand-in for Forge 1.20.1's PacketDistributor (who receives a message; resolved from the stand-in server's players).
package net.minecraftforge.network;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/**
 * Turns each target kind into a list of server players, worked out afresh on every
 * PacketTarget.receivers() call, where Forge's targets send packets themselves; SimpleChannel.send
 * reads that list and does the delivery.
 */
public class PacketDistributor<T> {
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>(p -> List.of(p), NetworkDirection.PLAY_TO_CLIENT);
    public static final PacketDistributor<Void> ALL = new PacketDistributor<>(v -> allPlayers(), NetworkDirection.PLAY_TO_CLIENT);
    /**
     * Unlike Forge, where SERVER sends over the client's connection, this target names no players;
     * SimpleChannel.send routes PLAY_TO_SERVER to sendToServer before the list is read.
     */
    public static final PacketDistributor<Void> SERVER = new PacketDistributor<>(v -> List.of(), NetworkDirection.PLAY_TO_SERVER);
    public static final PacketDistributor<ResourceKey<Level>> DIMENSION = new PacketDistributor<>(PacketDistributor::inDimension, NetworkDirection.PLAY_TO_CLIENT);
    public static final PacketDistributor<Entity> TRACKING_ENTITY = new PacketDistributor<>(e -> tracking(e, false), NetworkDirection.PLAY_TO_CLIENT);
    public static final PacketDistributor<Entity> TRACKING_ENTITY_AND_SELF = new PacketDistributor<>(e -> tracking(e, true), NetworkDirection.PLAY_TO_CLIENT);

    private final Function<T, List<ServerPlayer>> receivers;
    private final NetworkDirection direction;

    public PacketDistributor(Function<T, List<ServerPlayer>> receivers, NetworkDirection direction) {
        this.receivers = receivers;
        this.direction = direction;
    }

    public PacketTarget with(Supplier<T> input) {
        return new PacketTarget(() -> receivers.apply(input.get()), direction);
    }

    public PacketTarget noArg() {
        return new PacketTarget(() -> receivers.apply(null), direction);
    }

    private static List<ServerPlayer> allPlayers() {
        MinecraftServer server = StandInNetwork.server();
        return server == null ? List.of() : new ArrayList<>(server.m_6846_().m_11314_());
    }

    private static List<ServerPlayer> inDimension(ResourceKey<Level> key) {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer p : allPlayers()) if (p.m_9236_().m_46472_().equals(key)) out.add(p);
        return out;
    }

    /** Players that see the entity: every player in its level (the stand-in has no view distance); itself only with self. */
    private static List<ServerPlayer> tracking(Entity entity, boolean self) {
        List<ServerPlayer> out = new ArrayList<>();
        if (entity == null) return out;
        if (entity.m_9236_() instanceof ServerLevel level) {
            for (ServerPlayer p : level.m_6907_()) {
                if (p != entity) out.add(p);
            }
        }
        if (self && entity instanceof ServerPlayer sp) out.add(0, sp);
        return out;
    }

    public static class PacketTarget {
        private final Supplier<List<ServerPlayer>> receivers;
        private final NetworkDirection direction;

        public PacketTarget(Supplier<List<ServerPlayer>> receivers, NetworkDirection direction) {
            this.receivers = receivers;
            this.direction = direction;
        }

        public NetworkDirection getDirection() { return direction; }

        /** Stand-in helper: the players this target reaches, resolved now. */
        public List<ServerPlayer> receivers() { return receivers.get(); }
    }
}
