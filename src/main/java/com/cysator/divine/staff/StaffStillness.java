/*
 * Picks a living target in front of the wielder, checks whether it may be stilled, charges ki, and
 * applies a stun whose length depends on the target's kind. use runs the sequence: cooldown,
 * target choice from the client's id or from the server-side ray in gazedAt, refusal, payment,
 * cooldown start, then still. still applies the effect, stops the target's motion and, for
 * players, records in RESTED the tick from which they may be stilled again. refusal reads RESTED
 * on later casts, and clear empties it when the server stops.
 */
package com.cysator.divine.staff;

import com.cysator.divine.AngelStaff;
import com.cysator.form.SparkingServerConfig;
import com.cysator.sound.UltraSounds;
import com.dragonminez.common.init.MainEffects;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.Tags;

/**
 * <b>Staff of Stillness</b>: stuns the living thing the wielder is looking at.
 *
 * <p>Stillness applies {@link MainEffects#STUN}, clears a mob's target and path, and stops the
 * target's motion. The duration follows what is in front of the staff:
 *
 * <ul>
 *   <li><b>Living things</b>: {@link #TICKS}.</li>
 *   <li><b>Bosses</b> (tagged {@code forge:bosses}, or with at least {@link #GREAT_HEALTH} and
 *       four times the wielder's maximum health): {@link #TICKS_GREAT}.</li>
 *   <li><b>Players</b>: {@link #TICKS_PLAYER}, only where the server and config allow it, and
 *       afterwards they cannot be stilled again for {@link #PLAYER_REST} ticks.</li>
 * </ul>
 *
 * <p>Tamed mobs of the wielder or of the wielder's party are refused.
 */
public final class StaffStillness {

    /** How far the gaze reaches, in blocks. */
    public static final double REACH = 12.0;

    /** Duration for ordinary living things: 4 seconds. */
    public static final int TICKS = 4 * 20;
    /** Duration for bosses. */
    public static final int TICKS_GREAT = TICKS * 3 / 8;
    /** Duration for other players. */
    public static final int TICKS_PLAYER = 2 * 20;
    /** After being stilled a player cannot be stilled again for this long, plus the hold itself. */
    public static final int PLAYER_REST = 30 * 20;
    /** The lowest maximum health that counts as a boss. */
    public static final float GREAT_HEALTH = 400F;

    /** Stilled players by the server tick from which they may be stilled again. */
    private static final Map<UUID, Long> RESTED = new ConcurrentHashMap<>();

    private StaffStillness() {
    }

    // ---------------------------------------------------------------------------------------

    /** The living thing being looked at within {@link #REACH}, or {@code null}. */
    public static LivingEntity gazedAt(final ServerPlayer watcher) {
        // The ray runs from the eye along the look vector for REACH blocks.
        final Vec3 eye = watcher.m_146892_();
        final Vec3 ray = watcher.m_20252_(1F);
        final Vec3 end = eye.m_82549_(ray.m_82490_(REACH));
        // The search box is the wielder's box stretched along the ray and grown by 1.5 on every
        // side, so entities near the line become candidates.
        final AABB sweep = watcher.m_20191_().m_82369_(ray.m_82490_(REACH)).m_82400_(1.5);
        // Only living, non-spectating entities that pass m_6087_ can be hit; 0.45F is the margin
        // passed to the hit search.
        final EntityHitResult hit = ProjectileUtil.m_150175_(watcher.m_9236_(), watcher, eye, end, sweep,
                e -> e instanceof LivingEntity l && l.m_6084_() && !e.m_5833_() && e.m_6087_(),
                0.45F);
        return hit != null && hit.m_82443_() instanceof LivingEntity l ? l : null;
    }

