/*
 * Gives operators static handles onto the Vegeta dimension: teleports to fixed spots in the
 * capital or to a viewpoint in deep space, starting, rebuilding and reporting the capital's
 * construction, granting leave and starting or stopping ring bouts, clearing a player's records,
 * and a one-line status report. Each method looks up the Vegeta level through VegetaWorld and
 * hands the work to VegetaWorld, VegetaCapital, RoyalProving, VegetaResidents, VegetaDeeds or
 * VegetaActions, keeping no state of its own. Most methods answer false, -1 or plain text when the
 * level is missing or the world is closed, instead of throwing.
 */
package com.cysator.vegeta;

import com.butterjaffa.noeabosses.CanonicalSolarSystem;
import com.butterjaffa.noeabosses.DeepSpaceNetwork;
import com.butterjaffa.noeabosses.DeepSpaceTravel;
import com.cysator.divine.sanctuary.Plan;
import com.cysator.net.UltraNetwork;
import com.cysator.net.UltraNoticeS2CPacket;

import java.util.Locale;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * Admin handles and a health line for the Vegeta dimension. Every method
 * forwards to the class that keeps the thing.
 */
public final class VegetaTesting {
    /**
     * Names accepted by go, matched after lowercasing. "field" has no case of its own in look and
     * lands on the default ARRIVAL spot, and any new name without a case there does the same.
     * Set.of throws on duplicate elements, so each name must appear once.
     */
    public static final String[] PLACES = {
        "field", "pad", "palace", "throne", "audience", "ring", "nappa",
        "bay", "tavern", "street", "air", "fieldview", "ringview"
    };

    /**
     * Only static handles, so no instances.
     */
    private VegetaTesting() {}

    /**
     * Teleport to a named place in the capital. A player who is not in the
     * world yet, or whose capital does not stand, goes through the whole
     * arrival first and is placed afterwards.
     */
    public static boolean go(ServerPlayer player, String place) {
        // A null place means "field". Lowercasing with Locale.ROOT lets "Palace" and "PALACE" both
        // match whatever the server locale. The local is final so the arrival callback can capture
        // it.
        final String p = place == null ? "field" : place.toLowerCase(Locale.ROOT);
        if (!Set.of(PLACES).contains(p)) return false;
        ServerLevel level = VegetaWorld.level(player.f_8924_);
        if (level == null || !VegetaWorld.open()) return false;
        // A player outside the level, or a capital that is not built, goes through arriveWhole,
        // which calls look with the arrived player, and its result is returned as is. Otherwise
        // the player is placed at once and true is returned.
        if (!VegetaWorld.isIn(player) || !VegetaCapital.built(level)) {
            return VegetaWorld.arriveWhole(player, arrived -> look(arrived, p));
        }
        look(player, p);
        return true;
    }

    private static void look(ServerPlayer player, String p) {
        // The level is fetched again here because look also runs later from the arrival callback.
        ServerLevel level = VegetaWorld.level(player.f_8924_);
        if (level == null) return;
        Plan.Spot s = switch (p) {
            case "pad" -> CapitalPlan.POD_PAD;
            case "palace" -> CapitalPlan.PALACE_VIEW;
            case "throne" -> CapitalPlan.THRONE_VIEW;
            case "audience" -> CapitalPlan.AUDIENCE;
            case "ring" -> CapitalPlan.RING_GATE;
            // Three spots stand a few blocks off a resident and face back toward it: nappa is 3
            // lower on x with yaw -90, bay 3 higher on x with yaw 90, and tavern 12 further on z
            // with yaw 180. For example, RING_MASTER at x 40 puts the player at x 37.
            case "nappa" -> new Plan.Spot(CapitalPlan.RING_MASTER.x() - 3,
                    CapitalPlan.RING_MASTER.y(), CapitalPlan.RING_MASTER.z(), -90f);
            case "bay" -> new Plan.Spot(CapitalPlan.BAY_KEEPER.x() + 3,
                    CapitalPlan.BAY_KEEPER.y(), CapitalPlan.BAY_KEEPER.z(), 90f);
            case "tavern" -> new Plan.Spot(CapitalPlan.TAVERN_GUEST.x(),
                    CapitalPlan.TAVERN_GUEST.y(), CapitalPlan.TAVERN_GUEST.z() + 12, 180f);
            case "street" -> CapitalPlan.STREET_VIEW;
            case "air" -> CapitalPlan.AIR;
            case "fieldview" -> CapitalPlan.FIELD_VIEW;
            case "ringview" -> CapitalPlan.RING_VIEW;
            default -> CapitalPlan.ARRIVAL;
        };
        // Negative pitch tilts the view up and positive tilts it down. Places without a case here
        // keep a level gaze.
        float pitch = switch (p) {
            case "palace" -> -14f;                 // look up at the palace
            case "street" -> -3f;
            case "air" -> 30f;                     // looking down
            case "fieldview" -> 14f;
            case "ringview" -> 12f;
            case "throne" -> -4f;
            default -> 0f;
        };
        player.m_8127_();
        // The spot's x and z gain 0.5 and y gains 0.1, so a whole-number spot lands at the middle
        // of its block, just above the floor.
        player.m_8999_(level, s.x() + 0.5, s.y() + 0.1, s.z() + 0.5, s.yaw(), pitch);
        player.m_20256_(Vec3.f_82478_);
        player.f_19789_ = 0f;
    }

