/*
 * Plays one Scene on the client around one fighter. advance() fires the scene's timed cues, and
 * those cues call the public effect methods here to queue bolts, cracks, rocks, rings and jolts or
 * to spawn particles. tick() moves rocks and streaks and spawns the ambient track effects, and
 * render() draws everything each frame. Cue times, track values and fades use ms() since start,
 * while bolts, rings, cracks, jolts and flashes keep wall-clock birth times. Rings and bolts
 * expire only in render() and rocks only in tick(). cut() stops cue playback and fades all output,
 * after which over() reports the stage finished.
 */
package com.cysator.client.cutscene;

import com.cysator.client.cinema.CinemaShaders;
import com.cysator.client.cinema.CinemaSound;
import com.cysator.client.ui.UltraUi;
import com.cysator.particle.GlowParticleOptions;
import com.cysator.particle.UltraParticles;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.registries.RegistryObject;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Client-side playback of one Scene around a fighter: its cues, ground marks, debris, lightning,
 * rings, columns and aura.
 */
@OnlyIn(Dist.CLIENT)
public final class Stage {

    /**
     * A full turn in radians; spokes, bursts and streak angles are taken as fractions of it.
     */
    private static final double TAU = Math.PI * 2;
    /**
     * Passed with each main crack strip, where the light-shaft band passes the crack's sideways
     * vector instead.
     */
    private static final Vec3 UP = new Vec3(0, 1, 0);
    /** How long a cut takes to fade out, in milliseconds. */
    private static final int CUT_FADE = 350;

    /**
     * The scene whose cues, tracks, colours and length drive every effect here.
     */
    public final Scene scene;
    /**
     * Stored instead of the entity itself; fighter() looks it up in the current level on each
     * call, so a fighter that is gone yields null.
     */
    public final int entityId;
    /**
     * True for the viewing player's own scene: only then do jolts register, do sounds play as UI
     * sounds that cut() can stop, and is the moon drawn.
     */
    public final boolean local;
    /** The stage colour, which the scene may repaint. */
    public int rgb;
    /**
     * The stage colour mixed 72% toward white, recomputed whenever recolour() changes rgb.
     */
    public int pale;
    /** The dark ink colour, from the scene or derived from the stage colour. */
    public int ink;
    /** The client clock at the scene's start. */
    public final long start;
    /**
     * The fighter's facing when the scene began; bolt bearings and the moon are placed relative to
     * it, so they do not turn with the fighter later.
     */
    public final float baseYaw;

    /**
     * Unseeded, so each stage's bursts differ; repeatable per-stage variation comes from seed
     * instead.
     */
    private final Random random = new Random();

    /** Where the fighter stood when the scene began; used when the fighter is gone. */
    private final Vec3 origin;
    /**
     * Height of the surface under the origin, or the origin's own height when none was found;
     * cracks, rocks, dust and the ground mark sit on it for the whole scene, even if the fighter
     * moves.
     */
    private final double ground;
    /** Whether ground was found just below the fighter. */
    private final boolean grounded;
    /**
     * Size factor of the ground-mark card: 0 disables it, and 4.6 or 8 is scaled by build() in
     * render().
     */
    private final float flat;
    /**
     * Block used for debris and chip particles when a rock has no block of its own.
     */
    private final BlockState soil;

    /** The fighter's size relative to a player before and after the reveal. */
    private float buildBefore;
    /**
     * Equal to buildBefore until sizes() sets them apart; build() eases between the two only after
     * reveal().
     */
    private float buildAfter;
    /**
     * Wall-clock time of reveal(), the start of build()'s 200 ms ease.
     */
    private long revealedAt;

    /**
     * A per-stage value in [0, 17) taken from the entity id and the start time, passed to the
     * ground-mark shader and used to vary the columns; id 100 with a start ending in 500 ms gives
     * 37 + 6.5 = 43.5, which wraps to 9.5.
     */
    private final float seed;
    /**
     * Index of the next cue to fire; it only ever grows, so each cue fires at most once.
     */
    private int nextCue;
    /**
     * Fractional carry for the per-tick spawn rates: each tick adds the track value times a rate,
     * and whole units are spent as spawns, so a low rate still spawns now and then instead of
     * rounding to nothing.
     */
    private float arcDebt, windDebt, emberDebt, steamDebt;

    /**
     * Bolts carry wall-clock births and lifetimes in milliseconds, and render() removes them once
     * they expire.
     */
    private final List<Bolt> bolts = new ArrayList<>();
    /**
     * Nothing here removes cracks; render() fades them out through gone.
     */
    private final List<Crack> cracks = new ArrayList<>();
    /**
     * tick() moves and removes rocks and render() draws them; debris() stops adding at 96 rocks in
     * the list and shatter() at 120.
     */
    private final List<Rock> rocks = new ArrayList<>();
    /**
     * Rings expire in render() once their life has passed.
     */
    private final List<Ring> rings = new ArrayList<>();
    /**
     * Wind streaks, capped at 48 by tick(), which also ages and removes them.
     */
    private final List<Streak> streaks = new ArrayList<>();
    /**
     * Camera jolts, at most 8, pruned by shake() after 650 ms.
     */
    private final List<Jolt> jolts = new ArrayList<>();

    /**
     * Impact window on the wall clock; impact() reports 1 only for times in [impactFrom,
     * impactUntil).
     */
    private long impactFrom, impactUntil;
    private int impactMode;
    /**
     * Start of the ground shockwave; a shockLength of 0, the default, means none has been started.
     */
    private long shockFrom;
    private int shockLength;
    /**
     * Start, length and peak of the current white flash; flash(float, int) overwrites them unless
     * a brighter flash is still showing.
     */
    private long flashFrom;
    private int flashLength;
    private float flashPeak;
    /**
     * Wall-clock time of the latest sky strike; its default of 0 lies far in the past, so
     * skyBolt() reads 0 until strikeAt() runs.
     */
    private long skyBoltAt;
    /**
     * Set by title() and reveal(), which cues call; never cleared.
     */
    private boolean titled, revealed;

    /**
     * A lightning polyline with its forks, its birth time and life in milliseconds, and its strip
     * width; when follows is set, the points are offsets from the fighter's feet and render()
     * moves them each frame.
     */
    private record Bolt(List<Vec3> main, List<List<Vec3>> branches, long born, int life, float width, boolean follows) {}
    /**
     * A ground crack: its points, a birth time that may lie in the future, milliseconds to grow to
     * full length, a width, and a horizontal unit vector across it for the light-shaft band.
     */
    private record Crack(List<Vec3> points, long born, int grow, float width, Vec3 across) {}
    /**
     * An expanding ground ring; reach is already scaled by build() when the ring is made, and slow
     * picks the linear sweep with a fixed band.
     */
    private record Ring(long born, int life, float reach, boolean slow) {}
    /**
     * A wind streak in polar form around the origin: each tick it spirals inward by speed while
     * its angle advances, and age counts ticks.
     */
    private static final class Streak { double angle, radius, height, speed, length; int age; }
    /**
     * A debris or glass piece. Positions are in world space, px/py/pz hold the previous tick's
     * position for interpolation, velocities are per tick, turn and tip are degrees, spin is
     * degrees per tick, hover is the target height above ground, and a NaN phase marks a frozen
     * piece.
     */
    private static final class Rock {
        double x, y, z, px, py, pz, vx, vy, vz;
        float size, turn, tip, spin, hover, phase;
        /**
         * Once set, the piece falls freely under its gravity; nothing here clears it.
         */
        boolean flung;
        /**
         * Ticks since the piece was made; drives the bob and, for flung pieces, removal after
         * life.
         */
        int age;
        /**
         * Glass pieces: the block to draw, how flat it is ({@code thin}), whether it is drawn at full
         * light ({@code lit}), and the colour it is tinted with ({@code tint}).
         */
        BlockState block;
        /**
         * 1 for a full cube; a value under 0.5, together with lit and a tint, makes render() draw
         * a flat shard.
         */
        float thin = 1f;
        boolean lit;
        /**
         * -1 means untinted; render() draws the flat shard only for a non-negative tint.
         */
        int tint = -1;
        /** How many ticks it lives, and how fast it falls once flung. */
        int life = 400;
        float gravity = 0.05f;
        /** Per-tick rise of its hover height. */
        float climb;
    }

    /**
     * Captures what the scene needs at its start: the fighter's position, facing and size, and
     * what lies under its feet. The ground probes run only here, so a fighter who later walks off
     * keeps the original ground height and mark.
     */
    public Stage(Scene scene, Entity fighter, int rgb, boolean local) {
        this.scene = scene;
        this.entityId = fighter.m_19879_();
        this.local = local;
        // recolour() needs scene to be set first, since it reads the scene's dresser, repaint and
        // ink.
        recolour(rgb);
        this.start = Util.m_137550_();
        this.baseYaw = fighter.m_146908_();
        this.origin = fighter.m_20182_();
        // Size relative to a player, floored at 0.6: a value of 1.8 gives 1, and anything under
        // 1.08 is held at 0.6.
        this.buildBefore = Math.max(0.6f, fighter.m_20206_() / 1.8f);
        this.buildAfter = buildBefore;
        this.seed = (entityId * 0.37f + (start % 1000) * 0.013f) % 17.0f;

        ClientLevel level = Minecraft.m_91087_().f_91073_;
        double found = Double.NaN;
        // Searches from 0.2 above the feet down through 4 more blocks; with no level the result
        // stays NaN.
        if (level != null) found = groundAt(level, origin.f_82479_, origin.f_82481_, origin.f_82480_ + 0.2, 4);
        // Grounded only when the surface lies less than 1.6 blocks below the feet, so a fighter
        // high in the air plays without ground effects.
        this.grounded = !Double.isNaN(found) && origin.f_82480_ - found < 1.6;
        this.ground = grounded ? found : origin.f_82480_;
        // How far the ground is level enough for the ground mark: not at all, 3.2 or 6.4 blocks out.
        this.flat = grounded && level != null ? (level(level, 3.2) ? (level(level, 6.4) ? 8f : 4.6f) : 0f) : 0f;
        // Samples the block just under the found surface, 0.4 below it.
        BlockState under = level == null ? Blocks.f_50069_.m_49966_()
                : level.m_8055_(BlockPos.m_274561_(origin.f_82479_, ground - 0.4, origin.f_82481_));
        // Debris takes the block underfoot if it is a plain solid model, otherwise stone.
        this.soil = !under.m_60795_() && under.m_60799_() == RenderShape.MODEL && under.m_60819_().m_76178_()
                ? under : Blocks.f_50069_.m_49966_();
    }

