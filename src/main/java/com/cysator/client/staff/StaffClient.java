/*
 * Keeps the client's copy of the angel staff's state, fed by server packets. receive() routes each
 * packet body by its type and stores the latest StaffView along with its arrival time. That
 * arrival time lets cooldowns be counted down locally between updates. ask() sends actions and
 * records the last one that matters. The tick handler counts cooling rows to spot one finishing,
 * and a logout clears this state along with the other staff clients.
 */
package com.cysator.client.staff;

import com.cysator.SparkingItems;
import com.cysator.client.AngelStaffScreen;
import com.cysator.net.AngelStaffActionC2SPacket;
import com.cysator.net.AngelStaffViewS2CPacket;
import com.cysator.net.StaffFx;
import com.cysator.net.StaffSightView;
import com.cysator.net.StaffView;
import com.cysator.net.StaffWordView;
import com.cysator.net.UltraNetwork;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** The angel staff on the client: its last view, what it said, its cooldowns and the actions sent to it. */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "cysator", value = Dist.CLIENT)
public final class StaffClient {
    private StaffClient() {}

    private static StaffView view;
    /**
     * Arrival time of the last view, in clock units where 50 make a tick.
     */
    private static long viewAt;
    private static Component said;
    private static boolean saidRefusal;
    private static long saidAt;
    /** The last action sent to the staff, leaving out opening, state requests and housekeeping keys.
     *  {@link #lastAction()}. */
    private static String lastAction = "";
    private static String lastKey = "";
    /**
     * Compared each tick with the new count; a drop means a cooldown has just finished.
     */
    private static int waiting; // how many unlocked rows were still cooling down at the last tick

    public static void receive(AngelStaffViewS2CPacket packet) {
        Minecraft mc = Minecraft.m_91087_();
        // Packets that arrive while there is no local player are dropped.
        if (mc.f_91074_ == null) return;
        Object body = packet.body();
        if (body instanceof StaffView v) {
            // Checked before the view is replaced, so an already open screen still gets closed
            // views.
            boolean pageOpen = mc.f_91080_ instanceof AngelStaffScreen;
            // A closed view keeps passage, restorable and people from the previous view, so those
            // values survive updates that do not open the page.
            if (!v.open() && view != null) v = new StaffView(false, v.owner(), v.tier(), v.pathStage(), v.formTier(),
                    v.angel(), v.teacher(), v.lessons(), v.pocketSlots(), v.rows(), view.passage(), view.restorable(),
                    view.people(), v.rewindSeconds(), v.rewindDistance(), v.focus(), v.message());
            boolean show = v.open();
            view = v;
            viewAt = Util.m_137550_();
            // A new message restarts the four-second window and clears the refusal flag.
            if (v.message() != null) { said = v.message(); saidAt = viewAt; saidRefusal = false; }
            if (show || pageOpen) AngelStaffScreen.receive(v, show);
            return;
        }
        // kind 13 is a refusal
        if (body instanceof StaffFx fx) { StaffFxClient.receive(fx); if (fx.kind() == 13) saidRefusal = true; return; }
        if (body instanceof StaffSightView sight) { StaffSightClient.receive(sight); return; }
        if (body instanceof StaffWordView word) { StaffHud.word(word); }
    }

    public static StaffView view() { return view; }

    /** How many ticks a row still has to wait - extrapolated from the time the last view arrived. */
    public static int cooldownLeft(StaffView.Row row) {
        if (row == null || row.cooldownLeft() <= 0) return 0;
        // Example: a row with 100 ticks left, 2000 units after arrival, has 40 ticks passed and so
        // 60 left; the result never goes below 0.
        long passedTicks = (Util.m_137550_() - viewAt) / 50L;
        return (int) Math.max(0, row.cooldownLeft() - passedTicks);
    }

    /** The share of the wait still to come, 0..1. */
    public static float cooldownShare(StaffView.Row row) {
        int left = cooldownLeft(row);
        // Example: 60 left of 100 gives 0.6; a total of zero gives 0.
        return left > 0 && row.cooldownTotal() > 0 ? Math.min(1f, left / (float) row.cooldownTotal()) : 0f;
    }

    /** The line the staff last said, within four seconds. */
    public static Component said() {
        return said != null && Util.m_137550_() - saidAt < 4000L ? said : null;
    }

    /** Whether a refusal has come in since the staff last said something. */
    public static boolean saidRefusal() { return saidRefusal; }

    public static long saidAge() { return Util.m_137550_() - saidAt; }

    public static boolean isStaff(ItemStack stack) {
        // Empty stacks are never counted as the staff.
        return !stack.m_41619_() && stack.m_150930_(SparkingItems.ANGEL_STAFF.get());
    }

    public static boolean holding(Player player) {
        // Either hand counts.
        return player != null && (isStaff(player.m_21205_()) || isStaff(player.m_21206_()));
    }

    /** Sends an action to the staff on the server. */
    public static void ask(String action, String key, long targetId) {
        // A null key is sent and stored as an empty string.
        UltraNetwork.toServer(new AngelStaffActionC2SPacket(action, key == null ? "" : key, targetId));
        String k = key == null ? "" : key;
        // Opening, state requests, and keys such as end, charts, set: and clear: leave the last
        // action unchanged.
        if (!"open".equals(action) && !"state".equals(action) && !"end".equals(k)
                && !k.startsWith("set:") && !k.startsWith("clear:") && !"charts".equals(k)) {
            lastAction = action;
            lastKey = k;
        }
    }

    /** The last action sent. Empty until one has been sent. */
    public static String lastAction() { return lastAction; }

    /** The key sent with {@link #lastAction()}. */
    public static String lastKey() { return lastKey; }

    /** Watches the cooldowns: when one ends while the staff is in hand, the staff renderer is told it has returned. */
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Runs once per tick, in the END phase, and only while a view is held.
        if (event.phase != TickEvent.Phase.END || view == null) return;
        int still = 0;
        for (StaffView.Row row : view.rows()) if (row.unlocked() && cooldownLeft(row) > 0) still++;
        // Fewer rows cooling than last tick means at least one has finished; the renderer is told
        // only while the player holds the staff.
        if (still < waiting && holding(Minecraft.m_91087_().f_91074_)) StaffItemRenderer.returned();
        waiting = still;
    }

    @SubscribeEvent
    public static void loggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Resets the shared state so that nothing from this session carries into the next one.
        view = null;
        waiting = 0;
        said = null;
        lastAction = "";
        lastKey = "";
        StaffFxClient.clear();
        StaffSightClient.clear();
        StaffHud.clear();
    }
}
