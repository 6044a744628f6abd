/*
 * Wraps one of four staff body types in a packet tagged with a kind byte, so one channel can carry
 * view, effect, sight and word frames to the client. The static of overloads choose the tag from
 * the argument's type. Encode writes the tag and then lets the body write itself, and the buffer
 * constructor reads the tag first to decide which body reader runs. On the client, handle passes
 * the whole packet to StaffClient.receive, which can then inspect kind and body.
 */
package com.cysator.net;

import com.cysator.client.staff.StaffClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server -> client: one tagged staff frame.
 *
 * <pre>{@code
 *   byte   kind          (VIEW=0 | FX=1 | SIGHT=2 | WORD=3)
 *   body   by kind
 * }</pre>
 */
public final class AngelStaffViewS2CPacket {
    public static final int VIEW = 0;
    public static final int FX = 1;
    public static final int SIGHT = 2;
    public static final int WORD = 3;

    private final int kind;
    private final Object body;

    private AngelStaffViewS2CPacket(int kind, Object body) {
        this.kind = kind;
        this.body = body;
    }

    public static AngelStaffViewS2CPacket of(StaffView view) {
        return new AngelStaffViewS2CPacket(VIEW, view);
    }

    public static AngelStaffViewS2CPacket of(StaffFx fx) {
        return new AngelStaffViewS2CPacket(FX, fx);
    }

    public static AngelStaffViewS2CPacket of(StaffSightView sight) {
        return new AngelStaffViewS2CPacket(SIGHT, sight);
    }

    public static AngelStaffViewS2CPacket of(StaffWordView word) {
        return new AngelStaffViewS2CPacket(WORD, word);
    }

    public AngelStaffViewS2CPacket(FriendlyByteBuf buf) {
        this.kind = buf.readByte();
        // An unknown kind reads nothing past the tag and leaves body null, and handle later drops
        // such a packet.
        this.body = switch (kind) {
            case VIEW -> StaffView.read(buf);
            case FX -> StaffFx.read(buf);
            case SIGHT -> StaffSightView.read(buf);
            case WORD -> StaffWordView.read(buf);
            default -> null;
        };
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeByte(kind);
        // The writer is chosen by the body's runtime type, not by kind. A body that matches none
        // of the four types sends the kind byte alone.
        if (body instanceof StaffView view) view.write(buf);
        else if (body instanceof StaffFx fx) fx.write(buf);
        else if (body instanceof StaffSightView sight) sight.write(buf);
        else if (body instanceof StaffWordView word) word.write(buf);
    }

    public int kind() { return kind; }

    public Object body() { return body; }

    public void handle(Supplier<NetworkEvent.Context> context) {
        // A null body can only come from an unrecognised kind on read, so nothing is forwarded to
        // the client.
        if (body == null) return;
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
            () -> () -> StaffClient.receive(this));
    }
}
