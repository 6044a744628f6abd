/*
 * Fits conquest foes to the party and limits the hits those foes land on players. actBegins
 * measures the strongest player and sets the campaign's floor, anchor and party. follow then moves
 * the anchor up toward the party's current strongest member in geometric steps, and refits every
 * foe whose stored stamp no longer matches anchorStamp. fit computes a foe's numbers from the
 * anchor, rank and tier and stores them under the FIT key, never lowering what is already there;
 * apply then writes them onto the living entity. The Campaign fields scaling, party, floor,
 * anchor, peakBlow, anchorStamp, anchorId, anchorName and foes are the shared state these methods
 * read and change.
 */
package com.cysator.conquest;

import com.cysator.CysaTor;
import com.cysator.battlepower.FoeScale;
import com.cysator.form.SparkingServerConfig;
import com.dragonminez.common.init.entities.IBattlePower;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Scales conquest foes to the party: a foe's health comes from the strongest fighter's blow, its
 * damage from that fighter's health and guard, and its battle power from that fighter's power, each
 * by rank and tier. The anchor is measured when the act begins and only ever climbs from there.
 */
@Mod.EventBusSubscriber(modid = "cysator")
public final class ConquestScaling {

    /**
     * Mode codes stored in Campaign.scaling; actBegins and follow do nothing unless it equals
     * PARTY.
     */
    public static final int PARTY = 0, TIER = 1, OFF = 2;
    public static final int LEADER = 5;
    /**
     * Rank number that grade maps to the duellist grade; ranks 1 to 5 are plain literals in that
     * switch.
     */
    public static final int DUELLIST = 6;
    /**
     * Key of the foe's persistent compound that holds its fit; owns and hold treat its presence as
     * the mark of a fitted foe.
     */
    public static final String FIT = "cysator_conquest_fit";
    public static final double FOLLOW = 0.8;
    /**
     * Exponent step uses, so each follow pass covers 15% of the log-distance to the target rather
     * than a fixed share of the gap.
     */
    private static final double APPROACH = 0.15;

    /** One reading of a player's strength. */
    public record Measure(UUID id, String name, double blow, double health, double guard, double k, double power) {}

    /** The party strength foes are fitted to. */
    public static final class Anchor {
        /**
         * k starts at 792.0, the same value load falls back to, so a fresh Anchor and one loaded
         * from a tag without k agree.
         */
        public double blow, health, guard, k = 792.0, power;

        /**
         * floor and anchor must be separate objects because approach changes c.anchor in place
         * while c.floor stays the base for the follow band.
         */
        public Anchor copy() {
            Anchor a = new Anchor();
            a.blow = blow; a.health = health; a.guard = guard; a.k = k; a.power = power;
            return a;
        }
        public CompoundTag save() {
            CompoundTag t = new CompoundTag();
            t.m_128347_("blow", blow); t.m_128347_("health", health); t.m_128347_("guard", guard);
            t.m_128347_("k", k); t.m_128347_("power", power);
            return t;
        }
        public static Anchor load(CompoundTag t) {
            Anchor a = new Anchor();
            a.blow = t.m_128459_("blow"); a.health = t.m_128459_("health"); a.guard = t.m_128459_("guard");
            // Only k gets a fallback; the other four fields are read without a presence check.
            a.k = t.m_128441_("k") ? t.m_128459_("k") : 792.0; a.power = t.m_128459_("power");
            return a;
        }
    }

    private ConquestScaling() {}

    public static int mode() {
        String m = SparkingServerConfig.conquestScaling();
        // Any string other than "off" or "tier", in any case, gives PARTY, and so does null,
        // because equalsIgnoreCase(null) is false.
        return "off".equalsIgnoreCase(m) ? OFF : "tier".equalsIgnoreCase(m) ? TIER : PARTY;
    }

    // ── the numbers ──

