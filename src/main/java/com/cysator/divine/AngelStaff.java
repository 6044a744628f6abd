/*
 * Serves Angel Staff requests on the server and builds the staff view that the client shows. act
 * drops requests that come too fast or arrive without a working staff in hand, then maps the
 * action to a Function and hands it to use. use checks the tier from AngelStaffAccess and the busy
 * state, then dispatches to the staff helpers or to the local heal and restore. Every answer goes
 * back through reply, which rebuilds the view and sends it as a packet, or falls back to the
 * action bar once the staff is no longer held. The Function table is the one source of tier, Ki
 * percent, cooldown and cooldown key for both the view and the handlers.
 */
package com.cysator.divine;

import com.butterjaffa.noeabosses.CanonicalSolarSystem;
import com.butterjaffa.noeabosses.DeepSpaceEvents;
import com.butterjaffa.noeabosses.DeepSpaceNetwork;
import com.butterjaffa.noeabosses.DeepSpaceSavedData;
import com.butterjaffa.noeabosses.DeepSpaceTravel;
import com.cysator.angelpath.AngelPath;
import com.cysator.angelpath.AngelPathStage;
import com.cysator.angelpath.Lessons;
import com.cysator.divine.staff.Outcome;
import com.cysator.divine.staff.StaffDoOver;
import com.cysator.divine.staff.StaffKeeping;
import com.cysator.divine.staff.StaffPassage;
import com.cysator.divine.staff.StaffRules;
import com.cysator.divine.staff.StaffSight;
import com.cysator.divine.staff.StaffStillness;
import com.cysator.divine.staff.StaffWard;
import com.cysator.divine.staff.StaffWord;
import com.cysator.multiverse.Multiverse;
import com.cysator.multiverse.MultiverseService;
import com.cysator.multiverse.NoeaPlanets;
import com.cysator.net.AngelStaffViewS2CPacket;
import com.cysator.net.StaffView;
import com.cysator.race.AngelRace;
import com.dragonminez.common.stats.StatsData;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.ItemStack;

/**
 * Server side of the Angel Staff: the function table, the staff view sent to the client and the
 * dispatching of staff requests. What the staff can do follows the player's tier
 * ({@link AngelStaffAccess#tier}); nothing works unless a working staff is held.
 */
public final class AngelStaff {

    private AngelStaff() {}

    /** Tier from which healing also reaches nearby players. */
    public static final int HEAL_ALLIES_TIER = 3;
    /** Tier from which healing is a full heal. */
    public static final int HEAL_FULL_TIER = 7;
    /** Tier that may restore planets of any tier. */
    public static final int RESTORE_ANY_TIER = 6;

    /** Highest planet tier that can be restored below {@link #RESTORE_ANY_TIER}. */
    public static final int RESTORE_TIER_LIMIT = 6;

    private static final int MAX_TIER = HEAL_FULL_TIER;
    /** Share of max health restored by a normal heal. */
    public static final float HEAL_FRACTION = 0.35F;

    /**
     * Every staff function with its required tier, its Ki cost in percent, its cooldown in ticks
     * and its cooldown key (empty when it has none).
     */
    public enum Function {
        /**
         * Example row: Insight needs tier 0, so anyone holding a working staff has it. Its 5
         * percent reads back as cost() 0.05, and its 600-tick cooldown is stored under the key
         * sight.
         */
        INSIGHT("insight", 0, 5, 600, "sight"),
        PASSAGE("passage", 1, 10, 400, "passage"),
        /**
         * An empty cooldown key makes view() skip the cooldown lookup, so this row always reports
         * 0 ticks left.
         */
        KEEPING("keeping", 1, 0, 0, ""),
        HEALING("healing", 2, 15, 1200, "heal"),
        WARD("ward", 2, 20, 1800, "ward"),
        STILLNESS("stillness", 3, 15, 900, "still"),
        WORD("word", 3, 5, 400, "word"),
        UNIVERSE("universe", 4, 0, 0, ""),
        /**
         * Restoration has no cooldown key, so its 50 percent Ki price is its only limit, and
         * restore() charges it only after the planet came back.
         */
        RESTORATION("restoration", 5, 50, 0, ""),
        REWIND("rewind", 6, 25, 12000, "rewind"); // 10 minutes

