/*
 * Keeps the client's copy of the player's domain state in static fields. One handler per packet
 * type overwrites its group of fields, the getters read them, and logging out resets them. The
 * DomainStateS2CPacket handler skips identical packets, while the DestroyerDomainS2CPacket handler
 * always overwrites. Both handlers and the logging-out reset bump version, so a reader that keeps
 * the last value it saw can tell when to refresh. preview writes some fields directly without
 * bumping version.
 */
package com.cysator.client.divine;

import com.cysator.divine.Domains;
import com.cysator.multiverse.Multiverse;
import com.cysator.net.DestroyerDomainS2CPacket;
import com.cysator.net.DomainStateS2CPacket;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The client's copy of the player's domain state, filled from the server's packets and cleared
 * on logging out.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "cysator", value = Dist.CLIENT)
public final class DomainClient {
    private DomainClient() {}

    /** State from {@link DomainStateS2CPacket}. */
    private static int here;
    /**
     * The two masks below hold one bit per universe. Bit n is tested with 1 << n, and only for
     * universes that Domains.ours accepts.
     */
    private static int teacher;
    private static int offered;
    private static int office;
    private static int rank;
    private static int charted;
    private static int lessons;

    /** State from {@link DestroyerDomainS2CPacket}. */
    private static int pathUniverse = 7;
    /**
     * pathUniverse starts at 7. It falls back to 7 when a packet carries an invalid universe and
     * again on logout.
     */
    private static int pathOwn;
    private static int appointed;
    /**
     * These defaults hold until the first packet. loggingOut leaves both limits at their last
     * received values.
     */
    private static int appointedLimit = 1;
    private static int apprentices;
    private static int apprenticeLimit = 4;
    private static java.util.List<String> holders = java.util.List.of();
    private static Component pathMessage;

    /** The current demand, as sent by the server. */
    private static int demandState;
    private static Component demandName;
    private static Component demandAsk;
    private static Component demandProgress;
    private static Component demandAction;
    private static boolean demandLeaves;

    /** Bumped whenever a received packet changes the state. */
    private static int version;

    public static void receive(DomainStateS2CPacket packet) {
        // All seven fields are compared, so an identical packet leaves the state and version
        // untouched.
        boolean same = here == packet.here() && teacher == packet.teacher() && offered == packet.offered()
                && office == packet.office() && rank == packet.rank() && charted == packet.charted()
                && lessons == packet.lessons();
        if (same) {
            return;
        }
        here = packet.here();
        teacher = packet.teacher();
        offered = packet.offered();
        office = packet.office();
        rank = packet.rank();
        charted = packet.charted();
        lessons = packet.lessons();
        version++;
    }

    /** Whether the lesson mask is non-negative. */
    public static boolean lessonsGiven() {
        // Any negative mask counts as not given. Zero counts as given, with nothing learned.
        return lessons >= 0;
    }

    /** Whether the lesson of one of our universes is learned. */
    public static boolean lessonLearned(int universe) {
        // Requiring a positive mask rules out negative values. For example, lessons = 0b1010 marks
        // universes 1 and 3 as learned, provided Domains.ours accepts them.
        return lessons > 0 && com.cysator.divine.Domains.ours(universe) && (lessons & 1 << universe) != 0;
    }

    /** Number of lessons learned, 0 when the mask is not positive. */
    public static int lessonsLearned() {
        // Counts the set bits of a positive mask. For example, 0b1010 gives 2.
        return lessons <= 0 ? 0 : Integer.bitCount(lessons);
    }

    public static void receive(DestroyerDomainS2CPacket packet) {
        pathUniverse = Multiverse.valid(packet.universe()) ? packet.universe() : 7;
        pathOwn = packet.own();
        appointed = packet.appointed();
        appointedLimit = packet.appointedLimit();
        apprentices = packet.apprentices();
        apprenticeLimit = packet.apprenticeLimit();
        // List.copyOf gives an unmodifiable copy, so later changes to the packet's list do not
        // reach this state.
        holders = java.util.List.copyOf(packet.holders());
        pathMessage = packet.message();
        demandState = packet.demandState();
        demandName = packet.demandName();
        demandAsk = packet.demandAsk();
        demandProgress = packet.demandProgress();
        demandAction = packet.demandAction();
        demandLeaves = packet.demandLeaves();
        version++;
    }

    public static int demandState() {
        return demandState;
    }

    public static Component demandName() {
        return demandName;
    }

    public static Component demandAsk() {
        return demandAsk;
    }

    public static Component demandProgress() {
        return demandProgress;
    }

    public static Component demandAction() {
        return demandAction;
    }

    public static boolean demandLeaves() {
        return demandLeaves;
    }

    public static int version() {
        return version;
    }

    @SubscribeEvent
    public static void loggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Nothing carries over to the next session.
        lessons = charted = rank = office = offered = teacher = here = 0;
        pathUniverse = 7;
        apprentices = appointed = pathOwn = 0;
        holders = java.util.List.of();
        pathMessage = null;
        demandState = 0;
        demandAction = demandProgress = demandAsk = demandName = null;
        demandLeaves = false;
        version++;
    }

    public static int here() {
        return here;
    }

    public static int teacher() {
        return teacher;
    }

    public static int offered() {
        return offered;
    }

    public static int office() {
        return office;
    }

    public static int rank() {
        return rank;
    }

    public static boolean charted(int universe) {
        return com.cysator.divine.Domains.ours(universe) && (charted & 1 << universe) != 0;
    }

    /** The teacher's domain, else the offered one, else universe 7's. */
    public static Domains.Domain teacherDomain() {
        // Falls through from the teacher to the offered universe to 7. If Domains.of has no entry
        // for the chosen universe, universe 7's domain is returned.
        int universe = teacher != 0 ? teacher : (offered != 0 ? offered : 7);
        Domains.Domain domain = Domains.of(universe);
        return domain != null ? domain : Domains.of(7);
    }

    public static int pathUniverse() {
        return pathUniverse;
    }

    public static int pathOwn() {
        return pathOwn;
    }

    public static int appointed() {
        return appointed;
    }

    public static int appointedLimit() {
        return appointedLimit;
    }

    public static int apprentices() {
        return apprentices;
    }

    public static int apprenticeLimit() {
        return apprenticeLimit;
    }

    public static String holder(int universe) {
        // Indexed directly by universe number. Any index outside the list gives an empty string
        // rather than throwing.
        return universe >= 0 && universe < holders.size() ? holders.get(universe) : "";
    }

    public static Component pathMessage() {
        return pathMessage;
    }

    /**
     * Overwrites five fields without bumping version and leaves offered and lessons alone. The
     * next DomainStateS2CPacket is compared against these previewed values, so a packet that
     * matches them is skipped.
     */
    public static void preview(int hereNow, int teacherNow, int officeNow, int rankNow, int chartedMask) {
        here = hereNow;
        teacher = teacherNow;
        office = officeNow;
        rank = rankNow;
        charted = chartedMask;
    }
}
