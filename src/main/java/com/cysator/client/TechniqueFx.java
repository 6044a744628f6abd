/*
 * Turns the Ultra techniques' ki projectiles and server-sent marks into client-side particles and
 * additive shader fields. Each client tick at phase END scans the level for projectiles with one
 * of six technique ids. It spawns a trail for each one and compares this tick's snapshot with last
 * tick's FLYING map: an id that was present before and is missing now gets an impact burst at its
 * last stored position. receive() files marks per entity id in MARKS, stamped with the shared
 * clock, and the tick prunes expired marks and spawns their particles. The AFTER_PARTICLES render
 * pass reads FLYING, MARKS and BURSTS to draw halos, mark shapes and impact flashes, interpolating
 * with the partial tick. Logging out empties all three.
 */
package com.cysator.client;

import com.cysator.client.cinema.CinemaShaders;
import com.cysator.client.ui.UltraUi;
import com.cysator.net.TechniqueFxS2CPacket;
import com.cysator.particle.GlowParticleOptions;
import com.cysator.particle.UltraParticles;
import com.dragonminez.common.init.entities.ki.AbstractKiProjectile;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-side cosmetics for the Ultra techniques: a flight trail hugging each in-flight
 * projectile, an impact burst where it ends its flight, and mark effects driven by
 * {@link TechniqueFxS2CPacket}.
 *
 * <p>Everything here is purely visual. Marks expire on their own timer.</p>
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "cysator", value = Dist.CLIENT)
public final class TechniqueFx {

    private static final Random RANDOM = new Random();

    /** A mark to render on an entity until {@code now - startTick > ticks}. */
    private record Mark(int kind, int rgb, int ticks, long startTick) {}

    /** One in-flight projectile; when it vanishes it pops a burst at {@code at}. */
    private record Flight(String technique, Vec3 at, int rgb, float size) {}

    /**
     * Marks per entity id. Each list holds at most one mark per kind, because receive removes any
     * mark of the same kind before adding a new one.
     */
    private static final Map<Integer, List<Mark>> MARKS = new HashMap<>();
    /**
     * Last tick's snapshot of tracked projectiles, keyed by entity id. It is replaced wholesale
     * every tick, so an id missing from the next snapshot means that flight has ended.
     */
    private static final Map<Integer, Flight> FLYING = new HashMap<>();
    /**
     * Counts running client ticks and is the time base for every mark and burst age. It does not
     * advance while paused or without a level, so those ages freeze too. Logout never resets it;
     * only differences from a stored startTick are used.
     */
    private static long clock;

    private TechniqueFx() {}

    /**
     * Null-safe filter for the six technique ids handled here. Projectiles with any other id get
     * no trail, halo or burst. Because every tracked projectile passes this check, trail's default
     * branch is only ever reached by mafuba.
     */
    private static boolean ours(String id) {
        if (id == null) return false;
        return switch (id) {
            case "galactic_donut", "hellzone_grenade",
                 "darkness_eye_beam", "blaster_meteor",
                 "healing_light", "mafuba" -> true;
            default -> false;
        };
    }

    /**
     * Stamp/refresh an entity's mark, or (kind 1) clear its kind-0 marks.
     */
    public static void receive(TechniqueFxS2CPacket packet) {
        // Kind 1 is a clear command and is never stored. It removes only kind-0 marks and leaves
        // the entity's other kinds alone. If the entity has no list, nothing is created.
        if (packet.kind() == 1) {
            List<Mark> marks = MARKS.get(packet.entityId());
            if (marks != null) {
                marks.removeIf(m -> m.kind() == 0);
            }
            return;
        }
        // The list is created lazily, so only entities that have actually been stamped get a MARKS
        // entry.
        List<Mark> marks = MARKS.computeIfAbsent(packet.entityId(), i -> new ArrayList<>());
        marks.removeIf(m -> m.kind() == packet.kind()); // re-stamp = refresh, not stack
        // Alpha bits are masked off the colour, and the duration is floored at 1. Example: ticks 1
        // stamped at clock 100 is kept at clock 101 (1 > 1 is false) and removed at clock 102.
        marks.add(new Mark(packet.kind(), packet.rgb() & 0xFFFFFF,
                Math.max(1, packet.ticks()), clock));
    }