        private final String id;
        private final int tier, costPct, cooldown;
        private final String cooldownKey;

        Function(String id, int tier, int costPct, int cooldown, String cooldownKey) {
            this.id = id; this.tier = tier; this.costPct = costPct;
            this.cooldown = cooldown; this.cooldownKey = cooldownKey;
        }

        public String id() { return id; }
        public int tier() { return tier; }
        public int costPct() { return costPct; }
        /**
         * Turns the integer percent into the fraction that StaffRules.pay and canPay take; for
         * example, Healing's 15 becomes 0.15.
         */
        public float cost() { return costPct / 100f; }
        public int cooldown() { return cooldown; }
        public String cooldownKey() { return cooldownKey; }
        /**
         * Linear, case-sensitive search over the constants that returns null for an unknown id;
         * act() drops such a request without replying.
         */
        public static Function byId(String id) {
            for (Function f : values()) if (f.id.equals(id)) return f;
            return null;
        }
    }

    /** Healing and restoration prices, taken from the function table. */
    public static final float HEAL_KI_COST = Function.HEALING.cost();
    public static final int HEAL_RADIUS = 10;

    public static final float RESTORE_KI_COST = Function.RESTORATION.cost();
    /**
     * Healing below the full-heal tier uses the table's 1200 ticks; heal() picks between this and
     * the shorter full-heal value.
     */
    private static final int HEAL_COOLDOWN = Function.HEALING.cooldown();
    /**
     * Cooldown of the full heal at HEAL_FULL_TIER, which is shorter than the table value of 1200
     * ticks.
     */
    private static final int HEAL_COOLDOWN_FULL = 900;
    public static final int REWIND_COOLDOWN = Function.REWIND.cooldown();

    // ── Staff view ───────────────────────────────────────────────────────────────────────

    // Translation keys of the angel forms, indexed by tier; angels see them as an alternative
    // requirement next to the path stage.
    private static final String[] FORM_KEYS = {
            "",
            "race.dragonminez.angel.form.angelforms.haloawakening",
            "race.dragonminez.angel.form.angelforms.attendant",
            "race.dragonminez.angel.form.angelforms.celestialguide",
            "race.dragonminez.angel.form.godforms.highangel",
            "race.dragonminez.angel.form.godforms.autonomousgrace",
            "race.dragonminez.angel.form.godforms.grandradiance"
    };

    /** Minimum interval between two staff requests of one player, in milliseconds. */
    private static final long REQUEST_GAP_MS = 150L;
    /**
     * Last request time in milliseconds, keyed by player UUID. Each request overwrites its entry,
     * and the map is concurrent because it is shared by all players.
     */
    private static final java.util.Map<java.util.UUID, Long> LAST_REQUEST = new java.util.concurrent.ConcurrentHashMap<>();

    /** Whether the player holds a working staff (see {@link AngelStaffBond}) in either hand.
     *  Every staff action requires this. */
    public static boolean holdsStaff(ServerPlayer player) {
        // The main hand is checked first, but either hand suffices. A staff whose bond check fails
        // counts as not held.
        return working(player, player.m_21205_()) || working(player, player.m_21206_());
    }

    private static boolean working(ServerPlayer player, ItemStack stack) {
        // isStaff runs first, so the bond check is only made for staff items.
        return AngelStaffBond.isStaff(stack) && AngelStaffBond.check(player, stack) == AngelStaffBond.Check.OK;
    }

    /**
     * The requirement text for a tier: the path stage, for angels also the matching form.
     * Null for tier 0 and below.
     */
    public static Component requirement(ServerPlayer player, int tier) {
        // No function has a negative tier, and a tier-0 function is never locked, so callers only
        // ask for tiers of 1 and up.
        if (tier <= 0) return null;
        Component stage = Component.m_237110_("gui.cysator.angel_staff.req_stage",
                tier, AngelPathStage.of(tier).title());
        // FORM_KEYS holds seven entries with index 0 empty, so angels get the form alternative for
        // tiers 1 to 6; any higher tier shows only the stage text.
        if (AngelRace.is(player) && tier < FORM_KEYS.length) {
            return Component.m_237110_("gui.cysator.angel_staff.req_stage_or_form",
                    stage, Component.m_237115_(FORM_KEYS[tier]));
        }
        return stage;
    }

