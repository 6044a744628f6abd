/*
 * Answers the requests a Kai player sends from the page. `handle` drops a request when the module
 * is off or `KaiService` rejects its sequence number. It then runs `perform` and turns any
 * RuntimeException into a logged error plus an error refusal. `perform` dispatches by op to
 * `KaiService`, `KaiCreations`, `KaiLinks` and `KaiMentors`, mostly passing their refusal
 * Component to `KaiService.answer`. `teach` adds the seat and lesson checks.
 */
package com.cysator.kai;

import com.cysator.CysaTor;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * The requests a Kai player sends from the page, by the op numbers below,
 * and the code that answers them.
 */
public final class KaiAsk {

    private KaiAsk() {}

    /**
     * Op codes for `perform`. Unknown numbers fall into the empty default branch and get no
     * answer.
     */
    public static final int CREATE = 0;
    public static final int FAVOURITE = 1;
    public static final int DESIGN = 2;
    public static final int LEAVE = 3;
    public static final int LINK_ASK = 4;
    public static final int LINK_BREAK = 5;
    public static final int POTENTIAL = 6;
    public static final int BLESS = 7;
    public static final int HEAL = 8;
    public static final int MESSAGE = 9;
    public static final int TEACH = 10;
    public static final int MENTOR = 11;
    public static final int DECLINE = 12;

    public static void handle(ServerPlayer player, int op, long sequence, long value, int variant,
                              int stages, String text) {
        // The sequence is checked per player UUID before any work is done, and a rejected sequence
        // gets no reply.
        if (!KaiCompat.active() || !KaiService.acceptSequence(player.m_20148_(), sequence)) return;
        try {
            perform(player, op, value, variant, stages, text);
        } catch (RuntimeException ex) {
            CysaTor.LOGGER.error("[Kai] A request of {} (op {}) failed.", player.m_36316_().getName(), op, ex);
            KaiService.sendState(player, false, KaiService.line("refuse.error"));
        }
    }

    /** Runs one request; without a path only {@link #DECLINE} and {@link #MENTOR} are allowed. */
    public static void perform(ServerPlayer player, int op, long value, int variant, int stages, String text) {
        // `perform` is public, so it repeats the module check for callers that skip `handle`.
        if (!KaiCompat.active()) return;
        int rank = KaiProfile.rank(player);
        // A rank of 0 or below is refused with a state refresh, except for `DECLINE` and `MENTOR`.
        if (rank <= 0 && op != DECLINE && op != MENTOR) {
            KaiService.sendState(player, false, KaiService.line("refuse.not_on_path"));
            return;
        }
        switch (op) {
            case CREATE -> KaiService.answer(player, KaiCreations.make(player, text));
            case FAVOURITE -> {
                KaiCreations.toggleFavourite(player, text);
                KaiService.sendState(player, false, null);
            }
            // `stages` packs two 4-bit numbers: the low nibble and the one above it. For example,
            // 0x35 passes 5 and then 3.
            case DESIGN -> KaiService.beginRebuild(player, value, variant, stages & 0xF, (stages >> 4) & 0xF);
            case LEAVE -> KaiService.leave(player);
            case LINK_ASK -> KaiService.answer(player, KaiLinks.ask(player));
            case LINK_BREAK -> {
                Component refusal = KaiLinks.breakLink(player);
                KaiService.answer(player, refusal);
            }
            case POTENTIAL -> KaiService.answer(player, KaiLinks.awaken(player, variant == 1));
            // `value` is narrowed to int here. `BLESS` and `HEAL` share `offerAid` and differ only
            // in its last flag.
            case BLESS -> KaiService.answer(player, KaiLinks.offerAid(player, (int) value, false));
            case HEAL -> KaiService.answer(player, KaiLinks.offerAid(player, (int) value, true));
            case MESSAGE -> KaiService.answer(player, KaiLinks.message(player, variant));
            case TEACH -> teach(player, variant);
            case MENTOR -> {
                int kaiUniverse = KaiKeepers.seatUniverse(player);
                // Silently does nothing when the player is not at a Kai's seat.
                if (kaiUniverse != 0) KaiMentors.open(player, kaiUniverse);
            }
            case DECLINE -> {
                // When `KaiLinks.decline` reports false, the decline goes to
                // `KaiService.declineGuide` instead.
                if (!KaiLinks.decline(player)) KaiService.declineGuide(player);
            }
            default -> { }
        }
    }

    /** Lessons 1 to 3, only at the seat of the player's own universe; lesson 1 is the calm action. */
    private static void teach(ServerPlayer player, int lesson) {
        // A result of 0 means the player is at no Kai's seat. Any seat other than that of the
        // player's own universe is refused with the name of their own Kai.
        int kaiUniverse = KaiKeepers.seatUniverse(player);
        if (kaiUniverse == 0 || kaiUniverse != KaiProfile.universe(player)) {
            KaiService.sendState(player, false,
                    KaiService.line("lesson.not_your_kai", KaiMentors.name(KaiProfile.universe(player))));
            return;
        }
        // Lesson numbers outside 1 to 3 are ignored silently, and only after the seat check has
        // passed.
        if (lesson < 1 || lesson > 3) return;
        if (lesson == 1) {
            KaiService.perform(player, KaiService.Action.CALM, 0L);
            return;
        }
        // Lessons 2 and 3 start through `KaiLessons`. On success the mentor page opens and the
        // state names the lesson.
        Component refusal = KaiLessons.begin(player, lesson);
        if (refusal != null) {
            KaiService.sendState(player, false, refusal);
            return;
        }
        KaiMentors.open(player, kaiUniverse);
        KaiService.sendState(player, false, KaiService.line("lesson.begun",
                Component.m_237115_("kai.cysator.lesson." + lesson + ".name")));
    }
}