    // ===== particle spawns =====

    private static void glow(ClientLevel level, int rgb, float scale, int life,
                             double x, double y, double z, double mx, double my, double mz) {
        // Every particle spawn in this class goes through m_6493_ with the same true flag. This
        // helper only bundles colour, scale and lifetime into a GlowParticleOptions.
        level.m_6493_(new GlowParticleOptions(rgb, scale, life), true, x, y, z, mx, my, mz);
    }

    // ===== client tick: trails, impact bursts, mark particles =====

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // The tick event fires for both phases. Acting only on END makes clock advance exactly
        // once per tick.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        // This return happens before clock++, so while paused nothing ages and no trail or burst
        // is produced. FLYING is left untouched, so a shot that vanished meanwhile still bursts on
        // the next running tick.
        if (level == null || mc.m_91104_()) return;
        clock++;

        // In-flight projectiles: trail every tick; remember where each one is.
        Map<Integer, Flight> now = new HashMap<>();
        // Builds a fresh snapshot of this tick's tracked projectiles, trailing each one as it is
        // found.
        for (Entity e : level.m_104735_()) {
            if (e instanceof AbstractKiProjectile p && ours(p.getTechniqueId())) {
                // The point is the m_20182_ position raised by half of m_20206_. The same point is
                // the trail centre and, once stored, the impact position.
                Vec3 at = p.m_20182_().m_82520_(0, p.m_20206_() * 0.5, 0);
                // Size is floored at 0.3 (0.1 becomes 0.3). The border colour, not the main
                // colour, is what the impact burst uses.
                now.put(p.m_19879_(), new Flight(p.getTechniqueId(), at,
                        p.getColorBorder() & 0xFFFFFF, Math.max(0.3F, p.getSize())));
                trail(level, p, at);
            }
        }

        // A projectile that was flying last tick and is gone now ended its flight:
        // burst at its last known position.
        for (var was : FLYING.entrySet()) {
            // Only set membership is tested. Any reason an id drops out of the scan, not just a
            // hit, produces a burst here.
            if (!now.containsKey(was.getKey())) {
                impact(level, was.getValue());
            }
        }
        // Impacts must be computed before this swap. Clearing and then copying replaces the map
        // rather than merging it, so ids that have ended never stay behind.
        FLYING.clear();
        FLYING.putAll(now);