    /** Whether this entity counts as a boss for the purpose of the hold. */
    public static boolean great(final ServerPlayer watcher, final LivingEntity target) {
        // Example: a wielder with 20 maximum health needs a target with 400 or more; one with 150
        // needs 600, since the threshold is the larger of GREAT_HEALTH and four times the
        // wielder's maximum.
        return target.m_6095_().m_204039_(net.minecraftforge.common.Tags.EntityTypes.BOSSES)
                || target.m_21233_() >= Math.max(GREAT_HEALTH, watcher.m_21233_() * 4F);
    }

    /** The single reason {@code watcher} may not stop {@code target}, or {@code null}. */
    public static Component refusal(final ServerPlayer watcher, final LivingEntity target) {
        // Null, dead and self targets all share the nobody message.
        if (target == null || !target.m_6084_() || target == watcher) {
            return Component.m_237115_("message.cysator.angel_staff.still_nobody");
        }
        // 196 is 14 squared, so a target up to 14 blocks away, two blocks past REACH, passes if it
        // is also in the same level and in sight.
        if (target.m_9236_() != watcher.m_9236_() || target.m_20280_(watcher) > 196.0
                || !watcher.m_142582_(target)) {
            // Out of range or out of sight.
            return Component.m_237115_("message.cysator.angel_staff.still_far");
        }
        if (target instanceof ServerPlayer player) {
            // Players can be stilled only when m_129799_ returns true and staffStillsPlayers is
            // on.
            if (!watcher.f_8924_.m_129799_() || !SparkingServerConfig.staffStillsPlayers()) {
                return Component.m_237115_("message.cysator.angel_staff.still_not_players");
            }
            // Creative or spectating players, and players the wielder may not harm, are exempt.
            if (player.m_7500_() || player.m_5833_() || !watcher.m_7099_(player)) {
                return Component.m_237115_("message.cysator.angel_staff.still_not_players");
            }
            // A player for whom StaffRules.busy returns anything is refused with the same message.
            if (StaffRules.busy(player) != null) {
                return Component.m_237115_("message.cysator.angel_staff.still_not_players");
            }
            final Long rested = RESTED.get(player.m_20148_());
            final long now = watcher.f_8924_.m_129921_();
            // RESTED holds the first tick at which the player may be stilled again; an entry whose
            // tick has passed is ignored, not removed.
            if (rested != null && now < rested) {
                return Component.m_237110_("message.cysator.angel_staff.still_rested", player.m_5446_());
            }
            return null;
        }
        // Living things that are neither players nor Mobs cannot be stilled.
        if (!(target instanceof Mob)) {
            return Component.m_237115_("message.cysator.angel_staff.still_nobody");
        }
        if (target instanceof OwnableEntity owned) {
            // Tamed mobs of the wielder or of an online party member are left alone.
            final UUID master = owned.m_21805_();
            if (master != null) {
                final ServerPlayer holder = watcher.f_8924_.m_6846_().m_11259_(master);
                // The wielder's own tamed mobs are always refused; a party member's only while
                // that owner is online, since the party check needs their ServerPlayer.
                if (master.equals(watcher.m_20148_()) || holder != null && StaffRules.sameParty(watcher, holder)) {
                    return Component.m_237115_("message.cysator.angel_staff.still_friend");
                }
            }
        }
        return null;
    }

    // ---------------------------------------------------------------------------------------