    /** Opens the staff view. */
    public static void open(ServerPlayer player) { sendView(player, "", null); }

    /** Sends a full (opened) staff view, if the staff is held. */
    public static void sendView(ServerPlayer player, String focus, Component message) {
        // Without a held staff nothing is sent, so the view never opens for a player who has let
        // go of the staff.
        if (!holdsStaff(player)) return;
        com.cysator.net.UltraNetwork.toPlayer(player,
                AngelStaffViewS2CPacket.of(view(player, true, focus, message)));
    }

    /** Reply to an action: refresh the view with the message; a refused action also plays the refusal
     *  effect and sound. Without the staff in hand, the message goes to the action bar. */
    public static void reply(ServerPlayer player, String focus, Component message, boolean done) {
        // The staff may have been dropped while the request was handled; the answer then skips the
        // view.
        if (!holdsStaff(player)) {
            // The true flag puts the message on the action bar instead of the chat.
            if (message != null) player.m_5661_(message, true);
            return;
        }
        com.cysator.net.UltraNetwork.toPlayer(player,
                AngelStaffViewS2CPacket.of(view(player, false, focus, message)));
        // Only refused actions get the refusal burst and sound; successful ones rely on each
        // handler's own effects.
        if (!done) {
            // effect 13: refusal
            StaffRules.show(player, StaffRules.fx(
                    13, player, null,
                    player.m_20185_(), player.m_20186_(), player.m_20189_(), 1f, 12));
            player.m_6330_(com.cysator.sound.UltraSounds.STAFF_REFUSE.get(),
                    SoundSource.PLAYERS, 0.8f, 1.0f);
        }
    }