    /** The shared {@link FoeScale.Grade} for a conquest rank. */
    public static FoeScale.Grade grade(int rank) {
        // Ranks outside 1 to 6, including 0 and negative values, fall to FODDER.
        return switch (rank) {
            case 1 -> FoeScale.Grade.SOLDIER;
            case 2 -> FoeScale.Grade.NAMED;
            case 3 -> FoeScale.Grade.BOSS;
            case 4 -> FoeScale.Grade.BARRIER;
            case 5 -> FoeScale.Grade.ELITE;
            case DUELLIST -> FoeScale.Grade.DUELLIST;
            default -> FoeScale.Grade.FODDER;
        };
    }

    /** How many of the strongest fighter's blows a foe of this rank survives. */
    public static double blows(int rank) { return grade(rank).blows; }

    /** The share of a fighter's health one hit of this rank should take. */
    public static double share(int rank) { return grade(rank).share; }

    /** The most of a fighter's pool one hit may take; a surged boss may take 30%. */
    public static double cap(int rank, boolean surged) { return rank == 3 && surged ? 0.30 : grade(rank).cap; }

    /** The share of the anchor's battle power a foe of this rank carries. */
    public static double powerShare(int rank) { return grade(rank).power; }

    /**
     * The tier is clamped to 1..10 and adds 12% per tier above 1: tier 1 gives 1.0, tier 5 gives
     * 1.48, and tier 10 or more gives 2.08.
     */
    public static double tierHealth(int tier) { return 1.0 + 0.12 * (Math.max(1, Math.min(10, tier)) - 1); }
    /**
     * Same clamp at 7% per tier, so tier 10 gives 1.63; damage grows more slowly with tier than
     * health does.
     */
    public static double tierDamage(int tier) { return 1.0 + 0.07 * (Math.max(1, Math.min(10, tier)) - 1); }

    /** The health multiplier for the number of fighters, from the shared grade. */
    public static double partyHealth(int rank, int count) { return grade(rank).partyHealth(count); }

    /** The shared follow band between the floor and the current reading. */
    public static double followed(double floor, double now) { return FoeScale.followed(floor, now); }

    /** Max health: the blow times the rank's blows, scaled by tier and party size. */
    public static double health(int rank, int tier, int fighters, double blow) {
        // The blow is floored at 1, so a zero anchor still gives positive health; for example,
        // blow 50 at tier 3 gives 50 × blows × 1.24 × the party factor.
        return Math.max(1.0, blow) * blows(rank) * tierHealth(tier) * partyHealth(rank, fighters);
    }

    /** The raw blow that lands as the rank's share of the anchor's health after mitigation. */
    public static double raw(int rank, int tier, Anchor anchor) {
        // The wanted post-mitigation hit is the rank's share of the anchor's health (at least 1),
        // raised by tier; rawFor then inverts the guard's mitigation to find the raw blow that
        // lands as that amount.
        double want = share(rank) * tierDamage(tier) * Math.max(1.0, anchor.health);
        // Only a non-positive share can reach this line, and it yields no damage instead of
        // inverting a zero target.
        if (want <= 0) return 0;
        return rawFor(want, anchor.guard, anchor.k);
    }

    /** What a raw blow is worth after the guard's mitigation. */
    public static double mitigated(double raw, double guard, double k) { return FoeScale.mitigated(raw, guard, k); }

    /** The inverse: the raw blow needed so the target takes {@code mitigated}. */
    public static double rawFor(double mitigated, double guard, double k) { return FoeScale.rawFor(mitigated, guard, k); }

    // ── measuring ──

    /** Reads one player through {@link FoeScale}. */
    public static Measure measure(ServerPlayer player) {
        // Converts the shared FoeScale reading into this class's own record, field for field.
        FoeScale.Measure m = FoeScale.measure(player);
        return new Measure(m.id(), m.name(), m.blow(), m.health(), m.guard(), m.k(), m.power());
    }

