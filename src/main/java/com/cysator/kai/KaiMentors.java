/*
 * Pairs each of the twelve universes with a mentor and the one perk that mentor teaches, and
 * builds the mentor screen. perkOf and has give a player a perk only when they have a universe and
 * a positive rank. open gathers greeting, lesson, duty hint and leave state from KaiProfile,
 * KaiLessons, KaiDuties and KaiService, then sends everything to the player in a single
 * KaiMentorS2CPacket.
 */
package com.cysator.kai;

import com.cysator.divine.Domains;
import com.cysator.multiverse.Multiverse;
import com.cysator.net.KaiMentorS2CPacket;
import com.cysator.net.UltraNetwork;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * The twelve mentors, one per universe. Only a ranked member receives a
 * perk, and only the one taught by the mentor of their own universe.
 */
public final class KaiMentors {

    /** The small effect a mentor teaches. */
    public enum Perk {
        CHEAP_CREATION,
        FAST_ENERGY,
        SHORT_COOLDOWNS,
        LONG_MERCY,
        LONG_BLESSING,
        WIDE_CAP,
        RICH_GARDEN,
        STRONG_HEAL,
        CHEAP_GUIDE,
        QUICK_REBUILD,
        SHORT_RITUAL,
        DEEP_BALANCE;

        /**
         * Gives the lower-case name used in perk translation keys, so FAST_ENERGY becomes
         * fast_energy.
         */
        public String key() { return name().toLowerCase(Locale.ROOT); }
    }

    /** @param invented whether this mentor is invented */
    public record Mentor(int universe, String name, boolean invented, Perk perk) {}

    /**
     * The list is ordered by universe so that index universe - 1 holds that universe's mentor; of
     * depends on this order.
     */
    private static final List<Mentor> ALL = List.of(
            new Mentor(1, "Alba", true, Perk.CHEAP_CREATION),
            new Mentor(2, "Mira", true, Perk.FAST_ENERGY),
            new Mentor(3, "Oro", true, Perk.SHORT_COOLDOWNS),
            new Mentor(4, "Pashi", true, Perk.LONG_MERCY),
            new Mentor(5, "Reya", true, Perk.LONG_BLESSING),
            new Mentor(6, "Fuwa", false, Perk.WIDE_CAP),
            new Mentor(7, "Shin", false, Perk.RICH_GARDEN),
            new Mentor(8, "Tomo", true, Perk.STRONG_HEAL),
            new Mentor(9, "Roh", false, Perk.CHEAP_GUIDE),
            new Mentor(10, "Gowasu", false, Perk.QUICK_REBUILD),
            new Mentor(11, "Kai", false, Perk.SHORT_RITUAL),
            new Mentor(12, "Sera", true, Perk.DEEP_BALANCE));

    private KaiMentors() {}

    public static List<Mentor> all() { return ALL; }

    /** An invalid universe falls back to the mentor of universe 7. */
    public static Mentor of(int universe) {
        // Multiverse.valid is what keeps universe - 1 inside the list.
        return Multiverse.valid(universe) ? ALL.get(universe - 1) : ALL.get(6);
    }

    public static String name(int universe) { return of(universe).name(); }
    public static Perk perk(int universe) { return of(universe).perk(); }

    /** A ranked member receives only the perk of their own universe; otherwise null. */
    public static Perk perkOf(Player p) {
        int u = KaiProfile.universe(p);
        // Universe 0 or a rank of 0 or less gives null, so has is false for every perk.
        return u != 0 && KaiProfile.rank(p) > 0 ? perk(u) : null;
    }

    /** True when the player's own mentor teaches this perk. */
    public static boolean has(Player p, Perk perk) {
        // A null perkOf compared with any perk gives false, so unranked players have none.
        return perkOf(p) == perk;
    }

    public static MutableComponent title(int universe) {
        return Component.m_237110_("kai.cysator.mentor.title", name(universe), Domains.name(universe));
    }

    /** Resolves the player's context and opens the interface; it chooses nothing. */
    public static void open(ServerPlayer p, int universe) {
        // Nothing is sent when Kai is inactive or f_8906_ is null.
        if (!KaiCompat.active() || p.f_8906_ == null) return;
        int rank = KaiProfile.rank(p);
        int own = KaiProfile.universe(p);
        boolean yours = rank > 0 && own == universe;
        // The band picks the greeting key: rank 0 or below gets novice, and a ranked player at
        // another universe's mentor gets visitor. At their own mentor a player gets elder at rank
        // 6 and up, high at 4 or 5, and low below that, so rank 5 at home gives high.
        String band = rank <= 0 ? "novice"
                : !yours ? "visitor"
                : rank >= 6 ? "elder" : rank >= 4 ? "high" : "low";
        String p0 = "kai.cysator.mentor." + universe + ".";
        Mentor m = of(universe);
        Component greeting = Component.m_237110_(p0 + "greet." + band, p.m_5446_(), KaiRank.of(rank).title());
        Component advice = Component.m_237115_(p0 + "advice");
        Component about = Component.m_237115_(p0 + "about");

        // Only the student's own mentor teaches, and only the first lesson
        // not yet passed; once all are passed there is nothing left to teach.
        int lesson = yours ? KaiLessons.next(p) : 0;
        int lessonState = lesson == 0 ? 0 : KaiLessons.state(p, lesson);
        // With no lesson, progress is sent as 0/1 so the packet always carries both numbers.
        int[] progress = lesson == 0 ? new int[] {0, 1} : KaiLessons.progress(p, lesson);
        List<Component> lines = new ArrayList<>();
        Component drill = Component.m_237119_();
        if (lesson != 0) {
            // Every lesson has exactly three teaching lines, each formatted with the mentor's
            // name.
            for (int i = 1; i <= 3; i++) {
                lines.add(Component.m_237110_("kai.cysator.lesson." + lesson + ".line." + i, m.name()));
            }
            drill = Component.m_237115_("kai.cysator.lesson." + lesson + ".drill");
        }

        // The hint points to the next work: the oath for those who have not
        // taken it, otherwise the first unfinished duty, or rest if none is left.
        String hintKey = "oath";
        Component hint = Component.m_237110_("kai.cysator.hint.oath", m.name());
        if (rank > 0) {
            hintKey = "rest";
            hint = Component.m_237110_("kai.cysator.hint.rest", m.name());
            for (KaiDuties.View d : KaiDuties.views(p)) {
                // Duties already done or already at target are skipped, so the first remaining one
                // sets the hint.
                if (!d.done() && d.have() < d.target()) {
                    hintKey = d.id();
                    hint = Component.m_237110_("kai.cysator.hint." + d.id(), m.name(), d.have(), d.target());
                    break;
                }
            }
        }
        int resting = KaiService.leaveRestHours(p);
        // Ranked members get leave state 0; unranked players get 2 while rest hours remain and 1
        // otherwise.
        int leaveState = rank > 0 ? 0 : resting > 0 ? 2 : 1;
        // Teaching is offered only at the student's own mentor while a lesson is open and not
        // passed.
        boolean canTeach = yours && lesson != 0 && lessonState != 2;

        UltraNetwork.toPlayer(p, new KaiMentorS2CPacket(universe, rank, yours, greeting, advice, about,
                Component.m_237115_("kai.cysator.perk." + m.perk().key() + ".name"),
                Component.m_237115_("kai.cysator.perk." + m.perk().key() + ".desc"),
                leaveState, resting, lesson, lessonState, progress[0], progress[1], lines,
                drill, hint, hintKey, canTeach, rank > 0, resting));
    }
}