    /**
     * Sets the stage colour and its pale and ink variants. The scene's dresser is told of the colour,
     * and a scene repaint overrides it.
     */
    public void recolour(int to) {
        // The high byte is masked off, so later colour maths and the shader uniforms see only RGB.
        rgb = to & 0xFFFFFF;
        pale = UltraUi.mix(rgb, 0xFFFFFF, 0.72f) & 0xFFFFFF;
        // A failing dresser must not break the stage.
        if (scene.dresser != null) try { scene.dresser.accept(scene, rgb); } catch (RuntimeException ignored) {}
        // Repaint is read after the dresser has run, so a non-negative repaint replaces the colour
        // passed in, and pale is recomputed from it.
        if (scene.repaint >= 0) { rgb = scene.repaint & 0xFFFFFF; pale = UltraUi.mix(rgb, 0xFFFFFF, 0.72f) & 0xFFFFFF; }
        // A non-zero scene ink wins; otherwise ink is rgb mixed 55% toward 0x0A1030 and then 45%
        // toward black.
        this.ink = scene.ink != 0 ? scene.ink
                : UltraUi.mix(UltraUi.mix(rgb, 0x0A1030, 0.55f), 0x000000, 0.45f) & 0xFFFFFF;
    }

    /** Whether the ground is at the same height in eight directions at the given radius. */
    private boolean level(ClientLevel level, double radius) {
        // Eight spokes 45 degrees apart; each probe starts 0.6 above the centre ground and looks 2
        // blocks down, and any spoke with no ground or off by more than 0.05 fails the whole test.
        for (int spoke = 0; spoke < 8; spoke++) {
            double angle = TAU * spoke / 8;
            double at = groundAt(level, origin.f_82479_ + Math.cos(angle) * radius,
                    origin.f_82481_ + Math.sin(angle) * radius, ground + 0.6, 2);
            if (Double.isNaN(at) || Math.abs(at - ground) > 0.05) return false;
        }
        return true;
    }

    /**
     * Milliseconds since the scene began, on the client clock; cue times and track values are read
     * against it.
     */
    public float ms() {
        return Util.m_137550_() - start;
    }

    public boolean over() {
        // Done once the scene and its tail have played, or shortly after a cut.
        return ms() > scene.length + 1_600 || (cutAt != 0 && Util.m_137550_() - cutAt > CUT_FADE + 150);
    }

    /**
     * Ends the scene early: every rock falls, and the sounds this stage started for the local player
     * are stopped.
     */
    public void cut() {
        // A second cut keeps the first cut time, so the fade does not restart.
        if (cutAt != 0) return;
        cutAt = Util.m_137550_();
        // Flinging every rock lets tick() drop them while render() shrinks them away over 220 ms.
        for (Rock rock : rocks) rock.flung = true;
        // Only local stages ever add to heard, and the set is cleared either way.
        if (local) for (var id : heard) Minecraft.m_91087_().m_91106_().m_120386_(id, null);
        heard.clear();
    }

    /** Whether the fighter has moved more than six blocks from where the scene began. */
    public boolean strayed() {
        Entity fighter = fighter();
        // Compares squared distance, so 36.0 is six blocks; a missing fighter never counts as
        // strayed.
        return fighter != null && fighter.m_20182_().m_82557_(origin) > 36.0;
    }

    /**
     * Wall-clock time of cut(), or 0 while the scene runs.
     */
    private long cutAt;
    public boolean wasCut() { return cutAt != 0; }

    /** 1 while the scene runs, falling to 0 across the fade after a cut. */
    public float standing() {
        if (cutAt == 0) return 1f;
        // 175 ms after a cut, 1 - 175/350 gives 0.5.
        return clamp(1f - (Util.m_137550_() - cutAt) / (float) CUT_FADE);
    }

    public Entity fighter() {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // Looked up fresh on every call, so callers must allow for null when the fighter is gone
        // or there is no level.
        return level == null ? null : level.m_6815_(entityId);
    }

    /** Where the fighter stands now, or the scene's origin if they are gone. */
    public Vec3 feet(float partial) {
        Entity fighter = fighter();
        if (fighter == null) return origin;
        // Interpolated by the partial tick, so effects follow the fighter smoothly between ticks.
        return fighter.m_20318_(partial);
    }

    /**
     * The fighter's size relative to a player, which every effect scales with. After the reveal it
     * eases from the size before to the size after over 200 ms.
     */
    public float build() {
        // Before the reveal, or when both sizes match, the size before is used unchanged.
        if (!revealed || buildAfter == buildBefore) return buildBefore;
        float k = Math.max(0f, Math.min(1f, (Util.m_137550_() - revealedAt) / 200f));
        k = k * k * (3 - 2 * k); // smoothstep
        // 100 ms after the reveal, k is 0.5 and smoothstep keeps it at 0.5, so sizes of 1.0 and
        // 1.5 give 1.25.
        return buildBefore + (buildAfter - buildBefore) * k;
    }

    /** Sets the fighter's size before and after the reveal. */
    public void sizes(float before, float after) {
        // Both are floored at 0.6, like the constructor's size; a call after the reveal makes
        // build() jump straight to the matching point of the new ease.
        this.buildBefore = Math.max(0.6f, before);
        this.buildAfter = Math.max(0.6f, after);
    }

    /* ------------------------------------------------------------------ */
    /* Effects                                                              */
    /* ------------------------------------------------------------------ */

    /** Fires every cue that has come due, unless the scene was cut. */
    public void advance() {
        // After a cut no further cue fires, even once its time has come.
        if (cutAt != 0) return;
        float now = ms();
        List<Scene.Cue> cues = scene.cues();
        // Cues must be in time order: the loop stops at the first cue still in the future, and all
        // cues that came due since the last call fire now, in order.
        while (nextCue < cues.size() && cues.get(nextCue).at() <= now) {
            // The index advances before the action runs, so a cue that calls advance() again
            // cannot fire itself twice.
            cues.get(nextCue++).action().accept(this);
        }
    }

    /** 1 while an impact is running, else 0. */
    public float impact() {
        // A cut ends any running impact at once.
        if (cutAt != 0) return 0f;
        long now = Util.m_137550_();
        return now >= impactFrom && now < impactUntil ? 1f : 0f;
    }

    public int impactMode() { return impactMode; }

    /** How far a ground shockwave has travelled, 0–1, or 0 while none is running. */
    public float shock() {
        // Until shock(int) is called the length is 0, so this returns 0.
        if (shockLength <= 0) return 0f;
        float u = (Util.m_137550_() - shockFrom) / (float) shockLength;
        // Outside the run, including its very first instant, the result is 0.
        return u <= 0f || u >= 1f ? 0f : u;
    }

    /** 0–1 white flash, separate from the impact. */
    public float flash() {
        if (flashLength <= 0) return 0f;
        float u = (float) (Util.m_137550_() - flashFrom) / flashLength;
        // The flash falls off with the square of the time left: halfway through, a peak of 0.3
        // gives 0.3 × 0.25 = 0.075, further scaled by standing().
        return u < 0f || u >= 1f ? 0f : flashPeak * (1f - u) * (1f - u) * standing();
    }

    /** 0–1 while the screen is lit by a bolt from above; 0 when none is due. */
    public float skyBolt() {
        float u = (Util.m_137550_() - skyBoltAt) / 260f;
        if (u < 0f || u >= 1f) return 0f;
        // it does not fade quite evenly: a strobe of two or three hard frames over the decay
        float strobe = Math.sin(u * 40) > -0.3 ? 1f : 0.45f;
        return (1f - u) * strobe;
    }

    /** True once the title has been cued. */
    public boolean titled() { return titled; }

    /** True once the reveal has been cued. */
    public boolean revealed() { return revealed; }

    /** Camera offsets and roll from the jolts still in play, faded out with a cut. */
    public float[] shake() {
        long now = Util.m_137550_();
        float offset = 0f, pitch = 0f, roll = 0f;
        Iterator<Jolt> jolt = jolts.iterator();
        while (jolt.hasNext()) {
            Jolt one = jolt.next();
            float age = now - one.born();
            // At 650 ms the decay factor exp(-650/150) is about 0.013, so dropping the jolt there
            // is hardly visible.
            if (age > 650) { jolt.remove(); continue; }
            // Each jolt oscillates while it decays away.
            float push = one.strength() * (float) Math.exp(-age / 150f);
            // Three different frequencies and phase multiples keep offset, pitch and roll from
            // moving in step.
            offset += push * (float) Math.sin(age * 0.048f + one.phase());
            pitch += push * (float) Math.cos(age * 0.061f + one.phase() * 1.7f);
            roll += push * (float) Math.sin(age * 0.039f + one.phase() * 2.3f);
        }
        float keep = standing();
        // Returned as offset, pitch and roll, in a fresh array on each call.
        return new float[] {offset * keep, pitch * keep, roll * keep};
    }

    /**
     * Plays a sound: as a UI sound for the local player, remembered so a cut can stop it, and at the
     * fighter for everyone else.
     */
    public void sound(RegistryObject<SoundEvent> event, float pitch, float volume) {
        // Local sounds are remembered by id so cut() can stop them; other players hear the sound
        // placed one block above the fighter's feet at 1.8 times the volume, and a cut does not
        // stop it.
        if (local) {
            CinemaSound.ui(event, pitch, volume);
            heard.add(event.getId());
        } else {
            CinemaSound.at(event, feet(1f).m_82520_(0, 1, 0), volume * 1.8f, pitch);
        }
    }

    /** The sounds this stage has started, so cutting it can end them. */
    private final Set<ResourceLocation> heard = new HashSet<>();

    public void title() { this.titled = true; }
    /**
     * revealedAt is reset on every call, so a second reveal restarts build()'s ease.
     */
    public void reveal() { this.revealed = true; this.revealedAt = Util.m_137550_(); }