    /** The player with the highest blow, or null if there is none. */
    public static Measure strongest(Collection<ServerPlayer> people) {
        Measure best = null;
        for (ServerPlayer p : people) {
            Measure m = measure(p);
            // The comparison is strict, so on a tie the earlier player in iteration order stays;
            // an empty collection returns null.
            if (best == null || m.blow() > best.blow()) best = m;
        }
        return best;
    }

    private static Anchor of(Measure m) {
        Anchor a = new Anchor();
        a.blow = m.blow(); a.health = m.health(); a.guard = m.guard(); a.k = m.k(); a.power = m.power();
        return a;
    }

    // ── growing with the party ──

    /**
     * In party mode, when an act begins: records the players present as the party and sets the floor
     * and anchor from the strongest of them.
     */
    public static void actBegins(Campaign c, List<ServerPlayer> coop) {
        // In party mode an empty list changes nothing, so the previous party, floor and anchor
        // stay in place.
        if (c.scaling != PARTY || coop.isEmpty()) return;
        Measure standing = strongest(coop);
        // The party is replaced rather than merged, so only the players present at this call are
        // followed afterwards.
        c.party.clear();
        for (ServerPlayer p : coop) c.party.add(p.m_20148_());
        Anchor fresh = of(standing);
        // The floor's blow never drops below half the highest blow seen so far.
        if (fresh.blow < 0.5 * c.peakBlow) fresh.blow = 0.5 * c.peakBlow;
        c.floor = fresh;
        c.anchor = fresh.copy();
        // peakBlow is raised after the clamp; with a peak of 1000 and a fresh reading of 300, the
        // floor blow becomes 500 and the peak stays 1000.
        c.peakBlow = Math.max(c.peakBlow, fresh.blow);
        c.anchorName = standing.name();
        c.anchorId = standing.id();
        // Changing the stamp makes every stored fit stale, so the next follow pass refits all foes
        // to the new anchor.
        c.anchorStamp++;
    }

    /**
     * The anchor for a foe arriving near these players: the current anchor, raised to the nearby
     * strongest where the follow band puts it higher.
     */
    public static Anchor forArrival(Campaign c, List<ServerPlayer> aloud) {
        // Works on a copy, so an arriving foe never moves the campaign's own anchor.
        Anchor out = c.anchor.copy();
        Measure seen = aloud.isEmpty() ? null : strongest(aloud);
        if (seen == null) return out;
        // Without a floor there is nothing to follow from; the reading is taken as it is.
        if (c.floor.blow <= 0) return of(seen);
        // Only the blow decides whether the arrival anchor rises; if the followed blow is not
        // higher, the anchor comes back unchanged even when the nearby player has more health or
        // guard.
        double blow = followed(c.floor.blow, seen.blow());
        if (blow > out.blow) {
            out.blow = blow;
            out.health = Math.max(out.health, seen.health());
            out.guard = Math.max(out.guard, seen.guard());
            // k is taken from the reading as it is, while health, guard and power only ever rise.
            out.k = seen.k();
            out.power = Math.max(out.power, seen.power());
        }
        return out;
    }

