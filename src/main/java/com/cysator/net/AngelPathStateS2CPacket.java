/*
 * Carries the Angel Path screen state from server to client: two ints, a list of stages each
 * holding objectives and unlock texts, a set of flags, an attire colour, an open flag and an
 * optional message. encode and the buffer constructor must keep exactly this field order, because
 * nothing on the wire names the fields. handle passes the result to AngelPathScreen.receive on the
 * client only.
 */
package com.cysator.net;

import com.cysator.angelpath.AngelPath;
import com.cysator.client.AngelPathScreen;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * The Angel Path, as the player can see it: each stage with its
 * objectives and unlocks.
 */
public record AngelPathStateS2CPacket(int stage, int staffPower,
                                      List<StageView> stages,
                                      boolean whisNear, boolean inChamber,
                                      boolean drillOpen, boolean canAdvance,
                                      boolean staffMissing,
                                      boolean attireUnlocked,
                                      boolean attireWorn, int attireRgb,
                                      boolean open, Component message) {

    /**
     * status is an int taken straight from the wire, and objectives and unlocks are each read back
     * at most 16 long.
     */
    public record StageView(int number, int status,
                            List<AngelPath.Objective> objectives,
                            List<Component> unlocks) {
    }

    /**
     * Reads the trailing fields in encode's order: whisNear, inChamber, drillOpen, canAdvance,
     * staffMissing, attireUnlocked, attireWorn, attireRgb, then open. message is a flag, followed
     * by a component only when the flag is set.
     */
    public AngelPathStateS2CPacket(FriendlyByteBuf buf) {
        this(buf.m_130242_(), buf.m_130242_(), readStages(buf),
                buf.readBoolean(), buf.readBoolean(), buf.readBoolean(),
                buf.readBoolean(), buf.readBoolean(), buf.readBoolean(),
                buf.readBoolean(), buf.readInt(), buf.readBoolean(),
                buf.readBoolean() ? buf.m_130238_() : null);
    }

    private static List<StageView> readStages(FriendlyByteBuf buf) {
        // The stage, objective and unlock counts are each taken as at most 16; for example, a
        // count of 3 reads three stages.
        int count = Math.min(16, buf.m_130242_());
        List<StageView> out = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            int number = buf.m_130242_();
            int status = buf.m_130242_();
            int objectives = Math.min(16, buf.m_130242_());
            List<AngelPath.Objective> list = new ArrayList<>(objectives);
            for (int j = 0; j < objectives; j++) {
                // Objective fields come as text, met, progress, the order encode's inner loop
                // writes them.
                list.add(new AngelPath.Objective(buf.m_130238_(),
                        buf.readBoolean(), buf.m_130136_(16)));
            }
            int unlocks = Math.min(16, buf.m_130242_());
            List<Component> unlockList = new ArrayList<>(unlocks);
            for (int j = 0; j < unlocks; j++)
                unlockList.add(buf.m_130238_());
            out.add(new StageView(number, status, list, unlockList));
        }
        return out;
    }

    /**
     * Writes stage and staffPower first. For each stage it then writes the number, status,
     * objective count and objectives, then the unlock count and unlocks, all before the flags.
     */
    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(stage);
        buf.m_130130_(staffPower);
        buf.m_130130_(stages.size());
        for (StageView stage : stages) {
            buf.m_130130_(stage.number());
            buf.m_130130_(stage.status());
            buf.m_130130_(stage.objectives().size());
            for (AngelPath.Objective objective : stage.objectives()) {
                buf.m_130083_(objective.text());
                buf.writeBoolean(objective.met());
                buf.m_130072_(objective.progress(), 16);
            }
            buf.m_130130_(stage.unlocks().size());
            for (Component unlock : stage.unlocks()) buf.m_130083_(unlock);
        }
        buf.writeBoolean(whisNear);
        buf.writeBoolean(inChamber);
        buf.writeBoolean(drillOpen);
        buf.writeBoolean(canAdvance);
        buf.writeBoolean(staffMissing);
        buf.writeBoolean(attireUnlocked);
        buf.writeBoolean(attireWorn);
        buf.writeInt(attireRgb);
        buf.writeBoolean(open);
        // A presence flag comes before the message, so a null message sends nothing more and the
        // reader returns null.
        buf.writeBoolean(message != null);
        if (message != null) buf.m_130083_(message);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> AngelPathScreen.receive(this));
    }
}
