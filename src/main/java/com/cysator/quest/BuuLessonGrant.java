/*
 * Grants two lessons through reflective calls once a player's quest data shows buu_saga:21
 * completed, checking on the server every 40th tick of the player. The done flag lives in the
 * PlayerPersisted compound of the player's persistent data, so the check stops for that player
 * once the flag is set. onTick asks grant for the basic lesson and then the advanced one, and it
 * writes the flag only if both calls returned true. The static gaveUp flag is shared by all
 * players; once grant sets it, every later tick returns before doing any work.
 */
package com.cysator.quest;

import com.cysator.CysaTor;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;

import java.lang.reflect.Method;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Once a player has completed buu_saga:21, grants Noea's basic and advanced
 * Majin lesson.
 *
 * <p>Noea is reached through reflection, so there is no hard dependency on it:
 * if the expected methods are missing, a warning is logged and the grant is
 * given up for the rest of the session.
 */
@Mod.EventBusSubscriber(modid = "cysator")
public final class BuuLessonGrant {

    private static final String QUEST = "buu_saga:21";
    private static final String DONE = "cysator_buu17_lessons";

    /**
     * Shared by every player and set only when the method is not found. Exceptions never set it.
     */
    private static boolean gaveUp;

    private BuuLessonGrant() {}

    @SubscribeEvent
    public static void onTick(TickEvent.PlayerTickEvent event) {
        if (gaveUp || event.phase != TickEvent.Phase.END
                || !(event.player instanceof ServerPlayer player)
                || player.f_19797_ % 40 != 0) {
            return;
        }

        CompoundTag persisted = player.getPersistentData();
        CompoundTag mine = persisted.m_128469_("PlayerPersisted");
        if (mine.m_128471_(DONE)) {
            return;
        }

        boolean finished = StatsProvider.get(StatsCapability.INSTANCE, player)
                .map(s -> s.getPlayerQuestData().isQuestCompleted(QUEST))
                .orElse(false);
        if (!finished) {
            return;
        }

        // Both grants are attempted in the same tick, even when the first one fails.
        boolean basic = grant(player, "grantLesson");
        boolean advanced = grant(player, "grantAdvancedLesson");
        // Mark it done only when both went through — otherwise a failed advanced
        // lesson would be skipped forever.
        if (basic && advanced) {
            mine.m_128379_(DONE, true);
            persisted.m_128365_("PlayerPersisted", mine);
        }
    }

    /**
     * Loads the class by name on every call and takes the first declared method with this name
     * that has two parameters, the first accepting a ServerPlayer and the second exactly a String.
     * It then calls that method statically. A missing method sets gaveUp. A thrown exception only
     * returns false, and that includes a class that cannot be found, since ClassNotFoundException
     * is a ReflectiveOperationException. In that case the grant is tried again 40 ticks later.
     */
    private static boolean grant(ServerPlayer player, String name) {
        try {
            Class<?> events = Class.forName("com.butterjaffa.noeabosses.MajinMimicEvents");
            for (Method method : events.getDeclaredMethods()) {
                if (!method.getName().equals(name) || method.getParameterCount() != 2) continue;
                Class<?>[] types = method.getParameterTypes();
                if (!types[0].isAssignableFrom(ServerPlayer.class) || types[1] != String.class) continue;
                method.setAccessible(true);
                method.invoke(null, player, "Vegeta");
                return true;
            }
            CysaTor.LOGGER.warn(
                    "[Buu] Noea has no {}(ServerPlayer, String); that Majin form stays locked behind its own lesson.", name);
            gaveUp = true;
            return false;
        } catch (ReflectiveOperationException | RuntimeException failure) {
            CysaTor.LOGGER.warn("[Buu] Could not grant Noea's {}: {}", name, failure.toString());
        }
        return false;
    }
}
