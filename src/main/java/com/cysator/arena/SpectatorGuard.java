/*
 * Makes tagged entities untouchable. protect adds MARKER and sets the flag from m_20331_. Handlers
 * at HIGHEST priority then cancel attacks, player strikes and knockback against any entity
 * carrying MARKER or MARKER_QUEST. When a tagged entity joins a server level, the flag is set
 * again.
 */
package com.cysator.arena;

import java.util.Set;

import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Makes tagged figures untouchable: they are invulnerable, and attacks on them
 * and knockback are cancelled.
 */
@Mod.EventBusSubscriber(modid = "cysator")
public final class SpectatorGuard {

    /** Tag that marks an entity as protected. */
    public static final String MARKER = "cysator_unantastbar";
    /**
     * Counts as protection as well, but protect never adds it, so only entities tagged elsewhere
     * carry it.
     */
    private static final String MARKER_QUEST = "cysator.zeitmaschine";

    private SpectatorGuard() {
    }

    /**
     * Both steps are needed: the tag drives the event handlers, and the flag covers paths those
     * handlers don't see.
     */
    public static void protect(Entity subject) {
        subject.m_20049_(MARKER);
        subject.m_20331_(true);
    }

    /** Whether the entity carries one of the protecting tags. */
    private static boolean isProtected(Entity entity) {
        // A null entity counts as unprotected.
        if (entity == null) {
            return false;
        }
        Set<String> tags = entity.m_19880_();

        return tags.contains(MARKER) || tags.contains(MARKER_QUEST);
    }

    /** Makes protected entities invulnerable again when they join a level on the server. */
    @SubscribeEvent
    public static void joinEvent(EntityJoinLevelEvent event) {
        Entity subject = event.getEntity();
        // Client copies are ignored, and the flag is set only when it is off, so joining has no
        // cost once the flag is on.
        if (subject.m_9236_().f_46443_ || !isProtected(subject)) return;
        if (subject.m_20147_()) return;
        subject.m_20331_(true);
    }

    /**
     * Cancels the attack event for any source of harm, before the hit applies.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void attackData(LivingAttackEvent event) {
        if (isProtected(event.getEntity())) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void strike(AttackEntityEvent event) {
        // Stops a player's melee swing at the target before any damage event arises.
        if (isProtected(event.getTarget())) event.setCanceled(true);
    }

    /** Protected figures are not pushed away either. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void knockback(LivingKnockBackEvent event) {
        if (isProtected(event.getEntity())) event.setCanceled(true);
    }
}