    /**
     * In party mode: steps the anchor toward the strongest party member present and refits every
     * foe fitted to an older anchor. Returns {@code true} when the player the anchor is named for
     * changes.
     */
    public static boolean follow(ServerLevel level, Campaign c, List<ServerPlayer> aloud) {
        // Outside party mode the method returns at once, and no foe is refitted or held on this
        // path.
        if (c.scaling != PARTY) return false;
        boolean record = false;
        if (!aloud.isEmpty()) {
            // Only players recorded as the party when the act began are followed.
            List<ServerPlayer> described = new ArrayList<>();
            // Membership is checked by UUID against the set recorded in actBegins.
            for (ServerPlayer p : aloud) if (c.party.contains(p.m_20148_())) described.add(p);
            if (!described.isEmpty() && c.floor.blow > 0) {
                Measure seen = strongest(described);
                // approach changes c.anchor directly; the floor stays fixed until the next
                // actBegins.
                boolean stepped = approach(c, seen);
                if (stepped) {
                    // The stamp moves only when blow, health, guard or power changed; a change to
                    // k alone triggers no refit.
                    c.anchorStamp++;
                    c.peakBlow = Math.max(c.peakBlow, c.anchor.blow);
                }
                // The anchor is named for whoever now matches it.
                if (!seen.id().equals(c.anchorId) && seen.blow() > c.anchor.blow * 0.999) {
                    // The 0.999 factor allows for rounding, so a reading of 999.5 against an
                    // anchor blow of 1000 still takes the name.
                    c.anchorId = seen.id();
                    c.anchorName = seen.name();
                    record = true;
                }
            } else {
                // No party member present, or no floor yet: the players present become the party.
                String before = c.anchorName;
                actBegins(c, aloud);
                // record is true when actBegins picked a player with a different name, or when it
                // set no new anchor and the name simply stayed the same.
                record = !before.equals(c.anchorName);
            }
        }
        // Refit only foes fitted to an older stamp; the rest are just held to their numbers.
        for (var en : c.foes.entrySet()) {
            Entity e = level.m_8791_(en.getKey());
            // Skips entries whose lookup finds no living entity, or one that fails the m_6084_
            // check or has no FIT tag.
            if (!(e instanceof LivingEntity foe) || !foe.m_6084_() || !foe.getPersistentData().m_128441_(FIT)) continue;
            CompoundTag t = foe.getPersistentData().m_128469_(FIT);
            // Stale foes are refitted with their stored rank and fighter count and keep their
            // health fraction; current ones are only pushed back to their stored numbers.
            if (t.m_128451_("stamp") != c.anchorStamp)
                fit(foe, c, t.m_128451_("rank"), t.m_128451_("fighters"), c.anchor, false);
            else apply(foe, t, false);
        }
        return record;
    }

    /** Steps each anchor value toward the followed reading; returns whether any of them moved. */
    private static boolean approach(Campaign c, Measure seen) {
        Anchor a = c.anchor, f = c.floor;
        // Each target is at least the current anchor value, so the anchor never falls; guard and
        // power with no floor value follow the raw reading directly.
        double blow = Math.max(a.blow, followed(f.blow, seen.blow()));
        double health = Math.max(a.health, followed(f.health, seen.health()));
        double guard = Math.max(a.guard, f.guard > 0 ? followed(f.guard, seen.guard()) : seen.guard());
        double power = Math.max(a.power, f.power > 0 ? followed(f.power, seen.power()) : seen.power());
        boolean stepped = false;
        double s;
        // Each field is stepped on its own, and stepped records whether any of the four changed.
        s = step(a.blow, blow); stepped |= s != a.blow; a.blow = s;
        s = step(a.health, health); stepped |= s != a.health; a.health = s;
        s = step(a.guard, guard); stepped |= s != a.guard; a.guard = s;
        s = step(a.power, power); stepped |= s != a.power; a.power = s;
        // k is always overwritten with the latest reading and does not count toward stepped.
        a.k = seen.k();
        return stepped;
    }

    private static double step(double from, double to) {
        // A step never lowers a value.
        if (to <= from) return from;
        // Jumping straight to the target when it is within 1% stops the geometric approach from
        // creeping forever toward a value it never reaches.
        if (from <= 0 || to <= from * 1.01) return to; // no value yet, or within 1%: take it whole
        // From 100 toward 400: 4^0.15 ≈ 1.231, so this pass gives about 123.1.
        return from * Math.pow(to / from, APPROACH);
    }

    // ── fitting and holding ──

    public static boolean owns(LivingEntity foe) { return foe.getPersistentData().m_128441_(FIT); }

