/*
 * Sends the details of a planet the player has reached to PlanetArrivalCard on the client, as a
 * flat record of strings, numbers and flags. encode writes every field in declaration order and
 * the buffer constructor reads them back in the same order, with every string bounded by S on both
 * sides.
 */
package com.cysator.net;

import com.cysator.client.PlanetArrivalCard;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server → client: the arrival card for a planet the player has reached.
 */
public record PlanetArrivalS2CPacket(String name, int universe, String type, int tier,
        String terrain, String weather, float gravity, String life, String rule,
        int ruleColour, int colour, boolean first, boolean protectedWorld) {

    /**
     * Length bound for every string field, used by cut and passed to both the read and the write
     * calls.
     */
    private static final int S = 96;

    public PlanetArrivalS2CPacket(FriendlyByteBuf in) {
        this(in.m_130136_(S), in.m_130242_(), in.m_130136_(S), in.m_130242_(), in.m_130136_(S),
                in.m_130136_(S), in.readFloat(), in.m_130136_(S), in.m_130136_(S),
                in.readInt(), in.readInt(), in.readBoolean(), in.readBoolean());
    }

    private static String cut(String text) {
        // Null becomes an empty string and longer text is cut to its first 96 characters, so
        // encode never hands the writer more than S characters; a 120-character name arrives as
        // its first 96.
        return text == null ? "" : (text.length() > S ? text.substring(0, S) : text);
    }

    public void encode(FriendlyByteBuf out) {
        out.m_130072_(cut(name), S);
        out.m_130130_(universe);
        out.m_130072_(cut(type), S);
        out.m_130130_(tier);
        out.m_130072_(cut(terrain), S);
        out.m_130072_(cut(weather), S);
        out.writeFloat(gravity);
        out.m_130072_(cut(life), S);
        out.m_130072_(cut(rule), S);
        out.writeInt(ruleColour);
        out.writeInt(colour);
        out.writeBoolean(first);
        out.writeBoolean(protectedWorld);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> PlanetArrivalCard.receive(this));
    }
}