    /** A camera jolt, for the local player only. */
    public void jolt(float strength) {
        // Stages of other players never jolt the camera, and a ninth concurrent jolt is dropped
        // rather than replacing an old one.
        if (!local || jolts.size() >= 8) return;
        // A random phase in [0, 6.28) keeps stacked jolts from adding up in step.
        jolts.add(new Jolt(Util.m_137550_(), strength, random.nextFloat() * 6.28f));
    }

    /**
     * born is wall-clock time; shake() scales strength by an exponential decay.
     */
    private record Jolt(long born, float strength, float phase) {}

    /** Starts an impact for the given time in the given mode; mode 1 is the silhouette. */
    public void impact(int ms, int mode) {
        // A new impact replaces the previous window and mode, even while that one is still
        // running.
        this.impactFrom = Util.m_137550_();
        this.impactUntil = impactFrom + ms;
        this.impactMode = mode;
    }

    public void shock(int ms) {
        // Replaces any running shockwave; the same value also feeds the ground-mark shader.
        this.shockFrom = Util.m_137550_();
        this.shockLength = ms;
    }

    public void flash(float peak, int ms) {
        // A weaker flash does not replace a stronger one in progress.
        if (flash() > peak) return;
        this.flashFrom = Util.m_137550_();
        this.flashLength = ms;
        this.flashPeak = peak;
    }

    public void ring(float reach, int ms) {
        // The reach is multiplied by build() now, so a later size change does not alter a ring
        // that is already running.
        rings.add(new Ring(Util.m_137550_(), ms, reach * build(), false));
    }

    /** A slow ring: it spreads at a steady pace with a fixed band. */
    public void ripple(float reach, int ms) {
        rings.add(new Ring(Util.m_137550_(), ms, reach * build(), true));
    }

    public void bolt(float radius) {
        // The bearing is random in [0, 360) and the distance is 55% to 100% of radius; a radius of
        // 8 lands between 4.4 and 8.
        boltAt(random.nextFloat() * 360f, radius * (0.55f + 0.45f * random.nextFloat()));
    }

