/*
 * Serves an operator's admin page for Kai on the server. `handle` checks permission and a
 * per-operator pace limit, then dispatches by op code to option changes, closing or opening
 * creations, freeing a seat, resetting a path, or reloading options. Every answer goes through
 * `send`, which rebuilds the whole page state into one `KaiAdminS2CPacket`. `release` and `reset`
 * return a translation key when they refuse and null when they succeed, and `handle` turns that
 * into either a refused page or a confirmed one. `open` only pushes the page after the permission
 * check.
 */
package com.cysator.kai;

import com.cysator.CysaTor;
import com.cysator.divine.Domains;
import com.cysator.multiverse.Multiverse;
import com.cysator.net.KaiAdminS2CPacket;
import com.cysator.net.UltraNetwork;
import com.cysator.net.UltraNoticeS2CPacket;
import com.cysator.utilities.FormEditing;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;

/**
 * The server side of the operator's page: applies the settings the page
 * changes, runs the quick actions from there, and answers with a fresh state.
 *
 * <p>Every request is checked for permission and against a small pace limit,
 * and every change is logged.
 */
public final class KaiAdmin {

    private KaiAdmin() {}

    /**
     * Op codes that `handle` dispatches on. `LOAD` only rebuilds the page and is exempt from the
     * pace limit. Any other number falls into the empty default branch but still gets a fresh
     * page.
     */
    public static final int LOAD = 0;
    public static final int SET = 1;
    public static final int CLOSE = 2;
    public static final int RELEASE = 3;
    public static final int RESET = 4;
    public static final int RELOAD = 5;

    /** Smallest gap between two requests of one operator. */
    private static final long GAP_MS = 80;

    /**
     * Time of the last request per operator UUID. It is written on every permitted request,
     * including `LOAD` and requests refused as too fast. Entries are never removed here.
     */
    private static final Map<UUID, Long> LAST = new ConcurrentHashMap<>();

    /**
     * Any RuntimeException from the permission check counts as a denial instead of reaching the
     * caller.
     */
    public static boolean allowed(ServerPlayer player) {
        try {
            return FormEditing.allowed(player);
        } catch (RuntimeException ex) {
            return false;
        }
    }

    public static void open(ServerPlayer operator) {
        if (!allowed(operator)) {
            operator.m_5661_(Component.m_237115_("kai.cysator.admin.no_permission"), true);
            return;
        }
        send(operator, true, null, false);
    }

    public static void handle(ServerPlayer operator, int op, String key, int value) {
        // With the module off, requests are dropped with no answer at all, whereas `open` does not
        // check the module.
        if (!KaiCompat.active()) return;
        if (!allowed(operator)) {
            CysaTor.LOGGER.warn("[Kai] {} asked for the Kai admin page without the DragonMineZ admin permission.",
                    operator.m_36316_().getName());
            operator.m_5661_(Component.m_237115_("kai.cysator.admin.no_permission"), true);
            return;
        }
        long now = System.currentTimeMillis();
        // `put` records now and returns the previous stamp in one step. For example, requests at
        // 1000 and 1050 ms are 50 ms apart, under 80, so the second is refused. A third at 1100 is
        // also refused, because the stamp already moved to 1050.
        Long last = LAST.put(operator.m_20148_(), now);
        if (op != LOAD && last != null && now - last < GAP_MS) {
            send(operator, false, Component.m_237115_("kai.cysator.admin.err.too_fast"), true);
            return;
        }

        String who = operator.m_36316_().getName();
        String error = null;
        Component done = null;
        // Each branch either leaves `error` as a translation key for a refusal or sets `done` as
        // the notice to show. `LOAD` and unknown ops leave both null.
        switch (op) {
            case SET -> {
                error = KaiOptions.set(key, value);
                if (error == null) {
                    CysaTor.LOGGER.info("[Kai] {} set {} to {}.", who, key, value);
                    done = Component.m_237115_("kai.cysator.admin.saved");
                }
            }
            case CLOSE -> {
                // Any non-zero value closes the creation, and zero reopens it.
                error = KaiOptions.close(key, value != 0);
                if (error == null) {
                    CysaTor.LOGGER.info("[Kai] {} {} the creation {}.", who, value != 0 ? "closed" : "opened", key);
                    done = Component.m_237110_(value != 0 ? "kai.cysator.admin.closed" : "kai.cysator.admin.opened",
                            Component.m_237115_("gui.cysator.kai.create." + key + ".name"));
                }
            }
            case RELEASE -> {
                error = release(operator, value);
                if (error == null) {
                    done = Component.m_237110_("kai.cysator.admin.released", Domains.name(value));
                }
            }
            case RESET -> {
                error = reset(operator, key);
                if (error == null) done = Component.m_237110_("kai.cysator.admin.reset_done", key);
            }
            case RELOAD -> {
                // `reload` reporting false becomes the unreadable refusal, and no done notice is
                // shown.
                if (KaiOptions.reload()) {
                    done = Component.m_237115_("kai.cysator.admin.reloaded");
                } else {
                    error = "kai.cysator.admin.err.unreadable";
                }
            }
            default -> { }
        }

        // A refusal resends the page with `refused` set. Success resends it with `pushed` true
        // only for `LOAD`.
        if (error != null) {
            send(operator, false, Component.m_237115_(error), true);
        } else {
            send(operator, op == LOAD, done, false);
        }
    }

