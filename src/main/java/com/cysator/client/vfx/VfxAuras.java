/*
 * Keeps a small state record for every nearby player and turns it into aura and ki-charge effects:
 * particles, sounds and shader draws. Each client tick, tick walks players within SEEN blocks and
 * keeps one Fighter per entity id in FIGHTERS. update then eases aura, charge and power toward
 * their targets, refreshes colours and ground samples, and fires movement effects, bursts,
 * particles and lightning. The render methods read the same fields and blend each old/current pair
 * by the partial tick, so state is only ever written by tick and read by the renders. renderFlames
 * resets and fills the static edge fields that renderEdge draws, so it must run first in a frame.
 */
package com.cysator.client.vfx;

import com.butterjaffa.noeabosses.client.ClientCloseRangeCombatState;
import com.butterjaffa.noeabosses.client.FastFlightAuraEvents;
import com.butterjaffa.noeabosses.client.SpiritInfusionClient;
import com.cysator.client.TransformCutsceneClient;
import com.cysator.client.cinema.CinemaShaders;
import com.cysator.client.cutscene.SceneActing;
import com.cysator.client.space.SpaceNoise;
import com.dragonminez.client.render.effects.AuraRenderer;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.character.Character;
import com.dragonminez.common.stats.character.Status;
import com.dragonminez.common.stats.extras.ActionMode;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.joml.Vector3f;

/**
 * Auras and ki charges: the flame volume, the ground effect, heat haze, lights, trails and lightning.
 *
 * <p>Every fighter keeps small persistent state here - the charge, the power, the layer colours, a ground sample -
 * which is stepped each client tick and interpolated when drawn.
 */
@OnlyIn(Dist.CLIENT)
public final class VfxAuras {

    /**
     * Static holder only; nothing creates an instance.
     */
    private VfxAuras() {
    }

    /**
     * One shared generator drives every random choice here, from particle spread and spark
     * direction to lightning chance and bolt shape.
     */
    private static final Random RANDOM = new Random();

    /**
     * Caps how many layers colours copies into Fighter.rgb and layerAlpha; any further layers from
     * the reflected call are ignored.
     */
    private static final int MAX_LAYERS = 4;
    /**
     * Bolt slots per fighter; with BOLT_POINTS points of x, y, z each, Fighter.bolt holds 5 * 7 *
     * 3 = 105 floats.
     */
    private static final int BOLTS = 5;
    private static final int BOLT_POINTS = 7;
    /** Length of the flight trail, in ticks. */
    private static final int TRAIL = 18;
    /** Fighters farther than this from the local player are not tracked. */
    private static final double SEEN = 192.0;

    /**
     * Scratch vectors that renderFlames overwrites for every fighter, so a value only holds within
     * one pass of its loop.
     */
    private static final Vector3f CENTRE = new Vector3f();
    private static final Vector3f UP = new Vector3f();
    private static final Vector3f EAST = new Vector3f();
    private static final Vector3f LEAN = new Vector3f();
    private static final Vector3f BALL = new Vector3f();

    /* -------------------------------------------------------------------------------------------
     * State
     * ----------------------------------------------------------------------------------------- */

    static final class Fighter implements VfxSound.Source {
        /**
         * Entity id of the player, also the key under which tick stores this record in FIGHTERS.
         */
        final int id;
        /**
         * Per-fighter shader seed, always in [0, 40) for a non-negative id: id 3 gives 3 *
         * 0.618034 = 1.854102, whose fraction 0.854102 times 40 is about 34.16.
         */
        final float seed;

        /**
         * Position this tick; ox, oy, oz hold last tick's, and the renders blend between the two
         * by the partial tick.
         */
        double x, y, z;
        double ox, oy, oz;
        float height = 1.8f;

        /** The aura volume - powers the flame and the ground glow. */
        float aura, auraOld;
        /** The <em>charge</em>: how much ki is visibly being gathered. */
        float charge, chargeOld;
        /** How full the release is - 0.0 to 1.0. */
        float power, powerOld;
        /**
         * Last tick's charging flag; update compares it with the new one to detect the start and
         * the release of a charge.
         */
        boolean charging;
        /** Ticks since this charge began. */
        int chargeTicks;
        /** Age in ticks of the release burst; negative when none is running. */
        float burst = -1f;
        /**
         * Strength the latest burst was given; it sizes the ground ring and the light flash while
         * burst runs.
         */
        float burstPower;
        /** The held level last tick. */
        float lastHeld;
        /** Whether the held level rose during this charge. */
        boolean rose;
        /** Ticks the held level has gone without rising. */
        int stall;
        /** Set once this charge has burst at its peak. */
        boolean burstAtFull;
        /** Flare left by a form change, fading each tick. */
        float surge;
        /** Lean of the flame against the direction of flight. */
        float leanX, leanY, leanZ;
        /** Age in ticks of the ring that opens a charge; negative when none is running. */
        float ring = -1f;
        /**
         * Set to 0.55 + 0.45 * held when a charge opens, so it ranges from 0.55 to 1.0 and sizes
         * the opening ring.
         */
        float ringPower;

        /** The body's model scale. */
        float scale = 1f;

        /** How strongly this fighter reads to the local player - see {@link VfxMath#loom}. */
        float strength = 1f;

        /**
         * Layer colours as packed 0xRRGGBB; index layers - 1 is treated everywhere as the outer
         * layer.
         */
        final int[] rgb = new int[MAX_LAYERS];
        final float[] layerAlpha = new float[MAX_LAYERS];
        /**
         * Count of valid entries in rgb; it starts at 1 and colours only writes it when it found a
         * layer, so rgb[layers - 1] is always a valid read.
         */
        int layers;
        /** The glow colour derived from the outer layer. */
        int core = 0xFFFFFF;
        /** True when the outer colour is too dark to glow, so the core stands in for it. */
        boolean dark;
        /** Form lightning in its own colour. */
        boolean lightning;
        /**
         * Colour of form lightning, filled by colours from the form's lightning colour or a
         * half-white mix of the outer colour.
         */
        int boltRgb = 0xFFFFFF;

        /** How close he is to the ground, 0 to 1, and where the ground is. */
        float grounded;
        /**
         * Height of the ground under him: his own y when the player's m_20096_ check holds,
         * otherwise the hit of the downward trace in ground.
         */
        double groundY;
        /** How much the local light lets the effects show. */
        float cover = 0.8f;
        /** Colour of the dust kicked up from the ground under him. */
        int dust = 0x9A8F7C;

        /** The active form and stack form, to notice a change. */
        String form;

        /**
         * Value of clock on the last tick he was found; tick drops the record once this lags by
         * more than 40.
         */
        long seen;
        /**
         * False until light and dust have been sampled once, which forces ground to sample on the
         * first update.
         */
        boolean looked;
        /** This fighter is the camera entity. */
        boolean local;
        /** This fighter is the local player. */
        boolean own;
        /**
         * Looping charge sound, started in update while charging and replaced once it reports
         * over.
         */
        VfxSound.Rumble rumble;

        /**
         * Bolt points as offsets from the fighter's feet, not world positions; boltLife counts
         * ticks left and boltSpan keeps the starting life so the draw can fade.
         */
        final float[] bolt = new float[BOLTS * BOLT_POINTS * 3];
        final int[] boltLife = new int[BOLTS];
        final int[] boltSpan = new int[BOLTS];

        /** Recent waist positions while flying, a ring buffer with the newest just before {@link #trailHead}. */
        final double[] trail = new double[TRAIL * 3];
        /**
         * Next slot to write; the newest point sits at trailHead - 1, wrapped into 0 to TRAIL - 1.
         */
        int trailHead;
        /** Number of trail positions held. */
        int trailCount;
        /**
         * True only on ticks that wrote a trail point; renderLights then starts the trail at his
         * live position instead of the newest stored point.
         */
        boolean trailing;
        /**
         * Speed of the previous tick, in blocks per tick; moves compares it with this tick's speed
         * to tell a vanish from steady running.
         */
        float speedOld;
        /** The speed the tick before last. */
        float speedOlder;
        /** Ticks before another move effect may play. */
        int moveRest;
        /** Ticks until the arrival effect after a vanish. */
        int arrives;

        /** Clock of the last update; a gap means the previous position is stale. */
        long updated = Long.MIN_VALUE;

        /**
         * Starts with one white, fully opaque layer, so the outer colour can be read before
         * colours has run.
         */
        Fighter(int id) {
            this.id = id;
            this.seed = (id * 0.618034f % 1f) * 40f;
            this.rgb[0] = 0xFFFFFF;
            this.layerAlpha[0] = 1f;
            this.layers = 1;
        }

        /**
         * Combined charge and power measure handed to VfxMath.storm; most particle counts and the
         * lightning chance scale with it.
         */
        float storm() {
            return VfxMath.storm(charge, power);
        }

        /* The sound asks where the fighter is and how loud the charge is. */
        @Override
        public double x() {
            return x;
        }

        @Override
        public double y() {
            return y;
        }

        @Override
        public double z() {
            return z;
        }

        @Override
        public float loudness() {
            // Silent when the ki charge option is off; with charge 1, power 0.5 and strength 1 the
            // loudness is 0.22 + 0.275 = 0.495.
            return VfxOptions.kiCharge() ? charge * (0.22f + 0.55f * power) * strength : 0f;
        }

        /** The rumble's pitch climbs with the held power. */
        @Override
        public float height() {
            // Ranges from 0.72 with nothing held to 1.34 at full power.
            return 0.72f + 0.62f * power;
        }
    }

    /**
     * Keyed by entity id; filled and pruned by tick and read by every render method.
     */
    private static final Map<Integer, Fighter> FIGHTERS = new HashMap<>();

    /** Glow drawn over the screen when the camera is inside an aura. */
    private static float edgePower;
    /**
     * These three are written only by renderFlames, for the last fighter it found holding the
     * camera, and read only by renderEdge.
     */
    private static float edgeWild;
    private static int edgeRgb;
    private static int edgeCore;

    /** True when the flame replaces AuraRenderer's auras. */
    public static boolean replacesAuras() {
        return VfxOptions.auras() && !VfxOptions.standDown();
    }

    /** True when the charge effects here are in use. */
    public static boolean replacesDust() {
        return VfxOptions.kiCharge() && !VfxOptions.standDown();
    }

