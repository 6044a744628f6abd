/*
 * Plays staff effects on the client: receive turns each StaffFx packet into one-off particles and
 * into entries in two static registers, ACTIVE for timed effects and DOMES for one ward per
 * bearer. The client tick ages those entries, moves followers onto their entity and spawns their
 * trailing motes. The AFTER_PARTICLES render stage draws them as seals, columns and domes using
 * shaders that the nested Shaders class loads. The Do-Over is a timed full-screen pass that runs
 * off doOverAt or a pinned clock. It is drawn by a GUI overlay, or at the end of the render tick
 * when that overlay does not run. All state is static and is dropped whenever the client level
 * changes.
 */
package com.cysator.client.staff;

import com.cysator.client.ShaderSafe;
import com.cysator.client.cinema.CinemaShaders;
import com.cysator.client.conquest.ConquestWorld;
import com.cysator.client.ui.UltraUi;
import com.cysator.net.StaffFx;
import com.cysator.particle.GlowParticleOptions;
import com.cysator.particle.UltraParticles;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

/**
 * Client side of the staves: plays the effects sent in {@link StaffFx} packets (particles, seals,
 * columns and ward domes drawn through {@link CinemaShaders}) and runs the Do-Over screen pass.
 * The shader passes are skipped while {@link ConquestWorld} reports a shader pack.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "cysator", value = Dist.CLIENT)
public final class StaffFxClient {
    /**
     * Only static members; never instantiated.
     */
    private StaffFxClient() {}

    /**
     * Shared by all particle scatter here; only ever used on the client thread that delivers
     * packets, ticks and renders.
     */
    private static final Random RANDOM = new Random();

    /** Identity transform for the view-space cards. */
    private static final org.joml.Matrix4f IDENTITY = new org.joml.Matrix4f();

    /** How long (ms) a hit on a ward stays lit. */
    private static final long HIT_MS = 650L;

    // --- shaders ---------------------------------------------------------------------------

    private static net.minecraft.client.renderer.ShaderInstance ward;
    /**
     * Each shader field stays null until the matching registration callback in Shaders runs, and
     * every draw method returns early while its shader is null.
     */
    private static net.minecraft.client.renderer.ShaderInstance column;
    private static net.minecraft.client.renderer.ShaderInstance seal;
    private static net.minecraft.client.renderer.ShaderInstance doOver;

    // Kinds made on the client only, never sent by the server.
    private static final int SEAL_CLOSE = 101;
    /**
     * Kept clear of the packet kinds 1 to 13 that receive switches on, so the render switch can
     * tell client-made seals from packet kinds.
     */
    private static final int SEAL_OPEN = 102;
    private static final int MEND_LIGHT = 103;

    // --- the active registers --------------------------------------------------------------

    /**
     * A sustained effect, kept for {@code life} ticks. {@code bearer} and {@code follow} are the
     * entity ids from the packet, looked up again whenever they are needed.
     */
    private static final class Fx {
        /**
         * Chooses both the tick behaviour and the render branch; values are either packet kinds or
         * the client-only constants above.
         */
        final int kind;
        /**
         * Used by forget and gathering to find a bearer's own entries, compared by entity id.
         */
        final int bearer;
        final int follow; // entity id of the carrier; 0 = planted at {@code at}
        /**
         * Mutable: tick overwrites it each tick with the followed entity's position, and keeps the
         * last one if the entity is gone.
         */
        Vec3 at;
        /**
         * Radius-like scale whose meaning depends on kind, for example a seal radius or a column
         * girth.
         */
        final float size;
        final int life;
        final int colour;
        /**
         * Counts ticks since creation; tick removes the entry once age reaches life.
         */
        int age;

        /**
         * Life is clamped to at least 1 because render, tick and gathering all divide by it.
         * Colour keeps only its low 24 bits.
         */
        Fx(int kind, int bearer, int follow, Vec3 at, float size, int life, int colour) {
            this.kind = kind;
            this.bearer = bearer;
            this.follow = follow;
            this.at = at;
            this.size = size;
            this.life = Math.max(1, life);
            this.colour = colour & 0x00FFFFFF;
        }
    }

    /**
     * A placed ward. The last four hits are kept as unit directions from the centre together
     * with the time (ms) they landed.
     */
    private static final class Dome {
        /**
         * Fixed at placement; hit directions are stored relative to this point.
         */
        final Vec3 centre;
        final float radius;
        final int colour;
        /**
         * Not final so a kind 8 packet can shorten it.
         */
        int life;
        int age;
        /**
         * Slot i pairs hits[i] (unit x,y,z) with hitAt[i]. A hitAt of 0 marks a slot never used,
         * which drawDome treats as fully faded.
         */
        final float[][] hits = new float[4][3];
        final long[] hitAt = {0L, 0L, 0L, 0L};
        /**
         * Grows with every stored hit; only its low two bits pick the slot.
         */
        int next;

        /**
         * Life is clamped to at least 1, as in Fx, so drawDome's fade term always has a positive
         * span at the start.
         */
        Dome(Vec3 centre, float radius, int life, int colour) {
            this.centre = centre;
            this.radius = radius;
            this.life = Math.max(1, life);
            this.colour = colour & 0x00FFFFFF;
        }
    }

    /**
     * Iteration order is insertion order, which is also the draw order in render.
     */
    private static final List<Fx> ACTIVE = new ArrayList<>();
    /**
     * Keyed by bearer entity id, so a bearer has at most one ward and a new kind 6 replaces the
     * old one.
     */
    private static final Map<Integer, Dome> DOMES = new HashMap<>();
    /**
     * Halved minimum so now minus doOverAt stays positive without wrapping; the elapsed time is
     * then far past DO_OVER_MS and nothing shows.
     */
    private static long doOverAt = Long.MIN_VALUE / 2;
    /** Tint of the current Do-Over, taken from the packet that started it. */
    private static int doOverColour = 0xCDBBFF;
    /** The level the active effects belong to. */
    private static net.minecraft.client.multiplayer.ClientLevel seenIn;

    // Do-Over phase lengths in ms: the drain, the held beat, the snap back and the settle.
    private static final float DRAIN = 620f;
    /**
     * Phases follow one another, so the boundaries are cumulative: hold starts at 620 ms, the snap
     * at 1000, the settle at 1260, and the pass ends at 1780.
     */
    private static final float HELD = 380f;
    private static final float SNAP = 260f;
    private static final float SETTLE = 520f;
    // Full length of the Do-Over pass in ms.
    public static final long DO_OVER_MS = (long) (DRAIN + HELD + SNAP + SETTLE);

    // --- wire ------------------------------------------------------------------------------

    public static void receive(StaffFx fx) {
        // Runs for every StaffFx packet. It does nothing without a level, because every effect
        // needs entity lookups or particles in one.
        Minecraft mc = Minecraft.m_91087_();
        net.minecraft.client.multiplayer.ClientLevel level = mc.f_91073_;
        if (level == null) return;
        // Identity comparison: any new ClientLevel object counts as a change, even for the same
        // dimension.
        if (level != seenIn) {
            // A new level reuses entity ids; old effects must not be addressed against it.
            ACTIVE.clear();
            DOMES.clear();
            seenIn = level;
        }
        // Id 0 means no entity. An id the level cannot resolve also gives null, which the kinds
        // below check before they use subject.
        Entity bearer = fx.bearer() == 0 ? null : level.m_6815_(fx.bearer());
        Entity subject = fx.subject() == 0 ? null : level.m_6815_(fx.subject());
        Vec3 at = new Vec3(fx.x(), fx.y(), fx.z());
        // Drops the top byte so every tint passed on is a plain 24-bit colour.
        int colour = fx.colour() & 0x00FFFFFF;

        // Kinds that flare the bearer's held staff; kind 13 dims it instead.
        boolean flares = switch (fx.kind()) {
            // Kind 1 flares only in its subject-less form. With a subject it becomes the mend
            // light below, which does not flare.
            case 1 -> fx.subject() == 0;
            case 2, 3, 6, 9, 10, 11, 12 -> true;
            default -> false;
        };
        // The staff flare or dim is keyed by the caster's UUID and only applies when the bearer
        // resolves to a player.
        if (bearer instanceof net.minecraft.world.entity.player.Player caster) {
            if (flares) StaffItemRenderer.flare(caster.m_20148_()); else if (fx.kind() == 13) StaffItemRenderer.dim(caster.m_20148_());
        }

        // Kinds 6, 7 and 8 act on DOMES. The others add ACTIVE entries and/or spawn particles at
        // once, and unknown kinds are ignored.
        switch (fx.kind()) {
            case 1 -> {
                if (subject == null) {
                    // A zero or negative size adds nothing for the subject-less form, so no
                    // zero-radius seal is ever kept.
                    if (fx.size() > 0f)
                        ACTIVE.add(new Fx(1, fx.bearer(), 0, at, fx.size(), fx.ticks(), colour));
                } else {
                    // A column planted on the subject, with a ring of motes around it.
                    ACTIVE.add(new Fx(MEND_LIGHT, fx.bearer(), fx.subject(), subject.m_20182_(),
                            Math.max(0.7f, subject.m_20205_() * 0.9f), fx.ticks(), colour));
                    // Fourteen motes within 0.6 of the subject's feet, rising slowly with no
                    // outward drift.
                    motes(level, subject.m_20182_(), 0.6, 14, colour, 0f, 0.07, 26);
                }
            }
            case 2 -> {
                // A bearer keeps at most one kind 2 entry: a new one replaces the old, and kinds 3
                // and 5 also end it.
                forget(fx.bearer(), 2);
                ACTIVE.add(new Fx(2, fx.bearer(), 0, at, fx.size(), fx.ticks(), colour));
            }
            case 3 -> {
                // Ends any running kind 2 entry for this bearer before the kind 3 entry starts.
                forget(fx.bearer(), 2);
                ACTIVE.add(new Fx(3, fx.bearer(), 0, at, fx.size(), fx.ticks(), colour));
                // Scatters 46 glows over a disc of radius size up to 2.2 above the point, with
                // every third one white. Upward speeds run from 0.5 to 1.4.
                for (int i = 0; i < 46; i++) {
                    double a = RANDOM.nextDouble() * Math.PI * 2;
                    double r = RANDOM.nextDouble() * fx.size();
                    glow(level, i % 3 == 0 ? 0xFFFFFF : colour, 0.14f + RANDOM.nextFloat() * 0.14f,
                            14 + RANDOM.nextInt(14), at.m_82520_(Math.cos(a) * r, RANDOM.nextDouble() * 2.2, Math.sin(a) * r),
                            0, 0.5 + RANDOM.nextDouble() * 0.9, 0);
                }
            }
            case 4 -> {
                // Kind 4 has no forget call, so several can run for one bearer at once.
                ACTIVE.add(new Fx(4, fx.bearer(), 0, at, fx.size(), fx.ticks(), colour));
                for (int i = 0; i < 18; i++) {
                    double a = Math.PI * 2 * i / 18;
                    // Eighteen puffs evenly spaced on a 0.6 ring (20 degrees apart), each moving
                    // outward at 0.22 along its own angle.
                    level.m_6493_(UltraParticles.DUST_PUFF.get(), true,
                            at.f_82479_ + Math.cos(a) * 0.6, at.f_82480_ + 0.1, at.f_82481_ + Math.sin(a) * 0.6,
                            Math.cos(a) * 0.22, 0.03, Math.sin(a) * 0.22);
                }
                // Motes spread over 70 percent of the size, drifting outward at 0.05.
                motes(level, at, fx.size() * 0.7, 26, colour, 0.05, 0.1, 22);
            }
            case 5 -> {
                // Particles only: a burst spreading outward around the point.
                forget(fx.bearer(), 2);
                // The glows sit on a ring at 0.6 times size and drift outward at 0.14; none of
                // this is added to ACTIVE.
                for (int i = 0; i < 28; i++) {
                    double a = RANDOM.nextDouble() * Math.PI * 2;
                    glow(level, colour, 0.12f + RANDOM.nextFloat() * 0.1f, 12 + RANDOM.nextInt(10),
                            at.m_82520_(Math.cos(a) * fx.size() * 0.6, 0.3 + RANDOM.nextDouble() * 1.6, Math.sin(a) * fx.size() * 0.6),
                            Math.cos(a) * 0.14, 0.02, Math.sin(a) * 0.14);
                }
            }
            case 6 -> {
                // put replaces any ward this bearer already had, hit history included.
                DOMES.put(fx.bearer(), new Dome(at, fx.size(), fx.ticks(), colour));
            }
            case 7 -> {
                // A hit for a bearer with no ward still makes sparks and a flash, but stores
                // nothing.
                Dome d = DOMES.get(fx.bearer());
                if (d != null) {
                    // Store the direction from the centre to the hit, not the hit point itself.
                    Vec3 d0 = at.m_82546_(d.centre);
                    double len = d0.m_82553_();
                    // A hit at or extremely near the centre has no usable direction, so it is
                    // skipped rather than divided by a near-zero length.
                    if (len > 1.0e-4) {
                        // The four slots are reused in turn.
                        int slot = (d.next++) & 3;
                        d.hits[slot][0] = (float) (d0.f_82479_ / len);
                        d.hits[slot][1] = (float) (d0.f_82480_ / len);
                        d.hits[slot][2] = (float) (d0.f_82481_ / len);
                        d.hitAt[slot] = net.minecraft.Util.m_137550_();
                    }
                }
                // Nine sparks with Gaussian velocities (sigma 0.2) from the hit point.
                for (int i = 0; i < 9; i++)
                    level.m_6493_(UltraParticles.SPARK.get(), true, at.f_82479_, at.f_82480_, at.f_82481_,
                            RANDOM.nextGaussian() * 0.2, RANDOM.nextGaussian() * 0.2, RANDOM.nextGaussian() * 0.2);
                // A brief white flash: a six-tick glow of size 0.5 with no motion.
                glow(level, 0xFFFFFF, 0.5f, 6, at, 0, 0, 0);
            }
            case 8 -> {
                // Let the ward fade out within the next few ticks.
                Dome d = DOMES.get(fx.bearer());
                // Only ever shortens the ward. With age 30 and life 200 it becomes 38, while a
                // ward already due in 5 ticks keeps its life; drawDome's fade uses the new end.
                if (d != null) d.life = Math.min(d.life, d.age + 8);
            }
            case 9 -> {
                // Without a resolvable subject kind 9 has no position to follow and is dropped.
                if (subject != null) {
                    float girth = Math.max(0.7f, subject.m_20205_() * 0.95f);
                    ACTIVE.add(new Fx(9, fx.bearer(), fx.subject(),
                            subject.m_20182_(), girth, fx.ticks(), colour));
                    // The 12 motes live as long as the effect itself and sit still on the
                    // subject's girth circle, at heights up to its full height.
                    for (int i = 0; i < 12; i++) {
                        double a = RANDOM.nextDouble() * Math.PI * 2;
                        glow(level, UltraUi.mix(colour, 0xFFFFFF, 0.5f), 0.07f + RANDOM.nextFloat() * 0.05f, fx.ticks(),
                                subject.m_20182_().m_82520_(Math.cos(a) * girth,
                                        0.2 + RANDOM.nextDouble() * subject.m_20206_(), Math.sin(a) * girth),
                                0, 0, 0);
                    }
                }
            }
            case 10 -> {
                // The Do-Over: a closing seal where it was cast, an opening one on the subject.
                ACTIVE.add(new Fx(SEAL_CLOSE, fx.bearer(), 0, at, 1.6f, 14, colour));
                // The closing seal is always added; the opening one needs a resolvable subject.
                if (subject != null) {
                    ACTIVE.add(new Fx(SEAL_OPEN, fx.bearer(), fx.subject(), subject.m_20182_(),
                            1.6f, 18, colour));
                    // The local player's own screen runs the Do-Over pass.
                    if (subject == mc.f_91074_) {
                        // Starting the clock here is all it takes: doOverShowing and doOverPass
                        // read doOverAt each frame, so no other state changes.
                        doOverAt = net.minecraft.Util.m_137550_();
                        doOverColour = colour;
                    }
                }
                // Twelve shards clustered around the cast point, rising 0.3 to 1.8 above it and
                // drifting slightly.
                for (int i = 0; i < 12; i++)
                    level.m_6493_(UltraParticles.TIME_SHARD.get(), true,
                            at.f_82479_ + RANDOM.nextGaussian() * 0.4, at.f_82480_ + 0.3 + RANDOM.nextDouble() * 1.5,
                            at.f_82481_ + RANDOM.nextGaussian() * 0.4,
                            RANDOM.nextGaussian() * 0.03, 0.02, RANDOM.nextGaussian() * 0.03);
            }
            case 11 -> {
                // Follow is set to the bearer, so tick keeps the column on the bearer's current
                // position.
                ACTIVE.add(new Fx(11, fx.bearer(), fx.bearer(), at, 0.9f, fx.ticks(), colour));
                motes(level, at, 1.2, 30, colour, 0, 0.3, 30);
            }
            // Unknown kinds still got their flare or dim above but add no effect.
            default -> {}
        }
    }

    /**
     * Removes every entry that matches both kind and bearer, so there is no need to track a single
     * instance.
     */
    private static void forget(int bearer, int kind) {
        ACTIVE.removeIf(fx -> fx.kind == kind && fx.bearer == bearer);
    }

    private static void glow(net.minecraft.client.multiplayer.ClientLevel level, int rgb,
                             float size, int life, Vec3 at, double vx, double vy, double vz) {
        // Life is raised to at least 2 ticks and colour masked to 24 bits, so callers may pass any
        // int.
        level.m_6493_(new GlowParticleOptions(rgb & 0x00FFFFFF, size, Math.max(2, life)),
                true, at.f_82479_, at.f_82480_, at.f_82481_, vx, vy, vz);
    }

    private static void motes(net.minecraft.client.multiplayer.ClientLevel level, Vec3 at,
                              double reach, int count, int colour,
                              double out, double up, int life) {
        // Each mote's horizontal velocity points outward along its own angle, scaled by out; up is
        // scaled by a random factor from 0.5 to 1.5.
        for (int i = 0; i < count; i++) {
            double a = RANDOM.nextDouble() * Math.PI * 2;
            // The square root makes points uniform over the disc's area rather than bunched at the
            // centre.
            double r = Math.sqrt(RANDOM.nextDouble()) * reach;
            // Every fourth mote is white. Life ranges over life/2 to life-1, e.g. 13 to 25 for
            // life 26; max(1, ...) keeps nextInt's bound positive for lives under 2.
            glow(level, i % 4 == 0 ? 0xFFFFFF : colour, 0.09f + RANDOM.nextFloat() * 0.1f,
                    life / 2 + RANDOM.nextInt(Math.max(1, life / 2)),
                    at.m_82520_(Math.cos(a) * r, 0.1 + RANDOM.nextDouble() * 1.4, Math.sin(a) * r),
                    Math.cos(a) * out, up * (0.5 + RANDOM.nextDouble()), Math.sin(a) * out);
        }
    }

    /**
     * 0..1 while the local player's gather (kind 2) is building, otherwise -1.
     */
    public static float gathering() {
        // Read by other client code, so it guards against there being no local player.
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return -1f;
        for (Fx fx : ACTIVE) {
            // Uses the first matching entry, and forget keeps it the only one. With age 10,
            // partial 0.5 and life 21 it gives 0.5; min caps it at 1 on the last frame.
            if (fx.kind == 2 && fx.bearer == mc.f_91074_.m_19879_())
                return Math.min(1f, (fx.age + mc.m_91296_()) / fx.life);
        }
        return -1f;
    }

    /** A ward stands for {@code bearer} right now. */
    public static boolean wardStands(int bearer) {
        // True from a kind 6 packet until the dome's age reaches its life in tick, or until a
        // level change or clear.
        return DOMES.containsKey(bearer);
    }

    /**
     * Resets all state, including the Do-Over clock and any pinned time, and clears the staff
     * renderer's flare and dim state too.
     */
    public static void clear() {
        ACTIVE.clear();
        DOMES.clear();
        seenIn = null;
        doOverAt = Long.MIN_VALUE / 2;
        doOverHeld = -1f;
        com.cysator.client.staff.StaffItemRenderer.clear();
    }

    /** End of tick: advance the sustained effects for this level and retire them when they expire. */
    @SubscribeEvent
    public static void tick(net.minecraftforge.event.TickEvent.ClientTickEvent event) {
        // Skips quickly when nothing is registered. The level check below then does not run, but
        // receive repeats it before adding anything.
        if (event.phase != net.minecraftforge.event.TickEvent.Phase.END || (ACTIVE.isEmpty() && DOMES.isEmpty())) return;
        Minecraft mc = Minecraft.m_91087_();
        net.minecraft.client.multiplayer.ClientLevel level = mc.f_91073_;
        // Guards against effects from a level that has been left, even if receive has not run
        // since.
        if (level == null || level != seenIn) {
            ACTIVE.clear();
            DOMES.clear();
            return;
        }
        // While this returns true nothing ages or moves, so effects hold their state.
        if (mc.m_91104_()) return;
        // An explicit iterator so expired entries can be removed during the same pass.
        for (Iterator<Fx> it = ACTIVE.iterator(); it.hasNext(); ) {
            Fx fx = it.next();
            // A follower whose entity no longer resolves keeps its last known position and still
            // runs to the end of its life.
            if (fx.follow != 0) {
                Entity followed = level.m_6815_(fx.follow);
                if (followed != null) fx.at = followed.m_20182_();
            }
            switch (fx.kind) {
                case 1 -> {
                    // Every other tick, stopping 10 ticks before the end. The reach grows as
                    // (age+4)/12: a third of size at age 0 and the full size from age 8.
                    if (fx.age % 2 == 0 && fx.age < fx.life - 10)
                        motes(level, fx.at, fx.size * Math.min(1.0, (fx.age + 4) / 12.0), 3,
                                fx.colour, 0, 0.08, 24);
                }
                case 2 -> {
                    // Motes drawn inward, more of them as the gather builds.
                    int pull = 1 + fx.age * 3 / fx.life;
                    // pull = 1 + age*3/life in integer maths. With life 40 it is 1 at age 0, 2 at
                    // age 20 and 3 at age 39, so it never passes 3.
                    for (int i = 0; i < pull; i++) {
                        double a = RANDOM.nextDouble() * Math.PI * 2;
                        glow(level, i == 0 ? 0xFFFFFF : fx.colour,
                                0.1f + RANDOM.nextFloat() * 0.08f, 16,
                                fx.at.m_82520_(Math.cos(a) * fx.size, 0.1 + RANDOM.nextDouble() * 0.5,
                                        Math.sin(a) * fx.size),
                                -Math.cos(a) * 0.09, 0.07 + RANDOM.nextDouble() * 0.06, -Math.sin(a) * 0.09);
                    }
                }
                case 11 -> {
                    // Two motes every other tick from the bearer-tracked position, rising fast
                    // (0.5) with no spread outward.
                    if (fx.age % 2 == 0) motes(level, fx.at, 0.9, 2, fx.colour, 0, 0.5, 30);
                }
                default -> {}
            }
            // Age is counted after the effect's own work, so an entry with life 1 still runs one
            // tick before removal.
            if (++fx.age >= fx.life) it.remove();
        }
        // Domes age the same way, with the same increment-then-compare expiry.
        DOMES.values().removeIf(d -> ++d.age >= d.life);
    }

    // --- the effect pass -------------------------------------------------------------------

    private static void traced(net.minecraft.client.renderer.ShaderInstance shader, float layer) {
        // Shared by columns and domes: the shader traces its shape itself, so the geometry is only
        // a screen-filling card in view space.
        Minecraft mc = Minecraft.m_91087_();
        // max(1, height) avoids division by zero on a zero-height window. At 1920x1080 the aspect
        // is about 1.78.
        float aspect = (float) mc.m_91385_().f_83915_ / Math.max(1, mc.m_91385_().f_83916_);
        // A card on the plane z = -1, a little wider than the view.
        float half = CinemaShaders.tanHalfFov() * Math.max(1f, aspect) * 1.06f;
        // Layer is passed as a float, 0 or 1, from the two-pass loops in drawColumn and drawDome.
        shader.m_173356_("Layer").m_5985_(layer);
        shader.m_173356_("Time").m_5985_(CinemaShaders.time());
        // IDENTITY means the card's coordinates are already in view space, centred on the view
        // axis at depth 1.
        CinemaShaders.card(shader, IDENTITY, 0f, 0f, -1f, half,
                CinemaShaders.Blend.ADD, true);
    }

    /** Aim a centred effect: the point it grows from, and a basis to grow within. */
    private static void frame(net.minecraft.client.renderer.ShaderInstance shader, String place, Vec3 at) {
        // Converting the centre and the world X and Y axes to view space gives the shader what it
        // needs to place the shape on the view card that traced draws.
        Vector3f centre = CinemaShaders.toView(at);
        // These are directions, not points, so camera position does not affect them.
        Vector3f up = CinemaShaders.directionToView(new Vector3f(0f, 1f, 0f));
        Vector3f east = CinemaShaders.directionToView(new Vector3f(1f, 0f, 0f));
        shader.m_173356_(place).m_5889_(centre.x(), centre.y(), centre.z());
        shader.m_173356_("Up").m_5889_(up.x(), up.y(), up.z());
        shader.m_173356_("East").m_5889_(east.x(), east.y(), east.z());
    }

    /**
     * radius and height size the column; lift raises its base. width, power, rush and spacing are
     * passed straight to the shader as uniforms.
     */
    private static void drawColumn(Vec3 foot, float radius, float height, float lift,
                                   float width, float power, float rush, float spacing, int colour) {
        // Near-zero power or width means nothing visible, so both passes are skipped; callers pass
        // faded values freely.
        if (column == null || power <= 0.01f || width <= 0.01f) return;
        // Two passes, one per layer.
        for (int layer = 0; layer < 2; layer++) {
            // Every uniform is set again on each layer before traced draws that layer.
            frame(column, "Base", foot);
            column.m_173356_("Radius").m_5985_(radius);
            column.m_173356_("Height").m_5985_(height);
            column.m_173356_("Lift").m_5985_(lift);
            column.m_173356_("Width").m_5985_(width);
            column.m_173356_("Power").m_5985_(power);
            column.m_173356_("Rush").m_5985_(rush);
            column.m_173356_("Spacing").m_5985_(spacing);
            CinemaShaders.rgb(column, "Color", colour);
            CinemaShaders.rgb(column, "Core", UltraUi.mix(colour, 0xFFFFFF, 0.85f));
            traced(column, layer);
        }
    }

    /**
     * progress, spin, fill and power go straight to shader uniforms; radius sets the card size.
     */
    private static void drawSeal(com.mojang.blaze3d.vertex.PoseStack pose, Vec3 camera,
                                 Vec3 at, float radius, float progress, float spin,
                                 float fill, float power, int colour) {
        // Skipped when power or radius is too small to show, which covers faded-out and
        // just-started seals.
        if (seal == null || power <= 0.01f || radius <= 0.02f) return;
        // Time comes from CinemaShaders, the same clock that traced sends to the other shaders.
        seal.m_173356_("Progress").m_5985_(progress);
        seal.m_173356_("Spin").m_5985_(spin);
        seal.m_173356_("Fill").m_5985_(fill);
        seal.m_173356_("Power").m_5985_(power);
        seal.m_173356_("Time").m_5985_(CinemaShaders.time());
        CinemaShaders.rgb(seal, "Color", colour);
        CinemaShaders.rgb(seal, "Core", UltraUi.mix(colour, 0xFFFFFF, 0.8f));
        // Flat on the ground: move to the point relative to the camera, lifted a little, and
        // tip the card onto its back.
        org.joml.Matrix4f flat = new org.joml.Matrix4f(pose.m_85850_().m_252922_())
                .translate((float) (at.f_82479_ - camera.f_82479_), (float) (at.f_82480_ + 0.07 - camera.f_82480_),
                        (float) (at.f_82481_ - camera.f_82481_))
                .rotateX((float) (Math.PI / 2));
        // Half extent is radius / 0.92, so radius 1.6 gives a card 1.739 across from centre to
        // edge.
        CinemaShaders.card(seal, flat, 0f, 0f, 0f, radius / 0.92f,
                CinemaShaders.Blend.ADD, true);
    }

    /**
     * The dome's shape is traced in the shader from centre, radius and the basis from frame, as
     * for the column.
     */
    private static void drawDome(Dome dome, float partial) {
        // A null ward shader means nothing is drawn, but the dome still ages and expires in tick.
        if (ward == null) return;
        // Partial ticks make rise and fade smooth between ticks.
        float lived = dome.age + partial;
        // Grows in over the first 11 ticks, eased.
        float rise = UltraUi.easeOut(Math.min(1f, lived / 11f));
        // Fades over the last twelve ticks so the expiry never snaps.
        float power = Math.min(1f, (dome.life - lived) / 12f);
        // With life 100 and lived 94 power is 0.5; from lived 99.88 on the dome is no longer
        // drawn, before tick removes it.
        if (power <= 0.01f) return;
        // Read once so all four hits and both layers use the same time.
        long now = net.minecraft.Util.m_137550_();
        for (int layer = 0; layer < 2; layer++) {
            frame(ward, "Centre", dome.centre);
            ward.m_173356_("Radius").m_5985_(dome.radius);
            ward.m_173356_("Rise").m_5985_(rise);
            ward.m_173356_("Power").m_5985_(power);
            CinemaShaders.rgb(ward, "Color", dome.colour);
            CinemaShaders.rgb(ward, "Core", UltraUi.mix(dome.colour, 0xFFFFFF, 0.85f));
            // Each hit goes to uniform Hit0..Hit3 as direction plus age: 0 at impact, 0.5 at 325
            // ms, and capped at 1. An unused slot, with hitAt 0, reports 1.
            for (int i = 0; i < 4; i++) {
                float age = dome.hitAt[i] == 0 ? 1f : Math.min(1f, (now - dome.hitAt[i]) / (float) HIT_MS);
                ward.m_173356_("Hit" + i).m_5805_(dome.hits[i][0], dome.hits[i][1], dome.hits[i][2], age);
            }
            traced(ward, layer);
        }
    }

    /**
     * Fires for every level stage; only AFTER_PARTICLES is acted on.
     */
    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // Nothing is drawn when the registers are empty, the cinema shaders are not ready, or
        // ConquestWorld reports a shader pack. Effects still age in tick meanwhile.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES
                || (ACTIVE.isEmpty() && DOMES.isEmpty()) || !CinemaShaders.ready()
                || ConquestWorld.shaderPack()) return;

        // The seals and glows take the pose and camera; columns and domes do not, as their
        // placement goes through CinemaShaders view conversion.
        com.mojang.blaze3d.vertex.PoseStack pose = event.getPoseStack();
        Vec3 camera = event.getCamera().m_90583_();
        float partial = event.getPartialTick();

        // Draws from the ACTIVE list without changing it; only tick and receive modify it.
        for (Fx fx : ACTIVE) {
            float lived = fx.age + partial;
            // u is the normalised life, 0 at birth and 1 at the end, capped at 1.
            float u = Math.min(1f, lived / fx.life);
            switch (fx.kind) {
                case 1 -> {
                    // Kind 1's seal opens from 20 percent to full size over the first 9 ticks.
                    float bloom = UltraUi.easeOut(Math.min(1f, lived / 9f));
                    // quick stays at 1 until u reaches 0.6, then falls linearly to 0 at the end.
                    float quick = Math.min(1f, (1f - u) * 2.5f);
                    drawSeal(pose, camera, fx.at, fx.size * (0.2f + 0.8f * bloom), 1f,
                            lived * 0.01f, 0.80f, quick, fx.colour);
                }
                case 2 -> {
                    // The column reaches full brightness within 6 ticks. Its height (5 + 11u) and
                    // width (0.12 + 0.88u²) grow with the gather: at u = 0.5 they are 10.5 and
                    // 0.34.
                    float climb = Math.min(1f, lived / 6f);
                    drawSeal(pose, camera, fx.at, fx.size, u, lived * 0.012f, u, climb, fx.colour);
                    drawColumn(fx.at, fx.size, 5f + 11f * u, 0f, 0.12f + 0.88f * u * u,
                            climb * (0.55f + 0.45f * u), 1.2f + 3.4f * u, 1.6f, fx.colour);
                }
                case 3 -> {
                    // gone grows as u², so the column lifts away slowly at first and then quickly,
                    // rising to 70 units as it fades.
                    float gone = u * u;
                    drawSeal(pose, camera, fx.at, fx.size, 1f, 0.72f, 1f - u, (1f - u) * (1f - u),
                            fx.colour);
                    // The column narrows to 45 percent of size, thins to 40 percent width and
                    // loses power as gone rises.
                    drawColumn(fx.at, fx.size * (1f - 0.55f * u), 64f, 70f * gone,
                            1f - 0.60f * u, 1f - gone, 14f, 1.6f, fx.colour);
                    CinemaShaders.glow(pose, camera, fx.at.m_82520_(0, 1.2, 0), 7f * (0.5f + u),
                            0xFFFFFF, fx.colour, 0.90f * (1f - u) * (1f - u));
                }
                case 4 -> {
                    // The column drops onto the point, then the seal opens under it.
                    float shoot = Math.min(1f, lived / 5f);
                    // fade runs from 0 at lived 5 to 1 at the end; max(1, ...) covers lives of 6
                    // or less.
                    float fade = Math.max(0f, (lived - 5f) / Math.max(1f, fx.life - 5f));
                    drawColumn(fx.at, fx.size * (0.35f + 0.65f * shoot), 64f,
                            60f * (1f - shoot) * (1f - shoot), 1f - 0.7f * fade, 1f - fade,
                            10f * (1f - fade), 1.6f, fx.colour);
                    // The seal and the flash only start at tick 4, just before the column lands at
                    // tick 5, and the flash fades out over the next 7 ticks.
                    if (lived >= 4f) {
                        float bloom = UltraUi.easeOut(Math.min(1f, (lived - 4f) / 9f));
                        drawSeal(pose, camera, fx.at, fx.size * (0.3f + 0.7f * bloom), 1f,
                                0f, 1f - fade, (1f - fade) * (1f - fade), fx.colour);
                        CinemaShaders.glow(pose, camera, fx.at.m_82520_(0, 1.0, 0), 6f, 0xFFFFFF, fx.colour,
                                0.85f * Math.max(0f, 1f - (lived - 4f) / 7f));
                    }
                }
                case SEAL_OPEN -> {
                    // Eased open from 15 percent to full size while the power falls as (1 - u)².
                    float open = UltraUi.easeOut(u);
                    drawSeal(pose, camera, interpolated(fx, partial), fx.size * (0.15f + 0.85f * open), 1f,
                            lived * 0.20f, 1f, (1f - u) * (1f - u), fx.colour);
                    CinemaShaders.glow(pose, camera, fx.at.m_82520_(0, 1.0, 0), 4.5f, 0xFFFFFF, fx.colour,
                            0.8f * (1f - u) * (1f - u));
                }
                case 11 -> {
                    // The column fades in over 6 ticks and is full only up to mid-life, then falls
                    // linearly to 0.
                    float fade = Math.min(1f, lived / 6f) * Math.min(1f, (1f - u) * 2f);
                    drawColumn(fx.at, fx.size, 72f, 0f, 0.9f, fade, 9f, 2.4f, fx.colour);
                }
                // The 14-tick closing seal shares SEAL_OPEN's spin rate, reversed, and shrinks to
                // 15 percent as it fades.
                case SEAL_CLOSE -> {
                    // The seal shrinks and spins backward as it fades.
                    drawSeal(pose, camera, fx.at, fx.size * (1f - 0.85f * u), 1f,
                            -lived * 0.20f, 1f, 1f - u, fx.colour);
                }
                case MEND_LIGHT -> {
                    // A 4-tick rise, then a fade over the last 40 percent of life.
                    float burst = Math.min(1f, lived / 4f) * Math.min(1f, (1f - u) * 2.5f);
                    Vec3 foot = interpolated(fx, partial);
                    drawColumn(foot, fx.size, 3.4f, 0f, 0.8f, 0.75f * burst, 2.2f, 0.7f, fx.colour);
                }
                // Both the seal and the column are drawn at the subject's interpolated position
                // and share the paled tint.
                case 9 -> {
                    // A pale ring and a low column around the subject.
                    float seen = Math.min(1f, lived / 3f) * Math.min(1f, (1f - u) * 4f);
                    // Mixes the packet colour 60 percent toward a fixed tint.
                    int pale = UltraUi.mix(fx.colour, 0xDCE6FF, 0.6f);
                    Vec3 foot = interpolated(fx, partial);
                    drawSeal(pose, camera, foot, fx.size * 1.5f, 1f, 0f,
                            0.5f, seen, pale);
                    drawColumn(foot, fx.size, 3.2f, 0f, 0.75f, 0.8f * seen, 0f, 0.55f, pale);
                }
                // Kinds 5 through 8 and 10 never enter ACTIVE; receive routes them to particles,
                // DOMES or the seal kinds.
                default -> {
                    // particle-only kinds, and kinds that live in {@link #DOMES}
                }
            }
        }

        // Domes are drawn after every ACTIVE effect, each with its two shader passes.
        for (Dome dome : DOMES.values()) drawDome(dome, partial);
    }

    /** The followed entity's position at {@code partial}, or the planted point. */
    private static Vec3 interpolated(Fx fx, float partial) {
        // Used instead of fx.at when drawing between ticks, because fx.at only changes once per
        // tick.
        Minecraft mc = Minecraft.m_91087_();
        // Planted effects, or calls made with no level, use fx.at directly.
        if (fx.follow != 0 && mc.f_91073_ != null) {
            Entity e = mc.f_91073_.m_6815_(fx.follow);
            if (e != null) return e.m_20318_(partial);
        }
        // Falls back to the last position tick stored when the followed entity no longer resolves.
        return fx.at;
    }

    /** The pinned Do-Over clock in ms, or negative while it runs live. */
    private static float doOverHeld = -1f;

    /**
     * Pins the Do-Over clock at {@code ms} so any point of the pass can be inspected. A negative
     * value hands the clock back.
     */
    public static void holdDoOver(float ms) {
        // The pinned value overrides the live clock in doOverShowing and doOverPass until a
        // negative value is passed.
        doOverHeld = ms;
    }

    /** Whether the Do-Over pass is showing: the clock is pinned or a Do-Over is still running. */
    public static boolean doOverShowing() {
        // Long.MIN_VALUE / 2 keeps this subtraction positive, so the idle state reads as long
        // finished.
        long elapsed = net.minecraft.Util.m_137550_() - doOverAt;
        // A pinned clock shows even when no Do-Over has run.
        return doOverHeld >= 0f || (elapsed >= 0L && elapsed < DO_OVER_MS);
    }

    /**
     * Shapes the timeline into five uniforms. Drain, pull and hold rise first; snap eases in as
     * hold lets go; then only the glow is left, fading out.
     */
    private static void doOverPass() {
        // Read once so a change from holdDoOver cannot split one frame between two clocks.
        float held = doOverHeld;
        // The long elapsed time becomes a float, which is precise enough for a 1780 ms window.
        float t = held >= 0f ? held : net.minecraft.Util.m_137550_() - doOverAt;
        // Both callers check doOverShowing, but this repeats the time window and also checks the
        // shader and the shader pack.
        if (t < 0f || t >= DO_OVER_MS || doOver == null || ConquestWorld.shaderPack()) return;

        // Pull eases in over the drain and stays at 1 afterwards.
        float pull = t >= DRAIN ? 1f : UltraUi.ease(t / DRAIN);
        // Drain reaches full within the first 90 ms.
        float drain = Math.min(1f, t / 90f);
        // Hold rises over 140 ms once the drain ends, at 620 ms.
        float hold = t < DRAIN ? 0f : Math.min(1f, (t - DRAIN) / 140f);
        float snap = 0f;
        float glow = 0f;
        // At t = 1130 ms, u is 0.5, so snap is 0.75 and hold is halved.
        if (t >= DRAIN + HELD) {
            // Snap: eases 0 to 1 while the hold lets go.
            float u = Math.min(1f, (t - DRAIN - HELD) / SNAP);
            // The 0.001 floor keeps snap above zero from the first frame of this phase.
            snap = Math.max(0.001f, 1f - (1f - u) * (1f - u));
            hold *= 1f - u;
            glow = 1f;
        }
        if (t >= DRAIN + HELD + SNAP) {
            // Settle: only the glow is left, fading to exactly 0.
            float u = Math.min(1f, (t - DRAIN - HELD - SNAP) / SETTLE);
            // The later phase overrides the values set above; at t = 1520 ms, u is 0.5 and the
            // glow is 0.25.
            snap = 1f;
            drain = 0f;
            hold = 0f;
            glow = (1f - u) * (1f - u);
        }

        // The current frame is copied and sampled, because the pass is drawn opaque over the whole
        // screen.
        doOver.m_173350_("Sampler0", CinemaShaders.copyFrame());
        doOver.m_173356_("Drain").m_5985_(drain);
        // Pull is floored at 0.001, so the shader never gets exactly zero here.
        doOver.m_173356_("Pull").m_5985_(Math.max(0.001f, pull));
        doOver.m_173356_("Hold").m_5985_(hold);
        doOver.m_173356_("Snap").m_5985_(snap);
        doOver.m_173356_("Glow").m_5985_(glow);
        CinemaShaders.rgb(doOver, "Tint", doOverColour);
        // Drawn opaque, so the pass replaces the screen contents rather than adding to them.
        CinemaShaders.fullscreen(doOver, CinemaShaders.Blend.OPAQUE);
    }

    /**
     * With the HUD hidden the overlay does not run, so the Do-Over pass is drawn at the end of
     * the render tick instead.
     */
    @SubscribeEvent
    public static void doOverWithoutHud(net.minecraftforge.event.TickEvent.RenderTickEvent event) {
        // The overlay path already covers frames where the HUD draws, so the pass is never drawn
        // twice in one frame.
        Minecraft mc = Minecraft.m_91087_();
        // Only with the HUD hidden, no screen open and a level loaded.
        if (event.phase == net.minecraftforge.event.TickEvent.Phase.END && mc.f_91066_.f_92062_
                && mc.f_91080_ == null && mc.f_91073_ != null && doOverShowing())
            doOverPass();
    }

    /**
     * Registered on the mod event bus, unlike the outer class, because the shader and overlay
     * registration events are sent there.
     */
    @Mod.EventBusSubscriber(modid = "cysator", value = Dist.CLIENT,
            bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Shaders {
        private Shaders() {}

        /**
         * Each callback stores its shader in the outer static field. An IOException from
         * registration is passed on to the event bus.
         */
        @SubscribeEvent
        public static void registerStaffShaders(net.minecraftforge.client.event.RegisterShadersEvent event)
                throws java.io.IOException {
            // All four shaders use the same vertex format.
            ShaderSafe.register(event, ResourceLocation.fromNamespaceAndPath("cysator", "staff_ward"),
                    DefaultVertexFormat.f_85817_, shader -> ward = shader);
            ShaderSafe.register(event, ResourceLocation.fromNamespaceAndPath("cysator", "staff_column"),
                    DefaultVertexFormat.f_85817_, shader -> column = shader);
            ShaderSafe.register(event, ResourceLocation.fromNamespaceAndPath("cysator", "staff_seal"),
                    DefaultVertexFormat.f_85817_, shader -> seal = shader);
            ShaderSafe.register(event, ResourceLocation.fromNamespaceAndPath("cysator", "staff_doover"),
                    DefaultVertexFormat.f_85817_, shader -> doOver = shader);
        }

        // Registered below every other overlay, so the rest of the HUD draws over the pass.
        @SubscribeEvent
        public static void registerDoOverPass(RegisterGuiOverlaysEvent event) {
            // The overlay is registered whether or not a Do-Over ever runs, and it checks
            // doOverShowing itself each frame.
            event.registerBelowAll("staff_do_over", (gui, g, partial, width, height) -> {
                // The GuiGraphics call runs just before the pass when it is showing.
                if (doOverShowing()) { g.m_280262_(); doOverPass(); }
            });
        }
    }
}