    /**
     * The staff state for the client: always every function with its lock state, status and
     * cooldown; passage destinations, restorable planets and online players only when opening.
     */
    public static StaffView view(ServerPlayer player, boolean open, String focus, Component message) {
        // The tier is read once, and every row compares it with its function's required tier.
        int tier = AngelStaffAccess.tier(player);
        Component busy = StaffRules.busy(player);
        List<StaffView.Row> rows = new ArrayList<>();
        for (Function f : Function.values()) {
            boolean locked = tier < f.tier();
            // Insight stays usable while the staff is busy and while it cools down.
            boolean enabled = !locked;
            // Keyless functions skip the lookup and report 0. The total is fetched only while a
            // cooldown runs, so a ready row carries 0 left and 0 total.
            int left = f.cooldownKey().isEmpty() ? 0 : StaffRules.cooldownLeft(player, f.cooldownKey());
            int total = left > 0 ? StaffRules.cooldownTotal(player, f.cooldownKey()) : 0;
            Component status;
            // The checks run in a fixed order: locked beats busy, busy beats cooldown, and
            // cooldown beats the Rewind and Universe checks. Example: a tier 2 player whose Ward
            // has 300 ticks left sees a waiting row that is disabled, while Insight in the same
            // state stays enabled.
            if (locked) status = Component.m_237115_("gui.cysator.angel_staff.status_locked");
            else if (busy != null && f != Function.INSIGHT) { status = busy; enabled = false; }
            else if (left > 0) { status = StaffRules.waiting(left); enabled = f == Function.INSIGHT; }
            else if (f == Function.REWIND && TemporalRewind.secondsBack(player) < 0) {
                // Nothing recorded to rewind to yet.
                status = Component.m_237115_("gui.cysator.angel_staff.status_rewind_gathering");
                enabled = false;
            }
            else if (f == Function.UNIVERSE && !DeepSpaceTravel.hasUnlockedSpaceFlight(player)) {
                // Universe travel needs space flight to be unlocked.
                status = com.cysator.multiverse.SpaceAccess.refusal();
                enabled = false;
            }
            else {
                // Only Insight and Passage have a ready state of their own (watching, gathering);
                // all other rows that pass the checks simply say ready.
                status = switch (f) {
                    case INSIGHT -> StaffSight.watching(player)
                            ? Component.m_237115_("gui.cysator.angel_staff.status_watching")
                            : Component.m_237115_("gui.cysator.angel_staff.status_ready");
                    case PASSAGE -> StaffPassage.gathering(player)
                            ? Component.m_237115_("message.cysator.angel_staff.passage_gathering")
                            : Component.m_237115_("gui.cysator.angel_staff.status_ready");
                    default -> Component.m_237115_("gui.cysator.angel_staff.status_ready");
                };
            }
            // The requirement text is built only for locked rows. The row carries the Ki percent,
            // not the fraction, for display.
            rows.add(new StaffView.Row(f.id(), f.tier(), !locked, enabled,
                    locked ? requirement(player, f.tier()) : null,
                    status, left, total, f.costPct()));
        }
        // Passage destinations, only when opening.
        List<com.cysator.net.StaffView.Destination> pj = open && tier >= Function.PASSAGE.tier()
                ? StaffPassage.destinations(player, tier) : List.of();
        // Destroyed planets that can be restored, only when opening.
        List<com.cysator.multiverse.PlanetView> rest = open && tier >= Function.RESTORATION.tier()
                ? restorable(player, tier) : List.of();
        // Other online players, at most 64, only when opening.
        List<com.cysator.net.StaffView.Person> persons = List.of();
        // The people list is filled only when opening; refreshes after an action send an empty
        // list.
        if (open) {
            persons = new ArrayList<>();
            for (ServerPlayer other : player.f_8924_.m_6846_().m_11314_()) {
                // The cap uses continue, so after 64 entries the loop still walks the rest of the
                // server's players but adds none.
                if (other == player || persons.size() >= 64) continue;
                // The second flag is true when StaffSight finds no refusal for this pair of
                // players.
                persons.add(new com.cysator.net.StaffView.Person(other.m_36316_().getName(),
                        StaffSight.refusal(player, other) == null, StaffRules.sameParty(player, other),
                        StaffRules.worldName(other)));
            }
        }
        // The form tier falls back to 0 when the player has no DMZ stats.
        StatsData data = StaffRules.stats(player);
        return new StaffView(open, player.m_36316_().getName(), tier,
                AngelStaffAccess.pathStage(player), data == null ? 0 : AngelRace.formTier(data),
                AngelRace.is(player), AngelPath.teacher(player), Lessons.learnedMask(player),
                StaffKeeping.places(tier), rows, pj, rest, persons,
                TemporalRewind.secondsBack(player), TemporalRewind.distanceBack(player),
                focus == null ? "" : focus, message);
    }

    /** Every destroyed planet known in universes 1 to 12, with its restore refusal, if any. */
    private static List<com.cysator.multiverse.PlanetView> restorable(ServerPlayer player, int tier) {
        MinecraftServer server = player.f_8924_;
        DeepSpaceSavedData data = DeepSpaceSavedData.get(server.m_129783_());
        Multiverse multiverse = Multiverse.get(server);
        List<com.cysator.multiverse.PlanetView> out = new ArrayList<>();
        // Universes 1 to 12 are scanned, and only planets that the saved data marks as destroyed
        // are kept. Each one carries its refusal, so the client can show why a planet cannot be
        // chosen.
        for (int universe = 1; universe <= Multiverse.COUNT; universe++) {
            for (Multiverse.Planet planet : multiverse.known(universe)) {
                if (!data.isPlanetDestroyed(planet.id())) continue;
                out.add(NoeaPlanets.view(server, universe, planet, restoreRefusal(tier, planet)));
            }
        }
        return out;
    }

    /** Refuses planets above {@link #RESTORE_TIER_LIMIT} unless the tier reaches
     *  {@link #RESTORE_ANY_TIER}; null when the restore is allowed. */
    private static net.minecraft.network.chat.Component restoreRefusal(int tier, Multiverse.Planet planet) {
        // Example: tier 5 against a tier 7 planet is refused; tier 5 against a tier 6 planet
        // passes, since the limit itself is allowed; tier 6 passes any planet.
        if (tier >= RESTORE_ANY_TIER || planet.tier() <= RESTORE_TIER_LIMIT) return null;
        return net.minecraft.network.chat.Component.m_237110_(
                "message.cysator.angel_staff.restore_beyond", RESTORE_ANY_TIER, RESTORE_TIER_LIMIT);
    }

