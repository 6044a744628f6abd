/*
 * Sends the client commands for its DMZ look, and on the server places and opens a machine block
 * for a player. The packet carries an action code and a string of up to 64 characters. The static
 * helpers fix the action and send the packet to one player through UltraNetwork.CHANNEL.
 * openMachine and removeMachine share the SHOWN map, which records at most one placed block per
 * player UUID. openMachine always clears the previous block before placing a new one, so a player
 * never has two tracked blocks.
 */
package com.cysator.net;

import com.cysator.client.dmzlook.DmzLookClient;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.registries.ForgeRegistries;

/** Commands the client's DMZ look, and opens its machine windows. {@code what} names the menu to
 *  open, the state being restyled, or the notice being shown — see {@link #MENU}, {@link #RESTYLE},
 *  {@link #NOTICE}. */
public record DmzLookS2CPacket(int action, String what) {
    /**
     * The action codes run from 0 to 4, and each helper below sends exactly one of them.
     */
    public static final int NOTICE = 0;
    public static final int MENU = 1;
    public static final int RESTYLE = 2;
    public static final int REPORT = 3;
    public static final int HUD = 4;

    public DmzLookS2CPacket(FriendlyByteBuf buffer) {
        // The 64-character read limit matches the trimming in encode.
        this(buffer.m_130242_(), buffer.m_130136_(64));
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.m_130130_(action);
        // what is trimmed to 64 characters before writing, so the reader's limit is never
        // exceeded.
        buffer.m_130072_(what.length() > 64 ? what.substring(0, 64) : what, 64);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> DmzLookClient.receive(this));
    }

    private static void send(ServerPlayer player, int action, String what) {
        // A null player sends nothing, and a null string is sent as an empty one.
        if (player != null) UltraNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new DmzLookS2CPacket(action, what == null ? "" : what));
    }

    /** Shows a notice of the given kind. */
    public static void showNotice(ServerPlayer player, String kind) { send(player, NOTICE, kind); }

    /** Opens the named menu. */
    public static void openMenu(ServerPlayer player, String menu) { send(player, MENU, menu); }

    /** Sets the client's restyle state. */
    public static void setRestyle(ServerPlayer player, String state) { send(player, RESTYLE, state); }

    /** Shows the given plate on the client's HUD. */
    public static void showHud(ServerPlayer player, String plate) { send(player, HUD, plate); }

    /** Asks the client for a report. */
    public static void report(ServerPlayer player) { send(player, REPORT, ""); }

    // Where each player's placed machine block stands, so it can be removed again.
    private static final Map<UUID, GlobalPos> SHOWN = new HashMap<>();

    /** Places the named machine's block in front of the player and opens it. */
    public static boolean openMachine(ServerPlayer player, String machine) {
        if (player == null || machine == null) return false;
        // Only "station", "generator" and "gravity" map to a block id, so any other name,
        // including a different letter case, returns false.
        String id = switch (machine) { case "station" -> "kikono_station"; case "generator" -> "fuel_generator"; case "gravity" -> "gravity_device"; default -> null; };
        if (id == null) return false;
        // The previous block is cleared first, even when this call later fails, so an earlier
        // machine is never left behind.
        removeMachine(player);
        Block block = ForgeRegistries.BLOCKS.getValue(ResourceLocation.fromNamespaceAndPath("dragonminez", id));
        // A block missing from the registry, or equal to Blocks.f_50016_, stops the call before
        // anything is placed.
        if (block == null || block == Blocks.f_50016_) return false;
        ServerLevel level = player.m_284548_();
        Vec3 ahead = player.m_20154_().m_82542_(1, 0, 1);
        // A direction whose m_82556_ is below 1.0E-4 is replaced with (0, 0, 1), so a near-zero
        // vector is never passed to m_82541_.
        ahead = ahead.m_82556_() < 1.0E-4 ? new Vec3(0, 0, 1) : ahead.m_82541_();
        // The spot is two blocks along ahead on x and z at the player's height. With ahead (0, 0,
        // 1) and the player at (10.5, 64, 3.2), the spot comes from (10.5, 64, 5.2).
        BlockPos spot = BlockPos.m_274561_(player.m_20185_() + ahead.f_82479_ * 2, player.m_20186_(), player.m_20189_() + ahead.f_82481_ * 2);
        // When the first spot fails the m_60795_ test, one further position from m_7494_ is tried.
        // If that also fails, nothing is placed.
        if (!level.m_8055_(spot).m_60795_()) { spot = spot.m_7494_(); if (!level.m_8055_(spot).m_60795_()) return false; }
        BlockState state = block.m_49966_();
        if (!level.m_46597_(spot, state)) return false;
        // The spot is recorded only after placement succeeds and before the interaction, so
        // removeMachine can find the block even if opening it fails.
        SHOWN.put(player.m_20148_(), GlobalPos.m_122643_(level.m_46472_(), spot));
        BlockHitResult hit = new BlockHitResult(Vec3.m_82512_(spot), Direction.UP, spot, false);
        // The interaction targets the block's centre from above with the main hand, and the result
        // of m_19077_ becomes the return value.
        net.minecraft.world.InteractionResult result = level.m_8055_(spot).m_60664_(level, player, InteractionHand.MAIN_HAND, hit);
        return result.m_19077_();
    }

    /** Removes the player's placed machine block if it is still there, closing their menu. */
    public static void removeMachine(ServerPlayer player) {
        if (player == null) return;
        // The entry is removed first, so it is gone even when a later check returns early.
        GlobalPos shown = SHOWN.remove(player.m_20148_());
        if (shown == null || player.m_20194_() == null) return;
        // The block is looked up in the dimension it was placed in, which may differ from the
        // player's current one.
        ServerLevel level = player.m_20194_().m_129880_(shown.m_122640_());
        if (level == null) return;
        ResourceLocation there = ForgeRegistries.BLOCKS.getKey(level.m_8055_(shown.m_122646_()).m_60734_());
        // The block is cleared only if one of the three machine blocks is still there, so anything
        // else that now stands at that spot is left alone.
        if (there != null && there.m_135827_().equals("dragonminez")
                && (there.m_135815_().equals("kikono_station") || there.m_135815_().equals("fuel_generator") || there.m_135815_().equals("gravity_device"))) {
            // m_6915_ is called on the player before the block is replaced.
            player.m_6915_();
            level.m_46597_(shown.m_122646_(), Blocks.f_50016_.m_49966_());
        }
    }
}