    /**
     * Charge and aura are zeroed before the map is emptied, so loudness() returns zero for any
     * Fighter still referenced elsewhere.
     */
    public static void clear() {
        for (Fighter fighter : FIGHTERS.values()) {
            fighter.charge = 0f;
            fighter.aura = 0f;
        }
        FIGHTERS.clear();
        // Only edgePower needs resetting, since renderEdge draws nothing while it is under 0.02.
        edgePower = 0f;
    }

    /* -------------------------------------------------------------------------------------------
     * Simulation
     * ----------------------------------------------------------------------------------------- */

    private static long clock;

    /**
     * Runs once per client tick, before the renders that interpolate its results.
     */
    static void tick(Minecraft mc) {
        ClientLevel level = mc.f_91073_;
        // Returns before clock advances, so a tick with no level leaves every fighter's age
        // unchanged.
        if (level == null || mc.f_91074_ == null) {
            return;
        }
        clock++;
        boolean standDown = VfxOptions.standDown();
        // Battle power of the local player, 0 when he has no stats; update passes it to
        // VfxMath.loom to weigh how strongly others read.
        float viewerPower = StatsProvider.get(StatsCapability.INSTANCE, mc.f_91074_)
                .map(StatsData::getBattlePower).orElse(0f);

        int fighters = 0;
        for (AbstractClientPlayer player : level.m_6907_()) {
            // Squared distances are compared, so the limit is 192 * 192 = 36864 and no square root
            // is needed.
            if (player.m_20280_(mc.f_91074_) > SEEN * SEEN) {
                continue;
            }
            // A player without the stats capability is skipped, so any record he had stops being
            // seen and ages out.
            StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
            if (data == null) {
                continue;
            }
            // A fighter is created on first sight with the default white layer; update fills in
            // the rest.
            Fighter fighter = FIGHTERS.computeIfAbsent(player.m_19879_(), Fighter::new);
            fighter.seen = clock;
            // local and own are two different tests: one against m_91288_ and one against the
            // local player.
            fighter.local = player == mc.m_91288_();
            fighter.own = player == mc.f_91074_;
            // One failing fighter must not stop the loop, so the exception is caught per player
            // and the others still update.
            try {
                update(mc, level, fighter, player, data, viewerPower, standDown);
            } catch (RuntimeException odd) {
                // A partial read must not leave the fighter flaring - fall back to quiet rather than stuck.
                fighter.aura *= 0.8f;
                fighter.charge *= 0.8f;
            }
            // Fighters with a visible charge are counted; gathering is written only after the
            // loop, so share during this tick's updates sees last tick's count.
            if (fighter.charge > 0.05f) {
                fighters++;
            }
        }
        gathering = fighters;

        // Fighters out of sight fade out, and are forgotten after two seconds.
        Iterator<Fighter> it = FIGHTERS.values().iterator();
        // Removal goes through the iterator so the map can shrink while it is walked.
        while (it.hasNext()) {
            Fighter fighter = it.next();
            // Records unseen for more than 40 ticks are removed; by then 0.8 per tick has brought
            // aura and charge down to about 0.8^40, roughly 0.0001.
            if (clock - fighter.seen > 40) {
                it.remove();
                continue;
            }
            // An unseen fighter keeps his last position and decays by a fifth each tick, so his
            // effects fade where he was last seen instead of vanishing.
            if (fighter.seen != clock) {
                fighter.auraOld = fighter.aura;
                fighter.chargeOld = fighter.charge;
                fighter.aura *= 0.8f;
                fighter.charge *= 0.8f;
            }
        }
    }

    /** Fighters charging this tick, so particle counts can be shared among them. */
    private static int gathering;

    /**
     * Moves value a fixed fraction of the way to target each call, with separate rates up and
     * down; from 0 toward 1 at 0.22 it gives 0.22, then 0.3916, then about 0.525.
     */
    private static float approach(float value, float target, float up, float down) {
        return value + (target - value) * (target > value ? up : down);
    }

    /**
     * Steps one fighter by a tick; the order matters, since the form comparison, charge edges and
     * lastHeld all need last tick's values before they are overwritten.
     */
    private static void update(Minecraft mc, ClientLevel level, Fighter fighter, AbstractClientPlayer player,
                               StatsData data, float viewerPower, boolean standDown) {
        Status status = data.getStatus();
        Character character = data.getCharacter();
        // shown requires a created character, the player's m_5833_ and m_20145_ checks false and
        // m_6084_ true; nothing lights without it.
        boolean shown = status.isHasCreatedCharacter() && !player.m_5833_() && !player.m_20145_()
                && player.m_6084_();
        // && binds tighter than ||, so charging ki alone is enough, while action charging counts
        // only with FORM or STACK selected.
        boolean charging = shown && (status.isChargingKi() || status.isActionCharging()
                && (status.getSelectedAction() == ActionMode.FORM || status.getSelectedAction() == ActionMode.STACK));
        // Noea Abosses' own auras also light the flame.
        boolean auraOn = shown && (charging || status.isAuraActive() || status.isPermanentAura()
                || noeaAsksForAura(player));
        // Power release is read as a percentage and clamped: 75 gives 0.75, 150 gives 1 and a
        // negative value gives 0.
        float held = Math.max(0f, Math.min(1f, data.getResources().getPowerRelease() / 100f));
        // Not updated last tick: the previous position is stale, so start from here.
        boolean fresh = fighter.updated != clock - 1;
        fighter.updated = clock;
        fighter.ox = fresh ? player.m_20185_() : fighter.x;
        fighter.oy = fresh ? player.m_20186_() : fighter.y;
        fighter.oz = fresh ? player.m_20189_() : fighter.z;
        fighter.x = player.m_20185_();
        fighter.y = player.m_20186_();
        fighter.z = player.m_20189_();
        // The player's current m_20206_ height is copied each tick and used for particle columns,
        // flame height and the heat quad.
        fighter.height = player.m_20206_();

        // Old values are saved before easing so the renders can interpolate from them.
        fighter.auraOld = fighter.aura;
        fighter.chargeOld = fighter.charge;
        fighter.powerOld = fighter.power;

        // Aura rises at 0.22 and falls at 0.10 per tick, charge at 0.20 and 0.16, and power
        // follows held at 0.25 both ways.
        fighter.aura = approach(fighter.aura, auraOn ? 1f : 0f, 0.22f, 0.10f);
        fighter.charge = approach(fighter.charge, charging ? 1f : 0f, 0.20f, 0.16f);
        fighter.power = approach(fighter.power, held, 0.25f, 0.25f);

        // A surge of 1 fades out in 23 ticks, since 22 steps of 0.045 still leave 0.01.
        fighter.surge = Math.max(0f, fighter.surge - 0.045f);
        // An age of 0 set at the start of a charge counts up each tick and is retired after it
        // passes 16; burst does the same past 18.
        if (fighter.ring >= 0f && (fighter.ring += 1f) > 16f) {
            fighter.ring = -1f;
        }
        if (fighter.burst >= 0f && (fighter.burst += 1f) > 18f) {
            fighter.burst = -1f;
        }

        // The body's own size, from the model's height scaling.
        Float[] scaling = character == null ? null : character.getResolvedModelScaling();
        // Only the second entry of the model scaling is used, with 1 when it is missing or null,
        // then clamped to 0.5 to 5.
        float body = scaling != null && scaling.length > 1 && scaling[1] != null ? scaling[1] : 1f;
        fighter.scale = Math.max(0.5f, Math.min(5f, body));
        // The local player always reads at full strength; others are weighed by their battle power
        // against his.
        fighter.strength = fighter.own ? 1f : VfxMath.loom(data.getBattlePower(), viewerPower);

        // The active form and stack form together; either changing counts as a transformation.
        String form = character == null ? "" :
                (character.hasActiveForm() ? character.getActiveFormGroup() + "/" + character.getActiveForm() : "")
                        + (character.hasActiveStackForm() ? "+" + character.getActiveStackFormGroup() + "/" + character.getActiveStackForm() : "");
        // On the first update form is still null, so a fighter first seen already transformed
        // never counts as changed.
        boolean changed = fighter.form != null && !fighter.form.equals(form);

        // A change forces colours to refresh at once instead of waiting for its ten-tick gate.
        colours(fighter, player, data, character, changed);
        ground(level, fighter, player);
        double mx = fighter.x - fighter.ox;
        double my = fighter.y - fighter.oy;
        double mz = fighter.z - fighter.oz;
        // Distance moved since last tick, in blocks; it is zero on a fresh tick because the old
        // position was just set to the current one.
        double speed = Math.sqrt(mx * mx + my * my + mz * mz);

        // In flight the flame leans back against the motion.
        boolean flies = !player.m_20096_() && data.getSkills() != null
                && data.getSkills().isSkillActive("fly");
        float tx = 0f, ty = 0f, tz = 0f;
        // Below 0.22 nothing leans, and at 8 or more the move is taken as a jump in position
        // rather than flight.
        if (speed > 0.22 && speed < 8.0 && flies) {
            // The lean is the reversed motion direction scaled to min(1, speed / 1.1) * 0.95: at
            // speed 0.55 its length is 0.475, and from 1.1 upward it stays 0.95.
            float lean = (float) (Math.min(1.0, speed / 1.1) * 0.95 / speed);
            tx = (float) -mx * lean;
            ty = (float) -my * lean;
            tz = (float) -mz * lean;
        }
        // The lean eases 30% of the way toward its target each tick, so it builds and settles over
        // several ticks instead of snapping.
        fighter.leanX += (tx - fighter.leanX) * 0.3f;
        fighter.leanY += (ty - fighter.leanY) * 0.3f;
        fighter.leanZ += (tz - fighter.leanZ) * 0.3f;

        // Movement effects need the fighter shown, effects not stood down and the movement option
        // on; moves still keeps its speed history when they are off.
        moves(level, fighter, player, shown && !standDown && VfxOptions.movement(),
                flies, fresh, mx, my, mz, speed);

        // A form change the cutscene code reports as part of a scene gets no flare or burst of its
        // own.
        if (changed && shown && !standDown && VfxOptions.movement() && !inScene(player, fighter.own)) {
            // A transformation outside a scene flares and bursts.
            fighter.surge = 1f;
            burst(level, fighter, 0.85f, true);
        }
        // The form is stored only after the comparison and the burst, so the next tick compares
        // against this one.
        fighter.form = form;

        boolean storms = !standDown && VfxOptions.kiCharge();

        // Start of a charge: the counters that govern the at-peak burst are reset whether or not
        // effects are on.
        if (charging && !fighter.charging) {
            fighter.chargeTicks = 0;
            fighter.rose = false;
            fighter.stall = 0;
            fighter.burstAtFull = false;
            if (storms) {
                fighter.ring = 0f;
                // For example, held 0.4 gives a ring power of 0.73, a start sound of volume 0.51
                // times strength and pitch 1.0, and a dust kick of strength 0.53.
                fighter.ringPower = 0.55f + 0.45f * held;
                // Louder and higher the more is held.
                VfxSound.play(VfxSound.CHARGE_START, fighter.x, fighter.y, fighter.z,
                        (0.35f + 0.4f * held) * fighter.strength, 0.9f + 0.25f * held);
                kick(level, fighter, 0.35f + 0.45f * held);
            }
        }
        if (charging) {
            fighter.chargeTicks++;
            // Rising by more than 0.001 in one tick counts as a rise and clears the stall;
            // anything else adds a stalled tick.
            if (held > fighter.lastHeld + 0.001f) {
                fighter.rose = true;
                fighter.stall = 0;
            } else {
                fighter.stall++;
            }
            /* The charge bursts once, when it has risen and then either reached its cap or stopped rising for
               thirty ticks. */
            float cap = VfxMath.powerCap(
                    data.getSkills() == null ? 0 : data.getSkills().getSkillLevel("potentialunlock"),
                    data.getResources().getReleaseLimit());
            // With a cap of 0.5 and held at 0.497, the cap test passes (0.497 >= 0.495) and the
            // burst strength is 0.5 + 0.2485 = 0.7485; held below 0.2 never bursts here.
            if (fighter.rose && !fighter.burstAtFull && held >= 0.20f
                    && (held >= cap - 0.005f || fighter.stall >= 30)) {
                // burstAtFull is set even when effects are off, so turning them on mid-charge does
                // not fire a late burst.
                fighter.burstAtFull = true;
                if (storms) {
                    burst(level, fighter, 0.5f + 0.5f * held, false);
                }
            }
        } else if (fighter.charging && fighter.chargeTicks >= 12 && storms) {
            // A charge held long enough bursts when let go, sized by the power reached.
            burst(level, fighter, 0.35f + 0.65f * fighter.power, false);
        }
        // lastHeld is updated on every tick, charging or not, so the first tick of a new charge
        // compares with the held level of the tick before.
        fighter.lastHeld = held;

        // Stored last, after every test above that needed the previous value.
        fighter.charging = charging;

        if (storms && fighter.charge > 0.05f) {
            // One rumble is kept per fighter and replaced only once it has ended, so sounds do not
            // stack.
            if (fighter.rumble == null || fighter.rumble.over()) {
                fighter.rumble = VfxSound.rumble(fighter);
            }
            gather(level, fighter);
            bolts(fighter);
        } else if (!standDown && VfxOptions.auras() && fighter.aura > 0.4f) {
            // Without a charge, a burning aura still sheds a sparse mote now and then.
            if (RANDOM.nextInt(5) == 0 && VfxDraw.distanceSq(fighter.x, fighter.y, fighter.z) < 40.0 * 40.0) {
                float r = 0.75f + RANDOM.nextFloat() * 0.4f;
                double a = RANDOM.nextDouble() * Math.PI * 2;
                VfxParticles.add(3,
                        fighter.x + Math.cos(a) * r * fighter.scale,
                        fighter.y + RANDOM.nextFloat() * fighter.height,
                        fighter.z + Math.sin(a) * r * fighter.scale,
                        0f, 0.05f + RANDOM.nextFloat() * 0.05f, 0f,
                        18 + RANDOM.nextInt(12), 0.05f, 0.015f, fighter.rgb[fighter.layers - 1], 0.8f, -0.002f, 0.97f);
            }
        }
    }