    /**
     * Fits a foe's health, melee, ki and battle power to {@code anchor} for its rank and the campaign's
     * tier, never lowering the values already stored, and applies them.
     */
    public static void fit(LivingEntity foe, Campaign c, int rank, int fighters, Anchor anchor, boolean fullHealth) {
        CompoundTag persistent = foe.getPersistentData();
        // firstNote runs only on a foe's first fit, so the floors always record its own numbers
        // from before any fitting.
        CompoundTag t = persistent.m_128441_(FIT) ? persistent.m_128469_(FIT) : firstNote(foe, rank);
        t.m_128405_("rank", rank);
        // The fighter count only rises and is at least 1, so later refits never shrink the
        // party-size health factor.
        t.m_128405_("fighters", Math.max(t.m_128451_("fighters"), Math.max(1, fighters)));

        // With the floor setting on, a foe keeps at least its own unfitted numbers.
        boolean noea = SparkingServerConfig.conquestNoeaFloor();
        // The fitted blow ratchets up: the stored blow wins over a lower anchor.
        double blow = Math.max(t.m_128459_("blow"), anchor.blow);
        double health = health(rank, c.tier, t.m_128451_("fighters"), blow);
        if (noea) health = Math.max(health, t.m_128459_("floorHealth"));
        // The health setting multiplies the result, which is then clamped to between 1 and 2.5e8.
        health = Math.min(2.5e8, Math.max(1, health * SparkingServerConfig.conquestFoeHealth()));
        double melee = 0, ki = 0, power = 0;
        // Barriers deal no damage and carry no battle power.
        if (rank != 4) {
            // Damage comes from the anchor passed in, not from the ratcheted blow.
            melee = raw(rank, c.tier, anchor);
            if (noea) melee = Math.max(melee, t.m_128459_("floorMelee"));
            melee = Math.max(1, melee * SparkingServerConfig.conquestFoeDamage());
            // A foe that has already surged keeps its 1.25 factor on every refit, and melee never
            // drops below the value stored before.
            double surge = t.m_128471_("surged") ? 1.25 : 1.0;
            melee = Math.min(2.5e8, Math.max(t.m_128459_("melee"), melee * surge));
            // Ki blast damage follows melee at 90%.
            ki = melee * 0.90;
            // Battle power: the anchor's, by rank share, slightly raised by tier and by a surge.
            power = anchor.power * powerShare(rank) * (1.0 + 0.06 * (Math.max(1, Math.min(10, c.tier)) - 1)) * (t.m_128471_("surged") ? 1.5 : 1.0);
            // Power is at least 1, at least the foe's own recorded floor and at least the stored
            // power, and is capped at 2e9.
            power = Math.min(2.0e9, Math.max(Math.max(1.0, t.m_128459_("floorPower")), Math.max(t.m_128459_("power"), power)));
        }

        t.m_128347_("blow", blow);
        t.m_128347_("health", Math.max(t.m_128459_("health"), health));
        // A barrier stores melee, ki and power as 0, and apply skips non-positive values, so its
        // own attributes for these are left as they were.
        t.m_128347_("melee", melee);
        t.m_128347_("ki", ki);
        t.m_128347_("power", power);
        // Recording the current stamp tells follow that this foe needs no refit until the anchor
        // moves again.
        t.m_128405_("stamp", c.anchorStamp);
        // The tag is put back so that a freshly built one from firstNote is saved on the foe.
        persistent.m_128365_(FIT, t);
        apply(foe, t, fullHealth);
    }

    /** Records a foe's own health, melee and battle power before it is first fitted, as floors. */
    private static CompoundTag firstNote(LivingEntity foe, int rank) {
        CompoundTag t = new CompoundTag();
        CompoundTag d = foe.getPersistentData();
        AttributeInstance hp = foe.m_21051_(Attributes.f_22276_);
        AttributeInstance atk = foe.m_21051_(Attributes.f_22281_);
        // When the foe lacks the max-health attribute instance, the m_21233_ value is recorded
        // instead.
        t.m_128347_("floorHealth", hp != null ? hp.m_22115_() : foe.m_21233_());
        // Barriers record no melee floor, which matches fit giving them no damage.
        t.m_128347_("floorMelee", rank != 4 && atk != null ? atk.m_22115_() : 0);
        // The exact value is preferred over the whole-number one when present.
        t.m_128347_("floorPower",
                d.m_128441_("NoeaDeepSpacePowerExact") ? d.m_128459_("NoeaDeepSpacePowerExact")
                        : d.m_128451_("NoeaDeepSpacePower"));
        return t;
    }