    /** Frees the seat of a universe, whether its holder is online or not. */
    public static String release(ServerPlayer operator, int universe) {
        // Unknown universe numbers are refused before the seat table is read.
        if (!Multiverse.valid(universe)) return "kai.cysator.admin.err.unknown";
        KaiSeats table = KaiSeats.get(operator.f_8924_);
        KaiSeats.Seat seat = table.seat(universe);
        if (seat == null) return "kai.cysator.admin.err.no_seat";

        // An online holder goes through `giveUpSeat`, a rank change, a coat sync, a notice and a
        // state refresh, so their own view updates at once.
        ServerPlayer holder = operator.f_8924_.m_6846_().m_11259_(seat.holder());
        if (holder != null) {
            KaiService.giveUpSeat(holder, universe, 2);
            KaiProfile.setRank(holder, 4);
            KaiAttire.sync(holder);
            UltraNoticeS2CPacket.send(holder, "kai_rank", 0x95A1B8, 6,
                    Component.m_237115_("kai.cysator.notice.seat_freed.head"),
                    Component.m_237110_("kai.cysator.notice.seat_freed.line", Domains.name(universe)));
            KaiService.sendState(holder, false, null);
        } else {
            // With the holder offline, the table is edited directly in this order: vacate, record
            // a `Former` entry ending now, mark the holder freed, then post `KaiSeatChangedEvent`
            // with a null new holder.
            table.vacate(universe, seat.holder());
            table.addFormer(new KaiSeats.Former(universe, seat.name(), seat.since(),
                    System.currentTimeMillis(), 0, 2));
            table.markFreed(seat.holder());
            MinecraftForge.EVENT_BUS.post(new KaiSeatChangedEvent(universe, seat.holder(), null));
        }

        CysaTor.LOGGER.info("[Kai] {} freed the seat of Universe {} (held by {}).",
                operator.m_36316_().getName(), universe, seat.name());
        return null;
    }

    /** Resets the path of an online player who is or was on it. */
    public static String reset(ServerPlayer operator, String name) {
        // The name must resolve to an online player, otherwise the reset is refused.
        ServerPlayer player = operator.f_8924_.m_6846_().m_11255_(name);
        if (player == null) return "kai.cysator.admin.err.not_online";
        // A player passes with a positive rank or an existing profile, so someone with rank 0 but
        // a stored profile can still be reset.
        if (KaiProfile.rank(player) <= 0 && !KaiProfile.exists(player)) {
            return "kai.cysator.admin.err.not_on_path";
        }

        // Links and the ritual are broken and transient state is cleared before `assign`, and only
        // then does the seat table forget the player's UUID.
        KaiLinks.breakLink(player);
        KaiLinks.breakRitual(player, "potential.apart");
        KaiService.clearTransient(player.m_20148_());
        KaiService.assign(player, 7, 0);
        KaiSeats.get(operator.f_8924_).forget(player.m_20148_());

        UltraNoticeS2CPacket.send(player, "kai_rank", 0x95A1B8, 6,
                Component.m_237115_("kai.cysator.notice.reset.head"),
                Component.m_237115_("kai.cysator.notice.reset.line"));
        CysaTor.LOGGER.info("[Kai] {} reset the path of {}.", operator.m_36316_().getName(), name);
        return null;
    }

    /** Rebuilds the page from the current options, creations, seats and online Kai. */
    public static void send(ServerPlayer to, boolean pushed, Component notice, boolean refused) {
        // Options go out in `SPECS` order, each with its bounds, default, step and flag plus the
        // current value.
        List<KaiAdminS2CPacket.Option> options = new ArrayList<>();
        for (KaiOptions.Spec spec : KaiOptions.SPECS) {
            options.add(new KaiAdminS2CPacket.Option(spec.key(), spec.min(), spec.max(), spec.def(),
                    spec.step(), spec.flag(), KaiOptions.get(spec.key())));
        }

        List<KaiAdminS2CPacket.Closed> closed = new ArrayList<>();
        for (KaiCreations.Creation creation : KaiCreations.ALL) {
            closed.add(new KaiAdminS2CPacket.Closed(creation.id(), KaiOptions.closed(creation.id())));
        }

        List<KaiAdminS2CPacket.SeatView> seats = new ArrayList<>();
        KaiSeats table = KaiSeats.get(to.f_8924_);
        long now = System.currentTimeMillis();
        // Only universes 1 to 12 are listed, and vacant seats are skipped. Names are cut to 32
        // characters. Days held are whole days, clamped at 0, so 1.5 days shows as 1. The last
        // field is whether the holder resolves to an online player.
        for (int u = 1; u <= Multiverse.COUNT; u++) {
            KaiSeats.Seat seat = table.seat(u);
            if (seat == null) continue;
            seats.add(new KaiAdminS2CPacket.SeatView(u,
                    seat.name().length() > 32 ? seat.name().substring(0, 32) : seat.name(),
                    (int) Math.max(0, (now - seat.since()) / 86_400_000L),
                    to.f_8924_.m_6846_().m_11259_(seat.holder()) != null));
        }

        // At most 40 online players with a positive rank are listed, in the order the player list
        // yields them.
        List<String> puppets = new ArrayList<>();
        for (ServerPlayer player : to.f_8924_.m_6846_().m_11314_()) {
            if (KaiProfile.rank(player) > 0 && puppets.size() < 40) puppets.add(player.m_36316_().getName());
        }

        UltraNetwork.toPlayer(to, new KaiAdminS2CPacket(options, closed, seats, puppets, pushed, notice, refused));
    }
}