    /* -------------------------------------------------------------------------------------------
     * Movement
     * ----------------------------------------------------------------------------------------- */

    /**
     * Records the flight trail and plays the vanish and dash effects for sudden moves on foot.
     */
    private static void moves(ClientLevel level, Fighter fighter, AbstractClientPlayer player, boolean allowed,
                              boolean flies, boolean fresh, double mx, double my, double mz, double speed) {
        // A trail point is recorded only while flying between 0.45 and 8 blocks per tick, never on
        // a fresh tick whose speed is meaningless.
        fighter.trailing = allowed && flies && !fresh && speed > 0.45 && speed < 8.0;
        if (fighter.trailing) {
            // Three doubles per point; the head wraps modulo 18 and the count stops at 18, so the
            // oldest point is overwritten once the buffer is full.
            fighter.trail[fighter.trailHead * 3] = fighter.x;
            // Waist height.
            fighter.trail[fighter.trailHead * 3 + 1] = fighter.y + fighter.height * 0.5;
            fighter.trail[fighter.trailHead * 3 + 2] = fighter.z;
            fighter.trailHead = (fighter.trailHead + 1) % TRAIL;
            fighter.trailCount = Math.min(TRAIL, fighter.trailCount + 1);
        } else if (fighter.trailCount > 0) {
            // Shrinks a tick at a time after flight stops; dropped at once when effects are off.
            fighter.trailCount = allowed ? fighter.trailCount - 1 : 0;
        }
        // Cooldown between move effects, set to 10 by a vanish and 8 by a dash.
        if (fighter.moveRest > 0) {
            fighter.moveRest--;
        }

        // The arrival at the end of a vanish.
        if (fighter.arrives > 0 && --fighter.arrives == 0 && allowed) {
            vanish(fighter.x, fighter.y, fighter.z, fighter.height,
                    fighter.dark ? fighter.core : fighter.rgb[fighter.layers - 1], fighter.core);
            VfxSound.play(VfxSound.BLAST_WHOOSH, fighter.x, fighter.y, fighter.z, 0.4f, 1.9f);
        }
        // On foot means not flying and both the player's m_20159_ and m_21255_ checks false.
        boolean onFoot = !flies && !player.m_20159_() && !player.m_21255_();
        if (allowed && !fresh && onFoot && fighter.moveRest == 0
                && VfxDraw.distanceSq(fighter.x, fighter.y, fighter.z) < 64.0 * 64.0) {
            int light = fighter.dark ? fighter.core : fighter.rgb[fighter.layers - 1];
            // A leap from near rest is a vanish; a quick start from standing is a dash.
            if (speed > 3.2 && fighter.speedOld < 2.0) {
                fighter.moveRest = 10;
                fighter.arrives = 3;
                vanish(fighter.ox, fighter.oy, fighter.oz, fighter.height, light, fighter.core);
                VfxSound.play(VfxSound.BLAST_WHOOSH, fighter.ox, fighter.oy, fighter.oz, 0.4f, 1.7f);
            } else if (speed > 0.8 && speed <= 3.2 && fighter.speedOlder < 0.36) {
                fighter.moveRest = 8;
                // The dash strength passed on is the speed capped at 1.6.
                dash(fighter, mx / speed, my / speed, mz / speed, (float) Math.min(1.6, speed));
            }
        }
        // The history shifts only after the tests, so they compare against the two previous ticks.
        fighter.speedOlder = fighter.speedOld;
        fighter.speedOld = (float) speed;
    }

    /**
     * A dash: dust scraped back from where he stood, sparks flung along the move, a snap and a whoosh.
     */
    private static void dash(Fighter fighter, double dx, double dy, double dz, float speed) {
        // room() is doubled and capped at 1, so from half room upward counts are full; at a room
        // of 0.25 the dust count is round(10 * 0.5) = 5.
        float room = Math.min(1f, VfxParticles.room() * 2f);
        // Ground dust only when well grounded, laid just above groundY at the old position and
        // spread along (-dz, dx), which is perpendicular to the move.
        if (fighter.grounded > 0.5f) {
            for (int n = Math.round(10 * room); n > 0; n--) {
                // Spread to either side, thrown back against the move.
                double side = RANDOM.nextGaussian() * 0.35;
                float back = (0.08f + RANDOM.nextFloat() * 0.16f);
                VfxParticles.add(0,
                        fighter.ox - dz * side, fighter.groundY + 0.07, fighter.oz + dx * side,
                        (float) (-dx * back - dz * side * 0.2),
                        0.01f + RANDOM.nextFloat() * 0.025f,
                        (float) (-dz * back + dx * side * 0.2),
                        14 + RANDOM.nextInt(10), 0.12f, 0.38f + RANDOM.nextFloat() * 0.2f,
                        fighter.dust, 0.36f, -0.0006f, 0.88f);
            }
        }
        // Sparks start around the old position and fly along the move direction, faster for faster
        // dashes.
        for (int n = Math.round(9 * room); n > 0; n--) {
            float along = 0.25f + RANDOM.nextFloat() * 0.5f * speed;
            VfxParticles.add(2,
                    fighter.ox + RANDOM.nextGaussian() * 0.35,
                    fighter.oy + 0.2 + RANDOM.nextDouble() * fighter.height * 0.9,
                    fighter.oz + RANDOM.nextGaussian() * 0.35,
                    (float) dx * along, (float) dy * along, (float) dz * along,
                    5 + RANDOM.nextInt(5),
                    0.03f, 0.012f,
                    RANDOM.nextInt(3) == 0 ? fighter.core : 0xFFFFFF,
                    0.8f, 0f, 0.90f);
        }
        // The snap and whoosh play at the departure point, waist high.
        VfxImpacts.snap(fighter.ox, fighter.oy + fighter.height * 0.5, fighter.oz, 0xFFFFFF);
        VfxSound.play(VfxSound.BLAST_WHOOSH, fighter.ox, fighter.oy, fighter.oz, 0.3f, 1.45f);
    }

    /** A vanish or an arrival: sparks up and down the body, motes in the aura's colour and a snap. */
    private static void vanish(double x, double y, double z, float height, int light, int hot) {
        // Counts are trimmed by room the same way as in dash, so a crowded particle pool gets
        // fewer sparks.
        float room = Math.min(1f, VfxParticles.room() * 2f);
        for (int n = Math.round(12 * room); n > 0; n--) {
            double a = RANDOM.nextDouble() * Math.PI * 2;
            double r = RANDOM.nextDouble() * 0.4;
            // Each spark shoots straight up or straight down at random, in either the hot or the
            // light colour.
            boolean up = RANDOM.nextBoolean();
            VfxParticles.add(2,
                    x + Math.cos(a) * r, y + RANDOM.nextDouble() * height, z + Math.sin(a) * r,
                    0f, (up ? 1f : -1f) * (0.12f + RANDOM.nextFloat() * 0.22f), 0f,
                    5 + RANDOM.nextInt(5),
                    0.035f, 0.012f,
                    RANDOM.nextBoolean() ? hot : light,
                    0.9f, 0f, 0.90f);
        }
        for (int n = Math.round(6 * room); n > 0; n--) {
            VfxParticles.add(3,
                    x + RANDOM.nextGaussian() * 0.3, y + RANDOM.nextDouble() * height, z + RANDOM.nextGaussian() * 0.3,
                    (float) RANDOM.nextGaussian() * 0.03f, (float) RANDOM.nextGaussian() * 0.03f,
                    (float) RANDOM.nextGaussian() * 0.03f,
                    10 + RANDOM.nextInt(8),
                    0.06f, 0.01f,
                    light, 0.9f, 0f, 0.92f);
        }
        // The snap uses the outer colour, or the core when that colour is dark.
        VfxImpacts.snap(x, y + height * 0.5, z, light);
    }

