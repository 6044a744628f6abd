/*
 * Scales TP grants from DMZEvent.TPGainEvent that are not shared with the party. A
 * HIGHEST-priority listener stores the incoming amount in a per-thread slot. A LOWEST-priority
 * listener then replaces whatever other listeners made of it with the raw amount times MULTIPLIER,
 * or times 1 inside exact. Both listeners must see the same event on the same thread for the
 * stored value to reach pin.
 */
package com.cysator.quest;

import com.cysator.CysaTor;
import com.dragonminez.common.events.DMZEvent;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Quest rewards: TP grants pay x{@value #MULTIPLIER} of their raw amount.
 *
 * <p>At HIGHEST priority the raw amount of a grant not shared with the party
 * is stored; at LOWEST priority the final amount is replaced with raw x
 * {@value #MULTIPLIER}, or with the raw amount inside {@link #exact}.</p>
 */
@Mod.EventBusSubscriber(modid = "cysator")
public final class QuestReward {

    /** Factor applied to TP grants. */
    public static final double MULTIPLIER = 3.0;

    /**
     * Carries the raw amount from reserve to pin on the same thread; pin always clears it.
     */
    private static final ThreadLocal<Integer> RAW_VALUE = new ThreadLocal<>();
    /** Set while a grant runs through {@link #exact}; such grants keep their raw amount. */
    private static final ThreadLocal<Boolean> EXACT = ThreadLocal.withInitial(() -> Boolean.FALSE);

    private QuestReward() {
    }

    /**
     * Runs a TP grant without the multiplier applied.
     *
     * @param grant the grant to run
     */
    public static void exact(Runnable grant) {
        // The previous flag is restored rather than reset to false, so a nested exact call leaves
        // the outer one still exact.
        boolean before = EXACT.get();
        EXACT.set(Boolean.TRUE);
        try {
            grant.run();
        } finally {
            EXACT.set(before);
        }
    }

    /** HIGHEST: store the raw amount before anyone else touches the grant. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void reserve(DMZEvent.TPGainEvent event) {
        if (event.getPlayer() instanceof Player && !event.getShareWithParty()) {
            RAW_VALUE.set(event.getTpGain());
        }
    }

    /** LOWEST: raw x factor replaces the final amount; party shares stay untouched. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void pin(DMZEvent.TPGainEvent event) {
        if (event.getShareWithParty()) {
            return;
        }
        Integer raw = RAW_VALUE.get();
        // Cleared before the checks below, so a stored value can never reach a later grant.
        RAW_VALUE.remove();
        if (raw == null || raw <= 0) {
            return;
        }

        double factor = EXACT.get() ? 1.0 : MULTIPLIER;
        // Example: raw 7 becomes 21; inside exact, raw 5 stays 5 even if other listeners raised
        // it. The result is always at least 1.
        int fresh = (int) Math.max(1L, Math.round(raw * factor));
        if (fresh != event.getTpGain()) {
            CysaTor.LOGGER.debug("[Quest] Reward {} instead of {} (raw {}, factor {}).",
                fresh, event.getTpGain(), raw, factor);
        }
        event.setTpGain(fresh);
    }
}