    // ── Dispatcher ───────────────────────────────────────────────────────────────────────────────

    /** A staff request. {@code action} is a {@link Function} id or one of {@code open} /
     *  {@code state} / {@code sanctuary} (Passage to the sanctuary). {@code key} is the function's
     *  choice; {@code target} is passed to Stillness and Restoration. */
    public static void act(ServerPlayer player, String action, String key, long target) {
        // Per-player rate limit: a request within REQUEST_GAP_MS of the previous one is dropped.
        // A clock that moved backwards does not block the staff.
        long now = System.currentTimeMillis();
        // put stores the new time before the check, so a dropped request also moves the window. A
        // client sending every 100 ms gets its first request through and all later ones dropped,
        // since each gap is only 100 ms.
        Long last = LAST_REQUEST.put(player.m_20148_(), now);
        // The now >= last test lets a request through when the clock went backwards, instead of
        // blocking it until the clock catches up.
        if (last != null && (now - last) < REQUEST_GAP_MS && now >= last) return;
        // The rate limit runs before the staff check, so requests made without a staff still renew
        // the timestamp.
        if (!holdsStaff(player)) return;
        if ("open".equals(action)) { open(player); return; }
        if ("state".equals(action)) { reply(player, "", null, true); return; }
        // Null action or key becomes the empty string. An empty verb matches no Function and is
        // dropped quietly.
        String verb = action == null ? "" : action;
        String arg = key == null ? "" : key;
        // sanctuary is a shortcut for Passage with the argument sanctuary.
        if ("sanctuary".equals(verb)) { verb = Function.PASSAGE.id(); arg = "sanctuary"; }
        Function function = Function.byId(verb);
        if (function == null) return;
        Outcome outcome = use(player, function, arg, target);
        // Lessons.flourish is called only for successful uses, and never for Insight or Keeping.
        if (outcome.done() && function != Function.INSIGHT && function != Function.KEEPING)
            Lessons.flourish(player);
        // The id of the function just used goes back as the focus of the refreshed view.
        reply(player, function.id(), outcome.message(), outcome.done());
    }

    /** Runs one function after the tier and busy checks. */
    public static Outcome use(ServerPlayer player, Function function, String arg, long target) {
        // The tier is read again because use is public and can be reached without act.
        int tier = AngelStaffAccess.tier(player);
        if (tier < function.tier())
            return Outcome.refused(Component.m_237110_("message.cysator.angel_staff.locked_function",
                    requirement(player, function.tier())));

        // While the staff is busy, everything except the Insight charts refuses with the busy reason.
        boolean chart = function == Function.INSIGHT
                && (arg.isEmpty() || "charts".equals(arg) || "end".equals(arg));
        // Cooldowns are not checked here; each handler checks its own, as heal() does.
        Component busy = StaffRules.busy(player);
        // Only the chart forms of Insight (empty, charts, end) get through while the staff is
        // busy.
        if (busy != null && !chart) return Outcome.refused(busy);

        return switch (function) {
            case INSIGHT -> {
                // end stops an ongoing sight and answers silently, so the client gets no message
                // for it.
                if ("end".equals(arg)) {
                    StaffSight.end(player);
                    yield Outcome.SILENT;
                }
                // The charts open the multiverse panel in Insight mode, and the panel takes over
                // from there.
                if (chart) {
                    MultiverseService.open(player, MultiverseService.Mode.INSIGHT,
                            MultiverseService.Source.STAFF, 0, null);
                    yield Outcome.SILENT;
                }
                // Any other argument is passed to StaffSight.begin as the sight's target.
                yield StaffSight.begin(player, arg);
            }
            case PASSAGE -> StaffPassage.use(player, tier, arg);
            case KEEPING -> StaffKeeping.use(player, tier);
            case HEALING -> heal(player, tier);
            case WARD -> StaffWard.use(player, tier);
            // Stillness takes the numeric target, not the string key.
            case STILLNESS -> StaffStillness.use(player, target);
            case WORD -> StaffWord.use(player, arg);
            case UNIVERSE -> {
                  // Opens the multiverse panel in travel mode; it reports its own refusals.
                  com.cysator.multiverse.MultiverseService.open(player,
                          com.cysator.multiverse.MultiverseService.Mode.TRAVEL,
                          com.cysator.multiverse.MultiverseService.Source.STAFF, 0, null);
                  yield Outcome.SILENT;
            }
            case REWIND -> StaffDoOver.use(player, tier);
            // For Restoration the numeric target is the planet id.
            case RESTORATION -> restore(player, tier, target);
        };
    }