    /** Teleport into space in front of Vegeta, close or far, facing the planet. */
    public static boolean toPlanet(ServerPlayer player, boolean near) {
        // Returns false without moving anyone when the space level or the planet's body is
        // missing.
        ServerLevel space = player.f_8924_.m_129880_(DeepSpaceTravel.SPACE);
        CanonicalSolarSystem.Body body = CanonicalSolarSystem.body(VegetaWorld.planetId());
        if (space == null || body == null) return false;
        // The player is put dist further on z than the body, 0.35·dist back on x and 0.12·dist up.
        // Near gives offsets -70, +24 and +200, and far gives -147, +50.4 and +420. The yaw adds
        // atan2(0.35, 1), about 19.3 degrees, to 180, using the same 0.35 to 1 ratio as the
        // offset. The 6 degree pitch tilts down toward a body that lies about 0.12·dist lower.
        double dist = near ? 200 : 420;
        player.m_8127_();
        player.m_8999_(space, body.x() - dist * 0.35, body.y() + dist * 0.12, body.z() + dist,
                180f + (float) Math.toDegrees(Math.atan2(0.35, 1.0)), 6f);
        player.m_20256_(Vec3.f_82478_);
        player.f_19789_ = 0f;
        DeepSpaceNetwork.sync(player, false, 0, 0, 0L);
        return true;
    }

    /**
     * True only when the level is loaded and the capital is built. Unlike raise, it ignores
     * whether the world is open.
     */
    public static boolean stands(MinecraftServer server) {
        ServerLevel level = VegetaWorld.level(server);
        return level != null && VegetaCapital.built(level);
    }

    /** Begin raising the capital. Returns the progress in percent, -1 when the world is missing or closed. */
    public static int raise(MinecraftServer server) {
        ServerLevel level = VegetaWorld.level(server);
        if (level == null || !VegetaWorld.open()) return -1;
        VegetaCapital.begin(level);
        // Progress is a fraction read right after begin, then scaled and rounded, so 0.456 gives
        // 46.
        return Math.round(VegetaCapital.progress(level) * 100f);
    }

    /** Stop the proving and rebuild the capital. */
    public static boolean rebuild(MinecraftServer server) {
        ServerLevel level = VegetaWorld.level(server);
        if (level == null || !VegetaWorld.open()) return false;
        // The bout is stopped before the rebuild, and true is returned whatever stop reports.
        RoyalProving.stop(server);
        VegetaCapital.rebuild(level);
        return true;
    }

    /** What the last pass cost, formatted for chat. */
    public static Component raised() {
        VegetaCapital.Raised r = VegetaCapital.lastRaised();
        if (r == null) return Component.m_237113_("not raised in this run of the server");
        // The longest slice is held in microseconds and integer-divided, so 2500 shows as 2 ms.
        return Component.m_237113_(r.chunks() + " chunks, " + r.placed() + " blocks placed and "
                + r.leftOut() + " left out, " + r.workMillis() + " ms of the server's thread "
                + "over " + r.wallMillis() + " ms, the longest stretch "
                + (r.longestSliceMicros() / 1000L) + " ms");
    }

    /** Push the arrival card and its first notice to a player, now. */
    public static void showArrival(ServerPlayer player) {
        UltraNetwork.toPlayer(player, VegetaWorld.card(true));
        // Gravity above 1.001 gets the numbered line. A whole value such as 3.0 shows as "3",
        // anything else gets one decimal, so 2.25 shows as "2.3". At or below 1.001 the plain line
        // is used.
        double g = VegetaWorld.gravity();
        UltraNoticeS2CPacket.send(player, "vegeta_arrival", 0xD9622E, 6,
                Component.m_237115_("vegeta.cysator.arrival.head"),
                Component.m_237115_("vegeta.cysator.name"), 2, -1f,
                Component.m_237110_("vegeta.cysator.arrival.universe", new Object[]{7}),
                g > 1.001
                    ? Component.m_237110_("vegeta.cysator.arrival.gravity",
                        new Object[]{g == Math.rint(g) ? Long.toString(Math.round(g)) : String.format(Locale.ROOT, "%.1f", g)})
                    : Component.m_237115_("vegeta.cysator.arrival.gravity_plain"));
    }

    /** Grant leave (or take it away). */
    public static void grant(ServerPlayer player, boolean granted) {
        RoyalProving.setGranted(player, granted);
    }