    /**
     * Whether this player is taking part in a cutscene, where a form change is not a transformation of his own.
     */
    private static boolean inScene(AbstractClientPlayer player, boolean own) {
        // Any runtime failure from the cutscene checks counts as not in a scene, so the change is
        // then treated as a transformation.
        try {
            return (own && TransformCutsceneClient.playing())
                    || SceneActing.performing(player);
        } catch (RuntimeException unknown) {
            return false;
        }
    }

    /* -------------------------------------------------------------------------------------------
     * Colours
     * ----------------------------------------------------------------------------------------- */

    /* AuraRenderer's layer method is looked up once, by reflection. */
    private static Method layersMethod;
    /**
     * Set before the lookup is tried, so a failed lookup is never repeated.
     */
    private static boolean layersLooked;
    /** Set once Noea Abosses turns out to be missing or broken, so it is not asked again. */
    private static boolean noeaGone;

    /**
     * The three external aura checks and the infusion check all count; the first linkage or
     * runtime failure disables them for the rest of the session, so they are never asked again.
     */
    private static boolean noeaAsksForAura(AbstractClientPlayer player) {
        if (noeaGone) {
            return false;
        }
        try {
            int id = player.m_19879_();
            return FastFlightAuraEvents.isWindupAuraActive(id)
                    || FastFlightAuraEvents.isTexturedAuraActive(id)
                    || ClientCloseRangeCombatState.isFlowAuraActive(id)
                    || SpiritInfusionClient.active(player);
        } catch (LinkageError | RuntimeException gone) {
            noeaGone = true;
            return false;
        }
    }

    /**
     * Packs 0-to-1 floats into 0xRRGGBB, clamping each channel: {1, 0.5, 0} gives 255,
     * round(127.5) = 128 and 0, so 0xFF8000; null or too short gives white.
     */
    private static int pack(float[] c) {
        if (c == null || c.length < 3) {
            return 0xFFFFFF;
        }
        int r = Math.max(0, Math.min(255, Math.round(c[0] * 255f)));
        int g = Math.max(0, Math.min(255, Math.round(c[1] * 255f)));
        int b = Math.max(0, Math.min(255, Math.round(c[2] * 255f)));
        return (r << 16) | (g << 8) | b;
    }

    static int mix(int a, int b, float t) {
        return VfxMath.mix(a, b, t);
    }

    /**
     * now forces a refresh; otherwise colours are also refreshed whenever the aura shows or a
     * surge runs.
     */
    private static void colours(Fighter fighter, AbstractClientPlayer player, StatsData data,
                                Character character, boolean now) {
        // Without an aura the colours are only refreshed every ten ticks.
        if (!now && fighter.aura < 0.01f && fighter.surge <= 0f && clock % 10 != 0) {
            return;
        }

        int count = 0;
        // The private getAuraLayers method is looked up once and made accessible; any failure
        // leaves it null and the form colours are used instead.
        if (!layersLooked) {
            layersLooked = true;
            try {
                layersMethod = AuraRenderer.class.getDeclaredMethod("getAuraLayers", Player.class,
                        StatsData.class, float.class);
                layersMethod.setAccessible(true);
            } catch (ReflectiveOperationException | RuntimeException gone) {
                layersMethod = null;
            }
        }
        if (layersMethod != null) {
            try {
                // Invoked as a static method with 0 as its last argument; anything other than a
                // List yields no layers.
                Object result = layersMethod.invoke(null, player, data, 0f);
                if (result instanceof List<?> list) {
                    for (Object layer : list) {
                        // Only the first four layers whose alpha is above 0.02 are taken, with
                        // alpha capped at 1.
                        if (count < MAX_LAYERS && layer instanceof AuraRenderer.AuraLayer al
                                && al.alpha > 0.02f) {
                            fighter.rgb[count] = pack(al.color);
                            fighter.layerAlpha[count] = Math.min(1f, al.alpha);
                            count++;
                        }
                    }
                }
            } catch (ReflectiveOperationException | RuntimeException failed) {
                // On failure the count is reset so the fallback below runs; entries already
                // written stay in rgb but are then overwritten or left beyond layers.
                count = 0;
            }
        }
        // The fallback is a single layer: the stack form's colour if it names one, else the active
        // form's, else the character's own.
        if (count == 0 && character != null) {
            float[] colour = character.getRgbAuraColor();
            if (character.hasActiveStackForm() && character.getActiveStackFormData() != null
                    && notEmpty(character.getActiveStackFormData().getAuraColor())) {
                colour = character.getActiveStackFormData().getRgbAuraColor();
            } else if (character.hasActiveForm() && character.getActiveFormData() != null
                    && notEmpty(character.getActiveFormData().getAuraColor())) {
                colour = character.getActiveFormData().getRgbAuraColor();
            }
            fighter.rgb[0] = pack(colour);
            fighter.layerAlpha[0] = 1f;
            count = 1;
        }
        // With no layers found and no character, the previous layers are kept rather than dropping
        // to zero.
        if (count > 0) {
            fighter.layers = count;
        }

        // dark and core are derived from the outer layer only; the flame, trails and lights use
        // core in place of a dark outer colour.
        int outer = fighter.rgb[fighter.layers - 1];
        fighter.dark = VfxMath.dark(outer);
        fighter.core = VfxMath.core(outer);

        // Cleared on every refresh, so lightning stops as soon as neither form has it.
        fighter.lightning = false;
        if (character != null) {
            // Lightning comes from the stack form first, then the form.
            FormConfig.FormData form = character.hasActiveStackForm() && character.getActiveStackFormData() != null
                    && Boolean.TRUE.equals(character.getActiveStackFormData().getHasLightnings())
                    ? character.getActiveStackFormData()
                    : character.hasActiveForm() && character.getActiveFormData() != null
                    && Boolean.TRUE.equals(character.getActiveFormData().getHasLightnings())
                    ? character.getActiveFormData() : null;
            if (form != null) {
                fighter.lightning = true;
                fighter.boltRgb = hex(form.getLightningColor(), VfxMath.mix(outer, 0xFFFFFF, 0.5f));
            }
        }
    }

    private static boolean notEmpty(String s) {
        return s != null && !s.isEmpty();
    }

    /**
     * Parses an optional leading # and hex digits, masked to 24 bits: "#FF8800" gives 0xFF8800 and
     * "12345678" gives 0x345678, while "FFFFFFFF" overflows int and returns otherwise.
     */
    private static int hex(String text, int otherwise) {
        if (text == null) {
            return otherwise;
        }
        String digits = text.startsWith("#") ? text.substring(1) : text;
        try {
            return Integer.parseInt(digits, 16) & 0xFFFFFF;
        } catch (NumberFormatException odd) {
            return otherwise;
        }
    }

    /* -------------------------------------------------------------------------------------------
     * Ground contact
     * ----------------------------------------------------------------------------------------- */

