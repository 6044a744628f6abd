/*
 * Runs the Destroyer's daily orders. of builds a universe's three orders for the day from a seed,
 * and take or assign copies one into the player's "orders" ledger entry through begin. After that,
 * tick (guard and watch) or hand (fetch) raises the stored got count until it reaches need. finish
 * then marks the slot in a per-day bitmask, bumps the lifetime total, clears the order keys and
 * grants favour and a Starmark. Every operation reads or writes that same ledger entry and calls
 * touch after each write.
 */
package com.cysator.divine;

import com.butterjaffa.noeabosses.DeepSpaceTravel;
import com.butterjaffa.noeabosses.DestroyerRank;
import com.cysator.CysaTor;
import com.cysator.journal.Regalia;
import com.cysator.multiverse.Multiverse;
import com.cysator.net.UltraNoticeS2CPacket;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The Destroyer's daily orders. A player holds at most one order at a time
 * and may finish each of the day's slots once.
 *
 * Orders are generated per universe and day, so every Destroyer of the same
 * universe sees the same set on the same day.
 *
 * The three families:
 *    - watch    be in deep space near a living world of the universe,
 *    - fetch    hand in a quantity of one of the table's rewards,
 *    - guard    stay at the god's table.
 *
 * Guard and watch advance in tick, fetch advances in hand. Finishing an
 * order grants favour and a Starmark.
 */
public final class DestroyerOrders {

    private DestroyerOrders() {
    }

    /** A localized destroyer.cysator.order.<key> line. */
    private static Component line(String key, Object... args) {
        return Component.m_237110_("destroyer.cysator.order." + key, args);
    }

    /** A generated order: its slot, its family, a target world id, an item id, and how much. */
    public record Order(int slot, String kind, long planet, String item, int need) {
    }

    public static final String GUARD = "guard";
    public static final String WATCH = "watch";
    public static final String FETCH = "fetch";

    /**
     * Favour granted for each finished order; passed to addFavour and also shown in the completion
     * chip.
     */
    public static final int FAVOUR = 6;
    /** Stand this close to the watched world to count a patrol beat. */
    public static final double WATCH_REACH = 700.0;

    private static final long DAY_MS = 86_400_000L;

    /**
     * Whole days since time zero, truncated: 172_800_001 gives day 2, 86_399_999 gives day 0. The
     * callers here pass System.currentTimeMillis(), so the day turns over by the wall clock.
     */
    public static int day(long gameTime) {
        return (int) (gameTime / DAY_MS);
    }

    // ----- generation (pure of the player - derived from the universe + day) -----

    /**
     * Today's three generated orders for a universe: a guard count; a watch on
     * a living world the table knows, or a longer guard if there is none; and a
     * small quantity of a table reward to fetch, or a longer guard if the menu
     * is empty. Seeded by universe + day so every Destroyer of the universe sees
     * the same set.
     */
    public static List<Order> of(MinecraftServer server, int universe, long gameTime) {
        // The seed depends only on universe and day, so repeated calls agree. Universe 3 on day
        // 20000 gives 3*7919 + 20000*104729 + 5 = 2094603762.
        Random rng = new Random((long) universe * 7919L + (long) day(gameTime) * 104729L + 5L);
        List<Order> out = new ArrayList<>();
        // The first draw sets the guard length to 120, 180 or 240. The draws that follow depend on
        // this order of calls, so adding or moving a draw changes every later pick.
        out.add(new Order(0, GUARD, 0, "", 120 + 60 * rng.nextInt(3)));
        List<DestroyerWorlds.World> living = new ArrayList<>();
        try {
            for (DestroyerWorlds.World w : DestroyerWorlds.of(server, universe)) {
                if (!w.ruin()) living.add(w);
            }
        } catch (RuntimeException notReady) { /* keep the patrol order a guard beat */ }
        // Sorting by id makes the index picked by rng independent of the order DestroyerWorlds.of
        // returns.
        living.sort(Comparator.comparingLong(DestroyerWorlds.World::id));
        if (living.isEmpty()) {
            out.add(new Order(1, GUARD, 0, "", 240));
        } else {
            // This draw happens only when a living world exists. When none does, the fetch pick
            // below uses a different random value.
            out.add(new Order(1, WATCH, living.get(rng.nextInt(living.size())).id(), "", 60));
        }
        List<String> rewards = DestroyerTable.menu(universe, gameTime);
        if (rewards.isEmpty()) {
            out.add(new Order(2, GUARD, 0, "", 300));
        } else {
            // Fetch quantity is 2 to 4, drawn after the item index.
            out.add(new Order(2, FETCH, 0, rewards.get(rng.nextInt(rewards.size())), 2 + rng.nextInt(3)));
        }
        return out;
    }

