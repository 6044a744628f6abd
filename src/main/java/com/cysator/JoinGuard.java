/*
 * Lets tagged arena figures join a level even after another listener has refused them, on the side
 * where m_5776_ is false. Lowest priority together with receiveCanceled means this listener runs
 * after the others and still sees cancelled events. If an entity carries a tag from ARENA_FIGURES
 * and its join was cancelled or it fails the m_213877_ check, the guard clears the cancellation.
 * In the second case it also calls a no-argument Entity method by reflection to reverse the
 * removal.
 */
package com.cysator;

import java.lang.reflect.Method;
import java.util.Set;

import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Lets arena figures (entities carrying one of the listed tags) into the level
 * even when another listener cancelled their join or already removed them.
 */
@Mod.EventBusSubscriber(modid = CysaTor.MOD_ID)
public final class JoinGuard {

    private static final Set<String> ARENA_FIGURES = Set.of(
            "cysator.tournament_announcer");

    private JoinGuard() {}

    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void letThrough(EntityJoinLevelEvent incoming) {
        if (incoming.getLevel().m_5776_()) return;

        Entity subject = incoming.getEntity();
        // One matching tag is enough; entities with no listed tag are never touched.
        boolean ours = subject.m_19880_().stream().anyMatch(ARENA_FIGURES::contains);
        // Both conditions must hold: the entity is one of ours, and its join was cancelled or it
        // already fails the m_213877_ check.
        if (!ours || !(incoming.isCanceled() || subject.m_213877_())) return;

        // Undo the cancellation, and undo a removal if one already happened.
        incoming.setCanceled(false);
        // Cancellation and removal are independent, so an entity that was cancelled but not
        // removed only gets its cancellation cleared.
        if (subject.m_213877_()) {
            revert(subject);
        }

        CysaTor.LOGGER.debug("[Join] {} was rejected and let in again (tags {}). The cause is usually dmzcombatremade's StructureSpawnGuard: it blocks whole columns above DMZ structures.",
                subject.m_6095_(), subject.m_19880_());
    }

    private static void revert(Entity subject) {
        // Try the obfuscated name first, then the mapped one.
        for (String name : new String[] {"m_146912_", "unsetRemoved"}) {
            try {
                Method m = Entity.class.getDeclaredMethod(name);
                m.setAccessible(true);
                m.invoke(subject);
                return;
            } catch (NoSuchMethodException ignored) {
                // next in the list
            } catch (Exception e) {
                CysaTor.LOGGER.error("[Join] {} could not be revived ({}): {}",
                        subject.m_6095_(), name, e.toString());
                return;
            }
        }

        // Reached only when neither name exists on Entity.
        CysaTor.LOGGER.error("[Join] {} could not be revived: neither m_146912_ nor unsetRemoved is present. Did Minecraft rename the method?",
                subject.m_6095_());
    }
}