    /**
     * Healing: costs {@link #HEAL_KI_COST} of Ki and heals the caster by {@link #HEAL_FRACTION} of
     * max health. From {@link #HEAL_ALLIES_TIER} it also reaches other living players within
     * {@link #HEAL_RADIUS} blocks; from {@link #HEAL_FULL_TIER} the heal is full (health, stamina,
     * harmful effects removed) and the cooldown is shorter.
     */
    private static Outcome heal(ServerPlayer player, int foundation) {
        // Healing checks its own cooldown because use() only checks the tier and the busy state.
        String book = Function.HEALING.cooldownKey();
        int ready = StaffRules.cooldownLeft(player, book);
        if (ready > 0) return Outcome.refused(StaffRules.waiting(ready));
        // Ki is paid before anything changes. The refusal shows Math.round(0.15 * 100), which is
        // 15.
        if (!StaffRules.pay(player, HEAL_KI_COST))
            return Outcome.refused(Component.m_237110_("message.cysator.angel_staff.heal_no_ki",
                    Math.round(HEAL_KI_COST * 100)));

        // Example: at tier 7 every target gets a full heal and the cooldown is 900 ticks; at tiers
        // 3 to 6 the caster and nearby players each get 35 percent, with a 1200-tick cooldown.
        boolean total = foundation >= HEAL_FULL_TIER;
        List<ServerPlayer> targets = new ArrayList<>();
        targets.add(player);
        if (foundation >= HEAL_ALLIES_TIER) {
            // The radius is compared as a square, so 10 blocks becomes 100.
            double radiusSq = 10.0 * 10.0;
            // Only players in the caster's level are searched. The caster is excluded because they
            // are already first in the list, so no one is healed twice.
            targets.addAll(player.m_284548_().m_8795_(p -> p != player && p.m_6084_() && !p.m_5833_()
                    && p.m_20280_(player) <= radiusSq));
        }
        ServerLevel level = player.m_284548_();
        // The burst ring widens once other players are healed too; effect 1: healing burst.
        float span = foundation >= HEAL_ALLIES_TIER ? 10f : 2.5f;
        StaffRules.show(level, StaffRules.fx(
                1, player, null,
                player.m_20185_(), player.m_20186_(), player.m_20189_(), span, total ? 50 : 40));
        for (ServerPlayer target : targets) {
            if (total) {
                target.m_21153_(target.m_21233_());
                StatsData tStats = StaffRules.stats(target);
                // Stamina is refilled only when DMZ stats exist; health and effects are handled
                // either way.
                if (tStats != null) tStats.getResources().setCurrentStamina(tStats.getMaxStamina());
                // Remove every harmful effect.
                List<MobEffectInstance> harmful = target.m_21220_().stream()
                        .filter(e -> e.m_19544_().m_19483_() == net.minecraft.world.effect.MobEffectCategory.HARMFUL).toList();
                // The harmful effects are gathered into a list first, so they are removed outside
                // the stream over the active effects.
                for (MobEffectInstance effect : harmful) target.m_21195_(effect.m_19544_());
            } else {
                // Example: a player with 20 max health gains 20 × 0.35 = 7 health.
                target.m_5634_(target.m_21233_() * HEAL_FRACTION);
            }
            // Each healed player gets their own burst.
            StaffRules.show(level, StaffRules.fx(
                    1, player, target,
                    target.m_20185_(), target.m_20186_(), target.m_20189_(), 0f, 30));
            // Other players get an action-bar note naming the healer; the caster gets the returned
            // message instead.
            if (target != player) target.m_5661_(Component.m_237110_(
                    "message.cysator.angel_staff.healed_by", player.m_5446_()), true);
        }
        level.m_5594_(null, player.m_20183_(), com.cysator.sound.UltraSounds.STAFF_HEAL.get(),
                SoundSource.PLAYERS, 1.4f, 1.0f);
        // The cooldown starts only after a paid and finished heal.
        StaffRules.startCooldown(player, book, total ? HEAL_COOLDOWN_FULL : HEAL_COOLDOWN);
        // targets.size() - 1 counts the other players healed. With only the caster, the plain
        // message is used.
        return Outcome.done(targets.size() > 1
                ? Component.m_237110_("message.cysator.angel_staff.healed_many", targets.size() - 1)
                : Component.m_237115_("message.cysator.angel_staff.healed"));
    }