    /** Copies a fit onto an heir and applies it. */
    public static void inherit(LivingEntity heir, CompoundTag conqueror) {
        // A null or empty fit leaves the heir untouched and unfitted.
        if (conqueror == null || conqueror.m_128456_()) return;
        // The heir takes the whole tag, including its stamp and surged flag, so a surge is not
        // applied a second time.
        heir.getPersistentData().m_128365_(FIT, conqueror.m_6426_());
        apply(heir, heir.getPersistentData().m_128469_(FIT), false);
    }

    /** Raises a fitted foe once: melee and ki by 1.25, battle power by 1.5. */
    public static void surge(LivingEntity foe) {
        CompoundTag persistent = foe.getPersistentData();
        if (!persistent.m_128441_(FIT)) return;
        CompoundTag t = persistent.m_128469_(FIT);
        // The surged flag makes this a one-time raise; fit also reads it and reapplies 1.25 to
        // freshly computed melee.
        if (t.m_128471_("surged")) return;
        t.m_128379_("surged", true);
        t.m_128347_("melee", t.m_128459_("melee") * 1.25);
        t.m_128347_("ki", t.m_128459_("ki") * 1.25);
        t.m_128347_("power", Math.min(2.0e9, t.m_128459_("power") * 1.5));
        persistent.m_128365_(FIT, t);
        apply(foe, t, false);
    }

    /** Holds a fitted foe to its stored numbers. Returns false if it has none or they could not be applied. */
    public static boolean hold(LivingEntity foe, boolean fullHealth) {
        CompoundTag persistent = foe.getPersistentData();
        if (!persistent.m_128441_(FIT)) return false;
        // Any RuntimeException from apply is logged and reported as false, leaving the foe's
        // current numbers in place.
        try { apply(foe, persistent.m_128469_(FIT), fullHealth); return true; }
        catch (RuntimeException exception) {
            CysaTor.LOGGER.warn("[Conquest] A foe's numbers could not be held against Noea's ({}); Noea's stand.",
                    exception.toString());
            return false;
        }
    }