    // ----- active order (DestroyerLedger "orders"[uuid]) -----

    /** The order the player currently holds, or null. */
    public static Order active(MinecraftServer server, UUID player) {
        CompoundTag e = DestroyerLedger.get(server).peek("orders", player);
        // finish and clear leave doneDay, doneMask and total in the entry, so an existing entry
        // without "kind" means no order is held.
        if (e == null || !e.m_128441_("kind")) return null;
        return new Order(e.m_128451_("slot"), e.m_128461_("kind"),
                e.m_128454_("planet"), e.m_128461_("item"), e.m_128451_("need"));
    }

    /**
     * Progress on the held order, or 0 when the player has no entry.
     */
    public static int got(MinecraftServer server, UUID player) {
        CompoundTag e = DestroyerLedger.get(server).peek("orders", player);
        return e == null ? 0 : e.m_128451_("got");
    }

    /** Who set the held order ("" = self or none) - for the acknowledgement. */
    public static String by(MinecraftServer server, UUID player) {
        CompoundTag e = DestroyerLedger.get(server).peek("orders", player);
        return e == null ? "" : e.m_128461_("by");
    }

    /** Bitmask of the day's slots already finished, or 0 on a new day. */
    public static int doneMask(MinecraftServer server, UUID player) {
        CompoundTag e = DestroyerLedger.get(server).peek("orders", player);
        // A mask stored on an earlier day reads as 0. The same slot can therefore be taken again
        // once the day changes.
        return (e != null && e.m_128451_("doneDay") == day(System.currentTimeMillis()))
                ? e.m_128451_("doneMask") : 0;
    }

    /**
     * Overwrites any previous order keys and resets got to 0. The per-day mask and the total are
     * left untouched. A null setter is stored as "".
     */
    private static void begin(MinecraftServer s, UUID p, Order o, String by) {
        DestroyerLedger led = DestroyerLedger.get(s);
        CompoundTag e = led.of("orders", p);
        e.m_128405_("slot", o.slot());
        e.m_128359_("kind", o.kind());
        e.m_128356_("planet", o.planet());
        e.m_128359_("item", o.item());
        e.m_128405_("need", o.need());
        e.m_128405_("got", 0);
        e.m_128359_("by", by == null ? "" : by);
        led.touch();
    }

    /**
     * Removes only the order keys, which keeps the day's finished slots and the lifetime count.
     */
    private static void clear(MinecraftServer s, UUID p) {
        DestroyerLedger led = DestroyerLedger.get(s);
        CompoundTag e = led.of("orders", p);
        for (String k : new String[]{"slot", "kind", "planet", "item", "need", "got", "by"}) e.m_128473_(k);
        led.touch();
    }

    /**
     * Returns null when the player may use orders. It refuses when the option is off, when the
     * player has no universe, or when the rank is NONE.
     */
    private static Component refusal(ServerPlayer p) {
        if (!DestroyerOptions.orders()) return line("refuse.off");
        if (DestroyerDomains.universeOf(p) == 0 || DestroyerDomains.rank(p) == DestroyerRank.NONE) return line("refuse.path");
        return null;
    }

    // ----- OPERATIONS -----

    /** Accept one of today's jobs. Null on success, else the refusal line. */
    public static Component take(ServerPlayer player, int slot) {
        Component no = refusal(player);
        if (no != null) return no;
        MinecraftServer s = player.f_8924_;
        UUID p = player.m_20148_();
        int universe = DestroyerDomains.universeOf(player);
        List<Order> today = of(s, universe, System.currentTimeMillis());
        // of always returns three orders, so only slots 0 to 2 are valid.
        if (slot < 0 || slot >= today.size()) return line("refuse.none");
        if (active(s, p) != null) return line("refuse.busy");
        // Slot 2 tests bit 1<<2 = 4. A mask of 5 (binary 101) refuses slots 0 and 2 but allows 1.
        if ((doneMask(s, p) & (1 << slot)) != 0) return line("refuse.done");
        begin(s, p, today.get(slot), "");
        return null;
    }

