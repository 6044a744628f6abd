/*
 * Decides whether a player may open the universe surface, builds the view packet for it and
 * answers view and travel requests sent back from it. Every path goes through access: open checks
 * it before it sends anything, and handle checks it again before any travel, so a request is never
 * trusted on the client's word. Requests pass a per-player rate gate held in LAST_REQUEST before
 * anything else runs. here resolves the player's current universe; open uses it as the centre when
 * the requested universe is not valid.
 */
package com.cysator.multiverse;

import com.butterjaffa.noeabosses.DeepSpaceTravel;
import com.cysator.divine.AngelStaff;
import com.cysator.divine.AngelStaffAccess;
import com.cysator.divine.Sanctuaries;
import com.cysator.divine.SanctuaryKeepers;
import com.cysator.net.MultiverseViewS2CPacket;
import com.cysator.net.UltraNetwork;
import com.cysator.quest.TravelDestinations;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * The universe server: builds the {@link MultiverseViewS2CPacket} for a player and answers view and
 * travel requests, whichever authority opened the surface ({@link Source}).
 */
public final class MultiverseService {
    /**
     * Action codes as they arrive in handle; any other value is ignored there.
     */
    public static final int ACTION_VIEW = 0;
    public static final int ACTION_TRAVEL = 1;
    /** How close a ferryman (Whis or Zeno) must stand for {@link Source#WHIS} access. */
    private static final double FERRY_REACH = 8.0;
    /** Minimum gap in milliseconds between two requests from one player. */
    private static final long REQUEST_GAP_MS = 150L;

    /**
     * What the traveler does from the surface. {@code TRAVEL} is movement between universes;
     * {@code INSIGHT} is looking at them without moving.
     */
    public enum Mode {
        TRAVEL,
        INSIGHT;

        /**
         * Only 1 decodes to INSIGHT; every other value, including out-of-range ones, falls back to
         * TRAVEL.
         */
        public static Mode of(int ordinal) {
            return ordinal == 1 ? INSIGHT : TRAVEL;
        }
    }

    /**
     * Where the traveler's authority to open the surface comes from. The surface is the same for
     * every one of these, but the check behind it is not.
     */
    public enum Source {
        WHIS,
        /** Passage through a held Angel staff of the passage tier. */
        PASSAGE,
        STAFF,
        /** An angel standing near the player. */
        ANGEL;

        /**
         * Out-of-range ordinals fall back to WHIS. Because open sends ordinal() and this decodes
         * it, reordering the constants changes what each number means.
         */
        public static Source of(int ordinal) {
            Source[] all = values();
            return ordinal >= 0 && ordinal < all.length ? all[ordinal] : WHIS;
        }
    }

    /** Time of the latest request per player. */
    private static final Map<UUID, Long> LAST_REQUEST = new ConcurrentHashMap<>();

    private MultiverseService() {
    }

    /**
     * Who may open this surface in which mode from which source. {@code null} means open; otherwise
     * the reason to tell the player.
     */
    public static Component access(ServerPlayer player, Mode mode, Source source) {
        // Arrow cases do not fall through, so a source whose check fails leaves this switch and
        // reaches the refusal below. Only STAFF can grant INSIGHT; every other source admits
        // TRAVEL alone.
        switch (source) {
            case WHIS -> {
                if (mode == Mode.TRAVEL && nearFerryman(player) && TravelDestinations.offersMultiverse(player)) {
                    return null;
                }
            }
            case PASSAGE -> {
                if (mode == Mode.TRAVEL
                        && AngelStaff.holdsStaff(player)
                        && AngelStaffAccess.tier(player) >= AngelStaff.Function.PASSAGE.tier()
                        && TravelDestinations.offersMultiverse(player)) {
                    return null;
                }
            }
            case STAFF -> {
                AngelStaff.Function needed = mode == Mode.INSIGHT
                        ? AngelStaff.Function.INSIGHT
                        : AngelStaff.Function.UNIVERSE;
                if (AngelStaff.holdsStaff(player) && AngelStaffAccess.tier(player) >= needed.tier()) {
                    return null;
                }
            }
            case ANGEL -> {
                if (mode == Mode.TRAVEL && SanctuaryKeepers.angelNear(player) != null) {
                    return null;
                }
            }
        }
        // PASSAGE and STAFF share the locked-staff reason; WHIS and ANGEL share the no-ferry
        // reason.
        return switch (source) {
            case WHIS -> Component.m_237115_("message.cysator.multiverse.no_ferry");
            case PASSAGE -> Component.m_237115_("message.cysator.angel_staff.locked");
            case STAFF -> Component.m_237115_("message.cysator.angel_staff.locked");
            case ANGEL -> Component.m_237115_("message.cysator.multiverse.no_ferry");
        };
    }

    /** Whether Whis or Zeno stands within {@link #FERRY_REACH} of the player. */
    private static boolean nearFerryman(ServerPlayer player) {
        // The player's box is grown by FERRY_REACH on every axis, so the reach is a box and not a
        // sphere: a ferryman 8 blocks off on x and 8 on z still counts.
        return !player.m_9236_()
                .m_6249_((Entity) null, player.m_20191_().m_82400_(FERRY_REACH),
                        e -> TravelDestinations.isWhis(e) || TravelDestinations.isZeno(e))
                .isEmpty();
    }

