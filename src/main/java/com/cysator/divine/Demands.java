/*
 * Sets each universe's God a fixed demand, tracks a Destroyer candidate's progress on it, and
 * carries out the player's attempts to meet it. The demands sit in a table indexed by universe
 * number. A player's state comes from their destroyer rank, plus a met flag in persisted NBT.
 * Progress lives in one compound stamped with its universe, so only one universe's progress is
 * held at a time. act() sends each attempt by kind: offers take items at once, bouts wait in BOUTS
 * for onSparVictory, shows wait for showCleared, and runs are checked every server tick from RUNS.
 * Every success goes through complete(), which overwrites the progress with the met flag and drops
 * any bout or run still under way.
 */
package com.cysator.divine;

import com.butterjaffa.noeabosses.DestroyerRank;
import com.cysator.CysaTor;
import com.cysator.form.SparkingServerConfig;
import com.cysator.net.DomainPlateS2CPacket;
import com.cysator.net.UltraNetwork;
import com.cysator.sparring.SparringMatch;
import com.cysator.sparring.SparringService;
import com.cysator.tournament.TournamentPower;
import com.mojang.datafixers.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The demand that a universe's God sets a Destroyer candidate, one per universe.
 * <p>Five kinds exist:</p>
 * <ul>
 *   <li>{@linkplain Kind#OFFER OFFER} — a few things to bring (they are consumed).</li>
 *   <li>{@linkplain Kind#KINDS KINDS} — N distinct kinds from a shared category (flowers, food).</li>
 *   <li>{@linkplain Kind#BOUT BOUT} — N sparring bouts against that universe's deities.</li>
 *   <li>{@linkplain Kind#SHOW SHOW} — waves of enemies in the chamber.</li>
 *   <li>{@linkplain Kind#RUN RUN} — a timed run across the sanctuary.</li>
 * </ul>
 * <p>Progress is kept in the player's persisted data until the demand is met.</p>
 */
@Mod.EventBusSubscriber(modid = "cysator")
public final class Demands {

    /** {@link #state}: no demand for this universe. */
    public static final int STATE_NONE = 0;
    /** {@link #state}: shown, but the player cannot act on it. */
    public static final int STATE_PREVIEW = 1;
    /** {@link #state}: the player is this universe's candidate and may work on it. */
    public static final int STATE_OPEN = 2;
    /** {@link #state}: already met. */
    public static final int STATE_MET = 3;
    /** Base of the code handed to the chamber waves for a show demand. */
    public static final int SHOW_CODE = 100;
    /**
     * Key of the compound under the player's persisted data that holds all demand progress; data()
     * discards it whenever its stamped universe differs from the one asked for.
     */
    private static final String ROOT = "cysator_demand";

    /** The sort of demand. */
    public enum Kind {
        OFFER, KINDS, BOUT, SHOW, RUN
    }

    /** The last entry of {@link GodChamberWaves#ENEMIES}. */
    private static final int MIXED = GodChamberWaves.ENEMIES.size() - 1;

    /**
     * item is a registry id string such as "minecraft:iron_ingot"; count is the total that must be
     * delivered, summed over as many acts as it takes.
     */
    public record Want(String item, int count) {
    }

    /** One demand. Its texts are translation keys. */
    public record Demand(int universe, Kind kind, List<Want> wants, String sort, int kinds, int each,
                         List<String> foes, boolean streak, int waves, int perWave, int powerPct, int enemy,
                         int seconds) {
        /**
         * The target that progress() is measured against: universe 3 needs 24+16+16+8 = 64 steps,
         * universe 2 needs its 6 kinds, a bout needs one win per foe, and SHOW and RUN are a
         * single all-or-nothing step.
         */
        public int steps() {
            return switch (kind) {
                case OFFER -> wants.stream().mapToInt(Want::count).sum();
                case KINDS -> kinds;
                case BOUT -> foes.size();
                case RUN, SHOW -> 1;
            };
        }

        public Component name() {
            return Component.m_237115_("demand.cysator." + universe + ".name");
        }

        /** What must be done, in the words of the one asking for it. */
        public Component ask() {
            // For OFFER, wanted() gets a null progress tag, so the ask lists the full counts of
            // every item whose id resolves in the registry.
            String p = "demand.cysator." + universe + ".ask";
            return switch (kind) {
                case OFFER -> Component.m_237110_(p, wanted(this, null));
                case KINDS -> Component.m_237110_(p, kinds, each);
                case BOUT -> Component.m_237110_(p, foes.size());
                case SHOW -> Component.m_237110_(p, waves, perWave);
                case RUN -> Component.m_237110_(p, seconds);
            };
        }

        /** What to do to get the demand underway. */
        public Component action() {
            return Component.m_237115_("demand.cysator." + universe + ".action");
        }

        /** The God's line for when the demand has been met. */
        public Component done() {
            return Component.m_237115_("demand.cysator." + universe + ".done");
        }

        /** Whether the demand is carried out away from the screen. */
        public boolean leavesScreen() {
            // True for the three kinds that move the player into a spar, the chamber or the
            // sanctuary course; OFFER and KINDS are settled at once from the inventory.
            return kind == Kind.BOUT || kind == Kind.SHOW || kind == Kind.RUN;
        }
    }

    /**
     * Indexed directly by universe number; slots 0 and 7 are never filled and stay null, so
     * entry() yields null for those universes.
     */
    private static final Demand[] TABLE = new Demand[13];

    /**
     * Each of these helpers fills its universe's slot, with the fields its kind does not use set
     * to zero, empty or false; a second call for the same universe would replace the first.
     */
    private static void offer(int universe, Want... wants) {
        TABLE[universe] = new Demand(universe, Kind.OFFER, List.of(wants), "", 0, 0, List.of(), false, 0, 0, 0, 0, 0);
    }

    private static void kinds(int universe, String sort, int kinds, int each) {
        TABLE[universe] = new Demand(universe, Kind.KINDS, List.of(), sort, kinds, each, List.of(), false, 0, 0, 0, 0, 0);
    }

    private static void bout(int universe, boolean streak, String... foes) {
        TABLE[universe] = new Demand(universe, Kind.BOUT, List.of(), "", 0, 0, List.of(foes), streak, 0, 0, 0, 0, 0);
    }

    private static void show(int universe, int waves, int perWave, int powerPct, int enemy) {
        TABLE[universe] = new Demand(universe, Kind.SHOW, List.of(), "", 0, 0, List.of(), false, waves, perWave, powerPct, enemy, 0);
    }

    private static void run(int universe, int seconds) {
        TABLE[universe] = new Demand(universe, Kind.RUN, List.of(), "", 0, 0, List.of(), false, 0, 0, 0, 0, seconds);
    }

    static {
        // Universe 1 fights the angel first and then the god; universe 4's pair of god bouts must
        // be won in a row; universe 9's show uses enemy 1 at full power; universe 11's uses the
        // last enemy entry at 75 percent.
        bout(1, false, "angel", "god");
        kinds(2, "flowers", 6, 3);
        offer(3, new Want("minecraft:iron_ingot", 24), new Want("minecraft:copper_ingot", 16),
                new Want("minecraft:redstone", 16), new Want("minecraft:gold_ingot", 8));
        bout(4, true, "god", "god");
        offer(5, new Want("minecraft:clock", 1), new Want("minecraft:compass", 1), new Want("minecraft:spyglass", 1));
        kinds(6, "food", 5, 4);
        run(8, 30);
        show(9, 4, 3, 100, 1);
        bout(10, false, "god", "god");
        show(11, 3, 5, 75, MIXED);
        offer(12, new Want("minecraft:cod", 8), new Want("minecraft:salmon", 8), new Want("minecraft:tropical_fish", 4),
                new Want("minecraft:pufferfish", 2));
    }

    /** Gets the demand for the universe, if the domain is ours. */
    public static Demand entry(int universe) {
        // Ignores the config switches, so setMet() can still write a flag while demands are turned
        // off; of() adds those switches on top.
        return Domains.ours(universe) ? TABLE[universe] : null;
    }

    /** The demand for the universe, if demands and destroyer domains are enabled. */
    public static Demand of(int universe) {
        return enabled() && DestroyerDomains.enabled() ? entry(universe) : null;
    }

    // === Bouts ====

    /** A bout that has been granted and has not yet ended. {@code startedAt} is the level's game time. */
    private record Bout(int universe, String fighter, long startedAt) {
    }

    /**
     * Concurrent map keyed by player UUID, holding at most one granted bout per player; a new bout
     * replaces the old entry.
     */
    private static final Map<UUID, Bout> BOUTS = new ConcurrentHashMap<>();

    public static boolean enabled() {
        return SparkingServerConfig.godsDemands();
    }

    public static boolean running(ServerPlayer player) {
        // True while the player has a timed run in RUNS, from run() until it is made, runs out or
        // is dropped.
        return RUNS.containsKey(player.m_20148_());
    }

    private static CompoundTag data(Player player, int universe) {
        // getCompound yields a detached empty tag when the key is absent, and getInt reads a
        // missing "universe" as 0, so a player with no saved progress gets an empty compound here.
        CompoundTag root = player.getPersistentData().m_128469_(Player.PERSISTED_NBT_TAG).m_128469_(ROOT);
        // Progress saved for another universe does not count.
        return root.m_128451_("universe") == universe ? root : new CompoundTag();
    }

    private static void save(Player player, int universe, CompoundTag sub) {
        // Stamps the universe so data() will accept this compound later; writing it replaces
        // whatever was stored, including another universe's progress.
        sub.m_128405_("universe", universe);
        CompoundTag persisted = player.getPersistentData().m_128469_(Player.PERSISTED_NBT_TAG);
        persisted.m_128365_(ROOT, sub);
        // The persisted compound is put back because it may have been newly made, and so detached,
        // when the player had none yet.
        player.getPersistentData().m_128365_(Player.PERSISTED_NBT_TAG, persisted);
    }

    /** Clears the player's demand progress and any bout or run under way. */
    public static void reset(ServerPlayer player) {
        // Only touches the persisted data when demand progress exists, then forgets any bout or
        // run so none can finish after the reset.
        CompoundTag persisted = player.getPersistentData().m_128469_(Player.PERSISTED_NBT_TAG);
        if (persisted.m_128441_(ROOT)) {
            persisted.m_128473_(ROOT);
            player.getPersistentData().m_128365_(Player.PERSISTED_NBT_TAG, persisted);
        }
        BOUTS.remove(player.m_20148_());
        RUNS.remove(player.m_20148_());
    }

    /** Whether this candidate has already met this demand, or there is none. */
    public static boolean met(ServerPlayer player, int universe) {
        // A universe with no active demand counts as met, so callers never block on a demand that
        // does not exist.
        return of(universe) == null || data(player, universe).m_128471_("met");
    }

    /** Sets the met flag, dropping any other progress. */
    public static void setMet(ServerPlayer player, int universe, boolean met) {
        // Writes a fresh compound with only the flag, so delivered items, wins and the pending
        // mark are lost; clearing BOUTS and RUNS stops an attempt already under way from
        // completing afterwards.
        if (entry(universe) == null) return;
        CompoundTag sub = new CompoundTag();
        sub.m_128379_("met", met);
        save(player, universe, sub);
        BOUTS.remove(player.m_20148_());
        RUNS.remove(player.m_20148_());
    }

    /** Steps already taken (e.g., items delivered x per-item). Saturates at the demand's maximum. */
    public static int progress(ServerPlayer player, Demand demand) {
        // Once met, every kind reports its full step count. Before that, SHOW and RUN report 0
        // because they have no partial progress.
        CompoundTag sub = data(player, demand.universe());
        if (sub.m_128471_("met")) return demand.steps();
        return switch (demand.kind()) {
            case OFFER -> {
                int done = 0;
                CompoundTag given = sub.m_128469_("given");
                for (Want want : demand.wants()) {
                    // Each item is capped at its own count. A stored 30 iron against 24 wanted
                    // adds 24, so a surplus of one item never makes up for another.
                    done += Math.min(want.count(), given.m_128451_(want.item()));
                }
                yield done;
            }
            // KINDS progress is the number of distinct item ids recorded under "given", capped at
            // the demanded number of kinds.
            case KINDS -> Math.min(demand.kinds(), sub.m_128469_("given").m_128440_());
            case BOUT -> Math.min(demand.foes().size(), sub.m_128451_("wins"));
            case SHOW, RUN -> 0;
        };
    }

    /**
     * The demand's state for this player, based on their universe and rank.
     */
    public static int state(ServerPlayer player, int universe) {
        // The order matters. An apprentice or destroyer of this universe is met whatever the NBT
        // holds. A candidate here sees OPEN or MET by the flag. Everyone else, including
        // candidates of other universes, sees PREVIEW.
        Demand demand = of(universe);
        if (demand == null) return STATE_NONE;
        DestroyerRank rank = DestroyerDomains.rank(player);
        int myUniverse = DestroyerDomains.universeOf(player);
        if (myUniverse == universe
                && (rank == DestroyerRank.APPRENTICE || rank == DestroyerRank.DESTROYER)) {
            return STATE_MET;
        }
        if (myUniverse == universe && rank == DestroyerRank.CANDIDATE) {
            return data(player, universe).m_128471_("met") ? STATE_MET : STATE_OPEN;
        }
        return STATE_PREVIEW;
    }

    /** The line telling how far the demand has come. */
    public static Component progressLine(ServerPlayer player, Demand demand) {
        // The kind's lower-case name picks the key, so an offer with 12 of 64 delivered uses
        // "demand.cysator.progress.offer" with 12 and 64; RUN and SHOW show their time limit or
        // wave count instead.
        String kind = demand.kind().name().toLowerCase(Locale.ROOT);
        if (demand.kind() == Kind.RUN) {
            return Component.m_237110_("demand.cysator.progress.run", demand.seconds());
        }
        if (demand.kind() == Kind.SHOW) {
            return Component.m_237110_("demand.cysator.progress.show", demand.waves());
        }
        return Component.m_237110_("demand.cysator.progress." + kind,
                progress(player, demand), demand.steps());
    }

    // === Acts =====

    private static Item item(String id) {
        // Returns null when the id cannot be parsed or is not a registered item; callers treat
        // null as "no such item".
        ResourceLocation key = ResourceLocation.m_135820_(id);
        return key != null && ForgeRegistries.ITEMS.containsKey(key) ? ForgeRegistries.ITEMS.getValue(key) : null;
    }

    /** Whether this stack belongs to the demanded sort. Food follows the real {@link FoodProperties}. */
    public static boolean ofSort(String sort, ItemStack stack, ServerPlayer player) {
        if (stack.m_41619_()) return false;
        // Flowers are any stack carrying either of the two flower item tags.
        if ("flowers".equals(sort)) return stack.m_204117_(ItemTags.f_13145_) || stack.m_204117_(ItemTags.f_13148_);
        if ("food".equals(sort)) {
            // Food is judged by the stack's own properties for this player; a stack with no food
            // properties or less than 1 nutrition never counts.
            FoodProperties food = stack.getFoodProperties(player);
            // Only food that feeds and carries no harmful effect counts.
            if (food == null || food.m_38744_() < 1) return false;
            for (Pair<MobEffectInstance, Float> effect : food.m_38749_()) {
                // One failing effect is enough to reject the whole stack; entries whose effect
                // instance is null are skipped.
                if (effect.getFirst() != null && !effect.getFirst().m_19544_().m_19486_()) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    private static int carried(ServerPlayer player, Item item) {
        int total = 0;
        // Sums only the main inventory list, so armour and offhand stacks are neither counted here
        // nor taken by take().
        for (ItemStack stack : player.m_150109_().f_35974_) {
            if (stack.m_150930_(item)) total += stack.m_41613_();
        }
        return total;
    }

    /** Removes up to {@code count} of the item from the main inventory. */
    private static void take(ServerPlayer player, Item item, int count) {
        int need = count;
        for (ItemStack reach : player.m_150109_().f_35974_) {
            if (need <= 0) break;
            if (!reach.m_150930_(item)) continue;
            // Shrinks stacks in list order until the count is met; if fewer are present, it takes
            // what there is and stops quietly.
            int eat = Math.min(need, reach.m_41613_());
            reach.m_41774_(eat);
            need -= eat;
        }
        // Marks the inventory changed and pushes the menu's changes so the client sees the removed
        // items at once.
        player.m_150109_().m_6596_();
        player.f_36095_.m_38946_();
    }

    private static MutableComponent wanted(Demand demand, CompoundTag given) {
        MutableComponent line = Component.m_237119_();
        boolean first = true;
        for (Want want : demand.wants()) {
            // With given null the full count is listed. Otherwise the remainder is listed: 24 iron
            // wanted with 20 given shows 4, and items with nothing left to bring, or whose id does
            // not resolve, are left out.
            int need = want.count() - (given == null ? 0 : given.m_128451_(want.item()));
            Item it = item(want.item());
            if (need <= 0 || it == null) continue;
            // Parts after the first are joined with ", ", so the result is one flat line even when
            // several items remain.
            if (!first) line.m_130946_(", ");
            first = false;
            line.m_7220_(Component.m_237110_("demand.cysator.so_many",
                    need, new ItemStack(it).m_41786_()));
        }
        return line;
    }

    private static Component line(String key, Object... args) {
        return Component.m_237110_("demand.cysator." + key, args);
    }

    /**
     * Works on the demand of the domain at hand, or answers why the player cannot.
     */
    public static void act(ServerPlayer player, Domains.Domain here, int sourceEntityId) {
        // Checks run in a set order: no demand, already met, not this universe's candidate. Only
        // an OPEN state reaches the switch by kind.
        int universe = here.universe();
        Demand demand = of(universe);
        if (demand == null) {
            DestroyerDomains.answer(player, universe, sourceEntityId, line("refuse.none", here.god().display()));
            return;
        }
        int state = state(player, universe);
        if (state == STATE_MET) {
            DestroyerDomains.answer(player, universe, sourceEntityId, line("refuse.met", here.god().display()));
            return;
        }
        if (state != STATE_OPEN) {
            DestroyerDomains.answer(player, universe, sourceEntityId,
                    line("refuse.not_candidate", here.god().display()));
            return;
        }
        switch (demand.kind()) {
            case OFFER -> offer(player, here, demand, sourceEntityId);
            case KINDS -> offerKinds(player, here, demand, sourceEntityId);
            case BOUT -> bout(player, here, demand, sourceEntityId);
            case SHOW -> show(player, here, demand, sourceEntityId);
            case RUN -> run(player, here, demand, sourceEntityId);
        }
    }

    private static void offer(ServerPlayer player, Domains.Domain here, Demand demand, int sourceEntityId) {
        int universe = demand.universe();
        CompoundTag sub = data(player, universe);
        CompoundTag given = sub.m_128469_("given");
        // delivered counts only what this act took, to choose between the "brought" and "nothing"
        // replies below.
        int delivered = 0;
        for (Want want : demand.wants()) {
            Item it = item(want.item());
            int need = want.count() - given.m_128451_(want.item());
            // An item that does not exist counts as already given.
            if (it == null) {
                // A demanded id that does not resolve is marked as fully given, so the demand can
                // still be completed.
                given.m_128405_(want.item(), want.count());
                continue;
            }
            // Takes the lesser of what is still owed and what is carried: 24 iron wanted, 10
            // already given and 20 carried takes 14.
            int have = Math.min(need, carried(player, it));
            if (have > 0) {
                take(player, it, have);
                given.m_128405_(want.item(), given.m_128451_(want.item()) + have);
                delivered += have;
            }
        }
        sub.m_128365_("given", given);
        // Progress is saved before checking completion, so a partial delivery is kept even though
        // the reply comes after.
        save(player, universe, sub);
        // progress() re-reads the saved data, so completion is judged on the stored counts rather
        // than on this act's deliveries alone.
        if (progress(player, demand) >= demand.steps()) {
            complete(player, here, demand, sourceEntityId);
        } else if (delivered > 0) {
            DestroyerDomains.answer(player, universe, sourceEntityId,
                    line("msg.brought", here.god().display(), wanted(demand, given)));
        } else {
            DestroyerDomains.answer(player, universe, sourceEntityId,
                    line("refuse.nothing", here.god().display(), wanted(demand, given)));
        }
    }

    private static void offerKinds(ServerPlayer player, Domains.Domain here, Demand demand, int sourceEntityId) {
        int universe = demand.universe();
        CompoundTag sub = data(player, universe);
        CompoundTag given = sub.m_128469_("given");
        // Counts are merged per item across stacks, so two stacks of 2 meet an "each" of 4.
        // LinkedHashMap keeps inventory order, which decides which kinds are taken first.
        Map<Item, Integer> owned = new LinkedHashMap<>();
        for (ItemStack stack : player.m_150109_().f_35974_) {
            if (ofSort(demand.sort(), stack, player)) {
                owned.merge(stack.m_41720_(), stack.m_41613_(), Integer::sum);
            }
        }
        int added = 0;
        for (Map.Entry<Item, Integer> entry : owned.entrySet()) {
            // Stops once enough kinds are recorded, so surplus kinds in the inventory are not
            // consumed.
            if (given.m_128440_() >= demand.kinds()) break;
            ResourceLocation id = ForgeRegistries.ITEMS.getKey(entry.getKey());
            // Skips a kind already given in an earlier act, or one held in fewer than "each": 3
            // bread against an each of 4 is left untouched.
            if (id == null || given.m_128441_(id.toString()) || entry.getValue() < demand.each()) continue;
            take(player, entry.getKey(), demand.each());
            given.m_128405_(id.toString(), demand.each());
            added++;
        }
        sub.m_128365_("given", given);
        save(player, universe, sub);
        // Missing is worked out from all kinds given so far, not just this act's: 6 wanted with 4
        // recorded leaves 2.
        int missing = demand.kinds() - given.m_128440_();
        if (missing <= 0) {
            complete(player, here, demand, sourceEntityId);
        } else if (added > 0) {
            DestroyerDomains.answer(player, universe, sourceEntityId,
                    line("msg.kinds", here.god().display(), added, missing, demand.each()));
        } else {
            DestroyerDomains.answer(player, universe, sourceEntityId,
                    line("refuse.no_kinds", here.god().display(), missing, demand.each()));
        }
    }

    private static void bout(ServerPlayer player, Domains.Domain here, Demand demand, int sourceEntityId) {
        int universe = demand.universe();
        if (DestroyerDomains.occupied(player)) {
            DestroyerDomains.answer(player, universe, sourceEntityId, Component.m_237115_("destroyer.cysator.refuse.busy"));
            return;
        }
        CompoundTag sub = data(player, universe);
        // The stored win count is the index of the next foe; a player who has never fought reads
        // 0.
        int won = sub.m_128451_("wins");
        // A bout left unfinished breaks a streak.
        if (demand.streak() && sub.m_128471_("pending") && won > 0) {
            won = 0;
            sub.m_128405_("wins", 0);
        }
        // The foe is the entry at the current win count, clamped to the last one; "angel" picks
        // the domain's angel and any other entry its god.
        Domains.Deity foe = "angel".equals(demand.foes().get(Math.min(won, demand.foes().size() - 1)))
                ? here.angel() : here.god();
        // start() answers with a refusal component, or null once the spar has begun.
        Component refusal = SparringService.start(player, "tournament_announcer",
                foe.fighter(), TournamentPower.EVEN);
        if (refusal != null) {
            // The data is saved even on refusal, so a streak reset made above still sticks.
            save(player, universe, sub);
            DestroyerDomains.answer(player, universe, sourceEntityId, refusal);
            return;
        }
        // Marked pending before the bout is recorded, so a spar that never reports victory counts
        // as unfinished at the next start.
        sub.m_128379_("pending", true);
        save(player, universe, sub);
        // The start time is the level's game time, which onSparVictory compares against the
        // match's end time.
        BOUTS.put(player.m_20148_(), new Bout(universe, foe.fighter(), player.m_284548_().m_46467_()));
        DestroyerDomains.sendView(player, universe, null);
        // The bout number is one more than the wins so far, e.g. "bout 2 of 2" after one win.
        player.m_5661_(line("msg.bout", foe.display(), won + 1, demand.foes().size()), true);
    }

    /**
     * The spar has been won.
     *
     * @return {@code true} if the match was a bout started by a demand.
     */
    public static boolean onSparVictory(ServerPlayer player, SparringMatch match) {
        // The entry is removed first, so every reported victory consumes the pending bout even
        // when it turns out not to match.
        Bout bout = BOUTS.remove(player.m_20148_());
        if (bout == null || match == null || !bout.fighter().equals(match.fighter())) {
            return false;
        }
        // The match must be the one started for this bout.
        if (Math.abs(match.endsAt() - 12000L - bout.startedAt()) > 40L) {
            return false;
        }
        int universe = bout.universe();
        Demand demand = of(universe);
        Domains.Domain here = Domains.of(universe);
        if (demand == null || demand.kind() != Kind.BOUT || state(player, universe) != STATE_OPEN) {
            // Returns true because the match was this bout, even though a disabled demand or
            // changed state means it earns nothing.
            return true; // consumed, just not ours to reward anymore
        }
        CompoundTag sub = data(player, universe);
        // The win is counted and pending cleared together, so a finished bout never resets a
        // streak.
        int won = sub.m_128451_("wins") + 1;
        sub.m_128405_("wins", won);
        sub.m_128379_("pending", false);
        save(player, universe, sub);
        if (won >= demand.foes().size()) {
            complete(player, here, demand, -1);
        } else {
            DestroyerDomains.celebrate(player);
            // The last number packs wins and total together, so the first of two wins sends 102.
            UltraNetwork.toPlayer(player, new DomainPlateS2CPacket(universe,
                    16, won * 100 + demand.foes().size()));
            DestroyerDomains.sendView(player, universe, null);
        }
        return true;
    }

    private static void show(ServerPlayer player, Domains.Domain here, Demand demand, int sourceEntityId) {
        int universe = demand.universe();
        // The player must stand at this universe's sanctuary site, no waves may be running and the
        // player must not be busy; each failure gets its own reply.
        if (Sanctuaries.siteOf(player) != universe) {
            DestroyerDomains.answer(player, universe, sourceEntityId,
                    Component.m_237110_("destroyer.cysator.refuse.far", here.god().display()));
            return;
        }
        if (GodChamberWaves.running(player)) {
            DestroyerDomains.answer(player, universe, sourceEntityId,
                    Component.m_237115_("message.cysator.god_chamber.waves_running"));
            return;
        }
        if (DestroyerDomains.occupied(player)) {
            DestroyerDomains.answer(player, universe, sourceEntityId, Component.m_237115_("destroyer.cysator.refuse.busy"));
            return;
        }
        // Puts the player in the ring before the waves begin.
        Vec3 spot = Sanctuaries.place(universe, SanctuaryBuilder.spots(universe).ring());
        // Teleports to the ring spot 0.1 blocks up, keeping the yaw and levelling the pitch, then
        // zeroes velocity and fall distance so no momentum or fall damage carries over.
        player.m_8999_(player.m_284548_(), spot.f_82479_, spot.f_82480_ + 0.1, spot.f_82481_, player.m_146908_(), 0f);
        player.m_20256_(Vec3.f_82478_);
        player.f_19789_ = 0f;
        DestroyerDomains.sendView(player, universe, null);
        // The code passed on is SHOW_CODE plus the universe, e.g. 109 for universe 9.
        GodChamberWaves.start(player, new GodChamberWaves.Config(
                false, demand.perWave(), demand.waves(), demand.enemy(), demand.powerPct(),
                SHOW_CODE + universe));
    }

    /**
     * Completes a show demand once its waves have been cleared.
     */
    public static void showCleared(ServerPlayer player, int universe) {
        // Guards against the demand being switched off, the domain being missing, or the player's
        // state having moved on while the waves ran; in those cases the clear earns nothing.
        Demand demand = of(universe);
        Domains.Domain here = Domains.of(universe);
        if (demand == null || here == null || demand.kind() != Kind.SHOW
                || state(player, universe) != STATE_OPEN) {
            return;
        }
        complete(player, here, demand, -1);
    }

    // === The Run ===


    private static final Map<UUID, Run> RUNS = new HashMap<>();

    /**
     * next runs from 0 to the course length; startedAt is the server tick count.
     */
    private static final class Run {
        final int universe;
        final long startedAt;
        int next; // index of the spot the player must reach next

        Run(int universe, long startedAt) {
            this.universe = universe;
            this.startedAt = startedAt;
        }
    }

    /** The route, built from the sanctuary's own spots. */
    private static Vec3[] course(int universe) {
        // Rebuilt on every call from the sanctuary's spots: arrival, then the ring, then a point 3
        // blocks along +z from the god's spot.
        SanctuaryBuilder.Spots spots = SanctuaryBuilder.spots(universe);
        return new Vec3[]{
                Sanctuaries.place(universe, spots.arrival()),
                Sanctuaries.place(universe, spots.ring()),
                Sanctuaries.place(universe, spots.god()).m_82520_(0.0, 0.0, 3.0)
        };
    }

    private static Component leg(int next, Domains.Domain here) {
        // Names the leg by the index of the spot still to reach; any index past 1 means the last
        // leg back to the god.
        return next == 0 ? line("run.terrace")
                : next == 1 ? line("run.ring")
                : line("run.back", here.god().display());
    }

    private static void run(ServerPlayer player, Domains.Domain here, Demand demand, int sourceEntityId) {
        int universe = demand.universe();
        // All three conditions, including being away from the site, share the single "busy"
        // refusal.
        if (Sanctuaries.siteOf(player) != universe || DestroyerDomains.occupied(player)
                || GodChamberWaves.running(player)) {
            DestroyerDomains.answer(player, universe, sourceEntityId, Component.m_237115_("destroyer.cysator.refuse.busy"));
            return;
        }
        // The start time uses the server's tick count, the same clock onServerTick reads, not the
        // level game time the bouts use.
        RUNS.put(player.m_20148_(), new Run(universe, player.f_8924_.m_129921_()));
        DestroyerDomains.sendView(player, universe, null);
        player.m_5661_(line("run.go", leg(0, here), demand.seconds()), true);
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs once per server tick, at the end phase, and skips all work when no run is active.
        if (event.phase != TickEvent.Phase.END || RUNS.isEmpty()) return;
        MinecraftServer server = event.getServer();
        long now = server.m_129921_();
        // Iterates a copy of the keys because entries are removed inside the loop.
        for (UUID id : new ArrayList<>(RUNS.keySet())) {
            Run run = RUNS.get(id);
            ServerPlayer player = server.m_6846_().m_11259_(id);
            Demand demand = of(run.universe);
            Domains.Domain here = Domains.of(run.universe);
            // A run is dropped without a message if the player is offline or dead, the demand is
            // gone, or the player has left that universe's site.
            if (player == null || !player.m_6084_() || demand == null || Sanctuaries.siteOf(player) != run.universe) {
                RUNS.remove(id);
                continue;
            }
            long elapsed = now - run.startedAt;
            // The limit is in ticks at 20 per second: a 30-second run allows 600.
            long limit = demand.seconds() * 20L;
            Vec3[] course = course(run.universe);
            Vec3 goal = course[run.next];
            // Reached: within 5 blocks horizontally and 8 vertically.
            double dx = player.m_20185_() - goal.f_82479_;
            double dz = player.m_20189_() - goal.f_82481_;
            // Reaching means a squared horizontal distance of at most 25 (5 blocks) and at most 8
            // blocks of height; at most one spot is passed per tick.
            if (dx * dx + dz * dz <= 25 && Math.abs(player.m_20186_() - goal.f_82480_) <= 8) {
                run.next++;
                if (run.next >= course.length) {
                    RUNS.remove(id);
                    // The time is shown to one decimal: 437 ticks reads "21.9".
                    player.m_5661_(line("run.made", String.format(Locale.ROOT, "%.1f", elapsed / 20.0)), true);
                    complete(player, here, demand, -1);
                    continue;
                }
                goal = course[run.next];
            }
            // The reach check runs first, so arriving on the very tick the time runs out still
            // counts.
            if (elapsed > limit) {
                RUNS.remove(id);
                player.m_5661_(line("run.slow", here.god().display()), true);
                continue;
            }
            // Every 10 ticks a column of particles marks the next spot 7 blocks above it, and the
            // action bar shows the seconds left rounded up: 581 ticks left gives (581+19)/20 = 30.
            if (elapsed % 10 == 0) {
                player.m_284548_().m_8624_(
                        player, ParticleTypes.f_123810_, true, goal.f_82479_, goal.f_82480_ + 7, goal.f_82481_, 28, 0.2, 6, 0.2, 0);
                player.m_5661_(line("run.to", leg(run.next, here), (limit - elapsed + 19) / 20), true);
            }
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        BOUTS.clear();
        RUNS.clear();
    }

    private static void complete(ServerPlayer player, Domains.Domain here, Demand demand, int sourceEntityId) {
        int universe = demand.universe();
        // A fresh compound holding only the met flag replaces all progress for the universe.
        CompoundTag sub = new CompoundTag();
        sub.m_128379_("met", true);
        save(player, universe, sub);
        BOUTS.remove(player.m_20148_());
        RUNS.remove(player.m_20148_());
        DestroyerDomains.celebrate(player);
        UltraNetwork.toPlayer(player, new DomainPlateS2CPacket(universe,
                17, 0));
        CysaTor.LOGGER.info("[Destroyer] {} met the demand of {} (Universe {}).",
                player.m_36316_().getName(), here.god().name(), universe);
        // A source entity of -1 comes from the bout, show and run paths, where nothing is being
        // spoken to; the done line then goes into a refreshed view and the domain state is synced
        // instead.
        if (sourceEntityId >= 0) {
            DestroyerDomains.answer(player, universe, sourceEntityId, demand.done());
        } else {
            DestroyerDomains.sendView(player, universe, demand.done());
            DomainState.sync(player);
        }
    }
}