    /** Grant leave and begin the bout now. */
    public static Component beginProving(ServerPlayer player) {
        // Leave is set first so that begin finds the player granted.
        RoyalProving.setGranted(player, true);
        return RoyalProving.begin(player);
    }

    /** Grant leave and begin the Great Ape night now. */
    public static Component beginMoon(ServerPlayer player) {
        RoyalProving.setGranted(player, true);
        return RoyalProving.beginMoon(player, true);
    }

    public static int fell(MinecraftServer server) {
        return RoyalProving.fell(server);
    }

    public static boolean stopProving(MinecraftServer server) {
        return RoyalProving.stop(server);
    }

    /** Turn the citizens against the player right here. */
    public static boolean provoke(ServerPlayer player) {
        return VegetaResidents.provoke(player, player.m_20182_());
    }

    /** Settle the guard back down. */
    public static boolean calm(ServerPlayer player) {
        return VegetaResidents.calm(player);
    }

    public static boolean tank(ServerPlayer player) {
        return VegetaActions.tank(player);
    }

    /** Take a player off the map of the capital, as if they had never come. */
    public static void forget(ServerPlayer player) {
        // Clears the records held by VegetaWorld, VegetaDeeds and RoyalProving, then drops the two
        // Vegeta keys from the PlayerPersisted compound and stores that compound back under the
        // same key.
        VegetaWorld.forget(player);
        VegetaDeeds.forget(player);
        RoyalProving.setGranted(player, false);
        RoyalProving.setBest(player, 0);
        CompoundTag persisted =
                player.getPersistentData().m_128469_("PlayerPersisted");
        persisted.m_128473_("cysator_vegeta_tank");
        persisted.m_128473_("cysator_vegeta_apes");
        player.getPersistentData().m_128365_("PlayerPersisted", persisted);
    }

    /** The health line. */
    public static Component describe(ServerPlayer player) {
        // Builds one semicolon-separated line, such as "open; in space at 1200 / 64 / -300;
        // gravity 10.0; capital stands; …". Space coordinates are rounded to whole numbers, and
        // "NOT added" shows when the body is missing.
        MinecraftServer server = player.f_8924_;
        ServerLevel level = VegetaWorld.level(server);
        StringBuilder sb = new StringBuilder();
        CanonicalSolarSystem.Body b = CanonicalSolarSystem.body(VegetaWorld.planetId());
        sb.append(VegetaWorld.open() ? "open" : "closed").append("; in space ")
                .append(b == null ? "NOT added"
                        : "at " + Math.round(b.x()) + " / " + Math.round(b.y()) + " / " + Math.round(b.z()));
        sb.append("; gravity ").append(VegetaWorld.gravity());
        // Without the level the line ends after gravity, leaving out the capital, resident, player
        // and ring parts.
        if (level == null) {
            sb.append("; the world cysator:planet_vegeta is not loaded");
            return Component.m_237113_(sb.toString());
        }
        // Three states: a built capital reads "stands", a build under way shows its rounded
        // percent, and anything else reads "not raised".
        sb.append("; capital ")
                .append(VegetaCapital.built(level) ? "stands"
                        : VegetaCapital.building()
                            ? "rising, " + Math.round(VegetaCapital.progress(level) * 100f) + " %" : "not raised");
        // Counts are summed over every resident kind but compared with the number of kinds, so the
        // first number can exceed the second if any count is above one.
        int resident = 0;
        for (VegetaResidents.Resident r : VegetaResidents.all()) {
            resident += VegetaResidents.count(level, r);
        }
        sb.append("; ").append(resident).append(" of ").append(VegetaResidents.all().size())
                .append(" residents seen at their posts");
        sb.append("; you: ").append(VegetaWorld.visited(player) ? "have been here" : "never here")
                .append(", leave ").append(RoyalProving.granted(player) ? "granted" : "not granted")
                .append(", best rank ").append(RoyalProving.best(player))
                .append(" of ").append(5)
                .append(", Great Apes ").append(RoyalProving.apes(player))
                .append(VegetaDeeds.stoodInHall(player) ? ", stood in the hall" : "")
                .append(VegetaResidents.roused(player.m_20148_())
                        ? ", THE GUARD IS ROUSED (" + VegetaResidents.guardAgainst(player) + ")" : "");
        // While a bout runs, this shows "Great Ape night" or the current rank, then how many foes
        // still stand. Otherwise the ring reads "free".
        sb.append("; ring: ")
                .append(RoyalProving.running()
                        ? (RoyalProving.moonBout() ? "Great Ape night"
                            : "rank " + RoyalProving.currentRank()) + ", " + RoyalProving.foesLeft() + " standing"
                        : "free");
        // Only the THRONE deed is checked. If it is present, the line reports that the journal
        // knows the deeds.
        sb.append("; the journal ").append(VegetaDeeds.deed("THRONE") == null
                ? "has no deed THRONE yet" : "knows the deeds");
        return Component.m_237113_(sb.toString());
    }
}
