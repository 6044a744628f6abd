/*
 * Lends an entity's ki animation slot to a scene performance and gives it back afterwards. begin
 * records an Act under the entity id and plays the animation. tick must run regularly to release
 * acts that time out, stray, get overridden or never show on the model, and end releases one
 * early. Released acts stay in ACTS for EASE_OUT so headWeight can fade them out.
 */
package com.cysator.client.cutscene;

import com.cysator.CysaTor;
import com.cysator.UltraClientConfig;
import com.dragonminez.client.animation.IPlayerAnimatable;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class SceneActing {

    private SceneActing() {
    }

    private static final int EASE_IN = 200;
    private static final int EASE_OUT = 260;

    private static final int HEAD_EASE_IN = 520;

    private static final double STRAYED = 5.0;

    /**
     * One performance. Its times come from Util.m_137550_(). released is 0 while the act still
     * holds the body and holds the release time afterwards; found records that the model was seen
     * playing name.
     */
    private static final class Act {
        String name;
        long from;

        long until;

        long free;

        /**
         * Where the fighter stood at begin; moving more than STRAYED away from it ends the act.
         */
        Vec3 at;

        long released;

        boolean found;
    }

    private static final Map<Integer, Act> ACTS = new HashMap<>();

    /**
     * Looked up only once: slotLooked is set before the attempt, so a failed lookup is never
     * retried and slot stays null.
     */
    private static Field slot;
    private static boolean slotLooked;

    public static int notFound;

    public static void begin(Entity fighter, String animation, int lengthMs, int stillMs) {
        if (!(fighter instanceof IPlayerAnimatable body)) return;
        if (!(fighter instanceof LivingEntity living) || !living.m_6084_()) return;
        if (fighter.m_20159_() || living.m_5803_() || living.m_21255_() || fighter.m_6069_()) return;

        Act before = ACTS.get(fighter.m_19879_());
        String held = held(fighter);
        // An unreleased act of ours may be replaced even while the body is busy, as long as the
        // slot is unreadable or still holds that act's name. Any other animation in the slot
        // blocks the new one.
        boolean ours = before != null && before.released == 0L
                && (held == null || before.name.equals(held));
        if (!ours && busy(body, held)) return;

        Act act = new Act();
        act.name = animation;
        act.from = Util.m_137550_();
        act.until = act.from + lengthMs;
        // The body is free at the still time, capped by the length: length 3000 and still 1200
        // free it at from+1200, while still 5000 frees it only at until.
        act.free = act.from + Math.min(lengthMs, stillMs);
        act.at = fighter.m_20182_();
        ACTS.put(fighter.m_19879_(), act);

        body.dragonminez$playKiAnimation(animation, true);
    }

    /**
     * A readable slot decides alone and counts as busy when non-empty. Only when the slot cannot
     * be read does the playing name decide, counting as busy for ki. and base.fusion names.
     */
    private static boolean busy(IPlayerAnimatable body, String held) {
        if (held != null) return !held.isEmpty();

        String playing = body.dragonminez$getCurrentPlayingAnimation();
        return playing != null
                && (playing.startsWith("ki.") || playing.startsWith("base.fusion"));
    }

    private static String held(Entity fighter) {
        if (!slotLooked) {
            slotLooked = true;
            try {
                Field found = AbstractClientPlayer.class
                        .getDeclaredField("dragonminez$currentKiAnim");
                found.setAccessible(true);
                slot = found;
            } catch (ReflectiveOperationException | RuntimeException hidden) {
                CysaTor.LOGGER.info("[Scenes] DragonMineZ' animation slot cannot be read "
                                + "here ({}): the name the model plays is gone by instead.", hidden.toString());
            }
        }

        // null means the slot cannot be read here, and callers fall back to the playing name. An
        // empty slot gives an empty string, not null.
        if (slot == null || !(fighter instanceof AbstractClientPlayer)) return null;
        try {
            Object value = slot.get(fighter);
            return value == null ? "" : value.toString();
        } catch (ReflectiveOperationException | RuntimeException odd) {
            return null;
        }
    }

    public static void end(int entityId) {
        Act act = ACTS.get(entityId);
        // released is nonzero after the first release, so repeated ends do nothing.
        if (act == null || act.released != 0L) return;
        release(entityId, act);
    }

    private static Entity entity(int id) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        return level == null ? null : level.m_6815_(id);
    }

    private static void release(int entityId, Act act) {
        // Stamped first, so the fade in headWeight starts even if the entity is gone. The
        // animation is stopped only if it is still this act's: the slot must hold its name, or,
        // without a readable slot, the playing name must be empty, its name, or not a ki or fusion
        // one.
        act.released = Util.m_137550_();
        Entity fighter = entity(entityId);
        if (fighter instanceof IPlayerAnimatable body) {
            String held = held(fighter);

            boolean ours;
            if (held != null) {
                ours = held.equals(act.name);
            } else {
                String playing = body.dragonminez$getCurrentPlayingAnimation();
                ours = playing == null || playing.isEmpty()
                        || playing.equals(act.name)
                        || (!playing.startsWith("ki.") && !playing.startsWith("base.fusion"));
            }
            if (ours) body.dragonminez$stopKiAnimation();
        }
    }

    public static void tick() {
        if (ACTS.isEmpty()) return;
        long now = Util.m_137550_();
        boolean wanted = UltraClientConfig.switchOn("scenes.performances");

        Iterator<Map.Entry<Integer, Act>> each = ACTS.entrySet().iterator();
        while (each.hasNext()) {
            Map.Entry<Integer, Act> entry = each.next();
            Act act = entry.getValue();
            Entity fighter = entity(entry.getKey());

            // A released act stays for EASE_OUT so headWeight can fade it, then leaves the map.
            if (act.released != 0L) {
                if (now - act.released > EASE_OUT) each.remove();
                continue;
            }

            // A missing or non-animatable entity is dropped at once, with no fade and no stop
            // call.
            if (!(fighter instanceof IPlayerAnimatable body) || !(fighter instanceof LivingEntity living)) {
                each.remove();
                continue;
            }

            boolean stolen = !wanted || !living.m_6084_() || fighter.m_20159_()
                    || now >= act.until || fighter.m_20182_().m_82557_(act.at) > STRAYED * STRAYED;
            if (stolen) {
                release(entry.getKey(), act);
                continue;
            }

            if (now >= act.free && moving(fighter)) {
                release(entry.getKey(), act);
                continue;
            }

            String held = held(fighter);
            // Another animation has taken the slot, so the act lets go without stopping it.
            if (held != null && !held.equals(act.name)) {
                act.released = now;
                continue;
            }

            // After 450 the model must be playing the act's name. An act never seen is counted and
            // warned about. One seen before and now gone is released quietly. In both cases
            // release stops the animation only if it is still theirs.
            if (now - act.from > 450) {
                String playing = body.dragonminez$getCurrentPlayingAnimation();
                if (act.name.equals(playing)) {
                    act.found = true;
                } else if (!act.found) {
                    notFound++;
                    CysaTor.LOGGER.warn(
                            "[Scenes] the performance {} is not what the model plays ('{}'): the body is given back.",
                            act.name, playing);
                    release(entry.getKey(), act);
                } else {
                    release(entry.getKey(), act);
                }
            }
        }
    }

    /**
     * The entity counts as moving if its horizontal offset from the f_19854_ and f_19856_
     * positions is above 0.04 (0.0016 is its square), or its vertical offset from f_19855_ is
     * above 0.12.
     */
    private static boolean moving(Entity fighter) {
        double dx = fighter.m_20185_() - fighter.f_19854_;
        double dz = fighter.m_20189_() - fighter.f_19856_;

        if (dx * dx + dz * dz > 0.0016) return true;
        return Math.abs(fighter.m_20186_() - fighter.f_19855_) > 0.12;
    }

    /**
     * Stays true during the fade after release, while performance returns null once the act is
     * released.
     */
    public static boolean performing(Entity fighter) {
        return fighter != null && ACTS.containsKey(fighter.m_19879_());
    }

    public static String performance(Entity fighter) {
        Act act = fighter == null ? null : ACTS.get(fighter.m_19879_());
        return act != null && act.released == 0L ? act.name : null;
    }

    public static String report(Entity fighter) {
        Act act = fighter == null ? null : ACTS.get(fighter.m_19879_());
        String playing = fighter instanceof IPlayerAnimatable body
                ? body.dragonminez$getCurrentPlayingAnimation()
                : "(not a player model)";
        String has = act == null ? "none"
                : act.name + (act.released != 0L ? " (given back)"
                : act.found ? " (found by the model)" : " (not yet seen on the model)");
        return "performance " + has + ", the model plays '" + playing
                + "', the slot holds '" + held(fighter) + "'";
    }

    /**
     * The lower of an ease-in weight and an ease-out weight. Another entity reaches 0.5 at 260
     * after from (260/520, eased). The entity whose id matches mc.f_91074_ starts at full weight.
     * At 130 after release the weight is 1 minus smooth(0.5), also 0.5.
     */
    public static float headWeight(Entity fighter) {
        if (ACTS.isEmpty()) return 0f;
        Act act = fighter == null ? null : ACTS.get(fighter.m_19879_());
        if (act == null) return 0f;

        long now = Util.m_137550_();
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
        boolean own = mc.f_91074_ != null && fighter != null
                && fighter.m_19879_() == mc.f_91074_.m_19879_();
        float in = own ? 1f : smooth((now - act.from) / (float) HEAD_EASE_IN);
        float out = act.released == 0L ? 1f : 1f - smooth((now - act.released) / (float) EASE_OUT);
        return Math.min(in, out);
    }

    /**
     * Clamps x to the range 0 to 1, then applies smoothstep c*c*(3-2c).
     */
    private static float smooth(float x) {
        float c = Math.max(0f, Math.min(1f, x));
        return c * c * (3f - 2f * c);
    }

    public static void clear() {
        ACTS.clear();
    }
}