    /**
     * Finds the ground under the fighter, how close he is to it, the local light and the dust colour.
     *
     * <p>In the air the ground is only traced every third tick, unless he has already left it entirely; light and
     * dust are sampled every ten ticks.
     */
    private static void ground(ClientLevel level, Fighter fighter, AbstractClientPlayer player) {
        float target;
        // When the player's m_20096_ check holds, the ground is taken as his own y and closeness
        // is full.
        if (player.m_20096_()) {
            fighter.groundY = fighter.y;
            target = 1f;
        } else if ((clock + fighter.id) % 3 != 0 && fighter.grounded > 0f) {
            target = (float) Math.max(0, 1 - (fighter.y - fighter.groundY) / 5);
        } else {
            // The trace starts 0.2 above his feet and runs 5.2 down, so it finds ground up to 5
            // blocks below, the same range where closeness reaches 0.
            Vec3 from = new Vec3(fighter.x, fighter.y + 0.2, fighter.z);
            BlockHitResult hit = level.m_45547_(new ClipContext(from, from.m_82520_(0, -5.2, 0),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
            if (hit.m_6662_() == HitResult.Type.BLOCK) {
                fighter.groundY = hit.m_82450_().f_82480_;
                target = (float) Math.max(0, 1 - (fighter.y - fighter.groundY) / 5);
            } else {
                // No block within range: closeness heads to 0 and the next tick traces again,
                // since the reuse branch needs grounded above 0.
                target = 0f;
            }
        }
        // Closeness eases 30% of the way per tick, so landing and taking off fade the ground
        // effects in and out.
        fighter.grounded += (target - fighter.grounded) * 0.3f;

        // Light and dust are sampled every tenth tick, staggered by id so fighters do not all
        // sample on the same tick, and once on first sight.
        if ((clock + fighter.id) % 10 == 0 || !fighter.looked) {
            fighter.looked = true;
            BlockPos at = BlockPos.m_274561_(fighter.x, fighter.y + 0.5, fighter.z);
            // Sky light is scaled to 0..1 and then multiplied by the level's m_104805_ factor.
            float sky = level.m_45517_(LightLayer.SKY, at) / 15f * level.m_104805_(1f);
            float block = level.m_45517_(LightLayer.BLOCK, at) / 15f;
            float ambient = Math.max(sky, block * 0.8f);
            // cover ranges 0.25 to 0.87 and weighs block light at 0.3, while ambient weighs it at
            // 0.8: full block light in the dark gives cover 0.436 and ambient 0.8.
            fighter.cover = 0.25f + 0.62f * Math.max(sky, block * 0.3f);
            // Dust comes from the block 0.3 below the ground height, not from his feet.
            fighter.dust = dustOf(level, BlockPos.m_274561_(fighter.x, fighter.groundY - 0.3, fighter.z), ambient);
        }
    }

    /** The dust colour of the block below: its map colour, greyed, warmed and darkened by the ambient light. */
    static int dustOf(ClientLevel level, BlockPos below, float ambient) {
        // The colour falls back to 0x8F7B66 when the m_60795_ check holds or the map colour is 0;
        // two map colours are replaced by a third.
        BlockState state = level.m_8055_(below);
        int colour = 0x8F7B66;
        if (!state.m_60795_()) {
            MapColor map = state.m_284242_(level, below);
            colour = map != MapColor.f_283824_ && map != MapColor.f_283915_ ? map.f_283871_
                    : MapColor.f_283762_.f_283871_;
            if (colour == 0) {
                colour = 0x8F7B66;
            }
        }
        int grey = Math.round(VfxMath.luminance(colour) * 255f);
        // The colour is moved 32% toward its own grey, then 22% toward a pale tan.
        int dusty = mix(mix(colour, (grey << 16) | (grey << 8) | grey, 0.32f), 0xB8AE9C, 0.22f);
        // Darkened by 1 - (0.4 + 0.6 * ambient): full light leaves it, no light moves it 60%
        // toward black.
        return mix(dusty, 0, 1f - (0.4f + 0.6f * Math.max(0f, Math.min(1f, ambient))));
    }

    /* -------------------------------------------------------------------------------------------
     * Particles
     * ----------------------------------------------------------------------------------------- */

    /**
     * How many particles to spawn for a wanted count, scaled by distance, quality, crowd and room; the fraction is
     * rounded up at random so the expected count holds.
     */
    private static int share(Fighter fighter, float n) {
        // Distance from the camera in blocks, one of the inputs VfxMath.share weighs together with
        // quality, crowd and room.
        float far = (float) Math.sqrt(VfxDraw.distanceSq(fighter.x, fighter.y, fighter.z));
        float wanted = VfxMath.share(n, far, VfxOptions.quality(), gathering, VfxParticles.room());
        int whole = (int) wanted;
        // Stochastic rounding: 2.3 wanted spawns 2 always plus a third with chance 0.3, so the
        // average stays 2.3.
        return whole + (RANDOM.nextFloat() < wanted - whole ? 1 : 0);
    }

    /** How far out the particle effects reach, in blocks, by body size and strength. */
    private static float reach(Fighter fighter) {
        // Scale 1 at full strength gives 0.95; scale 2 at strength 0.5 gives the same 0.95.
        return 0.95f * fighter.scale * fighter.strength;
    }

    /* -------------------------------------------------------------------------------------------
     * The gathering - motes that climb, swirl and converge
     * ----------------------------------------------------------------------------------------- */

    private static void gather(ClientLevel level, Fighter fighter) {
        // storm is read once and sizes counts, speeds and alphas of every layer below.
        float storm = fighter.storm();
        float R = reach(fighter);

        // Ground effects need grounded above 0.3, so a fighter high in the air only sheds mist and
        // wisps.
        if (fighter.grounded > 0.3f) {
            double floor = fighter.groundY;

            // Ground dust swirling in toward him.
            for (int n = share(fighter, storm * 1.4f * fighter.grounded); n > 0; n--) {
                double a = RANDOM.nextDouble() * Math.PI * 2;
                // Dust starts 2.2R to 5R out and moves along (-sin a, cos a), tangent to its
                // circle, before pull draws it toward his centre.
                double r = (2.2 + RANDOM.nextDouble() * 2.8) * R;
                float swirl = 0.05f + 0.06f * storm;
                int made = VfxParticles.add(0,
                        fighter.x + Math.cos(a) * r,
                        floor + 0.05 + RANDOM.nextDouble() * 0.1,
                        fighter.z + Math.sin(a) * r,
                        (float) -Math.sin(a) * swirl, 0f, (float) Math.cos(a) * swirl,
                        16 + RANDOM.nextInt(12),
                        0.09f + RANDOM.nextFloat() * 0.06f,
                        0.20f + RANDOM.nextFloat() * 0.14f,
                        fighter.dust, 0.24f + 0.12f * storm, -0.0006f, 0.90f);
                VfxParticles.pull(made, fighter.x, fighter.z, 0.018f + 0.03f * storm, 0.008f + 0.012f * storm);
            }

            // Grit rising from the ground once the storm builds.
            if (storm > 0.22f) {
                // Grit starts once storm passes 0.22, and its count grows from storm - 0.15, so it
                // begins thin.
                for (int n = share(fighter, (storm - 0.15f) * 1.3f * fighter.grounded); n > 0; n--) {
                    double a = RANDOM.nextDouble() * Math.PI * 2;
                    double r = (0.5 + RANDOM.nextDouble() * 1.9) * R;
                    VfxParticles.add(1,
                            fighter.x + Math.cos(a) * r, floor + 0.05, fighter.z + Math.sin(a) * r,
                            (float) RANDOM.nextGaussian() * 0.008f,
                            0.03f + RANDOM.nextFloat() * (0.05f + 0.07f * storm),
                            (float) RANDOM.nextGaussian() * 0.008f,
                            28 + RANDOM.nextInt(26),
                            0.04f + RANDOM.nextFloat() * 0.06f, 0.03f,
                            mix(fighter.dust, 0, 0.35f), 1f, -0.0012f, 0.975f);
                }
            }

            // At high power, sparks lift off the ground and curve.
            if (fighter.power > 0.6f) {
                // At power 1, charge 1 and full grounding the wanted count is (1 - 0.55) * 3.2 =
                // 1.44 per tick, before share scales it.
                for (int n = share(fighter, (fighter.power - 0.55f) * 3.2f * fighter.charge * fighter.grounded); n > 0; n--) {
                    double a = RANDOM.nextDouble() * Math.PI * 2;
                    double r = (0.3 + RANDOM.nextDouble() * 2.0) * R;
                    double way = RANDOM.nextDouble() * Math.PI * 2;
                    float drift = 0.025f + RANDOM.nextFloat() * 0.035f;
                    int made = VfxParticles.add(2,
                            fighter.x + Math.cos(a) * r, floor + 0.06, fighter.z + Math.sin(a) * r,
                            (float) Math.cos(way) * drift, 0.07f + RANDOM.nextFloat() * 0.09f,
                            (float) Math.sin(way) * drift,
                            10 + RANDOM.nextInt(9), 0.03f + RANDOM.nextFloat() * 0.012f, 0.01f,
                            RANDOM.nextInt(3) == 0 ? fighter.rgb[fighter.layers - 1] : fighter.core,
                            0.95f, -0.0015f, 0.965f);
                    // Each spark curves its own way.
                    VfxParticles.curve(made, (RANDOM.nextBoolean() ? 1f : -1f) * (0.14f + RANDOM.nextFloat() * 0.2f), 1.5f);
                }
            }
        }

        // Mist rising around the body.
        for (int n = share(fighter, storm * 2.0f); n > 0; n--) {
            double a = RANDOM.nextDouble() * Math.PI * 2;
            // Mist rises from a ring 0.5R to 1.25R out, within the lower 70% of his height,
            // drifting gently outward.
            double r = (0.5 + RANDOM.nextDouble() * 0.75) * R;
            VfxParticles.add(3,
                    fighter.x + Math.cos(a) * r,
                    fighter.y + RANDOM.nextDouble() * fighter.height * 0.7,
                    fighter.z + Math.sin(a) * r,
                    (float) Math.cos(a) * 0.012f,
                    0.07f + RANDOM.nextFloat() * (0.06f + 0.10f * storm),
                    (float) Math.sin(a) * 0.012f,
                    14 + RANDOM.nextInt(14),
                    0.04f + RANDOM.nextFloat() * 0.035f, 0.012f,
                    RANDOM.nextInt(3) == 0 ? fighter.core : fighter.rgb[fighter.layers - 1],
                    0.90f, -0.003f, 0.975f);
        }

        // Wisps spiralling up around him, sized by the body.
        for (int n = share(fighter, storm * 0.9f); n > 0; n--) {
            double a = RANDOM.nextDouble() * Math.PI * 2;
            double r = (0.95 + RANDOM.nextDouble() * 0.5) * R;
            // Wisps are sized by body scale and swirl tangentially, each curved after spawning.
            int made = VfxParticles.add(4,
                    fighter.x + Math.cos(a) * r,
                    fighter.y + RANDOM.nextDouble() * fighter.height * 0.9,
                    fighter.z + Math.sin(a) * r,
                    (float) -Math.sin(a) * 0.03f, 0.09f + RANDOM.nextFloat() * (0.05f + 0.08f * storm), (float) Math.cos(a) * 0.03f,
                    12 + RANDOM.nextInt(10),
                    (0.05f + RANDOM.nextFloat() * 0.035f) * fighter.scale, 0.02f * fighter.scale,
                    fighter.dark ? fighter.core : fighter.rgb[fighter.layers - 1],
                    0.50f, -0.002f, 0.970f);
            VfxParticles.curve(made, 0.10f + RANDOM.nextFloat() * 0.10f, 2.6f);
        }
    }

    /**
     * Takes over an aura sprite that would otherwise be spawned elsewhere. Returns true when it was handled here,
     * including when it was dropped for distance or lack of room.
     */
    public static boolean auraSprite(double x, double y, double z, double r, double g, double b, boolean divine) {
        // Returning false lets the caller spawn its own sprite; any failure inside also returns
        // false.
        try {
            if (!replacesAuras() || Minecraft.m_91087_().f_91073_ == null) {
                return false;
            }
            // Beyond 56 blocks or with under a quarter of the room left, the sprite is swallowed
            // and true is returned, so nothing is drawn at all.
            if (VfxDraw.distanceSq(x, y, z) > 56.0 * 56.0 || VfxParticles.room() < 0.25f) {
                return true;
            }
            int colour = pack(new float[]{(float) r, (float) g, (float) b});
            // A sprite inside a fighter's body is pushed out to the edge of it.
            for (Fighter fighter : FIGHTERS.values()) {
                double dx = x - fighter.x;
                double dz = z - fighter.z;
                double off = Math.sqrt(dx * dx + dz * dz);
                double least = 0.8 * fighter.scale;
                if (!(off < least && y > fighter.y - 0.5 && y < fighter.y + fighter.height * fighter.scale + 1.0)) {
                    continue;
                }
                // A sprite almost exactly at his centre has no direction, so a random one is
                // taken.
                double way = off < 0.001 ? RANDOM.nextDouble() * Math.PI * 2 : Math.atan2(dz, dx);
                // The new spot lies between 0.8 and 1.1 times his scale from his centre.
                double out = least + RANDOM.nextDouble() * 0.3 * fighter.scale;
                x = fighter.x + Math.cos(way) * out;
                z = fighter.z + Math.sin(way) * out;
                break;
            }
            // The divine variant is one slow mote, its colour moved 35% toward white.
            if (divine) {
                VfxParticles.add(3, x, y, z,
                        (float) RANDOM.nextGaussian() * 0.006f,
                        0.02f + RANDOM.nextFloat() * 0.03f,
                        (float) RANDOM.nextGaussian() * 0.006f,
                        26 + RANDOM.nextInt(18),
                        0.035f + RANDOM.nextFloat() * 0.025f, 0.01f,
                        mix(colour, 0xFFFFFF, 0.35f), 0.85f, -0.0006f, 0.98f);
                return true;
            }
            double way = RANDOM.nextDouble() * Math.PI * 2;
            int made = VfxParticles.add(4, x, y, z,
                    (float) Math.cos(way) * 0.022f,
                    0.035f + RANDOM.nextFloat() * 0.045f,
                    (float) Math.sin(way) * 0.022f,
                    22 + RANDOM.nextInt(16),
                    0.055f + RANDOM.nextFloat() * 0.035f, 0.02f,
                    VfxMath.dark(colour) ? VfxMath.core(colour) : colour, 0.48f, -0.0012f, 0.975f);
            VfxParticles.curve(made, (RANDOM.nextBoolean() ? 1f : -1f) * (0.06f + RANDOM.nextFloat() * 0.08f), 2.6f);
            return true;
        } catch (RuntimeException failed) {
            return false;
        }
    }

    /** A ring of dust kicked out as a charge begins. */
    private static void kick(ClientLevel level, Fighter fighter, float strength) {
        // Only when grounded above 0.3, since the ring lies on groundY.
        if (fighter.grounded < 0.3f) {
            return;
        }
        float R = reach(fighter);
        for (int n = share(fighter, 12 * strength); n > 0; n--) {
            double a = RANDOM.nextDouble() * Math.PI * 2;
            // Each grain starts on a circle at 0.7R and flies straight out from it, faster with
            // more strength.
            float out = 0.16f + RANDOM.nextFloat() * 0.20f * strength;
            VfxParticles.add(0,
                    fighter.x + Math.cos(a) * 0.7 * R, fighter.groundY + 0.07, fighter.z + Math.sin(a) * 0.7 * R,
                    (float) Math.cos(a) * out, 0.005f + RANDOM.nextFloat() * 0.015f, (float) Math.sin(a) * out,
                    16 + RANDOM.nextInt(10),
                    0.12f, 0.36f + RANDOM.nextFloat() * 0.18f,
                    fighter.dust, 0.32f, -0.0004f, 0.88f);
        }
    }

    /**
     * A burst of released power: a sound, a wave of dust along the ground, a column of grit and sparks from the
     * middle of the body, all sized by {@code strength}.
     */
    private static void burst(ClientLevel level, Fighter fighter, float strength, boolean form) {
        // Resetting the age restarts the ground ring and the light flash even if a burst was
        // already running.
        fighter.burst = 0f;
        fighter.burstPower = strength;

        float R = reach(fighter);
        VfxSound.play(VfxSound.CHARGE_RELEASE, fighter.x, fighter.y, fighter.z,
                (0.35f + 0.55f * strength) * fighter.strength, form ? 1.15f : 0.85f + 0.25f * strength);
        int light = fighter.rgb[fighter.layers - 1];

        // Ground dust and the grit column need grounded above 0.3; the sparks below always fly.
        if (fighter.grounded > 0.3f) {
            /* Field dust: low, fast, and skimming. */
            for (int n = share(fighter, 20 * strength); n > 0; n--) {
                double a = RANDOM.nextDouble() * Math.PI * 2;
                float out = 0.28f + RANDOM.nextFloat() * 0.34f * strength;
                VfxParticles.add(0,
                        fighter.x + Math.cos(a) * 0.9 * R, fighter.groundY + 0.08, fighter.z + Math.sin(a) * 0.9 * R,
                        (float) Math.cos(a) * out, 0.008f + RANDOM.nextFloat() * 0.020f, (float) Math.sin(a) * out,
                        18 + RANDOM.nextInt(12),
                        0.14f, 0.45f + RANDOM.nextFloat() * 0.3f,
                        fighter.dust, 0.36f, -0.0005f, 0.89f);
            }

            /* The column: grit thrown up and out, settling back to the floor. */
            for (int n = share(fighter, 14 * strength); n > 0; n--) {
                double a = RANDOM.nextDouble() * Math.PI * 2;
                float out = 0.12f + RANDOM.nextFloat() * 0.30f * strength;
                int made = VfxParticles.add(1,
                        fighter.x + Math.cos(a) * R, fighter.groundY + 0.1 + RANDOM.nextDouble() * 0.8,
                        fighter.z + Math.sin(a) * R,
                        (float) Math.cos(a) * out, 0.10f + RANDOM.nextFloat() * 0.22f, (float) Math.sin(a) * out,
                        30 + RANDOM.nextInt(20),
                        0.045f + RANDOM.nextFloat() * 0.06f, 0.04f,
                        mix(fighter.dust, 0, 0.35f), 1f, 0.035f, 0.985f);
                // The column's grit is stopped just above the ground so it settles there instead
                // of sinking.
                VfxParticles.floor(made, fighter.groundY + 0.03);
            }
        }

        /* Sparks flung out from the middle of the body. */
        for (int n = share(fighter, 22 * strength); n > 0; n--) {
            double a = RANDOM.nextDouble() * Math.PI * 2;
            // Vertical share of each spark runs from -0.15 to 0.75, so most fly out and upward.
            double up = RANDOM.nextDouble() * 0.9 - 0.15;
            float out = 0.30f + RANDOM.nextFloat() * 0.45f * strength;
            VfxParticles.add(2,
                    fighter.x, fighter.y + fighter.height * 0.5, fighter.z,
                    (float) (Math.cos(a) * out), (float) (up * out), (float) (Math.sin(a) * out),
                    8 + RANDOM.nextInt(8),
                    0.04f, 0.02f,
                    RANDOM.nextBoolean() ? fighter.core : light,
                    0.95f, 0.01f, 0.93f);
        }
    }

    /* -------------------------------------------------------------------------------------------
     * Lightning
     * ----------------------------------------------------------------------------------------- */

    private static void bolts(Fighter fighter) {
        // Lightning plays for forms that have it, or for anyone above 0.88 power.
        boolean plays = fighter.lightning || fighter.power > 0.88f;
        for (int i = 0; i < BOLTS; i++) {
            // A live bolt counts down and re-jitters on even values: a span of 5 jitters at 4 and
            // 2 and ends at 0, and a slot freed this tick can only refire next tick.
            if (fighter.boltLife[i] > 0) {
                fighter.boltLife[i]--;
                // A live bolt re-jags every other tick.
                if (fighter.boltLife[i] % 2 == 0) {
                    jag(fighter, i, false);
                }
                continue;
            }
            if (!plays) {
                continue;
            }
            // Form lightning strikes more often as the storm builds; otherwise only at high power, by the charge.
            float chance = fighter.lightning ? 0.10f + 0.30f * fighter.storm() : 0.12f * fighter.charge;
            if (RANDOM.nextFloat() < chance) {
                fighter.boltSpan[i] = 3 + RANDOM.nextInt(4);
                fighter.boltLife[i] = fighter.boltSpan[i];
                jag(fighter, i, true);
            }
        }
    }

    /** Lays out a bolt as a jittered line between two points around the body; a fresh bolt gets new endpoints. */
    private static void jag(Fighter fighter, int which, boolean fresh) {
        // Offsets into the flat bolt array: bolt k starts at k * 21.
        int base = which * BOLT_POINTS * 3;
        float R = reach(fighter) * 0.8f;
        float h = fighter.height;
        if (fresh) {
            double a = RANDOM.nextDouble() * Math.PI * 2;
            // The far end lies within 1.2 radians either side of the near end's direction, 0.7R to
            // 1.4R out, while the near end is 0.5R to 1.1R out.
            double b = a + (RANDOM.nextDouble() - 0.5) * 2.4;
            float y0 = RANDOM.nextFloat() * h * 1.1f;
            // The end height is clamped so it never goes below his feet.
            float y1 = Math.max(0f, y0 + (RANDOM.nextFloat() - 0.4f) * h * 0.9f);
            fighter.bolt[base] = (float) Math.cos(a) * R * (0.5f + RANDOM.nextFloat() * 0.6f);
            fighter.bolt[base + 1] = y0;
            fighter.bolt[base + 2] = (float) Math.sin(a) * R * (0.5f + RANDOM.nextFloat() * 0.6f);
            int end = base + (BOLT_POINTS - 1) * 3;
            fighter.bolt[end] = (float) Math.cos(b) * R * (0.7f + RANDOM.nextFloat() * 0.7f);
            fighter.bolt[end + 1] = y1;
            fighter.bolt[end + 2] = (float) Math.sin(b) * R * (0.7f + RANDOM.nextFloat() * 0.7f);
        }
        // Re-jittering keeps both endpoints and only moves the five inner points.
        int end = base + (BOLT_POINTS - 1) * 3;
        for (int p = 1; p < BOLT_POINTS - 1; p++) {
            float t = p / (float) (BOLT_POINTS - 1);
            // Jitter peaks at the middle: 0.26R at t = 0.5, about 0.173R at t = 1/6.
            float wild = 0.26f * R * (1f - Math.abs(t - 0.5f));
            int at = base + p * 3;
            fighter.bolt[at] = fighter.bolt[base] + (fighter.bolt[end] - fighter.bolt[base]) * t + (float) RANDOM.nextGaussian() * wild;
            fighter.bolt[at + 1] = fighter.bolt[base + 1] + (fighter.bolt[end + 1] - fighter.bolt[base + 1]) * t + (float) RANDOM.nextGaussian() * wild;
            fighter.bolt[at + 2] = fighter.bolt[base + 2] + (fighter.bolt[end + 2] - fighter.bolt[base + 2]) * t + (float) RANDOM.nextGaussian() * wild;
        }
    }

    /* -------------------------------------------------------------------------------------------
     * Rendering
     * ----------------------------------------------------------------------------------------- */

    private static float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }

    /**
     * Unpacks 0xRRGGBB into a vec3 uniform: 0xFF8000 gives 1, about 0.502 and 0.
     */
    private static void rgb(ShaderInstance shader, String name, int rgb) {
        shader.m_173356_(name).m_5889_(((rgb >> 16) & 0xFF) / 255f, ((rgb >> 8) & 0xFF) / 255f, (rgb & 0xFF) / 255f);
    }

    /** Heat haze around charging fighters, at the highest quality only. */
    static void renderHeat(Minecraft mc) {
        // Runs only at quality 2 with charge effects on and the Minecraft.m_91085_ check false.
        if (VfxOptions.quality() != 2 || !VfxOptions.kiCharge() || Minecraft.m_91085_() || FIGHTERS.isEmpty()) {
            return;
        }
        float partial = VfxDraw.partial();
        int frame = -1;
        for (Fighter fighter : FIGHTERS.values()) {
            // The same charge-times-power storm as elsewhere, but interpolated; below 0.2 there is
            // no haze.
            float storm = lerp(fighter.chargeOld, fighter.charge, partial)
                    * (0.1f + 0.9f * lerp(fighter.powerOld, fighter.power, partial));
            // The local fighter is skipped under the same camera check the other renders call
            // firstPerson.
            if (storm < 0.2f || fighter.local && mc.f_91066_.m_92176_().m_90612_()) {
                continue;
            }
            double x = fighter.ox + (fighter.x - fighter.ox) * partial;
            double y = fighter.oy + (fighter.y - fighter.oy) * partial;
            double z = fighter.oz + (fighter.z - fighter.oz) * partial;
            if (VfxDraw.distanceSq(x, y, z) > 28.0 * 28.0) {
                continue;
            }
            // The frame is copied once, for the first fighter that needs it.
            if (frame < 0) {
                frame = CinemaShaders.copyFrame();
            }
            ShaderInstance shader = VfxShaders.heat;
            shader.m_173350_("Sampler0", frame);
            CinemaShaders.screenSize(shader);
            shader.m_173356_("Power").m_5985_(Math.min(1f, storm * 1.3f));
            float R = reach(fighter);
            // The quad is 4.2R wide, and its height grows from 2.6 to 3.8 times his scaled height
            // with storm.
            VfxDraw.upright(shader, x, y, z, R * 4.2f, fighter.height * fighter.scale * (2.6f + 1.2f * storm), -R * 1.3f,
                    CinemaShaders.Blend.ALPHA);
        }
    }

    /** The glow, ring and cracks on the ground under each fighter. */
    static void renderGround(Minecraft mc) {
        if (FIGHTERS.isEmpty()) {
            return;
        }
        boolean storms = VfxOptions.kiCharge();
        boolean auras = VfxOptions.auras();
        boolean firstPerson = mc.f_91066_.m_92176_().m_90612_();
        float partial = VfxDraw.partial();
        ShaderInstance shader = VfxShaders.ground;
        for (Fighter fighter : FIGHTERS.values()) {
            // A surge keeps the ground lit after a form change even when the aura is off.
            float aura = Math.max(lerp(fighter.auraOld, fighter.aura, partial), fighter.surge);
            float charge = storms ? lerp(fighter.chargeOld, fighter.charge, partial) : 0f;
            float ringAge = storms && fighter.ring >= 0f ? fighter.ring + partial : -1f;
            float burstAge = fighter.burst >= 0f ? fighter.burst + partial : -1f;
            // Skipped when barely grounded, or when there is no aura, no ring and no burst to
            // show.
            if (fighter.grounded < 0.05f || aura < 0.02f && ringAge < 0f && burstAge < 0f) {
                continue;
            }
            double x = fighter.ox + (fighter.x - fighter.ox) * partial;
            double z = fighter.oz + (fighter.z - fighter.oz) * partial;
            if (VfxDraw.distanceSq(x, fighter.groundY, z) > 72.0 * 72.0) {
                continue;
            }
            float power = lerp(fighter.powerOld, fighter.power, partial);
            float storm = charge * (0.1f + 0.9f * power);
            float R = reach(fighter);
            // Half-size grows with storm: R 0.95 at storm 1 gives 0.95 * 5 = 4.75 blocks.
            float half = R * (3.4f + 1.6f * storm);
            // With both options off the base glow is 0, though a running burst still adds its own
            // below.
            float glow = !auras && !storms ? 0f : aura * (0.22f + 0.75f * storm) * fighter.grounded;
            float front = 0f;
            float ringStrength = 0f;
            // A running burst takes the ring over from the charge's opening ring.
            if (burstAge >= 0f) {
                float t = burstAge / 18f;
                // The front eases out: at t = 0.5 it is 0.08 + 0.9 * 0.75 = 0.755, and the ring's
                // strength falls as (1 - t) squared.
                front = 0.08f + 0.9f * (1f - (1f - t) * (1f - t));
                ringStrength = (1f - t) * (1f - t) * (0.8f + 0.9f * fighter.burstPower);
                glow += (1f - t) * (1f - t) * fighter.burstPower * 0.9f;
            } else if (ringAge >= 0f) {
                float t = ringAge / 16f;
                front = 0.06f + 0.86f * (1f - (1f - t) * (1f - t));
                ringStrength = (1f - t) * (1f - t) * (0.7f + 0.7f * fighter.ringPower);
            }
            int colour = fighter.rgb[fighter.layers - 1];
            boolean underEye = fighter.local && firstPerson;
            if (underEye) {
                // The ring under the camera's own fighter is dimmed so it does not swamp the view.
                glow *= 0.7f;
            }
            rgb(shader, "Color", fighter.dark ? fighter.core : colour);
            rgb(shader, "Core", fighter.dark ? mix(fighter.core, 0xFFFFFF, 0.5f) : fighter.core);
            shader.m_173356_("Glow").m_5985_(glow);
            shader.m_173356_("Ring").m_7971_(front, ringStrength * fighter.grounded);
            shader.m_173356_("Pulse").m_5985_(storm * fighter.grounded);
            // Cracks fade in between power 0.5 and 0.95: at 0.725 the smoothstep gives 0.5.
            shader.m_173356_("Crack").m_5985_(charge * fighter.grounded * smooth(0.5f, 0.95f, power) * 0.92f);
            shader.m_173356_("Swirl").m_5985_(charge * fighter.grounded * (0.25f + 0.75f * power));
            shader.m_173356_("Scorch").m_5985_(0f);
            shader.m_173356_("Cover").m_5985_(fighter.cover * (underEye ? 0.5f : 0.85f));
            shader.m_173356_("Seed").m_5985_(fighter.seed);
            VfxDraw.ground(shader, x, fighter.groundY + 0.03, z, half, CinemaShaders.Blend.PREMULTIPLIED);
        }
    }

    /**
     * Smoothstep clamped to 0..1: x halfway from a to b gives 0.5, a quarter of the way gives
     * 0.15625.
     */
    private static float smooth(float a, float b, float x) {
        float t = Math.max(0f, Math.min(1f, (x - a) / (b - a)));
        return t * t * (3f - 2f * t);
    }

    /**
     * The flame volume around each fighter. A fighter whose flame holds the camera is drawn as a screen edge glow
     * instead.
     */
    static void renderFlames(Minecraft mc) {
        // Reset on every call, even when auras are off, so renderEdge never draws a stale glow.
        edgePower = 0f;
        if (FIGHTERS.isEmpty() || !VfxOptions.auras()) {
            return;
        }
        float partial = VfxDraw.partial();
        boolean firstPerson = mc.f_91066_.m_92176_().m_90612_();
        int quality = VfxOptions.quality();
        ShaderInstance shader = VfxShaders.flame;
        int drawn = 0;
        for (Fighter fighter : FIGHTERS.values()) {
            float aura = Math.max(lerp(fighter.auraOld, fighter.aura, partial), fighter.surge);
            if (aura < 0.02f) {
                continue;
            }
            float charge = lerp(fighter.chargeOld, fighter.charge, partial);
            float power = lerp(fighter.powerOld, fighter.power, partial);
            // A surge alone lifts the storm to 0.8 times its value, so a form change flares the
            // flame without a charge.
            float storm = Math.max(charge * (0.1f + 0.9f * power), fighter.surge * 0.8f);
            int outer = fighter.rgb[fighter.layers - 1];
            double x = fighter.ox + (fighter.x - fighter.ox) * partial;
            double y = fighter.oy + (fighter.y - fighter.oy) * partial;
            double z = fighter.oz + (fighter.z - fighter.oz) * partial;
            double flatX = VfxDraw.camX() - x;
            double flatZ = VfxDraw.camZ() - z;
            double within = reach(fighter) * (1f + 0.28f * storm) * 1.15;
            // Inside means the camera lies in a vertical cylinder around him, of radius 1.15 times
            // the flame width and from 0.3 below his feet to 1.6 times his scaled height.
            boolean inside = flatX * flatX + flatZ * flatZ < within * within && VfxDraw.camY() > y - 0.3
                    && VfxDraw.camY() < y + fighter.height * fighter.scale * fighter.strength * 1.6;
            // Such a fighter gets the edge glow instead of a flame; with several, power is the
            // highest while colours come from the last one checked.
            if (fighter.local && firstPerson || inside) {
                edgePower = Math.max(edgePower, aura * (0.3f + 0.95f * storm));
                edgeWild = 0.25f + 0.75f * storm;
                edgeRgb = fighter.dark ? fighter.core : outer;
                edgeCore = fighter.core;
                continue;
            }
            double distanceSq = VfxDraw.distanceSq(x, y, z);
            if (distanceSq > 208.0 * 208.0) {
                continue;
            }
            // drawn counts only fighters actually drawn, and VfxMath.steps receives it with
            // quality and distance.
            float steps = VfxMath.steps(quality, (float) Math.sqrt(distanceSq), ++drawn);
            float r = reach(fighter) * (1f + 0.28f * storm);
            float h = fighter.height * fighter.scale * fighter.strength * (1.72f + 0.62f * storm);
            float outerAlpha = fighter.layerAlpha[fighter.layers - 1];
            // With two or more layers, the inner colour blends the outer with the next layer in by
            // that layer's alpha.
            int inner = fighter.layers > 1
                    ? mix(outer, fighter.rgb[fighter.layers - 2], Math.min(1f, fighter.layerAlpha[fighter.layers - 2]))
                    : outer;
            // A dark inner colour under a bright outer one is replaced by the outer, so the flame
            // keeps its glow.
            if (VfxMath.dark(inner) && !fighter.dark) {
                inner = outer;
            }
            shader.m_173350_("Sampler0", SpaceNoise.texture());
            VfxDraw.dirToView(0f, 1f, 0f, UP);
            VfxDraw.dirToView(1f, 0f, 0f, EAST);
            VfxDraw.dirToView(fighter.leanX, fighter.leanY, fighter.leanZ, LEAN);
            float leaning = LEAN.length();
            VfxDraw.toView(x, y - 0.02, z, CENTRE);
            shader.m_173356_("Centre").m_5889_(CENTRE.x, CENTRE.y, CENTRE.z);
            shader.m_173356_("Up").m_5889_(UP.x, UP.y, UP.z);
            shader.m_173356_("East").m_5889_(EAST.x, EAST.y, EAST.z);
            shader.m_173356_("Lean").m_5889_(LEAN.x, LEAN.y, LEAN.z);
            shader.m_173356_("Size").m_7971_(r, h);
            shader.m_173356_("Body").m_7971_(0.52f * fighter.scale, fighter.height * fighter.scale * 1.12f);
            rgb(shader, "Color", outer);
            rgb(shader, "Inner", inner);
            rgb(shader, "Core", fighter.core);
            shader.m_173356_("Power").m_5985_(aura * (0.55f + 0.45f * outerAlpha) * VfxMath.flamePower(storm));
            shader.m_173356_("Wild").m_5985_(Math.min(1f, 0.16f + 0.84f * storm + leaning * 0.4f));
            shader.m_173356_("Hollow").m_5985_(0.85f);
            shader.m_173356_("Cover").m_5985_(fighter.dark ? 0.94f : fighter.cover);
            shader.m_173356_("Seed").m_5985_(fighter.seed);
            shader.m_173356_("Steps").m_5985_(steps);
            // The bounding sphere sits halfway up the flame, shifted along the lean.
            BALL.set(CENTRE).add(UP.x * 0.5f * h, UP.y * 0.5f * h, UP.z * 0.5f * h)
                    .add(LEAN.x * 0.4f * h, LEAN.y * 0.4f * h, LEAN.z * 0.4f * h);
            VfxDraw.volume("flame", shader, BALL, (0.56f * h + 0.45f * r + leaning * 0.35f * h) * 1.02f,
                    CinemaShaders.Blend.PREMULTIPLIED);
        }
    }

    /** Additive light: halos and burst flashes, then flight trails, then lightning. */
    static void renderLights(Minecraft mc) {
        if (FIGHTERS.isEmpty()) {
            return;
        }
        float partial = VfxDraw.partial();
        boolean firstPerson = mc.f_91066_.m_92176_().m_90612_();
        boolean storms = VfxOptions.kiCharge();
        boolean auras = VfxOptions.auras();
        ShaderInstance shader = VfxShaders.light;

        // Halos and flashes are batched for all fighters and flushed once with Mode 0.
        VfxDraw.batch();
        for (Fighter fighter : FIGHTERS.values()) {
            if (fighter.local && firstPerson) {
                continue;
            }
            float aura = Math.max(lerp(fighter.auraOld, fighter.aura, partial), fighter.surge);
            float storm = lerp(fighter.chargeOld, fighter.charge, partial)
                    * (0.1f + 0.9f * lerp(fighter.powerOld, fighter.power, partial));
            double x = fighter.ox + (fighter.x - fighter.ox) * partial;
            double y = fighter.oy + (fighter.y - fighter.oy) * partial + fighter.height * 0.55;
            double z = fighter.oz + (fighter.z - fighter.oz) * partial;
            float R = reach(fighter);
            int colour = fighter.dark ? fighter.core : fighter.rgb[fighter.layers - 1];
            float halo = (auras ? aura * 0.07f : 0f) + (storms ? aura * storm * 0.2f : 0f);
            if (halo > 0.01f) {
                // The halo is stronger in poor cover: cover 0.8 scales it by 0.75, cover 0.25 by
                // 1.025.
                VfxDraw.glow(x, y, z, R * (2.4f + 1.4f * storm), colour, halo * (1.15f - fighter.cover * 0.5f));
            }
            if (fighter.burst >= 0f) {
                float t = (fighter.burst + partial) / 18f;
                // The flash falls off as (1 - t) cubed, so at t = 0.5 it is 0.125 times the burst
                // power, while its radius grows from 1.6R to 5.8R.
                float flash = (1f - t) * (1f - t) * (1f - t) * fighter.burstPower;
                VfxDraw.glow(x, y, z, R * (1.6f + 4.2f * t), mix(colour, 0xFFFFFF, 0.5f), flash * 0.85f);
            }
        }
        shader.m_173356_("Mode").m_5985_(0f);
        shader.m_173356_("Hot").m_5889_(1f, 1f, 1f);
        shader.m_173356_("Seed").m_5985_(0f);
        VfxDraw.flush(shader, CinemaShaders.Blend.ADD);

        if (VfxOptions.movement()) {
            VfxDraw.batch();
            for (Fighter fighter : FIGHTERS.values()) {
                if (fighter.trailCount < 2) {
                    continue;
                }
                // In first person the newest points are skipped, so the trail does not start in the camera.
                int first = fighter.local && firstPerson ? 3 : 0;
                // In first person three points are skipped, so at least five are needed to draw.
                if (fighter.trailCount < first + 2) {
                    continue;
                }
                // Slot of the newest point used, wrapped twice to stay non-negative: head 0 with
                // nothing skipped gives ((-1 % 18) + 18) % 18 = 17.
                int start = ((fighter.trailHead - 1 - first) % TRAIL + TRAIL) % TRAIL * 3;
                // While still flying, the trail starts at his interpolated position.
                boolean atFlyer = first == 0 && fighter.trailing;
                double ax = atFlyer ? fighter.ox + (fighter.x - fighter.ox) * partial : fighter.trail[start];
                double ay = atFlyer ? fighter.oy + (fighter.y - fighter.oy) * partial + fighter.height * 0.5
                        : fighter.trail[start + 1];
                double az = atFlyer ? fighter.oz + (fighter.z - fighter.oz) * partial : fighter.trail[start + 2];
                float width = 0.42f * fighter.scale * fighter.strength;
                int colour = fighter.dark ? fighter.core : fighter.rgb[fighter.layers - 1];
                // Number of segments, so t runs from 0 at the newest end to 1 at the oldest and
                // the width tapers to 30%.
                float links = fighter.trailCount - 1 - first;
                for (int i = first + 1; i < fighter.trailCount; i++) {
                    int at = ((fighter.trailHead - 1 - i) % TRAIL + TRAIL) % TRAIL * 3;
                    float t0 = (i - 1 - first) / links;
                    float t1 = (i - first) / links;
                    VfxDraw.strip(ax, ay, az, fighter.trail[at], fighter.trail[at + 1], fighter.trail[at + 2],
                            width * (1f - 0.7f * t0), width * (1f - 0.7f * t1), t0, t1, colour, 0.75f, 0.75f);
                    ax = fighter.trail[at];
                    ay = fighter.trail[at + 1];
                    az = fighter.trail[at + 2];
                }
            }
            shader.m_173356_("Mode").m_5985_(1f);
            shader.m_173356_("Hot").m_5889_(1f, 1f, 1f);
            shader.m_173356_("Seed").m_5985_(0f);
            VfxDraw.flush(shader, CinemaShaders.Blend.ADD);
        }

        if (!storms) {
            return;
        }
        VfxDraw.batch();
        for (Fighter fighter : FIGHTERS.values()) {
            // Bolts are hidden when charge is under 0.05; bolts() also stops stepping them then,
            // so their life holds until the next charge.
            if (fighter.local && firstPerson || fighter.charge < 0.05f) {
                continue;
            }
            double x = fighter.ox + (fighter.x - fighter.ox) * partial;
            double y = fighter.oy + (fighter.y - fighter.oy) * partial;
            double z = fighter.oz + (fighter.z - fighter.oz) * partial;
            int colour = fighter.lightning ? fighter.boltRgb : fighter.core;
            for (int k = 0; k < BOLTS; k++) {
                if (fighter.boltLife[k] <= 0) {
                    continue;
                }
                // Fades with remaining life; the max with 1 guards against a zero span.
                float life = (float) fighter.boltLife[k] / Math.max(1, fighter.boltSpan[k]);
                // Bolts thicken with power and body scale, from 0.035 to 0.065 times scale.
                float width = (0.035f + 0.03f * fighter.power) * fighter.scale;
                int base = k * BOLT_POINTS * 3;
                for (int p = 0; p < BOLT_POINTS - 1; p++) {
                    int a = base + p * 3;
                    int b = a + 3;
                    float t0 = p / (float) (BOLT_POINTS - 1);
                    float t1 = (p + 1) / (float) (BOLT_POINTS - 1);
                    VfxDraw.strip(x + fighter.bolt[a], y + fighter.bolt[a + 1], z + fighter.bolt[a + 2],
                            x + fighter.bolt[b], y + fighter.bolt[b + 1], z + fighter.bolt[b + 2],
                            width * (1f - 0.5f * t0), width * (1f - 0.5f * t1), t0, t1, colour, life, life);
                }
            }
        }
        shader.m_173356_("Mode").m_5985_(2f);
        shader.m_173356_("Hot").m_5889_(1f, 1f, 1f);
        VfxDraw.flush(shader, CinemaShaders.Blend.ADD);
    }

    /** The screen edge glow for a flame that holds the camera, gathered by {@link #renderFlames}. */
    static void renderEdge(Minecraft mc) {
        if (edgePower < 0.02f) {
            return;
        }
        ShaderInstance shader = VfxShaders.edge;
        rgb(shader, "Color", edgeRgb);
        rgb(shader, "Core", edgeCore);
        // Power is capped at 1.3, above the 1.0 where fighter power values otherwise stop.
        shader.m_173356_("Power").m_5985_(Math.min(1.3f, edgePower));
        shader.m_173356_("Wild").m_5985_(edgeWild);
        VfxDraw.screen(shader, CinemaShaders.Blend.ADD);
    }

    /** A one-line summary of a fighter's state, for debugging. */
    public static String describe(int id) {
        // Returns "no fighter" for an id not currently tracked; otherwise every value comes from
        // the last tick.
        Fighter fighter = FIGHTERS.get(id);
        if (fighter == null) {
            return "no fighter";
        }
        return String.format(Locale.ROOT,
                "aura %.2f charge %.2f power %.2f storm %.2f layers %d colour %06X lightning %s grounded %.2f loom %.2f",
                fighter.aura, fighter.charge, fighter.power, fighter.storm(),
                fighter.layers, fighter.rgb[fighter.layers - 1], fighter.lightning,
                fighter.grounded, fighter.strength);
    }
}