    /** A bolt at a chosen bearing and distance from the fighter. */
    public void boltAt(float bearing, float radius) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) return;
        Vec3 feet = feet(1f);
        // Bearing is measured from the fighter's starting facing; minus sine for x and plus cosine
        // for z follow Minecraft's yaw convention, so bearing 0 lies straight ahead.
        double angle = Math.toRadians(baseYaw + bearing);
        double reach = radius * build();
        double sx = feet.f_82479_ - Math.sin(angle) * reach;
        double sz = feet.f_82481_ + Math.cos(angle) * reach;
        // Ground is searched from one block above the feet down 8 more; if none is found, the bolt
        // lands at feet height.
        double ground = groundAt(level, sx, sz, feet.f_82480_ + 1, 8);
        Vec3 hit = new Vec3(sx, Double.isNaN(ground) ? feet.f_82480_ : ground, sz);
        strikeAt(hit, 1f);
        flash(0.3f, 240);
        // Nearer bolts shake harder: radius 4 gives 0.36, and from about radius 10.9 on the 0.12
        // floor holds.
        jolt(Math.max(0.12f, 0.5f - radius * 0.035f));
        // Ten sparks just above the hit point, thrown outward and upward.
        for (int i = 0; i < 10; i++) {
            level.m_6493_(UltraParticles.SPARK.get(), true, hit.f_82479_, hit.f_82480_ + 0.2, hit.f_82481_,
                    (random.nextDouble() - 0.5) * 0.5, 0.15 + random.nextDouble() * 0.3,
                    (random.nextDouble() - 0.5) * 0.5);
        }
    }

    /** Lightning onto the fighter's feet, wherever they are now. */
    public void strike() {
        // Lands 0.3 above the feet at 1.5 times the width, with a brighter flash and a stronger
        // jolt than boltAt().
        strikeAt(feet(1f).m_82520_(0, 0.3, 0), 1.5f);
        flash(0.45f, 260);
        jolt(0.6f);
    }

    /** A strike from the sky onto a ground point. */
    private void strikeAt(Vec3 hit, float power) {
        // Marks the moment read by skyBolt() and by the ground mark's heat.
        this.skyBoltAt = Util.m_137550_();
        double height = 22 + random.nextDouble() * 10;
        // The top sits 22 to 32 blocks above the hit and up to 4.5 blocks off on each side, so the
        // bolt comes in at a slant.
        Vec3 sky = hit.m_82520_((random.nextDouble() - 0.5) * 9, height, (random.nextDouble() - 0.5) * 9);
        // Five halvings give 33 points, with the jag scaled by the height: about 4.6 blocks of
        // sideways jitter at the first pass for a 27-block drop.
        List<Vec3> main = lightning(sky, hit, 5, height * 0.17);

        // A fork or two off the trunk, so it reads as lightning rather than a laser.
        List<List<Vec3>> forks = new ArrayList<>();
        int count = 2 + random.nextInt(3);
        for (int i = 0; i < count; i++) {
            // With 33 trunk points, 4 + nextInt(25) picks index 4 to 28, which keeps forks off the
            // very top and the last few points; this needs at least 9 trunk points.
            Vec3 from = main.get(4 + random.nextInt(main.size() - 8));
            // Each fork heads 2 to 8 blocks further down and drifts up to 4.5 blocks to each side.
            Vec3 to = from.m_82520_((random.nextDouble() - 0.5) * 9, -2 - random.nextDouble() * 6,
                    (random.nextDouble() - 0.5) * 9);
            forks.add(lightning(from, to, 3, 1.6));
        }
        // Life is 320 to 479 ms.
        bolts.add(new Bolt(main, forks, Util.m_137550_(), 320 + random.nextInt(160), 1.35f * power, false));
    }

    /** Midpoint displacement — one jagged polyline that reads as lightning even at a flat angle. */
    private List<Vec3> lightning(Vec3 from, Vec3 to, int splits, double jag) {
        List<Vec3> points = new ArrayList<>();
        points.add(from);
        points.add(to);
        // Each pass inserts a jittered midpoint into every segment, so n splits yield 2^n + 1
        // points, 9 for 3 splits. Vertical jitter is 0.35 of the horizontal, and jag shrinks to
        // 0.56 of itself each pass, so fine detail stays smaller than the big bends.
        for (int pass = 0; pass < splits; pass++) {
            List<Vec3> next = new ArrayList<>(points.size() * 2);
            for (int i = 0; i < points.size() - 1; i++) {
                Vec3 a = points.get(i), b = points.get(i + 1);
                next.add(a);
                next.add(a.m_82549_(b).m_82490_(0.5).m_82520_((random.nextDouble() - 0.5) * jag,
                        (random.nextDouble() - 0.5) * jag * 0.35, (random.nextDouble() - 0.5) * jag));
            }
            // The last point is added once after the loop, since the inner loop adds only each
            // segment's start.
            next.add(points.get(points.size() - 1));
            points = next;
            jag *= 0.56;
        }
        return points;
    }

    /** A short arc jumping outward from near the fighter's body, moving with them. */
    private void arc() {
        // Both ends are offsets from the feet, stored with follows set, so render() carries the
        // arc along with the fighter.
        double angle = random.nextDouble() * TAU;
        double near = (0.4 + random.nextDouble() * 0.35) * build();
        double height = (0.15 + random.nextDouble() * 1.75) * build();
        Vec3 a = new Vec3(Math.cos(angle) * near, height, Math.sin(angle) * near);
        // The far end stays within 0.8 radians of the start bearing and lies 0.25 to 1 block,
        // times build(), further out.
        double jump = angle + (random.nextDouble() - 0.5) * 1.6;
        double far = near + (0.25 + random.nextDouble() * 0.75) * build();
        Vec3 b = new Vec3(Math.cos(jump) * far, height + (random.nextDouble() - 0.35) * 1.3 * build(), Math.sin(jump) * far);
        // Lives only 90 to 169 ms and has no forks, so render() gives it no landing glow.
        bolts.add(new Bolt(lightning(a, b, 3, 0.34 * build()), List.of(), Util.m_137550_(), 90 + random.nextInt(80), 0.2f * build(), true));
    }

    /** Lightning crawling along the ground out from the fighter. */
    public void crawl(int count, float length) {
        // Needs ground, since crack() traces each path along it.
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null || !grounded) {
            return;
        }
        for (int i = 0; i < count; i++) {
            double angle = random.nextDouble() * TAU;
            // Paths start 0.4 blocks from the scene's origin, not from the fighter's current feet.
            List<Vec3> lines = crack(level, origin.f_82479_ + Math.cos(angle) * 0.4,
                    origin.f_82481_ + Math.sin(angle) * 0.4,
                    angle, length * build() * (0.5 + 0.5 * random.nextDouble()));
            // Paths of fewer than three points are skipped.
            if (lines.size() < 3) continue;
            List<Vec3> lifted = new ArrayList<>(lines.size());
            // Each point is raised 0.05 to 0.27 above the crack line, so the bolt flickers just
            // above the ground.
            for (Vec3 point : lines) lifted.add(point.m_82520_(0, 0.05 + random.nextDouble() * 0.22, 0));
            bolts.add(new Bolt(lifted, List.of(), Util.m_137550_(), 160 + random.nextInt(120), 0.26f * build(), false));
        }
    }

    /** Ground cracks in a star around the fighter, growing over {@code grow} milliseconds. */
    public void cracks(int count, float length, int grow) {
        // Starts at the current feet but traces along the scene's fixed ground height.
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null || !grounded) return;
        Vec3 feet = feet(1f);
        double phase = random.nextDouble() * TAU;
        for (int i = 0; i < count; i++) {
            // Spokes are spread evenly from a random phase, each turned up to 0.25 radians off; a
            // count of 6 spaces them about 60 degrees apart.
            double angle = phase + TAU * i / count + (random.nextDouble() - 0.5) * 0.5;
            double reach = length * build() * (0.6 + 0.4 * random.nextDouble());
            List<Vec3> lines = crack(level, feet.f_82479_ + Math.cos(angle) * 0.35,
                    feet.f_82481_ + Math.sin(angle) * 0.35, angle, reach);
            if (lines.size() < 3) continue;
            Vec3 across = new Vec3(-Math.sin(angle), 0, Math.cos(angle));
            cracks.add(new Crack(lines, Util.m_137550_(), grow, 0.42f, across));

            // Real cracks fork: the branch is what makes the web read as having been struck, not drawn.
            if (lines.size() > 6) {
                // Index 3 up to size - 3, so the branch leaves from the crack's middle; with 7
                // points that is index 3 or 4.
                Vec3 from = lines.get(3 + random.nextInt(lines.size() - 5));
                double turn = angle + (random.nextBoolean() ? 0.8 : -0.8);
                List<Vec3> branch = crack(level, from.f_82479_, from.f_82481_, turn, reach * 0.4);
                if (branch.size() >= 3) {
                    // The branch is born a third of the way into the grow time and takes the
                    // remaining two thirds, so both finish together: grow 600 gives a birth at
                    // +200 and 400 ms to grow.
                    cracks.add(new Crack(branch, Util.m_137550_() + grow / 3, grow * 2 / 3, 0.28f,
                            new Vec3(-Math.sin(turn), 0, Math.cos(turn))));
                }
            }
        }
    }

    /**
     * Walks the ground in half-block steps for up to length blocks, so a length of 3 gives at most
     * 6 points. Each step finds the surface again from 0.6 above the last height, stops at a rise
     * or drop of more than 1.05 blocks or where no ground is in reach, and turns the heading by up
     * to 0.45 radians either way. Points sit 0.045 above the surface.
     */
    private List<Vec3> crack(ClientLevel level, double cx, double cz, double angle, double length) {
        List<Vec3> points = new ArrayList<>();
        double y = ground;
        double step = 0.5;
        for (double travelled = 0; travelled < length; travelled += step) {
            double at = groundAt(level, cx, cz, y + 0.6, 2);
            if (Double.isNaN(at) || Math.abs(at - y) > 1.05) break;
            y = at;
            points.add(new Vec3(cx, y + 0.045, cz));
            angle += (random.nextDouble() - 0.5) * 0.9;
            cx += Math.cos(angle) * step;
            cz += Math.sin(angle) * step;
        }
        return points;
    }

    /**
     * Floating debris around the feet: each rock starts at rest on the ground, and tick() springs
     * it up toward its hover height.
     */
    public void rocks(int count, float spread) {
        if (!grounded) return;
        Vec3 feet = feet(1f);
        for (int i = 0; i < count; i++) {
            double angle = random.nextDouble() * TAU;
            // Rocks start 0.9 to 0.9 + spread blocks from the feet, times build(), so none sits
            // right under the fighter.
            double distance = (0.9 + random.nextDouble() * spread) * build();
            Rock rock = new Rock();
            rock.x = rock.px = feet.f_82479_ + Math.cos(angle) * distance;
            rock.z = rock.pz = feet.f_82481_ + Math.sin(angle) * distance;
            rock.y = rock.py = ground + 0.02;
            // A few big slabs among small fragments, so it reads as a break-up rather than spawn-dust.
            rock.size = random.nextInt(5) == 0 ? 0.30f + random.nextFloat() * 0.16f
                    : 0.09f + random.nextFloat() * 0.15f;
            // Hover target of 0.5 to 3.5 blocks times build(); climb stays 0, so the target does
            // not rise.
            rock.hover = (0.5f + random.nextFloat() * 3f) * build();
            rock.phase = random.nextFloat() * 6.28f;
            rock.spin = (random.nextFloat() - 0.5f) * 9f;
            rock.turn = random.nextFloat() * 360f;
            rock.tip = random.nextFloat() * 360f;
            rocks.add(rock);
        }
    }

    /**
     * Throws every rock radially away from the current feet, whether floating, frozen or already
     * flying; rocks in flight get new velocities too.
     */
    public void fling() {
        Vec3 feet = feet(1f);
        for (Rock rock : rocks) {
            // Flung radially outward, so they scatter rather than rain back where they left.
            double dx = rock.x - feet.f_82479_, dz = rock.z - feet.f_82481_;
            // The 0.2 floor keeps a rock right at the feet from dividing by nearly zero; such a
            // rock simply moves slower than speed.
            double run = Math.max(0.2, Math.sqrt(dx * dx + dz * dz));
            // Horizontal speed of 0.5 to 1.1 blocks per tick, with a lift of 0.22 to 0.62.
            double speed = 0.5 + random.nextDouble() * 0.6;
            rock.vx = dx / run * speed;
            rock.vz = dz / run * speed;
            rock.vy = 0.22 + random.nextDouble() * 0.4;
            rock.spin *= 4;
            rock.flung = true;
        }
    }

    /** Holds every floating rock still where it is now. */
    public void freeze() {
        // vy and spin go to 0 and hover is set to the current height, so the rock stays put until
        // a fling or the scene's end sets it flying.
        for (Rock rock : rocks) {
            rock.vy = 0;
            rock.spin = 0;
            rock.hover = (float) (rock.y - ground);
            // A NaN phase stops tick from moving an unflung rock at all.
            rock.phase = Float.NaN;
        }
    }

    /** Push a ring of dust off the fighter along the ground. */
    public void dust(int count, float speed) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null || !grounded) return;
        Vec3 feet = feet(1f);
        for (int i = 0; i < count; i++) {
            // Evenly spaced around the circle with a little jitter; horizontal speed is 70% to
            // 130% of speed.
            double angle = TAU * i / count + random.nextDouble() * 0.2;
            double run = speed * (0.7 + random.nextDouble() * 0.6);
            level.m_6493_(UltraParticles.DUST_PUFF.get(), true,
                    feet.f_82479_ + Math.cos(angle) * 0.6, ground + 0.15, feet.f_82481_ + Math.sin(angle) * 0.6,
                    Math.cos(angle) * run, 0.02 + random.nextDouble() * 0.05, Math.sin(angle) * run);
        }
    }

    /** Throw a few of the ground's own blocks into the air — what a real impact leaves in its wake. */
    public void chips(int count) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null || !grounded) return;
        Vec3 feet = feet(1f);
        // Block particles of the soil chosen in the constructor, so chips match the ground under
        // the origin.
        BlockParticleOption item = new BlockParticleOption(ParticleTypes.f_123794_, soil);
        for (int i = 0; i < count; i++) {
            double angle = random.nextDouble() * TAU;
            // Anywhere within 2.6 blocks times build(), tossed outward at 0.25 and upward at 0.3
            // to 0.8.
            double distance = random.nextDouble() * 2.6 * build();
            level.m_6493_(item, true, feet.f_82479_ + Math.cos(angle) * distance, ground + 0.1,
                    feet.f_82481_ + Math.sin(angle) * distance,
                    Math.cos(angle) * 0.25, 0.3 + random.nextDouble() * 0.5, Math.sin(angle) * 0.25);
        }
    }

    /** A burst of sparks and star motes out from the fighter, with a shockwave at the feet. */
    public void sparks(int count, float speed) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) return;
        Vec3 feet = feet(1f);
        for (int i = 0; i < count; i++) {
            // Evenly fanned around the circle; every third particle, at i = 0, 3, 6 and so on, is
            // a star mote.
            double angle = TAU * i / count;
            double run = speed * (0.6 + random.nextDouble() * 0.8);
            level.m_6493_(i % 3 == 0 ? UltraParticles.STAR_MOTE.get() : UltraParticles.SPARK.get(), true,
                    feet.f_82479_, feet.f_82480_ + (0.3 + random.nextDouble() * 1.4) * build(), feet.f_82481_,
                    Math.cos(angle) * run, 0.04 + random.nextDouble() * 0.22, Math.sin(angle) * run);
        }
        // One shockwave particle at the feet per call, whatever the count.
        level.m_6493_(UltraParticles.SHOCKWAVE.get(), true, feet.f_82479_, feet.f_82480_ + 0.1, feet.f_82481_, 0, 0, 0);
    }

    /** Time or rift shards bursting outward from the fighter. */
    public void shards(int count, boolean time) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) return;
        Vec3 feet = feet(1f);
        for (int i = 0; i < count; i++) {
            double angle = random.nextDouble() * TAU;
            // height in [0, 1) sets both the launch height and the vertical speed: 0 starts 0.2
            // above the feet heading down at 0.15, and 1 starts at 1.8 heading up at 0.35.
            double height = random.nextDouble();
            double speed = 0.35 + random.nextDouble() * 0.5;
            level.m_6493_(time ? UltraParticles.TIME_SHARD.get() : UltraParticles.RIFT_SHARD.get(), true,
                    feet.f_82479_, feet.f_82480_ + (0.2 + height * 1.6) * build(), feet.f_82481_,
                    Math.cos(angle) * speed, (height - 0.3) * 0.5, Math.sin(angle) * speed);
        }
    }

    /** Star or light motes drifting down around the fighter. */
    public void fall(int count, boolean star) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) return;
        Vec3 feet = feet(1f);
        for (int i = 0; i < count; i++) {
            double angle = random.nextDouble() * TAU;
            // Within 6 blocks times build(), starting 2.2 to 5.4 above the feet and sinking 0.03
            // to 0.07 per tick.
            double distance = random.nextDouble() * 6 * build();
            level.m_6493_(star ? UltraParticles.STAR_MOTE.get() : UltraParticles.LIGHT_MOTE.get(), true,
                    feet.f_82479_ + Math.cos(angle) * distance,
                    feet.f_82480_ + (2.2 + random.nextDouble() * 3.2) * build(),
                    feet.f_82481_ + Math.sin(angle) * distance,
                    (random.nextDouble() - 0.5) * 0.02, -0.03 - random.nextDouble() * 0.04,
                    (random.nextDouble() - 0.5) * 0.02);
        }
    }

    /** Ground fragments that slowly climb to a hover height, up to 96 rocks in all. */
    public void debris(int count, float reach, float lift) {
        // Like rocks(), except that in tick() each piece's hover target also rises by climb per
        // tick, up to 14 blocks times build().
        if (!grounded) return;
        Vec3 feet = feet(1f);
        // The 96 cap counts every rock already in the list, glass included, so a full list makes
        // fewer pieces without notice.
        for (int i = 0; i < count && rocks.size() < 96; i++) {
            double angle = random.nextDouble() * TAU;
            double distance = (0.9 + random.nextDouble() * reach) * build();
            Rock rock = new Rock();
            rock.x = rock.px = feet.f_82479_ + Math.cos(angle) * distance;
            rock.z = rock.pz = feet.f_82481_ + Math.sin(angle) * distance;
            rock.y = rock.py = ground + 0.02;
            // One in four is a large slab of 0.32 to 0.54; the rest are 0.10 to 0.28.
            rock.size = random.nextInt(4) == 0 ? 0.32f + random.nextFloat() * 0.22f
                    : 0.10f + random.nextFloat() * 0.18f;
            rock.hover = (0.3f + random.nextFloat() * lift) * build();
            rock.climb = 0.01f + random.nextFloat() * 0.03f;
            rock.phase = random.nextFloat() * 6.28f;
            rock.spin = (random.nextFloat() - 0.5f) * 6f;
            rock.turn = random.nextFloat() * 360f;
            rock.tip = random.nextFloat() * 360f;
            rocks.add(rock);
        }
    }

    /**
     * The fighter bursts into glass shards in two colours (the stage colours unless given) that tumble
     * outward, fall, and are gone within a moment.
     */
    public void shatter(int count, int inner, int outer) {
        // An inner or outer value below 0 falls back to rgb or pale.
        Vec3 feet = feet(1f);
        // Stained glass matched to each of the two colours.
        BlockState interior = glass(inner >= 0 ? inner : rgb);
        BlockState rim = glass(outer >= 0 ? outer : pale);
        // Capped at 120 rocks in the list overall, a higher cap than debris() has.
        for (int i = 0; i < count && rocks.size() < 120; i++) {
            double angle = random.nextDouble() * TAU;
            // From close around the fighter's body.
            double distance = random.nextDouble() * 0.4 * build();
            Rock rock = new Rock();
            rock.x = rock.px = feet.f_82479_ + Math.cos(angle) * distance;
            rock.z = rock.pz = feet.f_82481_ + Math.sin(angle) * distance;
            // Spread over the fighter's height, not from the ground.
            rock.y = rock.py = feet.f_82480_ + (0.1 + random.nextDouble() * 1.75) * build();
            double speed = 0.07 + random.nextDouble() * 0.26;
            rock.vx = Math.cos(angle) * speed;
            rock.vz = Math.sin(angle) * speed;
            // Vertical speed from -0.06 to 0.14, so most shards start out rising slightly.
            rock.vy = (random.nextDouble() - 0.3) * 0.20;
            rock.flung = true;  // free from the first frame
            // Wide and thin, so it reads as broken glass, and always drawn at full light.
            rock.size = (0.24f + random.nextFloat() * 0.36f) * Math.min(1.6f, Math.max(0.8f, (float) Math.sqrt(build())));
            rock.thin = 0.09f + random.nextFloat() * 0.10f;
            rock.spin = (random.nextFloat() - 0.5f) * 30f;
            rock.turn = random.nextFloat() * 360f;
            rock.tip = random.nextFloat() * 360f;
            // Alternating between the two colours.
            rock.block = (i % 2 == 0) ? interior : rim;
            // The colour the shard is drawn in.
            rock.tint = (i % 2 == 0 ? (inner >= 0 ? inner : rgb) : (outer >= 0 ? outer : pale)) & 0xFFFFFF;
            // Lit, thin (under 0.5) and tinted together send the piece down render()'s flat-shard
            // path; the masking above keeps the tint non-negative for that check.
            rock.lit = true;
            // Short-lived and light, so they drift rather than drop.
            rock.life = 34 + random.nextInt(26);
            rock.gravity = 0.016f;
            rocks.add(rock);
        }
        // Glints in both colours around the burst.
        glints(Math.min(60, count * 2), outer >= 0 ? outer : pale, 0.1f, 1.9f, 0.6f);
        glints(Math.min(40, count), inner >= 0 ? inner : rgb, 0.1f, 1.9f, 0.6f);
    }

    /** The sixteen stained glass blocks and their colours, for matching a colour to the nearest glass. */
    private static final int[] GLASS_RGB = {
            0xF9FFFE, 0xF9801D, 0xC74EBD, 0x3AB3DA, 0xFED83D, 0x80C71F, 0xF38BAA, 0x474F52,
            0x9D9D97, 0x169C9C, 0x8932B8, 0x3C44AA, 0x835432, 0x5E7C16, 0xB02E26, 0x1D1D21};
    /**
     * Must keep the same length and order as GLASS_RGB, since glass() picks by the shared index.
     */
    private static final Block[] GLASS = {
            Blocks.f_50147_, Blocks.f_50148_, Blocks.f_50202_,
            Blocks.f_50203_, Blocks.f_50204_, Blocks.f_50205_,
            Blocks.f_50206_, Blocks.f_50207_, Blocks.f_50208_,
            Blocks.f_50209_, Blocks.f_50210_, Blocks.f_50211_,
            Blocks.f_50212_, Blocks.f_50213_, Blocks.f_50214_,
            Blocks.f_50215_};

    /**
     * The stained glass block whose colour is nearest the given colour, with the channel differences
     * weighted by perceived brightness.
     */
    public static BlockState glass(int rgb) {
        // Weighted squared distance, where a strict less-than lets the earliest entry win a tie.
        // 0xFF0000 differs from 0xB02E26 by -79, 46 and 38, giving 1872.3 + 1248.4 + 158.8 ≈ 3280,
        // well below the ≈ 9770 of 0xF9801D.
        int best = 0;
        double bestGap = Double.MAX_VALUE;
        int tr = (rgb >> 16) & 0xFF, tg = (rgb >> 8) & 0xFF, tb = rgb & 0xFF;
        for (int i = 0; i < GLASS_RGB.length; i++) {
            int dr = ((GLASS_RGB[i] >> 16) & 0xFF) - tr;
            int dg = ((GLASS_RGB[i] >> 8) & 0xFF) - tg;
            int db = (GLASS_RGB[i] & 0xFF) - tb;
            double gap = dr * dr * 0.3 + dg * dg * 0.59 + db * db * 0.11;
            if (gap < bestGap) { bestGap = gap; best = i; }
        }
        return GLASS[best].m_49966_();
    }

    /** Small glowing sparks in the given colour, rising gently around the fighter. */
    public void glints(int count, int color, float bottom, float top, float spread) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) return;
        Vec3 feet = feet(1f);
        for (int i = 0; i < count; i++) {
            double angle = random.nextDouble() * TAU;
            double range = random.nextDouble() * spread * build();
            // Heights run from bottom to top, times build(); if top is below bottom, every glint
            // sits at bottom.
            double height = (bottom + random.nextDouble() * Math.max(0, top - bottom)) * build();
            level.m_6493_(new GlowParticleOptions(color & 0xFFFFFF,
                            0.12f + random.nextFloat() * 0.20f, 16 + random.nextInt(18)), true,
                    feet.f_82479_ + Math.cos(angle) * range, feet.f_82480_ + height,
                    feet.f_82481_ + Math.sin(angle) * range,
                    (random.nextDouble() - 0.5) * 0.04, 0.01 + random.nextDouble() * 0.05,
                    (random.nextDouble() - 0.5) * 0.04);
        }
    }

    /**
     * Steam puffing outward from the fighter's body: mostly dust in the given colour, every third
     * puff a plain vanilla particle.
     */
    public void steam(int count, int color, float intensity) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) return;
        Vec3 feet = feet(1f);
        // Channels as 0–1 floats for the dust colour.
        float red = ((color >> 16) & 0xFF) / 255f, grn = ((color >> 8) & 0xFF) / 255f, blu = (color & 0xFF) / 255f;
        for (int i = 0; i < count; i++) {
            double angle = random.nextDouble() * TAU;
            double distance = (0.15 + random.nextDouble() * 0.5) * build();
            double height = (0.2 + random.nextDouble() * 1.7) * build();
            double velocity = 0.03 + random.nextDouble() * 0.07;
            // i % 3 == 2 makes every third puff the vanilla particle, which takes no colour.
            if (i % 3 == 2) {
                level.m_6493_(ParticleTypes.f_123796_, true,
                        feet.f_82479_ + Math.cos(angle) * distance, feet.f_82480_ + height,
                        feet.f_82481_ + Math.sin(angle) * distance,
                        Math.cos(angle) * velocity, 0.03 + random.nextDouble() * 0.05, Math.sin(angle) * velocity);
                continue;
            }
            // Dust size is 1.5 × intensity plus up to 1, capped at 4: intensity 1 gives 1.5 to
            // 2.5.
            level.m_6493_(new DustParticleOptions(
                    new Vector3f(red, grn, blu), Math.min(4f, 1.5f * intensity + random.nextFloat())), true,
                    feet.f_82479_ + Math.cos(angle) * distance, feet.f_82480_ + height,
                    feet.f_82481_ + Math.sin(angle) * distance,
                    Math.cos(angle) * velocity, 0.03 + random.nextDouble() * 0.06, Math.sin(angle) * velocity);
        }
    }

    /** A mode 1 impact. */
    public void silhouette(int ms) { impact(ms, 1); }

    /** A charge-up beat: a ring, dust, chips, a jolt, and floating rocks nudged upward. */
    public void pulse(float intensity) {
        // At intensity 1: a ring of reach 8 over 520 ms, 24 dust puffs, 16 chips and a 0.52 jolt;
        // at 0 the ring's reach is 4.5 and the jolt 0.18.
        ring(4.5f + 3.5f * intensity, 520);
        dust(Math.round(10 + 14 * intensity), 0.16f + 0.2f * intensity);
        chips(Math.round(6 + 10 * intensity));
        jolt(0.18f + 0.34f * intensity);
        // Rocks still floating get a small upward kick.
        for (Rock rock : rocks) if (!rock.flung) rock.vy += 0.05 + 0.1 * intensity * random.nextDouble();
    }

    /* ------------------------------------------------------------------ */

    public void tick() {
        // Spawns the ambient track effects only while uncut, but always moves streaks and rocks,
        // so flung pieces keep falling through a cut's fade.
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) return;
        float now = ms();
        boolean live = cutAt == 0;
        // Not interpolated: ambient particles spawn around wherever the fighter is at this tick.
        Vec3 feet = feet(1f);

        // Ambient effects driven by the scene's tracks, only while the scene has not been cut.
        if (live) {

        // An ARCS value of 0.4 adds 0.3 per tick, so an arc appears about every third or fourth
        // tick.
        arcDebt += scene.value(Scene.Track.ARCS, now) * 0.75f;
        while (arcDebt >= 1f) { arcDebt -= 1f; arc(); }

        float motes = scene.value(Scene.Track.MOTES, now);
        // Rounded each tick with no carry: values under 0.1 spawn no motes, and 1 spawns 5.
        int moteCount = Math.round(motes * 5);
        for (int i = 0; i < moteCount; i++) {
            double angle = random.nextDouble() * TAU;
            double distance = (2.4 + random.nextDouble() * 2.2) * build();
            // Motes start 2.4 to 4.6 blocks out and drift inward toward the fighter.
            level.m_6493_(UltraParticles.LIGHT_MOTE.get(), true,
                    feet.f_82479_ + Math.cos(angle) * distance, feet.f_82480_ + random.nextDouble() * 2.4 * build(),
                    feet.f_82481_ + Math.sin(angle) * distance,
                    -Math.cos(angle) * 0.17, 0.03, -Math.sin(angle) * 0.17);
        }
        float quake = scene.value(Scene.Track.QUAKE, now);
        // Quake needs ground; it puffs round(quake × 3) dust columns and, with a chance of quake /
        // 2, two chips.
        if (grounded && quake > 0.02f) {
            int heave = Math.round(quake * 3);
            for (int k = 0; k < heave; k++) {
                double a = random.nextDouble() * TAU, d = random.nextDouble() * 5 * build();
                level.m_6493_(UltraParticles.DUST_PUFF.get(), true, feet.f_82479_ + Math.cos(a) * d,
                        ground + 0.1, feet.f_82481_ + Math.sin(a) * d, 0, 0.04 + 0.06 * random.nextDouble(), 0);
            }
            if (random.nextFloat() < quake * 0.5f) chips(2);
        }
        windDebt += scene.value(Scene.Track.WIND, now) * 2.2f;
        // The carry keeps growing while 48 streaks exist, so it is capped at 4 afterwards to avoid
        // a burst once streaks expire.
        while (windDebt >= 1f && streaks.size() < 48) {
            windDebt -= 1f;
            Streak streak = new Streak();
            streak.angle = random.nextDouble() * TAU;
            streak.radius = (5 + random.nextDouble() * 6) * build();
            // 60% of streaks skim the ground under 0.58 blocks; the rest run 0.6 to 2.6 up.
            streak.height = random.nextDouble() < 0.6 ? 0.08 + random.nextDouble() * 0.5 : 0.6 + random.nextDouble() * 2;
            streak.speed = (0.32 + random.nextDouble() * 0.4) * build();
            streak.length = (0.9 + random.nextDouble() * 1.6) * build();
            streaks.add(streak);
        }
        windDebt = Math.min(windDebt, 4f);

        float embers = scene.value(Scene.Track.EMBERS, now);
        if (embers > 0.02f) {
            // An EMBERS value of 1 gives three embers per tick; the carry is capped at 6.
            emberDebt += embers * 3f;
            while (emberDebt >= 1f) {
                emberDebt -= 1f;
                double angle = random.nextDouble() * TAU;
                double distance = (0.5 + random.nextDouble() * 3.2) * build();
                // Embers rise from the ground line, or from the feet when there is no ground, in
                // rgb or pale at random.
                level.m_6493_(new GlowParticleOptions(random.nextBoolean() ? rgb : pale,
                                0.10f + random.nextFloat() * 0.10f, 30 + random.nextInt(24)), true,
                        feet.f_82479_ + Math.cos(angle) * distance, (grounded ? ground : feet.f_82480_) + 0.1,
                        feet.f_82481_ + Math.sin(angle) * distance, (random.nextDouble() - 0.5) * 0.02,
                        0.05 + random.nextDouble() * 0.07, (random.nextDouble() - 0.5) * 0.02);
            }
            emberDebt = Math.min(emberDebt, 6f);
        }
        float vapour = scene.value(Scene.Track.STEAM, now);
        if (vapour > 0.02f) {
            steamDebt += vapour * 1.6f;
            // Each whole unit of carry puffs one or two steam() particles in the stage colour.
            while (steamDebt >= 1f) { steamDebt -= 1f; steam(1 + random.nextInt(2), rgb, 1f); }
            steamDebt = Math.min(steamDebt, 4f);
        }
        }

        Iterator<Streak> streak = streaks.iterator();
        while (streak.hasNext()) {
            Streak one = streak.next();
            one.age++;
            // Radius shrinks by speed each tick while the angle turns 0.045 radians, tracing an
            // inward spiral; a streak goes once it is inside 0.9 blocks times build() or after 60
            // ticks.
            one.radius -= one.speed;
            one.angle += 0.045;
            if (one.radius < 0.9 * build() || one.age > 60) streak.remove();
        }

        Iterator<Rock> one = rocks.iterator();
        while (one.hasNext()) {
            Rock rock = one.next();
            // The previous position is saved before any move, so render() can blend from it with
            // the partial tick.
            rock.px = rock.x; rock.py = rock.y; rock.pz = rock.z;
            rock.age++;
            if (rock.flung) {
                // Flung pieces fall under their own gravity and go once below the ground or past their life.
                rock.vy -= rock.gravity;
                rock.x += rock.vx; rock.y += rock.vy; rock.z += rock.vz;
                // A piece more than a block under the scene's ground, or older than its life, is
                // removed; debris keeps the default life of 400 ticks.
                if (rock.y < ground - 1 || rock.age > rock.life) one.remove();
            } else if (!Float.isNaN(rock.phase)) {
                // Floating pieces climb, then ease toward their hover height with a small bob.
                if (rock.climb > 0 && rock.hover < 14f * build()) rock.hover += rock.climb;
                // A bob of ±0.14 blocks with a period of about 57 ticks, offset per rock by phase.
                double target = ground + rock.hover + Math.sin(rock.age * 0.11 + rock.phase) * 0.14;
                // A weak spring pulls at 0.012 of the gap, with 10% damping per tick; a rock 2
                // blocks under its target gains 0.024 in vy that tick.
                rock.vy += (target - rock.y) * 0.012;
                rock.vy *= 0.9;
                rock.y += rock.vy;
            }
            // Frozen pieces keep their angle only because freeze() zeroed spin.
            rock.turn += rock.spin;
            rock.tip += rock.spin * 0.6f;
        }
        // Once the scene has run out, everything still floating falls.
        if (now > scene.length) for (Rock rock : rocks) rock.flung = true;
    }

    /**
     * Draws in a fixed order: the ground mark, rocks, cracks, wind streaks, rings, the pillar and
     * glow, the track effects of renderAnime(), the aura, then bolts. pt is the partial tick, used
     * to blend rock and streak motion and the fighter's position; expired rings and bolts are
     * dropped during the draw.
     */
    public void render(PoseStack pose, Vec3 camera, float pt) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        // Track values are read at scene time, while the births of cracks, rings and bolts are
        // compared with the wall clock.
        float now = ms();
        long wallNow = Util.m_137550_();
        Vec3 feet = feet(pt);
        // Ground effects fade over the last 500 ms of the scene and across a cut.
        float gone = (1f - clamp((now - scene.length + 500f) / 500f)) * standing();

        // tier marks a shader pack, which also skips the light-shaft bands and the wind streaks
        // below. The gone fade above is 0.5 at 250 ms before the scene's end and 0 from the end
        // on, times standing().
        boolean tier = SceneShaders.shaderPack();
        // The ground mark shader under the fighter: cracks, scorch, the shockwave and the glow,
        // skipped under a shader pack.
        float scorch = scene.value(Scene.Track.SCORCH, now);
        float crackAge = scene.value(Scene.Track.CRACK, now);
        float shock = shock();
        float pulse = scene.value(Scene.Track.GLOW, now);
        ShaderInstance mark = SceneShaders.ground;
        // The mark needs the shader, level ground (flat above 0) and some scorch, crack or
        // shockwave; the glow track alone does not draw it.
        if (!tier && mark != null && flat > 0f && gone > 0.01f
                && (scorch > 0.01f || crackAge > 0.01f || shock > 0f)) {
            // Card size is flat times build(), e.g. 4.6 for a fighter of build 1 whose ground is
            // level out to 3.2 blocks but not to 6.4.
            float reach = flat * build();
            // Lay the card flat on the ground under the scene's origin.
            Matrix4f lie = new Matrix4f(pose.m_85850_().m_252922_())
                    .translate((float) (origin.f_82479_ - camera.f_82479_), (float) (ground + 0.03 - camera.f_82480_),
                            (float) (origin.f_82481_ - camera.f_82481_))
                    .rotateX((float) Math.PI / 2f);
            mark.m_173356_("Time").m_5985_(CinemaShaders.time());
            CinemaShaders.rgb(mark, "Color", rgb);
            CinemaShaders.rgb(mark, "Core", pale);
            mark.m_173356_("Crack").m_5985_(crackAge);
            mark.m_173356_("Scorch").m_5985_(scorch);
            mark.m_173356_("Shock").m_5985_(shock);
            mark.m_173356_("Pulse").m_5985_(pulse);
            // Heat rises with the glow track and briefly with a sky strike, from 0.55 up to 1.9.
            mark.m_173356_("Heat").m_5985_(0.55f + pulse * 0.75f + 0.6f * skyBolt());
            mark.m_173356_("Seed").m_5985_(seed);
            mark.m_173356_("Amount").m_5985_(gone);
            CinemaShaders.card(mark, lie, 0f, 0f, 0f, reach, CinemaShaders.Blend.PREMULTIPLIED, true);
        }

        if (!rocks.isEmpty()) {
            MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
            for (Rock rock : rocks) {
                // Position is blended between the last two ticks; turn also leads by the partial
                // tick's spin, while tip does not.
                double x = rock.px + (rock.x - rock.px) * pt;
                double y = rock.py + (rock.y - rock.py) * pt;
                double z = rock.pz + (rock.z - rock.pz) * pt;
                pose.m_85836_();
                pose.m_85837_(x - camera.f_82479_, y - camera.f_82480_, z - camera.f_82481_);
                pose.m_252781_(Axis.f_252436_.m_252977_(rock.turn + rock.spin * pt));
                pose.m_252781_(Axis.f_252529_.m_252977_(rock.tip));
                // Short-lived pieces shrink away over their last ticks, and everything shrinks after a
                // cut or once the scene is over.
                float settle = rock.life < 400 ? clamp((rock.life - rock.age - pt) / 8f) : 1f;
                // Under a cut the pieces shrink away in 220 ms, well within the 500 ms before
                // over() turns true.
                if (cutAt != 0) settle *= clamp(1f - (Util.m_137550_() - cutAt) / 220f);
                else if (ms() > scene.length) settle *= clamp(1f - (ms() - scene.length) / 380f);
                if (rock.lit && rock.thin < 0.5f && rock.tint >= 0) {
                    // Thin lit glass is drawn as a flat coloured shard instead of a block.
                    shard(buffers.m_6299_(RenderType.m_269166_()), pose.m_85850_().m_252922_(), rock, settle);
                    pose.m_85849_();
                    continue;
                }
                float size = rock.size * settle;
                // Thin pieces are squashed vertically and stretched 1.25 along z; the -0.5 shift
                // then centres the unit block on the rotation point.
                pose.m_85841_(size, size * rock.thin, size * (rock.thin < 1f ? 1.25f : 1f));
                pose.m_85837_(-0.5, -0.5, -0.5);
                // A rock's own block wins, else the ground's soil.
                mc.m_91289_().m_110912_(rock.block != null ? rock.block : soil, pose, buffers,
                        // Lit pieces are drawn at full brightness.
                        rock.lit ? 15728880
                                : LevelRenderer.m_109541_(mc.f_91073_, BlockPos.m_274561_(x, y + 0.3, z)),
                        OverlayTexture.f_118083_);
                pose.m_85849_();
            }
            buffers.m_109911_();
            buffers.m_109912_(RenderType.m_269166_());
        }

        float shafts = scene.value(Scene.Track.SHAFTS, now);
        for (Crack crack : cracks) {
            // A branch born in the future gives a negative fraction, clamped to 0, so it stays
            // hidden until its time; Math.max guards against a grow of 0.
            float grown = clamp((float) (wallNow - crack.born()) / Math.max(1, crack.grow()));
            // Shimmer of 0.82 to 1, offset by width, so a crack and its thinner branch do not
            // pulse together.
            float shimmer = 0.82f + 0.18f * (float) Math.sin(now * 0.012 + crack.width() * 40f);
            // A white core shading to the stage colour, drawn as far as the crack has grown.
            CinemaShaders.strip(pose, camera, crack.points(), crack.width() * build(), 0.25f, UP,
                    0xFFFFFF, rgb, 0.95f * gone * shimmer, grown);
            if (shafts > 0.02f && !tier) {
                // A wider, fainter band standing across the crack for the light shafts.
                CinemaShaders.strip(pose, camera, crack.points(), (1.2f + 2.6f * shafts) * build(), 0.35f,
                        crack.across(), pale, rgb, 0.22f * shafts * gone * shimmer, grown);
            }
        }

        if (!streaks.isEmpty() && !tier) {
            for (Streak one : streaks) {
                // The head sits at the interpolated radius, and the tail lies length further out
                // along the angle the streak had length / speed ticks earlier, so the streak
                // curves with its spiral.
                double r0 = one.radius - one.speed * pt;
                double r1 = r0 + one.length;
                double start = one.angle + 0.045 * pt;
                double end = start - 0.045 * one.length / Math.max(0.05, one.speed);
                // Heights are measured from the ground, or from the feet when there is none, but
                // streaks are centred on the origin.
                double y = (grounded ? ground : feet.f_82480_) + one.height * build();
                List<Vec3> line = List.of(
                        new Vec3(origin.f_82479_ + Math.cos(start) * r0, y, origin.f_82481_ + Math.sin(start) * r0),
                        new Vec3(origin.f_82479_ + Math.cos(end) * r1, y + 0.05, origin.f_82481_ + Math.sin(end) * r1));
                // Fades in over 4 ticks, and fades out over the last 1.5 blocks times build()
                // before the removal radius.
                float breath = Math.min(1f, one.age / 4f)
                        * clamp((float) ((r0 - 0.9 * build()) / (1.5 * build())));
                CinemaShaders.strip(pose, camera, line, 0.07f * build(), 0f, null, pale, rgb, 0.4f * breath * gone, 1f);
            }
        }

        Iterator<Ring> loop = rings.iterator();
        while (loop.hasNext()) {
            Ring ring = loop.next();
            // Life is in milliseconds; an expired ring is removed here, so rings expire only while
            // being drawn.
            float t = (float) (wallNow - ring.born()) / ring.life();
            if (t >= 1f) { loop.remove(); continue; }
            // A shockwave races out and slows as it goes; a slow ring sweeps at a constant pace and fades.
            float reach = ring.reach() * (ring.slow() ? t : 1f - (1f - t) * (1f - t) * (1f - t));
            // Fast rings use a band of 14% of reach, at least 0.5, so reach 8 gives 1.12. At t =
            // 0.5 a fast ring has covered 1 - 0.125 = 87.5% of its reach and a slow one half.
            float thick = ring.slow() ? 0.5f * build() : Math.max(0.5f, ring.reach() * 0.14f);
            // Centred on the current feet, just above the ground line; the inner edge is held at 0
            // or more.
            CinemaShaders.ring(pose, camera, new Vec3(feet.f_82479_, (grounded ? ground : feet.f_82480_) + 0.06, feet.f_82481_),
                    Math.max(0f, reach - thick), reach, ring.slow() ? pale : 0xFFFFFF, rgb,
                    (ring.slow() ? 0.8f : 1f) * (1f - t) * standing());
        }

        float pillar = scene.value(Scene.Track.PILLAR, now) * standing();
        if (pillar > 0.01f) {
            // A 38-block beam from just under the feet, widening from 1.3 to 4.1 times build() as
            // the pillar track rises.
            CinemaShaders.beam(pose, camera, feet.m_82520_(0, -0.1, 0), 38f, (1.3f + 2.8f * pillar) * build(),
                    0xFFFFFF, rgb, pillar * 0.9f);
        }
        // Uses the same glow track as the ground mark's pulse.
        if (pulse * standing() > 0.01f) {
            CinemaShaders.glow(pose, camera, feet.m_82520_(0, 1.0 * build(), 0), (2.6f + 4.2f * pulse) * build(),
                    pale, rgb, 0.55f * pulse * standing());
        }
        // renderAnime() receives gone as its end fade.
        renderAnime(pose, camera, feet, now, gone);
        // The aura fades on its own over 650 ms after the scene's length, later than the ground
        // effects.
        float flame = scene.value(Scene.Track.AURA, now) * standing()
                * (1f - clamp((now - scene.length) / 650f));
        float rise = scene.value(Scene.Track.RISE, now);
        ShaderInstance aura = CinemaShaders.aura;
        if (flame > 0.01f && aura != null) {
            float height = (4.3f + 1.1f * flame) * build();
            // Both layers use the one shader, so every uniform is set again before each layer's
            // draw.
            for (int layer = 0; layer < 2; layer++) {
                // Two layers: an outer one with cover, and a fainter inner one.
                // A dark aura wears the ink colour outside with the stage colour at its core.
                if (scene.darkAura) {
                    CinemaShaders.rgb(aura, "Color", UltraUi.mix(ink, 0x000000, 0.6f));
                    CinemaShaders.rgb(aura, "Core", rgb);
                    aura.m_173356_("Cover").m_5985_(layer == 0 ? 0.85f : 0.0f);
                } else {
                    CinemaShaders.rgb(aura, "Color", rgb);
                    CinemaShaders.rgb(aura, "Core", pale);
                    aura.m_173356_("Cover").m_5985_(layer == 0 ? 0.35f : 0.0f);
                }
                aura.m_173356_("Power").m_5985_(layer == 0 ? flame : flame * 0.32f);
                aura.m_173356_("Wild").m_5985_(scene.wild * (0.55f + 0.45f * flame));
                aura.m_173356_("Spark").m_5985_(scene.spark);
                // A rise track at 0 or below reads as a full rise of 1.
                aura.m_173356_("Rise").m_5985_(rise <= 0f ? 1f : rise);
                // The seed differs by layer, so the two layers do not flicker alike.
                aura.m_173356_("Seed").m_5985_(entityId * 0.37f + layer * 5.3f);
                CinemaShaders.upright(aura, pose, camera, feet.m_82520_(0, -0.05, 0),
                        height * 0.7f, height, layer == 0 ? -0.05f : 0.5f * build(),
                        CinemaShaders.Blend.PREMULTIPLIED);
            }
        }

        Iterator<Bolt> bolt = bolts.iterator();
        while (bolt.hasNext()) {
            Bolt one = bolt.next();
            // Life in milliseconds from a wall-clock birth; expired bolts are removed only here.
            float t = (float) (wallNow - one.born()) / one.life();
            if (t >= 1f) { bolt.remove(); continue; }
            // Full brightness for the first quarter of life, then a fade with 1 - t while a
            // flicker on the wall clock flips between 1.25 and 0.6 about every 45 ms.
            float bright = (t < 0.25f ? 1f : (1f - t) * (Math.sin(wallNow * 0.07) > 0 ? 1.25f : 0.6f)) * standing();
            // Arcs store offsets and are placed at the current feet each frame; other bolts are
            // already in world space.
            List<Vec3> line = one.follows() ? moved(one.main(), feet) : one.main();
            CinemaShaders.strip(pose, camera, line, one.width(), 0.55f, null, 0xFFFFFF, rgb, bright, 1f);
            for (List<Vec3> fork : one.branches()) {
                // Forks are drawn at half width and three-quarter brightness.
                CinemaShaders.strip(pose, camera, fork, one.width() * 0.5f, 0.2f, null, 0xFFFFFF, rgb, bright * 0.75f, 1f);
            }
            // Forked sky strikes end in a glow where they land.
            if (!one.follows() && !one.branches().isEmpty()) {
                CinemaShaders.glow(pose, camera, line.get(line.size() - 1).m_82520_(0, 0.4, 0),
                        5f * one.width(), 0xFFFFFF, rgb, bright * 0.8f);
            }
        }
    }

    /**
     * Draws the stylised track effects: columns of light, the triple ground circle, the moon and
     * the eye glow. k fades them with a cut; end is render()'s ground fade, which the columns and
     * circle also take, while the moon and eyes ignore it.
     */
    private void renderAnime(PoseStack pose, Vec3 camera, Vec3 feet, float now, float end) {
        float k = standing();
        // Ground height when grounded, otherwise the feet, for the columns and the circle.
        double floor = grounded ? ground : feet.f_82480_;

        float column = scene.value(Scene.Track.COLUMNS, now) * k;
        if (column > 0.01f) {
            int style = scene.columns;
            int n = style == 1 ? 6 : 9;
            // Style 1: six tall columns lit one after another; otherwise nine on a slowly turning spiral.
            double turn = now * (style == 1 ? 0.00004 : 0.00028);
            for (int i = 0; i < n; i++) {
                // Style 1 lights the columns one by one: at a column value of 0.55, six columns
                // give 3.3 - i, so columns 0 to 2 are full, column 3 is at 0.3 and the rest are
                // skipped.
                float appear = style == 1 ? clamp(column * n - i) : column;
                if (appear <= 0.01f) continue;
                // Hash values in [0, 1), fixed per column and stage, so each column keeps its
                // radius, height and width from frame to frame.
                float r1 = fraction(i * 12.9898f + seed), r2 = fraction(i * 78.233f + seed * 1.7f);
                // 2.39996 radians is the golden angle, which spreads the nine columns evenly
                // around the spiral.
                double a = style == 1 ? TAU * i / n + 0.3 : i * 2.39996 + turn;
                // Style 1 sits on a 3.6-block circle, style 2 within 1.4 to 1.9 blocks, and others
                // within 1.1 to 3.7, all times build().
                double reach = (style == 1 ? 3.6 : style == 2 ? 1.4 + 0.5 * r1 : 1.1 + 2.6 * r1) * build();
                double grow = Math.min(1, 0.35 + 0.65 * appear);
                float flicker = 0.78f + 0.22f * (float) Math.sin(now * (0.011 + 0.004 * r2) + i * 1.9);
                // Columns start at 35% height and grow to full height as they appear; style 1
                // reaches 26 blocks and the others 9 to 22.
                float height = (style == 1 ? 26f : 9f + 13f * r2) * (float) grow;
                float width = (style == 1 ? 0.9f : 0.3f + 0.5f * r1) * (0.55f + 0.7f * appear) * build();
                // Columns stand around the scene's origin, not around the current feet.
                CinemaShaders.beam(pose, camera, new Vec3(origin.f_82479_ + Math.cos(a) * reach, floor - 0.1,
                        origin.f_82481_ + Math.sin(a) * reach), height, width, 0xFFFFFF, rgb,
                        appear * (0.5f + 0.35f * r1) * flicker * end);
            }
        }

        float ring = scene.value(Scene.Track.CIRCLE, now) * k;
        // Skipped once the ground fade has run out.
        if (ring > 0.01f && end > 0.01f) {
            Vec3 pole = new Vec3(origin.f_82479_, floor + 0.05, origin.f_82481_);
            // Three bands: 0.4 wide at 3.6 blocks, and thinner ones at 62% and 118% of that, drawn
            // at 0.9, 0.6 and 0.4 of the track.
            float r = 3.6f * build();
            CinemaShaders.ring(pose, camera, pole, r - 0.2f * build(), r + 0.2f * build(), pale, rgb, ring * 0.9f * end);
            CinemaShaders.ring(pose, camera, pole, r * 0.62f - 0.08f * build(), r * 0.62f + 0.08f * build(),
                    0xFFFFFF, rgb, ring * 0.6f * end);
            CinemaShaders.ring(pose, camera, pole, r * 1.18f - 0.1f * build(), r * 1.18f + 0.1f * build(), pale, rgb, ring * 0.4f * end);
        }

        // A moon in the sky ahead of where the fighter faced, for the local player only and not under
        // a shader pack.
        float luna = scene.value(Scene.Track.MOON, now) * k;
        if (luna > 0.01f && local && !SceneShaders.shaderPack()) {
            // The moon sits 90 blocks out along the starting facing, 32 degrees above the horizon,
            // drawn as three stacked glows.
            double h = Math.toRadians(baseYaw), t = Math.toRadians(32);
            Vec3 sky = new Vec3(origin.f_82479_ - Math.sin(h) * Math.cos(t) * 90, origin.f_82480_ + Math.sin(t) * 90,
                    origin.f_82481_ + Math.cos(h) * Math.cos(t) * 90);
            CinemaShaders.glow(pose, camera, sky, 70f, 0xE8EEFF, 0x7C8CC8, luna * 0.45f);
            CinemaShaders.glow(pose, camera, sky, 30f, 0xFFFFFF, 0xFFF3D0, luna * 0.9f);
            CinemaShaders.glow(pose, camera, sky, 22f, 0xFFFFFF, 0xFFF8E8, luna);
        }

        float blaze = scene.value(Scene.Track.EYES, now) * k;
        if (blaze > 0.01f) {
            // The look's eye colour if it sets one, else the pale stage colour.
            int gaze = scene.look.eye() >= 0 ? scene.look.eye() : pale;
            // Called only while the track is above 0.01, with the brightness, the gaze colour
            // mixed 55% toward white, and the gaze colour itself.
            EyeGlow.set(entityId, blaze, UltraUi.mix(gaze, 0xFFFFFF, 0.55f) & 0xFFFFFF, gaze & 0xFFFFFF);
        }
    }

    /**
     * A flat four-pointed glass shard with jittered corners: for each edge, a quad from the centre to
     * that edge in both windings (the last corner repeated), faint in the tint at the centre and
     * bright in a paler tint at the edges.
     */
    private static void shard(VertexConsumer vc, Matrix4f m, Rock rock, float settle) {
        // Half again the rock size, times the shrink factor; a vanished shard draws nothing.
        float s = rock.size * 1.5f * settle;
        if (s <= 0.002f) return;
        // Corner jitter of 0.85 to 1.15, hashed from the current turn and tip.
        float r1 = 0.85f + 0.3f * fraction(rock.turn * 0.071f + 1f);
        float r2 = 0.85f + 0.3f * fraction(rock.tip * 0.053f + 2f);
        float r3 = 0.85f + 0.3f * fraction(rock.turn * 0.037f + 3f);
        float r4 = 0.85f + 0.3f * fraction(rock.tip * 0.091f + 4f);
        // Corners at the top, right, bottom and left, set unevenly so the shard looks broken.
        float[][] p = {{0f, 0.95f * s * r1}, {0.52f * s * r2, 0.06f * s}, {0.06f * s * r3, -0.82f * s * r4},
                {-0.46f * s * r2, 0.14f * s}};
        final float z = 0f;
        int edge = UltraUi.mix(rock.tint, 0xFFFFFF, 0.55f) & 0xFFFFFF;
        float er = ((edge >> 16) & 0xFF) / 255f, eg = ((edge >> 8) & 0xFF) / 255f, eb = (edge & 0xFF) / 255f;
        float cr = ((rock.tint >> 16) & 0xFF) / 255f, cg = ((rock.tint >> 8) & 0xFF) / 255f, cb = (rock.tint & 0xFF) / 255f;
        float edgeAlpha = 0.88f * settle;
        float fillAlpha = 0.22f * settle;
        for (int i = 0; i < 4; i++) {
            // Each edge pairs a corner with the next, wrapping from the fourth back to the first.
            float[] scale = p[i], sweep = p[(i + 1) % 4];
            for (int side = 0; side < 2; side++) {
                // Both windings, so the shard shows from either side.
                float[] sa = side == 0 ? scale : sweep, sb = side == 0 ? sweep : scale;
                // Four vertices per quad with the last corner written twice, so each quad draws as
                // the triangle centre, sa, sb.
                vc.m_252986_(m, 0f, 0f, z).m_85950_(cr, cg, cb, fillAlpha).m_5752_();
                vc.m_252986_(m, sa[0], sa[1], z).m_85950_(er, eg, eb, edgeAlpha).m_5752_();
                vc.m_252986_(m, sb[0], sb[1], z).m_85950_(er, eg, eb, edgeAlpha).m_5752_();
                vc.m_252986_(m, sb[0], sb[1], z).m_85950_(er, eg, eb, edgeAlpha).m_5752_();
            }
        }
    }

    /**
     * Returns the fractional part of a scaled sine, a value in [0, 1) that is the same for the
     * same input, giving repeatable pseudo-random numbers without using random.
     */
    private static float fraction(float x) {
        float v = (float) Math.sin(x) * 43758.5453f;
        return v - (float) Math.floor(v);
    }
    /**
     * Returns a new list for each frame; the stored offsets are left unchanged.
     */
    private static List<Vec3> moved(List<Vec3> points, Vec3 by) {
        List<Vec3> out = new ArrayList<>(points.size());
        for (Vec3 p : points) out.add(p.m_82549_(by));
        return out;
    }

    /**
     * Clamps to [0, 1].
     */
    private static float clamp(float x) { return Math.max(0f, Math.min(1f, x)); }

    /** The top of the first solid collision shape at or below {@code from}, within {@code reach} blocks. */
    private static double groundAt(ClientLevel level, double x, double z, double from, int reach) {
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        // Scans whole block cells from floor(from) down through reach more cells, reach + 1 in
        // all.
        int start = (int) Math.floor(from);
        for (int y = start; y >= start - reach; y--) {
            at.m_122169_(Math.floor(x), y, Math.floor(z));
            VoxelShape shape = level.m_8055_(at).m_60812_(level, at);
            // Cells whose collision shape is empty are passed over.
            if (shape.m_83281_()) continue;
            double top = y + shape.m_83297_(Direction.Axis.Y);
            // A top above from is skipped, so the search finds ground under the point rather than
            // the block it stands in: from 64.2, a full block at 64 tops out at 65 and is passed,
            // and the one at 63 returns 64.
            if (top <= from + 0.01) return top;
        }
        // NaN means no ground in range; callers test for it with Double.isNaN.
        return Double.NaN;
    }
}