    /**
     * The universe a player stands in: by position in space, by the planet on a planet surface, by
     * the sanctuary elsewhere, and Universe 7 when none of these tells.
     */
    public static int here(ServerPlayer player) {
        // A universe of 0 from the Multiverse lookups means unresolved, which is why each branch
        // tests for 0 before falling back to 7.
        MinecraftServer server = player.f_8924_;
        Multiverse multiverse = Multiverse.get(server);
        if (player.m_9236_().m_46472_().equals(DeepSpaceTravel.SPACE)) {
            return multiverse.universeAt(player.m_20185_(), player.m_20189_());
        }
        if (player.m_9236_().m_46472_().equals(DeepSpaceTravel.PLANET_SURFACE)) {
            CompoundTag data = player.getPersistentData();
            int found = multiverse.universeOf(server, data.m_128454_("NoeaDeepSpacePlanetId"));
            // When the planet id resolves to no universe, the saved return point in space decides,
            // and only if it was stored.
            if (found == 0 && data.m_128441_("NoeaDeepSpaceReturnX")) {
                found = multiverse.universeAt(data.m_128459_("NoeaDeepSpaceReturnX"),
                        data.m_128459_("NoeaDeepSpaceReturnZ"));
            }
            return found == 0 ? 7 : found;
        }
        int sanctuary = Sanctuaries.siteOf(player);
        if (sanctuary != 0) {
            return sanctuary;
        }
        return 7;
    }

    // ---------------------------------------------------------------- opening

    /** Open the surface for {@code player}, centered on {@code universe} (or the one they are in). */
    public static void open(ServerPlayer player, Mode mode, Source source, int universe, Component message) {
        // A refusal stops here, so nothing is sent unless access passes.
        Component denied = access(player, mode, source);
        if (denied != null) {
            player.m_5661_(denied, true);
            return;
        }
        MinecraftServer server = player.f_8924_;
        Multiverse multiverse = Multiverse.get(server);
        int here = here(player);
        // An invalid request, for example 0, centres the view on the universe the player stands
        // in.
        int selected = Multiverse.valid(universe) ? universe : here;

        List<PlanetView> planets = new ArrayList<>();
        for (Multiverse.Planet planet : multiverse.planets(server, selected)) {
            // Each planet carries its own travel note, so the client can show bodies it cannot
            // enter.
            planets.add(NoeaPlanets.view(server, selected, planet, travelNote(player, mode, source, planet)));
        }
        // One row for each of the twelve universes.
        List<MultiverseViewS2CPacket.UniverseRow> rows = new ArrayList<>();
        for (int id = 1; id <= 12; id++) {
            // The row count is fixed at twelve, independent of how many universes hold known
            // planets.
            rows.add(new MultiverseViewS2CPacket.UniverseRow(id, multiverse.knownCount(id),
                    UniverseTravel.visited(player, id)));
        }
        UltraNetwork.toPlayer(player, new MultiverseViewS2CPacket(mode.ordinal(), source.ordinal(), here,
                selected, rows, planets, message));
    }

    /**
     * The reason a planet can be seen but not entered right now, or null when it is enterable.
     */
    private static Component travelNote(ServerPlayer player, Mode mode, Source source, Multiverse.Planet planet) {
        // A refusal from UniverseTravel takes precedence over the insight-tier note.
        Component refusal = UniverseTravel.refusal(player, planet);
        if (refusal != null) {
            return refusal;
        }
        // Insight below the universe tier shows the planet but cannot carry the player there.
        if (mode == Mode.INSIGHT && AngelStaffAccess.tier(player) < AngelStaff.Function.UNIVERSE.tier()) {
            return Component.m_237110_("message.cysator.multiverse.insight_only",
                    AngelStaff.Function.UNIVERSE.tier());
        }
        return null;
    }

    // --------------------------------------------------------------- requests

    /** Answer one request from the surface. */
    public static void handle(ServerPlayer player, int action, Mode mode, Source source, int universe, long planetId) {
        // put records this request even when it is dropped, so a client that keeps sending faster
        // than REQUEST_GAP_MS keeps being dropped. With requests at 0, 100 and 200 ms, the second
        // is 100 ms after the first and the third is 100 ms after the second, so both are dropped.
        long now = System.currentTimeMillis();
        Long last = LAST_REQUEST.put(player.m_20148_(), now);
        if (last != null && now - last < REQUEST_GAP_MS) {
            return;
        }
        // Invalid universes are dropped silently, without a message.
        if (!Multiverse.valid(universe)) {
            return;
        }
        if (action == ACTION_VIEW) {
            MultiverseService.open(player, mode, source, universe, null);
            return;
        }
        // A travel action sent while in INSIGHT mode is ignored without any reply.
        if (action == ACTION_TRAVEL && mode == Mode.TRAVEL) {
            // Re-derive the gate from the server's own state: the client's claimed reason for being
            // here proves nothing.
            Component denied = access(player, mode, source);
            if (denied != null) {
                player.m_5661_(denied, true);
                return;
            }
            Multiverse.Planet planet = Multiverse.get(player.f_8924_).find(player.f_8924_, universe, planetId);
            if (planet == null) {
                player.m_5661_(Component.m_237115_("message.cysator.multiverse.unknown"), true);
                return;
            }
            // travel returning true means the move happened and no surface is reopened.
            if (UniverseTravel.travel(player, universe, planet)) {
                return;
            }
            // Refused: reopen the surface with the reason.
            MultiverseService.open(player, mode, source, universe, UniverseTravel.refusal(player, planet));
        }
    }
}
