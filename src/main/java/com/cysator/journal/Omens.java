/*
 * Picks one Omen per journal day, the same for every player, by seeding a Random from the day and
 * the seed passed as worldSeed. Other journal code uses it to ask how the day's omen changes
 * renown, mission counts, writ pay, extra foes and survey size. Every query goes through today():
 * a forced omen wins, and a null server or disabled omens give null, which every modifier treats
 * as no change. dawn greets the omen once per day per player and records that day in the journal
 * state.
 */
package com.cysator.journal;

import com.cysator.form.SparkingServerConfig;

import java.util.Locale;
import java.util.Random;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.server.ServerLifecycleHooks;

// THE OMEN OF THE DAY.
//
// The day's omen is derived from the journal's day and the world seed, so every
// player in the world shares the same one and nothing needs to be stored.
public final class Omens {

    /** The signs a day may bring. */
    public enum Omen {
        RED_SKY,        // transformed defeats count double
        QUIET_SKY,      // writs pay a fifth more
        LONG_SHADOW,
        OPEN_ROAD,      // jump deeds give triple renown
        HUNTERS_MOON,   // writs of kind 0 pay a quarter more; the wild fields a gang
        KIND_STARS,     // a spare Breath at dawn
        IRON_HOUR,      // blocks count double
        THIN_AIR,       // the survey is doubled
        HIGH_TIDE,      // event deeds give double renown
        WISHING_WIND;   // dragon deeds give triple renown

        /**
         * For example, HUNTERS_MOON gives "hunters_moon"; Locale.ROOT keeps the lowercasing the
         * same whatever the server's default locale is.
         */
        public String id() { return name().toLowerCase(java.util.Locale.ROOT); }
    }

    private Omens() {}

    /** An omen forced for testing; when set it overrides the derived one. */
    public static Omen forced;

    /** The omen for the given day under the given world seed. */
    public static Omen of(long day, long worldSeed) {
        // The result depends only on the day and the seed, so every caller with the same pair
        // draws the same omen without storing anything.
        Random draw = new Random(day * 0x9E3779B97F4A7C15L ^ worldSeed);
        draw.nextInt(); // discard the first value
        Omen[] all = Omen.values();
        // The pick is uniform over the enum's values, so adding or reordering omens changes which
        // omen every day maps to.
        return all[draw.nextInt(all.length)];
    }

    /** Today's omen: the forced one if set, otherwise the derived one when omens are enabled, else null. */
    public static Omen today(MinecraftServer server) {
        // A forced omen applies even with a null server or with omens disabled.
        if (forced != null) return forced;
        if (server == null || !SparkingServerConfig.omens()) return null;
        return of(Journal.today(), server.m_129783_().m_7328_());
    }

    /** The day's omen id, or "" when there is none. */
    static String id(MinecraftServer server) {
        Omen omen = today(server);
        return omen == null ? "" : omen.id();
    }

    /** Whether the day bears this particular sign. */
    static boolean is(MinecraftServer server, Omen wanted) {
        return today(server) == wanted;
    }

    /** Renown a deed yields under today's omen. */
    static int renown(Renown.Deed deed, int base) {
        // The current server comes from ServerLifecycleHooks; if it is null and nothing is forced,
        // today() gives null and the base amount is returned. Under OPEN_ROAD, a JUMP deed with
        // base 5 yields 15.
        Omen omen = today(ServerLifecycleHooks.getCurrentServer());
        if (omen == Omen.OPEN_ROAD && deed == Renown.Deed.JUMP) return base * 3;
        if (omen == Omen.WISHING_WIND && deed == Renown.Deed.DRAGON) return base * 3;
        if (omen == Omen.HIGH_TIDE && deed == Renown.Deed.EVENT) return base * 2;
        return base;
    }

    /** The amount a trigger's progress counts for under today's omen. */
    static long count(MinecraftServer server, Missions.Trigger tale, long amount) {
        Omen omen = today(server);
        // Under RED_SKY a transformed defeat reported as 1 counts as 2; every other pairing
        // returns the amount unchanged.
        if (omen == Omen.RED_SKY && tale == Missions.Trigger.DEFEAT_TRANSFORMED) return amount * 2;
        if (omen == Omen.IRON_HOUR && tale == Missions.Trigger.BLOCKS) return amount * 2;
        return amount;
    }

    /** The factor a writ's payment gets under the day's omen. */
    static double writPay(MinecraftServer server, int kind) {
        Omen omen = today(server);
        // QUIET_SKY raises pay to 1.2 for every kind, while HUNTERS_MOON raises it to 1.25 only
        // for kind 0; anything else gives 1.0.
        return omen == Omen.QUIET_SKY ? 1.2 : omen == Omen.HUNTERS_MOON && kind == 0 ? 1.25 : 1.0;
    }

    /** Extra foes the wild fields under the day's omen. */
    static int gang(MinecraftServer server) {
        return is(server, Omen.HUNTERS_MOON) ? 2 : 0;
    }

    /** The survey factor under the day's omen. */
    static int survey(MinecraftServer server) {
        return is(server, Omen.THIN_AIR) ? 2 : 1;
    }

    /**
     * Greets the day's omen once per day: marks the day as seen, grants a Breath
     * under kind stars when the player has fewer than three, and shows the omen's toast.
     */
    static void dawn(ServerPlayer player, Journal.State state, boolean login) {
        long today = Journal.today();
        if (state.omenDay == today) return;
        // The day is recorded before the omen is looked up, so a day with no omen still counts as
        // greeted and gets no toast later that day.
        state.omenDay = today;
        state.touch();
        MinecraftServer server = player.f_8924_;
        Omen omen = today(server);
        if (omen == null) return;
        // A player holding 2 Breath under KIND_STARS gets one more; a player holding 3 or more
        // gets none.
        if (omen == Omen.KIND_STARS && state.breath < 3) Regimens.grant(player, 1);
        Journal.toast(player, 14, omen.id(), 0, 0, "");
    }
}