    /**
     * Drops the held order without credit. Its slot stays open for the day because the mask is not
     * touched.
     */
    public static Component giveUp(ServerPlayer player) {
        if (active(player.f_8924_, player.m_20148_()) == null) return line("refuse.none");
        clear(player.f_8924_, player.m_20148_());
        return null;
    }

    /**
     * Set one of today's jobs upon an online Apprentice of the same universe,
     * who is notified of it. Null on success, else the refusal line.
     */
    public static Component assign(ServerPlayer destroyer, UUID target, int slot) {
        Component gate = refusal(destroyer);  // the path and the orders option apply here too
        if (gate != null) return gate;
        MinecraftServer s = destroyer.f_8924_;
        // Beyond the shared gate, only the DESTROYER rank may set orders.
        if (DestroyerDomains.rank(destroyer) != DestroyerRank.DESTROYER) return line("refuse.not_destroyer");
        ServerPlayer t = s.m_6846_().m_11259_(target);
        int universe = DestroyerDomains.universeOf(destroyer);
        // A null lookup counts as refused, so the target must be online, share the universe and
        // hold the APPRENTICE rank.
        if (t == null || DestroyerDomains.universeOf(t) != universe
                || DestroyerDomains.rank(t) != DestroyerRank.APPRENTICE) return line("refuse.not_apprentice");
        List<Order> today = of(s, universe, System.currentTimeMillis());
        if (slot < 0 || slot >= today.size()) return line("refuse.none");
        if (active(s, target) != null) return line("refuse.has_one", t.m_36316_().getName());
        if ((doneMask(s, target) & (1 << slot)) != 0) return line("refuse.done_other", t.m_36316_().getName());
        // The Destroyer's name is stored as "by" so finish can name the setter in its notice.
        begin(s, target, today.get(slot), destroyer.m_36316_().getName());
        UltraNoticeS2CPacket.send(t, "destroyer_order", 0x58B3FF, 4,
                Component.m_237115_("notice.cysator.destroyer.order.head"),
                Component.m_237110_("notice.cysator.destroyer.order.line_given",
                        destroyer.m_36316_().getName(), describe(s, universe, today.get(slot))));
        return null;
    }

    /** Display line in DM vocabulary. */
    public static Component describe(MinecraftServer s, int universe, Order o) {
        // A world that cannot be found, or a lookup that throws, is shown as "?". Any kind other
        // than watch or fetch reads as a guard.
        return switch (o.kind()) {
            case WATCH -> {
                String pl = "?";
                try {
                    var world = DestroyerWorlds.find(s, universe, o.planet());
                    pl = world == null ? "?" : world.name();
                } catch (RuntimeException ignored) { }
                yield line("watch", pl, o.need());
            }
            case FETCH -> line("fetch", itemName(o.item()), o.need());
            default -> line("guard", o.need());
        };
    }

    /** A real item's display name (the gathered reward), or the raw id. */
    public static Component itemName(String id) {
        // Falls back to the raw id as literal text when it does not parse or names no registered
        // item.
        var rl = ResourceLocation.m_135820_(id);
        Item it = rl != null && ForgeRegistries.ITEMS.containsKey(rl) ? ForgeRegistries.ITEMS.getValue(rl) : null;
        return it == null ? Component.m_237113_(id) : new ItemStack(it).m_41786_();
    }

    /**
     * Offer carried resources to the god for a fetch order: takes up to the
     * remaining need of the held item from the inventory and credits the order.
     * Returns the progress line, or the refusal line.
     */
    public static Component hand(ServerPlayer player) {
        MinecraftServer s = player.f_8924_;
        Order o = active(s, player.m_20148_());
        if (o == null || !FETCH.equals(o.kind())) return line("refuse.not_fetch");
        int universe = DestroyerDomains.universeOf(player);
        if (!DestroyerTable.atTable(player, universe))
            return line("refuse.far", Domains.of(universe).god().display());
        int have = got(s, player.m_20148_());
        // Takes only what is still missing. With need 4, got 1 and 5 carried, take = min(3, 5) = 3
        // and got becomes 4, which finishes the order. With only 2 carried, got becomes 3 and 1
        // remains.
        int need = o.need() - have;
        int avail = DestroyerTable.carried(player, o.item());
        int take = Math.min(need, avail);
        // Nothing is credited when the player carries none or removing the items fails.
        if (take <= 0 || !DestroyerTable.takeAll(player, o.item(), take))
            return line("refuse.nothing", itemName(o.item()));
        DestroyerLedger led = DestroyerLedger.get(s);
        CompoundTag e = led.of("orders", player.m_20148_());
        e.m_128405_("got", have + take);
        led.touch();
        if (have + take >= o.need()) {
            finish(player, o);
            return line("fetched_done");
        }
        // Reports the amount handed in this time, then the amount still missing.
        return line("fetched", take, o.need() - have - take, itemName(o.item()));
    }

