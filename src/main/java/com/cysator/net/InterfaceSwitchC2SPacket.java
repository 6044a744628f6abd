/*
 * Handles client requests to read or change a player's interface switches. apply stores any change
 * through PlayerSwitches and then always answers with all current values in an
 * InterfaceSwitchesS2CPacket, so the screen shows what the server actually holds.
 */
package com.cysator.net;

import com.cysator.command.PlayerSwitches;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Reading and turning the switches of the interface options screen: the
 * transformation cutscenes, the conquest scene and the black hole fall.
 */
public record InterfaceSwitchC2SPacket(int which, int value) {

    /** Asks for the current values without changing any. */
    public static final int ASK = 0;
    /**
     * Values for which; any other value, ASK included, changes nothing.
     */
    public static final int TRANSFORM_SCENES = 1;
    public static final int CONQUEST_SCENE = 2;
    public static final int BLACK_HOLE_FALL = 3;

    public InterfaceSwitchC2SPacket(FriendlyByteBuf buf) {
        this(buf.m_130242_(), buf.m_130242_());
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(which);
        buf.m_130130_(value);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer player = ctx.get().getSender();
        if (player != null) apply(player, which, value);
    }

    public static void apply(ServerPlayer player, int which, int value) {
        switch (which) {
            // For the two scene switches, any nonzero value means on.
            case TRANSFORM_SCENES -> PlayerSwitches.setTransformCutscenes(player, value != 0);
            case CONQUEST_SCENE -> PlayerSwitches.setConquestScene(player, value != 0);
            case BLACK_HOLE_FALL -> {
                // Only 1, 2 and 3 are kept; any other value, such as 5 or -1, is stored as 0.
                int word = (value >= 1 && value <= 3) ? value : 0;
                PlayerSwitches.setBlackHoleFall(player, word);
                // Choosing "the first time" (0) also clears the seen flag.
                if (word == 0) {
                    PlayerSwitches.setBlackHoleSeen(player, false);
                }
            }
            default -> { }
        }
        // The reply is sent for every which, so an ASK with any value still gets the current state
        // back.
        send(player);
    }

    /** Sends all three current values to the player. */
    public static void send(ServerPlayer player) {
        com.cysator.net.UltraNetwork.toPlayer(player, new InterfaceSwitchesS2CPacket(
                PlayerSwitches.transformCutscenes(player),
                PlayerSwitches.conquestScene(player),
                PlayerSwitches.blackHoleFall(player)));
    }
}