    /**
     * Writes the stored numbers onto a living foe, keeping its health fraction unless
     * {@code fullHealth}; values within 0.2% of the stored ones are left alone.
     */
    private static void apply(LivingEntity foe, CompoundTag t, boolean fullHealth) {
        double want = t.m_128459_("health");
        // A missing health value or a foe that fails the m_6084_ check skips the whole write,
        // including melee and power.
        if (want <= 0 || !foe.m_6084_()) return;
        AttributeInstance health = foe.m_21051_(Attributes.f_22276_);
        // 0.2% tolerance: with a wanted 1000, a current 1001.5 is left alone and 1003 is
        // rewritten.
        if (health != null && (fullHealth || Math.abs(health.m_22115_() - want) > want * 0.002)) {
            double before = Math.max(1, foe.m_21233_());
            // The old health fraction is clamped to 0..1; a foe at 40 of 100 moved to 500 max
            // comes back at 200.
            double share = Math.max(0, Math.min(1, foe.m_21223_() / before));
            health.m_22100_(want);
            // Health is set to at least 1, so rescaling never kills the foe.
            foe.m_21153_(fullHealth ? foe.m_21233_() : (float)Math.max(1, foe.m_21233_() * share));
        }
        double wantMelee = t.m_128459_("melee");
        if (wantMelee > 0) {
            AttributeInstance melee = foe.m_21051_(Attributes.f_22281_);
            if (melee != null && Math.abs(melee.m_22115_() - wantMelee) > wantMelee * 0.002)
                melee.m_22100_(wantMelee);
            // Saga entities keep their own ki blast damage apart from the attack attribute.
            float wantKi = (float) Math.min(2.5e8, t.m_128459_("ki"));
            // Ki is capped at 2.5e8 here and uses the same 0.2% tolerance before it is written.
            if (foe instanceof DBSagasEntity saga && Math.abs(saga.getKiBlastDamage() - wantKi) > wantKi * 0.002f)
                saga.setKiBlastDamage(wantKi);
        }
        // The battle power is stored whole and exact, and pushed to the entity when the whole value changes.
        double wantPower = t.m_128459_("power");
        if (wantPower > 0) {
            CompoundTag d = foe.getPersistentData();
            // The whole value is clamped to between 1 and Integer.MAX_VALUE before the cast.
            int whole = (int) Math.max(1, Math.min(Integer.MAX_VALUE, wantPower));
            // The exact value is written only when the whole value changes; moving from 1000.4 to
            // 1000.7 leaves both stored values unchanged.
            if (d.m_128451_("NoeaDeepSpacePower") != whole) {
                d.m_128405_("NoeaDeepSpacePower", whole);
                d.m_128347_("NoeaDeepSpacePowerExact", wantPower);
                if (foe instanceof DBSagasEntity saga) saga.setBattlePower(whole);
                else if (foe instanceof IBattlePower bp) bp.setBattlePower(whole);
            }
        }
    }

    public static String describe(LivingEntity foe) {
        CompoundTag t = foe.getPersistentData().m_128469_(FIT);
        // An empty FIT tag, whether missing or blank, reports the foe's plain m_21233_ value.
        if (t.m_128456_()) return "not fitted (health " + Math.round(foe.m_21233_()) + ")";
        return "rank " + t.m_128451_("rank") + ", health " + Math.round(t.m_128459_("health"))
                + " (Noea's " + Math.round(t.m_128459_("floorHealth")) + ")"
                + ", blow " + Math.round(t.m_128459_("melee"))
                + " (Noea's " + Math.round(t.m_128459_("floorMelee")) + ")"
                + ", fitted to a blow of " + Math.round(t.m_128459_("blow")) + " for " + t.m_128451_("fighters") + " fighter(s)"
                + (t.m_128471_("surged") ? ", surged" : "");
    }

    // ── capping hits on players ──

    /** Caps the damage a fitted foe deals to a player. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onHurt(LivingHurtEvent event) {
        // Only hits on players are capped; any source whose m_7639_ is not a fitted LivingEntity
        // passes through.
        if (!(event.getEntity() instanceof ServerPlayer victim)) return;
        if (!(event.getSource().m_7639_() instanceof LivingEntity attacker) || !owns(attacker)) return;
        float capped = capped(victim, attacker, event.getAmount());
        // The amount is only ever lowered here, never raised.
        if (capped < event.getAmount()) event.setAmount(capped);
    }

    /**
     * Caps a fitted foe's hit at its rank's share of the victim's pool, scaled by the damage setting
     * and never above 90%. Unfitted attackers and non-positive amounts pass unchanged.
     */
    public static float capped(ServerPlayer victim, LivingEntity attacker, float amount) {
        CompoundTag t = attacker.getPersistentData().m_128469_(FIT);
        if (t.m_128456_() || amount <= 0) return amount;
        // The fraction is min(0.90, cap × max(1, damage setting)): a surged boss's 0.30 with a
        // setting of 2 gives 0.60, while a setting of 4 reaches the 0.90 ceiling, and settings
        // below 1 never shrink the cap.
        return com.cysator.battlepower.FoeScale.capped(victim, amount,
                Math.min(0.90, cap(t.m_128451_("rank"), t.m_128471_("surged"))
                        * Math.max(1.0, SparkingServerConfig.conquestFoeDamage())));
    }
}