    /** Credit a finished order and mark its slot done for the day. */
    private static void finish(ServerPlayer player, Order o) {
        MinecraftServer s = player.f_8924_;
        UUID p = player.m_20148_();
        int universe = DestroyerDomains.universeOf(player);
        DestroyerLedger led = DestroyerLedger.get(s);
        CompoundTag e = led.of("orders", p);
        int day = day(System.currentTimeMillis());
        // Starts a fresh mask when the stored day is older, so bits from yesterday are dropped.
        int mask = (e.m_128451_("doneDay") == day) ? e.m_128451_("doneMask") : 0;
        e.m_128405_("doneDay", day);
        e.m_128405_("doneMask", mask | (1 << o.slot()));
        e.m_128405_("total", e.m_128451_("total") + 1);
        // "by" is read before clear removes it, because the notice below needs it.
        String by = e.m_128461_("by");
        clear(s, p);

        // Favour is only granted when the player has a universe. The Starmark is granted
        // regardless, and a failure there is ignored so the log line and notice still go out.
        if (universe != 0) DestroyerTable.addFavour(s, p, universe, FAVOUR, false);
        try {
            Regalia.starmarks(player, 1);
        } catch (RuntimeException ignored) { }

        CysaTor.LOGGER.info("[Destroyer] {} finished the god's order '{}' (Universe {}).",
                player.m_36316_().getName(), o.kind(), universe);
        UltraNoticeS2CPacket.send(player, "destroyer_order", 0x4CDB8D, 0,
                Component.m_237115_("notice.cysator.destroyer.order_done.head"),
                Component.m_237110_(by.isEmpty()
                        ? "notice.cysator.destroyer.order_done.line"
                        : "notice.cysator.destroyer.order_done.line_by", describe(s, universe, o), by),
                0, -1f,
                Component.m_237110_("notice.cysator.destroyer.chip.favour", FAVOUR),
                Component.m_237115_("notice.cysator.destroyer.chip.starmark"));
    }

    /** Lifetime orders this player has finished. */
    public static int total(MinecraftServer s, UUID p) {
        CompoundTag e = DestroyerLedger.get(s).peek("orders", p);
        return e == null ? 0 : e.m_128451_("total");
    }

    /** Server-tick seam: advance an accepted guard / watch order. */
    public static void tick(ServerPlayer player) {
        if (!DestroyerOptions.orders()) return;
        MinecraftServer s = player.f_8924_;
        Order o = active(s, player.m_20148_());
        // Fetch orders advance only through hand, so tick ignores them.
        if (o == null || FETCH.equals(o.kind())) return;
        int universe = DestroyerDomains.universeOf(player);
        if (universe == 0) return;
        boolean ok;
        if (WATCH.equals(o.kind())) {
            Multiverse.Planet planet = Multiverse.get(s).find(s, universe, o.planet());
            // A watch beat counts only in DeepSpaceTravel.SPACE, within WATCH_REACH of the world.
            // The comparison uses the squared reach, 490000, to avoid a square root.
            ok = planet != null
                    && player.m_9236_().m_46472_().equals(DeepSpaceTravel.SPACE)
                    && player.m_20275_(planet.x(), planet.y(), planet.z())
                            <= WATCH_REACH * WATCH_REACH;
        } else {
            ok = DestroyerTable.atTable(player, universe) && !player.m_5833_();
        }
        if (!ok) return;
        DestroyerLedger led = DestroyerLedger.get(s);
        CompoundTag e = led.of("orders", player.m_20148_());
        // Every qualifying call adds one, so a guard need of 180 takes 180 calls spent at the
        // table.
        int got = e.m_128451_("got") + 1;
        e.m_128405_("got", got);
        led.touch();
        // finish clears the order, so later ticks find nothing held and stop counting.
        if (got >= o.need()) finish(player, o);
    }
}