        // Active marks.
        Iterator<Map.Entry<Integer, List<Mark>>> it = MARKS.entrySet().iterator();
        while (it.hasNext()) {
            var entry = it.next();
            // The lookup happens before pruning. A null result drops the whole entry along with
            // every mark it holds.
            Entity e = level.m_6815_(entry.getKey());
            // A mark survives while clock - startTick <= ticks. Example: stamped at clock 50 with
            // 40 ticks, it lasts through clock 90 and is removed at 91.
            entry.getValue().removeIf(m -> clock - m.startTick() > m.ticks());
            // Removing through the iterator avoids a concurrent-modification failure, and dropping
            // empty lists keeps MARKS from collecting dead keys.
            if (e == null || entry.getValue().isEmpty()) {
                it.remove();
                continue;
            }
            // Each surviving mark spawns its particles every tick. Different kinds on one entity
            // stack their effects.
            for (Mark m : entry.getValue()) renderMark(level, e, m);
        }
    }

    /** Per-technique flight trail. */
    private static void trail(ClientLevel level, AbstractKiProjectile p, Vec3 at) {
        // The same 0.3 floor as the snapshot size, so trail radii never collapse for tiny
        // projectiles.
        float r = Math.max(0.3F, p.getSize());
        int main = p.getColor() & 0xFFFFFF;
        int border = p.getColorBorder() & 0xFFFFFF;
        // Velocity offsets the hellzone bits backwards and gives the mafuba branch its flight
        // axis.
        Vec3 vel = p.m_20184_();
        switch (p.getTechniqueId()) {
            case "galactic_donut" -> {
                // sparks orbiting the ring + an occasional star mote
                for (int i = 0; i < 3; i++) {
                    // Three sparks spaced 2π/3 apart orbit at 0.85r and advance 0.9 radians per
                    // tick of the shared clock. The first spark is white, the others
                    // border-coloured, and each drifts outward along its own angle.
                    double a = clock * 0.9D + i * Math.PI * 2 / 3;
                    double off = r * 0.85D;
                    glow(level, i == 0 ? 0xFFFFFF : border, 0.2F, 12,
                            at.f_82479_ + Math.cos(a) * off, at.f_82480_, at.f_82481_ + Math.sin(a) * off,
                            Math.cos(a) * 0.04D, 0.01D, Math.sin(a) * 0.04D);
                }
                // Fires on every third clock tick, so all donuts in view emit their star motes on
                // the same ticks.
                if (clock % 3L == 0L) {
                    level.m_6493_(UltraParticles.STAR_MOTE.get(), true, at.f_82479_, at.f_82480_, at.f_82481_,
                            RANDOM.nextGaussian() * 0.03D, 0.04D, RANDOM.nextGaussian() * 0.03D);
                }
            }
            case "hellzone_grenade" -> {
                // blazing trailing bits + sparks
                for (int i = 0; i < 2; i++) {
                    // Offsets 0 and 0.5 place the second glow half of vel behind the first. That
                    // glow is smaller (0.24 against 0.34) and uses the border colour.
                    double back = i * 0.5D;
                    glow(level, i == 0 ? main : border, 0.34F - i * 0.1F, 10,
                            at.f_82479_ - vel.f_82479_ * back, at.f_82480_ - vel.f_82480_ * back,
                            at.f_82481_ - vel.f_82481_ * back,
                            RANDOM.nextGaussian() * 0.01D, RANDOM.nextGaussian() * 0.01D,
                            RANDOM.nextGaussian() * 0.01D);
                }
                // A spark appears with a one-in-four chance per tick.
                if (RANDOM.nextInt(4) == 0) {
                    level.m_6493_(UltraParticles.SPARK.get(), true, at.f_82479_, at.f_82480_, at.f_82481_,
                            RANDOM.nextGaussian() * 0.08D, RANDOM.nextGaussian() * 0.08D,
                            RANDOM.nextGaussian() * 0.08D);
                }
            }
            case "darkness_eye_beam" -> {
                // dark core + border-coloured wisps + a spark
                for (int i = 0; i < 2; i++) {
                    // Two wisps scattered with a 0.25 Gaussian spread. The first uses the fixed
                    // colour 0x2A0A4A, the second the border colour.
                    glow(level, i == 0 ? 0x2A0A4A : border, 0.22F, 9,
                            at.f_82479_ + RANDOM.nextGaussian() * 0.25D,
                            at.f_82480_ + RANDOM.nextGaussian() * 0.25D,
                            at.f_82481_ + RANDOM.nextGaussian() * 0.25D,
                            RANDOM.nextGaussian() * 0.05D, RANDOM.nextGaussian() * 0.05D,
                            RANDOM.nextGaussian() * 0.05D);
                }
                // Unlike hellzone, the spark here is emitted every tick unconditionally.
                level.m_6493_(UltraParticles.SPARK.get(), true, at.f_82479_, at.f_82480_, at.f_82481_,
                        RANDOM.nextGaussian() * 0.12D, RANDOM.nextGaussian() * 0.12D,
                        RANDOM.nextGaussian() * 0.12D);
            }
            case "blaster_meteor" -> {
                // falling embers around the chunk + a spark
                for (int i = 0; i < 4; i++) {
                    // Four embers at a random angle and a radius up to r, with vertical jitter of
                    // 0.4r. Each falls at 0.08 to 0.18 per tick and alternates between main and
                    // border colour.
                    double a = RANDOM.nextDouble() * Math.PI * 2;
                    double off = RANDOM.nextDouble() * r;
                    glow(level, i % 2 == 0 ? main : border, 0.3F, 16,
                            at.f_82479_ + Math.cos(a) * off, at.f_82480_ + RANDOM.nextGaussian() * r * 0.4D,
                            at.f_82481_ + Math.sin(a) * off,
                            Math.cos(a) * 0.05D, -0.08D - RANDOM.nextDouble() * 0.1D, Math.sin(a) * 0.05D);
                }
                level.m_6493_(UltraParticles.SPARK.get(), true,
                        at.f_82479_ + RANDOM.nextGaussian() * r * 0.6D, at.f_82480_,
                        at.f_82481_ + RANDOM.nextGaussian() * r * 0.6D,
                        RANDOM.nextGaussian() * 0.2D, 0.1D + RANDOM.nextDouble() * 0.2D,
                        RANDOM.nextGaussian() * 0.2D);
            }
            // One mote per tick, light or star with equal odds, rising at 0.05 to 0.10, plus a
            // border-coloured glow drifting up at 0.02.
            case "healing_light" -> {
                // gentle rising motes around a soft glow
                level.m_6493_(RANDOM.nextBoolean() ? UltraParticles.LIGHT_MOTE.get()
                                : UltraParticles.STAR_MOTE.get(), true,
                        at.f_82479_ + RANDOM.nextGaussian() * 0.2D, at.f_82480_ + RANDOM.nextGaussian() * 0.2D,
                        at.f_82481_ + RANDOM.nextGaussian() * 0.2D, 0D, 0.05D + RANDOM.nextDouble() * 0.05D, 0D);
                glow(level, border, 0.24F, 14, at.f_82479_, at.f_82480_, at.f_82481_,
                        RANDOM.nextGaussian() * 0.01D, 0.02D, RANDOM.nextGaussian() * 0.01D);
            }
            default -> {
                // mafuba: three arms orbiting the flight axis
                Vec3 dir = vel.m_82556_() < 1.0E-6 ? new Vec3(0, 0, 1) : vel.m_82541_();
                Vec3 side = dir.m_82537_(new Vec3(0, 1, 0));
                // The same near-zero guard as dir, with (1,0,0) as the fallback, so side and up
                // are always built from a usable vector.
                if (side.m_82556_() < 1.0E-6) side = new Vec3(1, 0, 0);
                side = side.m_82541_();
                Vec3 up = side.m_82537_(dir);
                for (int i = 0; i < 3; i++) {
                    // Three arms spaced 2π/3 apart turn 0.7 radians per tick at 0.75r in the
                    // side/up plane. Each arm's velocity is -0.04 times its offset, so the glows
                    // drift back toward the axis.
                    double a = clock * 0.7D + i * Math.PI * 2 / 3;
                    double off = r * 0.75D;
                    Vec3 o = side.m_82490_(Math.cos(a) * off).m_82549_(up.m_82490_(Math.sin(a) * off));
                    glow(level, i == 0 ? 0xFFFFFF : border, 0.26F, 14,
                            at.f_82479_ + o.f_82479_, at.f_82480_ + o.f_82480_, at.f_82481_ + o.f_82481_,
                            -o.f_82479_ * 0.04D, -o.f_82480_ * 0.04D, -o.f_82481_ * 0.04D);
                }
            }
        }
    }

    /** Per-technique burst where a projectile ended its flight. */
    private static void impact(ClientLevel level, Flight f) {
        Vec3 at = f.at();
        int rgb = f.rgb();
        // Three profiles: blaster_meteor is big, healing_light is gentle, and all others share the
        // middle settings. Spark counts are 40, 0 and 14.
        boolean bigBoom = f.technique().equals("blaster_meteor");
        boolean gentle = f.technique().equals("healing_light");
        int sparks = gentle ? 0 : (bigBoom ? 40 : 14);
        for (int i = 0; i < sparks; i++) {
            double s = bigBoom ? 0.5D : 0.28D;
            level.m_6493_(UltraParticles.SPARK.get(), true, at.f_82479_, at.f_82480_, at.f_82481_,
                    RANDOM.nextGaussian() * s, Math.abs(RANDOM.nextGaussian()) * s,
                    RANDOM.nextGaussian() * s);
        }
        // Motes number 22, 30 or 10 and scatter horizontally on a random heading. Every third mote
        // is white. Gentle motes are slower, rise at 0.06 to 0.14 and live 26 ticks instead of 18.
        int motes = gentle ? 22 : (bigBoom ? 30 : 10);
        for (int i = 0; i < motes; i++) {
            double a = RANDOM.nextDouble() * Math.PI * 2;
            double s = (gentle ? 0.05D : 0.16D) * (0.5D + RANDOM.nextDouble());
            glow(level, i % 3 == 0 ? 0xFFFFFF : rgb, gentle ? 0.22F : 0.36F, gentle ? 26 : 18,
                    at.f_82479_, at.f_82480_, at.f_82481_,
                    Math.cos(a) * s, gentle ? 0.06D + RANDOM.nextDouble() * 0.08D
                            : RANDOM.nextGaussian() * 0.1D, Math.sin(a) * s);
        }
        // The gentle profile gets neither a shockwave nor sparks. The flash size is 7.5 for
        // meteors, 2.4 for healing, otherwise 3.4 × max(0.6, size). Stored sizes are already at
        // least 0.3, so a 0.3 shot gets 3.4 × 0.6 = 2.04. Flashes last 14 or 9 ticks.
        if (!gentle) {
            level.m_6493_(UltraParticles.SHOCKWAVE.get(), true, at.f_82479_, at.f_82480_, at.f_82481_, 0, 0, 0);
        }
        // Flash drawn by the world-layer pass.
        if (CinemaShaders.ready()) {
            BURSTS.add(new Burst(at, rgb, bigBoom ? 7.5F : gentle ? 2.4F : 3.4F * Math.max(0.6F, f.size()),
                    clock, bigBoom ? 14 : 9));
        }
    }

    /** A transient impact flash for the world-layer pass (see {@link #BURSTS}). */
    private record Burst(Vec3 at, int rgb, float size, long startTick, int ticks) {}

    /**
     * Filled by impact during the tick and drained only by render's flash loop, after each burst's
     * age exceeds its ticks.
     */
    private static final List<Burst> BURSTS = new ArrayList<>();

    /** Field particles for one mark kind on a target. */
    private static void renderMark(ClientLevel level, Entity e, Mark m) {
        // Horizontal radius grows with the m_20205_ value plus a 0.3 margin (0.6 gives 0.66). Age
        // is counted from the mark's own stamp, so a refresh restarts every phase below.
        double w = e.m_20205_() * 0.6D + 0.3D;
        double h = e.m_20206_();
        long age = clock - m.startTick();
        switch (m.kind()) {
            // Two motes per tick start 1.6 to 2.8 away on a random heading and move inward at
            // 0.13. Their vertical speed is 8% of the gap to 0.6h above the base, which pulls them
            // toward chest height.
            case 0 -> {
                // motes spiralling in toward the chest
                for (int i = 0; i < 2; i++) {
                    double a = RANDOM.nextDouble() * Math.PI * 2;
                    double r = 1.6D + RANDOM.nextDouble() * 1.2D;
                    double y = e.m_20186_() + RANDOM.nextDouble() * h;
                    glow(level, i == 0 ? UltraUi.mix(m.rgb(), 0xFFFFFF, 0.5F) : m.rgb(), 0.22F, 12,
                            e.m_20185_() + Math.cos(a) * r, y, e.m_20189_() + Math.sin(a) * r,
                            -Math.cos(a) * 0.13D, (e.m_20186_() + h * 0.6D - y) * 0.08D, -Math.sin(a) * 0.13D);
                }
            }
            // One white mote on every even age tick, at radius w and between 0.2h and 0.8h high,
            // drifting up slowly.
            case 2 -> {
                if (age % 2L == 0L) {
                    double a = RANDOM.nextDouble() * Math.PI * 2;
                    glow(level, 0xFFFFFF, 0.16F, 10,
                            e.m_20185_() + Math.cos(a) * w, e.m_20186_() + h * (0.2D + RANDOM.nextDouble() * 0.6D),
                            e.m_20189_() + Math.sin(a) * w, 0D, 0.01D, 0D);
                }
            }
            case 3 -> {
                // a rotating helix of rising light around the body
                for (int i = 0; i < 3; i++) {
                    // A three-strand helix turning 0.45 radians per tick. Lift wraps 0..1 about
                    // every 16.7 ticks, and the radius shrinks from 1.5w to 0.8w as lift rises.
                    // Example: age 10, strand 0 gives lift 0.6 and radius 1.08w.
                    double a = age * 0.45D + i * Math.PI * 2 / 3;
                    double lift = (age * 0.06D + i / 3D) % 1D;
                    double off = w * (1.5D - lift * 0.7D);
                    glow(level, i == 0 ? 0xFFFFFF : m.rgb(), 0.24F, 12,
                            e.m_20185_() + Math.cos(a) * off, e.m_20186_() + lift * (h + 0.6D),
                            e.m_20189_() + Math.sin(a) * off,
                            -Math.sin(a) * 0.05D, 0.03D, Math.cos(a) * 0.05D);
                }
            }
            case 4 -> {
                // dark wisps sinking around the body
                if (age % 2L == 0L) {
                    // On even age ticks, a wisp with a coin-flip choice between the fixed 0x2A0A4A
                    // and the mark colour. It spawns between 0.4h and 1.1h and sinks at 0.035 per
                    // tick.
                    glow(level, RANDOM.nextBoolean() ? 0x2A0A4A : m.rgb(), 0.26F, 18,
                            e.m_20185_() + RANDOM.nextGaussian() * w * 0.6D,
                            e.m_20186_() + h * (0.4D + RANDOM.nextDouble() * 0.7D),
                            e.m_20189_() + RANDOM.nextGaussian() * w * 0.6D,
                            0D, -0.035D, 0D);
                }
            }
            // Handles every stored kind other than 0, 2, 3 and 4. Kind 1 never reaches here
            // because receive never stores it.
            default -> {
                // rising light motes around the lower body
                level.m_6493_(RANDOM.nextInt(3) == 0 ? UltraParticles.STAR_MOTE.get()
                                : UltraParticles.LIGHT_MOTE.get(), true,
                        e.m_20185_() + RANDOM.nextGaussian() * w * 0.7D,
                        e.m_20186_() + RANDOM.nextDouble() * h * 0.6D,
                        e.m_20189_() + RANDOM.nextGaussian() * w * 0.7D, 0D, 0.07D + RANDOM.nextDouble() * 0.06D, 0D);
            }
        }
    }

    // ===== world-layer pass: additive shader fields =====

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // Drawn after particles so a bright field never ends up behind them.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || !CinemaShaders.ready()) return;
        // The drawing below runs only at the AFTER_PARTICLES stage with CinemaShaders ready, so
        // finished bursts are also removed only on those frames.
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        // Returns early when there is nothing to draw, avoiding entity lookups and pose setup.
        if (level == null || (FLYING.isEmpty() && MARKS.isEmpty() && BURSTS.isEmpty())) return;

        PoseStack pose = event.getPoseStack();
        Vec3 cam = event.getCamera().m_90583_();
        float pt = event.getPartialTick();
        // A fractional clock, so pulses and rings move smoothly between ticks.
        float t = clock + pt;

        // Aura halos carrying in-flight shots.
        for (var entry : FLYING.entrySet()) {
            // The halo position is re-read every frame, interpolated at pt. FLYING supplies only
            // the id and technique, and ids whose entity is not a ki projectile are skipped.
            Entity e = level.m_6815_(entry.getKey());
            if (!(e instanceof AbstractKiProjectile p)) continue;
            Vec3 at = p.m_20318_(pt).m_82520_(0, p.m_20206_() * 0.5, 0);
            int rgb = p.getColor() & 0xFFFFFF;
            int border = p.getColorBorder() & 0xFFFFFF;
            float size = Math.max(0.3F, p.getSize());
            // Pulse swings between 0.70 and 1.00. Adding the entity id to the phase keeps shots
            // from pulsing in step.
            float pulse = 0.85F + 0.15F * (float) Math.sin(t * 0.9D + entry.getKey());
            switch (entry.getValue().technique()) {
                case "galactic_donut" -> {
                    CinemaShaders.ring(pose, cam, at, size * 0.55F, size * 1.25F, 0xFFFFFF, border, 0.85F * pulse);
                    CinemaShaders.ring(pose, cam, at.m_82520_(0, 0.03, 0), size * 1.3F, size * 1.75F, rgb, border,
                            0.35F * pulse);
                    CinemaShaders.glow(pose, cam, at, size * 3.4F, rgb, border, 0.4F);
                }
                case "hellzone_grenade" ->
                        CinemaShaders.glow(pose, cam, at, size * 3.6F, 0xFFFFFF, border, 0.6F * pulse);
                case "darkness_eye_beam" -> {
                    CinemaShaders.glow(pose, cam, at, size * 5.0F, rgb, border, 0.55F * pulse);
                    CinemaShaders.glow(pose, cam, at, size * 9.0F, border, 0x2A0A4A, 0.3F);
                }
                case "blaster_meteor" -> {
                    CinemaShaders.glow(pose, cam, at, size * 3.2F, 0xFFFFFF, rgb, 0.5F * pulse);
                    CinemaShaders.glow(pose, cam, at, size * 5.5F, rgb, border, 0.3F);
                    // a ring pulsing outward and fading
                    float prog = (t * 0.08F) % 1.0F;
                    // prog wraps every 12.5 ticks. The ring grows from size to 1.9 size, and its
                    // alpha falls from 0.5 to 0.
                    float r = size * (1.0F + prog * 0.9F);
                    CinemaShaders.ring(pose, cam, at.m_82520_(0, -size * 0.2, 0), r * 0.82F, r, rgb, border,
                            0.5F * (1.0F - prog));
                }
                case "healing_light" -> {
                    CinemaShaders.glow(pose, cam, at, size * 4.2F, 0xFFFFFF, border, 0.6F * pulse);
                    CinemaShaders.ring(pose, cam, at, size * 0.9F, size * 1.2F, 0xFFFFFF, border, 0.5F * pulse);
                }
                // Reached only by mafuba, because FLYING only holds the six ids accepted by ours.
                default -> {
                    CinemaShaders.glow(pose, cam, at, size * 3.4F, 0xFFFFFF, border, 0.5F * pulse);
                    CinemaShaders.glow(pose, cam, at, size * 6.0F, border, rgb, 0.25F);
                }
            }
        }

        // Cling marks: each kind gets its own shape.
        for (var entry : MARKS.entrySet()) {
            Entity e = level.m_6815_(entry.getKey());
            // Missing entities are skipped here; the next tick removes their entry.
            if (e == null) continue;
            Vec3 feet = e.m_20318_(pt);
            float w = e.m_20205_() * 0.6F + 0.3F;
            float h = e.m_20206_();
            for (Mark m : entry.getValue()) {
                float age = clock - m.startTick() + pt;
                // fade runs from 0 to 1 across the mark's lifetime and drives the growing or
                // shrinking shapes.
                float fade = Math.min(1.0F, age / m.ticks());
                float fadeIn = Math.min(1.0F, age / 6.0F);
                float fadeOut = Math.min(1.0F, (m.ticks() - age) / 8.0F);
                // Alpha is the smaller of a 6-tick fade-in and an 8-tick fade-out. Example with 40
                // ticks: age 3 gives 0.5, age 20 gives 1, age 36 gives 0.5. Age can pass ticks by
                // up to pt before the tick prunes the mark, so fadeOut may be negative, hence the
                // zero floor.
                float a = Math.max(0.0F, Math.min(fadeIn, fadeOut));
                // The mark colour mixed with white at 0.6, used as the inner colour of several
                // shapes.
                int pale = UltraUi.mix(m.rgb(), 0xFFFFFF, 0.6F);
                switch (m.kind()) {
                    // The collar's outer radius shrinks from 2.4 to 0.9 over the lifetime, and its
                    // inner edge stays 0.3 inside it, floored at 0.05. The small inner ring and
                    // the chest glow strengthen as fade rises.
                    case 0 -> {
                        // contracting collar — "hold it here"
                        float r = 2.4F - 1.5F * fade;
                        CinemaShaders.ring(pose, cam, feet.m_82520_(0, 0.05, 0), Math.max(0.05F, r - 0.3F), r,
                                pale, m.rgb(), 0.8F * a);
                        CinemaShaders.ring(pose, cam, feet.m_82520_(0, 0.07, 0), 0.50F, 0.72F, 0xFFFFFF,
                                m.rgb(), 0.6F * a * fade);
                        CinemaShaders.glow(pose, cam, feet.m_82520_(0, h * 0.6, 0), 1.4F + 2.2F * fade, pale,
                                m.rgb(), 0.45F * a * (0.4F + 0.6F * fade));
                    }
                    case 2 -> {
                        // three squeezing bands around the body
                        for (int i = 0; i < 3; i++) {
                            // Each band swells by up to ±0.12 of w, with phases 2.1 radians apart.
                            // The bands sit at 0.22h, 0.50h and 0.78h.
                            float squeeze = 0.12F * (float) Math.sin(age * 0.5D + i * 2.1D);
                            float r = w * (1.15F + squeeze);
                            CinemaShaders.ring(pose, cam, feet.m_82520_(0, h * (0.22 + 0.28 * i), 0),
                                    r - 0.11F, r + 0.11F, 0xFFFFFF, m.rgb(), 0.9F * a);
                        }
                        CinemaShaders.glow(pose, cam, feet.m_82520_(0, h * 0.5, 0), w * 4.5F, pale, m.rgb(),
                                0.22F * a);
                    }
                    case 3 -> {
                        CinemaShaders.beam(pose, cam, feet.m_82520_(0, -0.1, 0), h + 2.4F, w * 2.6F,
                                0xFFFFFF, m.rgb(), 0.45F * a);
                        // The base ring's radii wobble by up to ±0.2. The column and the crown
                        // ring above the head stay fixed.
                        float turn = 0.2F * (float) Math.sin(age * 0.4D);
                        CinemaShaders.ring(pose, cam, feet.m_82520_(0, 0.05, 0), w * 1.35F + turn, w * 1.7F + turn,
                                pale, m.rgb(), 0.9F * a);
                        CinemaShaders.ring(pose, cam, feet.m_82520_(0, h + 0.5, 0), w * 0.8F, w * 1.05F, 0xFFFFFF,
                                m.rgb(), 0.8F * a);
                        CinemaShaders.glow(pose, cam, feet.m_82520_(0, h * 0.5, 0), w * 5.0F, pale, m.rgb(),
                                0.25F * a);
                    }
                    // A single glow whose outer colour is the fixed 0x2A0A4A, matching the kind-4
                    // particle wisps.
                    case 4 -> {
                        // dark held glow over the target
                        CinemaShaders.glow(pose, cam, feet.m_82520_(0, h * 0.6, 0), w * 4.2F, m.rgb(), 0x2A0A4A,
                                0.30F * a);
                    }
                    // The outer radius widens by up to 0.6 as fade reaches 1.
                    default -> {
                        CinemaShaders.ring(pose, cam, feet.m_82520_(0, 0.05, 0), w * 0.9F, w * 1.25F + fade * 0.6F,
                                0xFFFFFF, m.rgb(), 0.8F * a);
                        CinemaShaders.glow(pose, cam, feet.m_82520_(0, h * 0.5, 0), w * 4.4F, 0xFFFFFF, m.rgb(),
                                0.35F * a);
                    }
                }
            }
        }

        // Impact flashes: a fast-fading pop where each shot ended its flight.
        Iterator<Burst> bit = BURSTS.iterator();
        while (bit.hasNext()) {
            Burst b = bit.next();
            float age = clock - b.startTick() + pt;
            // Expiry lives here rather than in the tick, so a burst is removed on the first frame
            // its fractional age passes its ticks.
            if (age > b.ticks()) { bit.remove(); continue; }
            float f = age / b.ticks();
            // Quadratic fall-off. Example with 9 ticks at age 3: f is 1/3, k is about 0.44, so the
            // glow alpha is about 0.4. Across the burst's life the glow grows from 0.5 to 1.6 size
            // and the ring from 0.2 to 1.1 size.
            float k = (1.0F - f) * (1.0F - f);
            CinemaShaders.glow(pose, cam, b.at(), b.size() * (0.5F + 1.1F * f), 0xFFFFFF, b.rgb(), 0.9F * k);
            float r = b.size() * (0.2F + 0.9F * f);
            // The ring is 0.16 size thick, with its inner edge floored at zero while the outer
            // radius is still small.
            CinemaShaders.ring(pose, cam, b.at(), Math.max(0.0F, r - b.size() * 0.16F), r, 0xFFFFFF,
                    b.rgb(), 0.8F * k);
        }
    }

    @SubscribeEvent
    public static void loggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Drops all per-session entity state, so ids from the old world cannot attach effects to
        // new entities. Leaving clock as it is does no harm, because only differences from stored
        // stamps are used.
        MARKS.clear();
        FLYING.clear();
        BURSTS.clear();
    }

}
