/* Stand-in for Minecraft Forge (net.minecraftforge.network.simple), which cannot be had here: a working channel between
 * the server and its one client. send/sendToServer encode the message into a FriendlyByteBuf (with its discriminator),
 * and the delivery (queued, see NetworkRegistry.deliverPending) decodes it and calls the handler of the other side with
 * a NetworkEvent.Context (on the server, getSender is the connected player). */
package net.minecraftforge.network.simple;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimpleChannel {
    private static final Logger LOGGER = LoggerFactory.getLogger("SimpleChannel");
    private final ResourceLocation name;
    private final Map<Class<?>, Registration<?>> byClass = new HashMap<>();
    private final Map<Integer, Registration<?>> byIndex = new HashMap<>();

    public SimpleChannel(ResourceLocation name) {
        this.name = name;
    }

    public ResourceLocation getName() {
        return name;
    }

    private static final class Registration<M> {
        final int index;
        final Class<M> type;
        final NetworkDirection direction;
        final BiConsumer<M, FriendlyByteBuf> encoder;
        final Function<FriendlyByteBuf, M> decoder;
        final BiConsumer<M, Supplier<NetworkEvent.Context>> consumer;

        Registration(int index, Class<M> type, NetworkDirection direction, BiConsumer<M, FriendlyByteBuf> encoder,
                Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> consumer) {
            this.index = index;
            this.type = type;
            this.direction = direction;
            this.encoder = encoder;
            this.decoder = decoder;
            this.consumer = consumer;
        }
    }

    private synchronized <M> void add(Registration<M> r) {
        if (byIndex.containsKey(r.index)) {
            throw new IllegalArgumentException("Channel " + name + ": discriminator " + r.index + " is used twice ("
                    + byIndex.get(r.index).type.getName() + ", " + r.type.getName() + ")");
        }
        byIndex.put(r.index, r);
        byClass.put(r.type, r);
    }

    public <M> MessageBuilder<M> messageBuilder(Class<M> type, int id) {
        return new MessageBuilder<>(type, id, null);
    }

    public <M> MessageBuilder<M> messageBuilder(Class<M> type, int id, NetworkDirection direction) {
        return new MessageBuilder<>(type, id, direction);
    }

    public <M> void registerMessage(int index, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder,
            Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> consumer) {
        add(new Registration<>(index, type, null, encoder, decoder, consumer));
    }

    public <M> void registerMessage(int index, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder,
            Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> consumer,
            Optional<NetworkDirection> direction) {
        add(new Registration<>(index, type, direction.orElse(null), encoder, decoder, consumer));
    }

    /** Whether a message of this class is registered on the channel. */
    public synchronized boolean isRegistered(Class<?> type) {
        return byClass.containsKey(type);
    }

    /** Sends from the server to the players the target names (here: the connected client, if it is among them). */
    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        ServerPlayer to = NetworkRegistry.getConnectedPlayer();
        if (to == null || !target.reachesPlayer(to)) return;
        post(message, NetworkDirection.PLAY_TO_CLIENT, null);
    }

    /** Sends from the client to the server; the handler sees the connected player as the sender. */
    public <M> void sendToServer(M message) {
        ServerPlayer from = NetworkRegistry.getConnectedPlayer();
        if (from == null) {
            LOGGER.warn("Channel {}: {} sent to the server with no connected client; dropped", name, message.getClass().getSimpleName());
            return;
        }
        post(message, NetworkDirection.PLAY_TO_SERVER, from);
    }

    @SuppressWarnings("unchecked")
    private <M> void post(M message, NetworkDirection direction, ServerPlayer sender) {
        Registration<M> r;
        synchronized (this) {
            r = (Registration<M>) byClass.get(message.getClass());
        }
        if (r == null) {
            throw new IllegalArgumentException("Channel " + name + ": " + message.getClass().getName() + " is not registered");
        }
        if (r.direction != null && r.direction != direction) {
            LOGGER.warn("Channel {}: {} is registered {} but was sent {}; dropped", name, message.getClass().getSimpleName(),
                    r.direction, direction);
            return;
        }
        ByteBuf raw = Unpooled.buffer();
        // The discriminator goes out as a four-byte int here, while Forge writes it as one
        // unsigned byte, so ids above 255 are kept whole here, where Forge keeps only the low
        // byte.
        raw.writeInt(r.index);
        if (r.encoder != null) r.encoder.accept(message, new FriendlyByteBuf(raw));
        NetworkRegistry.deliver(() -> receive(raw, direction, sender));
    }

    @SuppressWarnings("unchecked")
    private <M> void receive(ByteBuf raw, NetworkDirection direction, ServerPlayer sender) {
        int index = raw.readInt();
        Registration<M> r;
        synchronized (this) {
            r = (Registration<M>) byIndex.get(index);
        }
        try {
            M message = r.decoder.apply(new FriendlyByteBuf(raw));
            if (raw.readableBytes() > 0) {
                LOGGER.warn("Channel {}: {} left {} bytes unread", name, r.type.getSimpleName(), raw.readableBytes());
            }
            NetworkEvent.Context ctx = new NetworkEvent.Context(direction, sender);
            if (r.consumer != null) r.consumer.accept(message, () -> ctx);
        } catch (RuntimeException e) {
            LOGGER.error("Channel {}: handling {} ({}) failed", name, r.type.getSimpleName(), direction, e);
        }
    }

    public class MessageBuilder<M> {
        private final Class<M> type;
        private final int id;
        private final NetworkDirection direction;
        private BiConsumer<M, FriendlyByteBuf> encoder;
        private Function<FriendlyByteBuf, M> decoder;
        private BiConsumer<M, Supplier<NetworkEvent.Context>> consumer;

        MessageBuilder(Class<M> type, int id, NetworkDirection direction) {
            this.type = type;
            this.id = id;
            this.direction = direction;
        }

        public MessageBuilder<M> encoder(BiConsumer<M, FriendlyByteBuf> value) {
            encoder = value;
            return this;
        }

        public MessageBuilder<M> decoder(Function<FriendlyByteBuf, M> value) {
            decoder = value;
            return this;
        }

        public MessageBuilder<M> consumerMainThread(BiConsumer<M, Supplier<NetworkEvent.Context>> value) {
            // Forge's consumerMainThread hands the handler to enqueueWork for the main thread and
            // marks the packet handled. This stub runs the handler at once on the thread that
            // delivers the message, then marks it handled, so a handler that throws leaves it
            // unmarked.
            consumer = (m, ctx) -> {
                value.accept(m, ctx);
                ctx.get().setPacketHandled(true);
            };
            return this;
        }

        public MessageBuilder<M> consumerNetworkThread(BiConsumer<M, Supplier<NetworkEvent.Context>> value) {
            consumer = value;
            return this;
        }

        public void add() {
            SimpleChannel.this.add(new Registration<>(id, type, direction, encoder, decoder, consumer));
        }
    }
}