    /**
     * Use the staff's Stillness. The charge is taken only after every check has passed, so a
     * refusal has cost nothing.
     *
     * @param entityId the entity the client aimed at, or {@code 0}; it is used only if it is still
     *                 in the gaze, otherwise the server's own gaze picks the target
     */
    public static Outcome use(final ServerPlayer watcher, final long entityId) {
        final AngelStaff.Function f = AngelStaff.Function.STILLNESS;
        // The cooldown is checked first, before any target lookup.
        final int wait = StaffRules.cooldownLeft(watcher, f.cooldownKey());
        if (wait > 0) {
            return Outcome.refused(StaffRules.waiting(wait));
        }
        LivingEntity target = null;
        // The id arrives as a long and is used only when it fits an int, so a value such as 2^32 +
        // 5 cannot wrap onto entity 5 in the cast.
        if (entityId != 0L && entityId >= Integer.MIN_VALUE && entityId <= Integer.MAX_VALUE) {
            final Entity named = watcher.m_9236_().m_6815_((int) entityId);
            // The client's choice is kept only if inGaze confirms it; otherwise the server's own
            // ray picks the target.
            if (named instanceof LivingEntity l && inGaze(watcher, l)) {
                target = l;
            }
        }
        if (target == null) {
            target = gazedAt(watcher);
        }
        final Component refusal = refusal(watcher, target);
        if (refusal != null) {
            return Outcome.refused(refusal);
        }
        // Ki is taken only after refusal passes, and the cooldown starts only once payment
        // succeeds.
        if (!StaffRules.pay(watcher, f.cost())) {
            return Outcome.refused(StaffRules.noKi(f));
        }
        StaffRules.startCooldown(watcher, f.cooldownKey(), f.cooldown());
        // Players get 40 ticks, bosses TICKS_GREAT = 80 * 3 / 8 = 30 ticks, and everything else
        // 80.
        final int ticks = target instanceof ServerPlayer ? TICKS_PLAYER
                : great(watcher, target) ? TICKS_GREAT : TICKS;
        still(watcher, target, ticks);
        // Locale.ROOT keeps the decimal point a dot, so 30 ticks shows as 1.5.
        return Outcome.done(Component.m_237110_("message.cysator.angel_staff.still_done",
                target.m_5446_(), String.format(Locale.ROOT, "%.1f", ticks / 20.0)));
    }

    /** Apply the stun, stop the target, and play the effect and sound. */
    public static void still(final ServerPlayer watcher, final LivingEntity target, final int ticks) {
        // Amplifier 0, not ambient, with particles and icon shown; players and mobs get the same
        // effect.
        target.m_7292_(new MobEffectInstance(MainEffects.STUN.get(), ticks, 0, false, true, true));
        if (target instanceof Mob mob) {
            // Drop the mob's target and current path.
            mob.m_6710_(null);
            mob.m_21573_().m_26573_();
        }
        // Velocity is set to zero once, at the moment of the stun.
        target.m_20256_(Vec3.f_82478_);
        if (target instanceof ServerPlayer player) {
            // The rest period counts from now and covers the stun too: after a 40-tick hold, the
            // player can be stilled again 600 + 40 = 640 ticks later.
            RESTED.put(player.m_20148_(), watcher.f_8924_.m_129921_() + (long) PLAYER_REST + ticks);
            player.m_5661_(Component.m_237110_("message.cysator.angel_staff.stilled_by", watcher.m_5446_()), true);
        }
        final ServerLevel level = watcher.m_284548_();
        // The effect is sized by the larger of the target's width and height and lasts as long as
        // the stun.
        StaffRules.show(level, StaffRules.fx(9, watcher, target,
                target.m_20185_(), target.m_20186_(), target.m_20189_(),
                Math.max(target.m_20205_(), target.m_20206_()), ticks));
        level.m_5594_(null, target.m_20183_(), UltraSounds.STAFF_STILL.get(), SoundSource.PLAYERS, 1.4F, 1.0F);
    }

    /** Whether the target is within two blocks past reach and close to the look direction. */
    private static boolean inGaze(final ServerPlayer watcher, final LivingEntity target) {
        // to points from the wielder's eye to the centre of the target's box.
        final Vec3 to = target.m_20191_().m_82399_().m_82546_(watcher.m_146892_());
        final double dist = to.m_82553_();
        // A target closer than 0.5 blocks counts outright, which also keeps the division away from
        // zero. Otherwise it must be within 14 blocks, and the cosine between its direction and
        // the look vector must exceed 0.8, about 37 degrees off centre.
        return dist < 0.5 || dist <= REACH + 2.0 && to.m_82490_(1.0 / dist).m_82526_(watcher.m_20252_(1F)) > 0.8;
    }

    /** Drop all state. */
    static void clear() {
        RESTED.clear();
    }
}
