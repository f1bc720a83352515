// Stand-in for Forge 1.20.1's SimpleChannel: an in-JVM loopback that encodes each message to bytes, decodes it and runs its handler on the receiving side.
package net.minecraftforge.network.simple;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.StandInNetwork;

/**
 * Keeps each registration under both its class and its id, so a repeat of either is refused.
 * Sending finds the registration by the message's class, checks its direction, writes it to bytes
 * and reads it back, then calls the consumer directly inside the send call. Handlers therefore see
 * a decoded copy, never the object that was sent.
 */
public class SimpleChannel {
    private final ResourceLocation name;
    private final Supplier<String> version;
    private final Predicate<String> clientAccepted;
    private final Predicate<String> serverAccepted;
    private final Map<Class<?>, Registration<?>> byClass = new LinkedHashMap<>();
    private final Map<Integer, Registration<?>> byId = new LinkedHashMap<>();

    public SimpleChannel(ResourceLocation name, Supplier<String> version, Predicate<String> clientAccepted, Predicate<String> serverAccepted) {
        this.name = name;
        this.version = version;
        this.clientAccepted = clientAccepted;
        this.serverAccepted = serverAccepted;
    }

    public ResourceLocation getName() { return name; }

    /** Stand-in helper: whether both sides accept this channel's own version (the in-JVM client runs the same mod). */
    public boolean versionsAccepted() {
        String v = version.get();
        return clientAccepted.test(v) && serverAccepted.test(v);
    }

    /** Stand-in helper: the registered message classes in id order. */
    public List<Class<?>> getRegisteredMessageClasses() {
        List<Class<?>> out = new ArrayList<>();
        for (Registration<?> r : byId.values()) out.add(r.type);
        return Collections.unmodifiableList(out);
    }

    /** Stand-in helper: the id a message class was registered with, or -1. */
    public int getMessageId(Class<?> type) {
        Registration<?> r = byClass.get(type);
        return r == null ? -1 : r.id;
    }

    /** Stand-in helper: the direction a message class was registered for (empty = either). */
    public Optional<NetworkDirection> getMessageDirection(Class<?> type) {
        Registration<?> r = byClass.get(type);
        return r == null ? Optional.empty() : r.direction;
    }

    public <M> MessageBuilder<M> messageBuilder(Class<M> type, int id) {
        return new MessageBuilder<>(this, type, id, Optional.empty());
    }

    public <M> MessageBuilder<M> messageBuilder(Class<M> type, int id, NetworkDirection direction) {
        return new MessageBuilder<>(this, type, id, Optional.of(direction));
    }

    public <M> IndexedMessageCodec.MessageHandler<M> registerMessage(int index, Class<M> messageType, BiConsumer<M, FriendlyByteBuf> encoder,
                                                                  Function<FriendlyByteBuf, M> decoder,
                                                                  BiConsumer<M, Supplier<NetworkEvent.Context>> messageConsumer) {
        return registerMessage(index, messageType, encoder, decoder, messageConsumer, Optional.empty());
    }

    public <M> IndexedMessageCodec.MessageHandler<M> registerMessage(int index, Class<M> messageType, BiConsumer<M, FriendlyByteBuf> encoder,
                                                                  Function<FriendlyByteBuf, M> decoder,
                                                                  BiConsumer<M, Supplier<NetworkEvent.Context>> messageConsumer,
                                                                  Optional<NetworkDirection> networkDirection) {
        add(new Registration<>(messageType, index, networkDirection, encoder, decoder, messageConsumer));
        return new IndexedMessageCodec.MessageHandler<>(messageType, index);
    }

    private synchronized void add(Registration<?> r) {
        if (byId.containsKey(r.id)) throw new IllegalArgumentException("Message id " + r.id + " already registered on channel " + name);
        if (byClass.containsKey(r.type)) throw new IllegalArgumentException("Message class " + r.type.getName() + " already registered on channel " + name);
        // Forge keeps encoder and decoder optional; this stub refuses a registration that lacks
        // either one, or that lacks a consumer.
        if (r.encoder == null || r.decoder == null || r.consumer == null) {
            throw new IllegalArgumentException("Message " + r.type.getName() + " needs an encoder, a decoder and a consumer");
        }
        byId.put(r.id, r);
        byClass.put(r.type, r);
    }

    @SuppressWarnings("unchecked")
    private <M> Registration<M> registration(M message, NetworkDirection direction) {
        Registration<M> r = (Registration<M>) byClass.get(message.getClass());
        if (r == null) throw new IllegalArgumentException("Message " + message.getClass().getName() + " is not registered on channel " + name);
        if (r.direction.isPresent() && r.direction.get() != direction) {
            throw new IllegalStateException("Message " + message.getClass().getName() + " is registered for " + r.direction.get() + " and cannot be sent " + direction);
        }
        return r;
    }

