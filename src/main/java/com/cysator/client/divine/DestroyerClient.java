/*
 * Holds the client's copy of the Destroyer ledger as an NBT view, plus the last message and the
 * clock stamps needed to age them. receive stores server packets, bumps version, and either
 * refreshes an open DestroyerLedgerScreen or opens one when the packet asks. open and ask send
 * DestroyerRequestC2SPacket requests back to the server. preview sets the same state with no
 * packet, and logging out resets the view and message.
 */
package com.cysator.client.divine;

import com.cysator.net.DestroyerRequestC2SPacket;
import com.cysator.net.DestroyerViewS2CPacket;
import com.cysator.net.UltraNetwork;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The client's copy of the Destroyer ledger view.
 *
 * Kept current by server packets, sends requests back to the server, and is cleared on logout.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "cysator", value = Dist.CLIENT)
public final class DestroyerClient {

    private static CompoundTag view = new CompoundTag();
    private static Component message;

    /** Clock of the last packet in, so the countdowns the tags carry can be ticked down locally. */
    private static long receivedAt;

    /** Clock of the last packet carrying a message. */
    private static long messageAt;

    /** Bumped on every update. */
    private static int version;

    private DestroyerClient() {
    }

    /** Stores a view from the server and refreshes or opens the ledger screen. */
    public static void receive(DestroyerViewS2CPacket packet) {
        // A missing payload becomes an empty tag, so known() reports false rather than failing on
        // null.
        view = packet.data() == null ? new CompoundTag() : packet.data();
        receivedAt = Util.m_137550_();
        // A packet without a message leaves the previous message and its messageAt as they were.
        if (packet.message() != null) {
            message = packet.message();
            messageAt = receivedAt;
        }
        // Screens can compare version against their last seen value to tell that the data changed.
        version++;

        Minecraft mc = Minecraft.m_91087_();
        // An open ledger is refreshed in place; a new one opens only when the packet asks and a
        // player exists.
        if (mc.f_91080_ instanceof DestroyerLedgerScreen open) {
            open.refreshView();
        } else if (packet.open() && mc.f_91074_ != null) {
            mc.m_91152_(new DestroyerLedgerScreen());
        }
    }

    /** Asks the server to open the ledger for the given universe. */
    public static void open(int universe) {
        // Action 0, with the universe carried in the first long argument.
        UltraNetwork.toServer(new DestroyerRequestC2SPacket(0, universe, 0L, ""));
    }

    public static void ask(int action, long arg, long arg2, String text) {
        // A null text is sent as an empty string.
        UltraNetwork.toServer(new DestroyerRequestC2SPacket(action, arg, arg2, text == null ? "" : text));
    }

    public static CompoundTag view() {
        return view;
    }

    public static boolean known() {
        // The view counts as loaded only once it carries a "universe" entry.
        return view.m_128441_("universe");
    }

    public static Component message() {
        return message;
    }

    /** Clock stamp of the last message. */
    public static long messageAt() {
        return messageAt;
    }

    /** Approximate server clock, advanced locally by the seconds since the last packet. */
    public static long now() {
        // For example, now = 1000 with 2500 ms since the packet gives 1002; integer division drops
        // the part second.
        return view.m_128454_("now") + Math.max(0, (Util.m_137550_() - receivedAt) / 1000L);
    }

    public static int version() {
        return version;
    }

    /** Shows a view and message without a server round trip. */
    public static void preview(CompoundTag data, Component said) {
        view = data;
        message = said;
        receivedAt = Util.m_137550_();
        messageAt = receivedAt;
        // Bumped like a real update, so open screens pick up the preview.
        version++;
    }

    @SubscribeEvent
    public static void loggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // version and the clock stamps are kept; only the view and the message are reset.
        view = new CompoundTag();
        message = null;
    }
}