    /**
     * Restoration: brings a destroyed planet back. Planets above {@link #RESTORE_TIER_LIMIT} need
     * {@link #RESTORE_ANY_TIER}; costs {@link #RESTORE_KI_COST} of Ki, charged only once the restore
     * succeeded.
     */
    private static Outcome restore(ServerPlayer player, int foundation, long planetId) {
        MinecraftServer server = player.f_8924_;
        Multiverse multiverse = Multiverse.get(server);
        Multiverse.Planet planet = null;
        // The outer condition stops at the first universe that holds the id.
        for (int u = 1; u <= Multiverse.COUNT && planet == null; u++) {
            for (Multiverse.Planet p : multiverse.known(u)) {
                if (p.id() == planetId) { planet = p; break; }
            }
        }
        DeepSpaceSavedData data = DeepSpaceSavedData.get(server.m_129783_());
        // The refusals come in order: unknown planet, planet still intact, tier limit, then Ki.
        // Nothing in the world changes until all of them pass.
        if (planet == null) return Outcome.refused(Component.m_237115_("message.cysator.multiverse.unknown"));
        if (!data.isPlanetDestroyed(planetId))
            return Outcome.refused(Component.m_237115_("message.cysator.angel_staff.intact"));
        // The tier limit answers before the Ki cost.
        Component beyond = restoreRefusal(foundation, planet);
        if (beyond != null) return Outcome.refused(beyond);

        // ── check the cost before touching the world ──
        if (!StaffRules.canPay(player, RESTORE_KI_COST))
            return Outcome.refused(Component.m_237110_("message.cysator.angel_staff.restore_no_ki",
                    Math.round(RESTORE_KI_COST * 100)));

        // ── restore, then charge ──
        if (!data.restorePlanet(planetId))
            return Outcome.refused(Component.m_237115_("message.cysator.angel_staff.failed"));
        // Ki is charged only after restorePlanet returned true, so a failed restore costs nothing.
        StaffRules.pay(player, RESTORE_KI_COST);
        // Reward and civilization records are updated only for a planet that was actually
        // restored.
        com.cysator.multiverse.CelestialRewards.markPaid(server, planetId);
        com.cysator.civilization.PlanetCivilization.onRestored(server, planetId);

        // A restored planet of the home system needs its system to stand in space again.
        ServerLevel space = server.m_129880_(DeepSpaceTravel.SPACE);
        // The space level may not be loaded, and then the home system is not rebuilt here.
        if (space != null && CanonicalSolarSystem.isCanonical(planetId)) {
            DeepSpaceEvents.ensureHomeSystem(space);
        }
        // Tell every client whether the moon (this id) is destroyed.
        DeepSpaceNetwork.broadcastMoonState(server, data.isPlanetDestroyed(5570758461820454209L));

        // Effect 11: restoration ripple.
        ServerLevel level = player.m_284548_();
        // The ripple plays at the caster's position, not at the planet.
        StaffRules.show(level, StaffRules.fx(
                11, player, null,
                player.m_20185_(), player.m_20186_(), player.m_20189_(), 1f, 60));
        level.m_5594_(null, player.m_20183_(), com.cysator.sound.UltraSounds.STAFF_RESTORE.get(),
                SoundSource.PLAYERS, 1.4f, 1.0f);

        // The saved name takes precedence; when it is empty, the multiverse planet's own name is
        // used.
        String name = data.getPlanetName(planetId);
        return Outcome.done(Component.m_237110_("message.cysator.angel_staff.rewound",
                name.isEmpty() ? planet.name() : name));
    }

    /** The highest staff tier. */
    public static int maxTier() { return HEAL_FULL_TIER; }
}