    /** Writes id + payload to bytes and reads them back into a new message, as the wire would. */
    @SuppressWarnings("unchecked")
    private <M> M roundTrip(Registration<M> r, M message) {
        FriendlyByteBuf buf = new FriendlyByteBuf();
        buf.m_130130_(r.id);
        r.encoder.accept(message, buf);
        int id = buf.m_130242_();
        Registration<M> read = (Registration<M>) byId.get(id);
        M decoded = read.decoder.apply(buf);
        if (decoded == null) throw new IllegalStateException("Decoder of " + r.type.getName() + " returned null");
        return decoded;
    }

    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        NetworkDirection direction = target.getDirection();
        Registration<M> r = registration(message, direction);
        if (direction == NetworkDirection.PLAY_TO_SERVER) {
            sendToServer(message);
            return;
        }
        for (ServerPlayer player : target.receivers()) {
            M decoded = roundTrip(r, message);
            StandInNetwork.recordToPlayer(player, decoded);
            // Each receiver gets its own decoded copy recorded, but only the in-JVM client's
            // player runs the handler; messages to any other player are recorded and never
            // handled.
            if (StandInNetwork.isLocal(player)) {
                r.handle(decoded, new NetworkEvent.Context(NetworkDirection.PLAY_TO_CLIENT, null));
            }
        }
    }

    /**
     * Forge's sendTo takes a Connection; here a ServerPlayer stands for a client connection, and
     * for PLAY_TO_SERVER the connection argument is ignored.
     */
    public <M> void sendTo(M message, Object connection, NetworkDirection direction) {
        if (connection instanceof ServerPlayer sp && direction == NetworkDirection.PLAY_TO_CLIENT) {
            send(PacketDistributor.PLAYER.with(() -> sp), message);
        } else if (direction == NetworkDirection.PLAY_TO_SERVER) {
            sendToServer(message);
        } else {
            throw new IllegalArgumentException("Unsupported connection " + connection);
        }
    }

    /** Sends from the in-JVM client to the server; the handler's Context.getSender() is the client's server player. */
    public <M> void sendToServer(M message) {
        Registration<M> r = registration(message, NetworkDirection.PLAY_TO_SERVER);
        M decoded = roundTrip(r, message);
        StandInNetwork.recordToServer(decoded);
        ServerPlayer sender = StandInNetwork.localPlayer();
        if (sender == null) throw new IllegalStateException("No client is connected to a server: nobody to send " + message.getClass().getSimpleName() + " as");
        r.handle(decoded, new NetworkEvent.Context(NetworkDirection.PLAY_TO_SERVER, sender));
    }

    public static class MessageBuilder<M> {
        private final SimpleChannel channel;
        private final Class<M> type;
        private final int id;
        private final Optional<NetworkDirection> direction;
        private BiConsumer<M, FriendlyByteBuf> encoder;
        private Function<FriendlyByteBuf, M> decoder;
        private BiConsumer<M, Supplier<NetworkEvent.Context>> consumer;

        MessageBuilder(SimpleChannel channel, Class<M> type, int id, Optional<NetworkDirection> direction) {
            this.channel = channel;
            this.type = type;
            this.id = id;
            this.direction = direction;
        }

        public MessageBuilder<M> encoder(BiConsumer<M, FriendlyByteBuf> encoder) {
            this.encoder = encoder;
            return this;
        }

        public MessageBuilder<M> decoder(Function<FriendlyByteBuf, M> decoder) {
            this.decoder = decoder;
            return this;
        }

        /** The handler runs on the game thread; the packet counts as handled. */
        public MessageBuilder<M> consumerMainThread(BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
            this.consumer = (msg, ctx) -> {
                ctx.get().enqueueWork(() -> handler.accept(msg, ctx));
                ctx.get().setPacketHandled(true);
            };
            return this;
        }

        public MessageBuilder<M> consumerNetworkThread(BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
            this.consumer = handler;
            return this;
        }

        public void add() {
            channel.add(new Registration<>(type, id, direction, encoder, decoder, consumer));
        }
    }

    private static final class Registration<M> {
        final Class<M> type;
        final int id;
        final Optional<NetworkDirection> direction;
        final BiConsumer<M, FriendlyByteBuf> encoder;
        final Function<FriendlyByteBuf, M> decoder;
        final BiConsumer<M, Supplier<NetworkEvent.Context>> consumer;

        Registration(Class<M> type, int id, Optional<NetworkDirection> direction, BiConsumer<M, FriendlyByteBuf> encoder,
                     Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> consumer) {
            this.type = type;
            this.id = id;
            this.direction = direction;
            this.encoder = encoder;
            this.decoder = decoder;
            this.consumer = consumer;
        }

        void handle(M message, NetworkEvent.Context context) {
            consumer.accept(message, () -> context);
        }
    }
}
