/*
 * Follows every ki projectile in the client level once per tick as a Blast record keyed by entity
 * id, refreshing its colour, size, position, beam direction and tip, ball trail ring and the
 * ground height under its head. Blasts not seen in a tick are dropped after their end point and
 * tint go into a small ring, and a far-away ball may leave a far impact where its path meets a
 * block. After weeding, tick rebuilds the list of beam clashes. The three render methods and the
 * two near-point queries only read this shared static state, so they show what the latest tick
 * left.
 */
package com.cysator.client.vfx;

import com.cysator.client.cinema.CinemaShaders;
import com.dragonminez.common.init.entities.ki.AbstractKiProjectile;
import com.dragonminez.common.init.entities.ki.KiDiskEntity;
import com.dragonminez.common.init.entities.ki.KiLaserEntity;
import com.dragonminez.common.init.entities.ki.KiWaveEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Client-side effects for ki projectiles: ball trails, glows, ground light under the head and the flare where
 * two opposing beams meet.
 */
@OnlyIn(Dist.CLIENT)
public final class VfxBlasts {

    /**
     * Shared, unseeded generator for particle jitter, counts and colour picks, so the same scene
     * scatters differently each time.
     */
    private static final Random RANDOM = new Random();

    /** One followed ki projectile. */
    private static final class Blast {
        /**
         * The entity id used as the map key; it also orders beam pairs in clashes and staggers the
         * ground trace between ticks.
         */
        final int id;
        /**
         * Null only until the first follow call, which is how follow tells a new blast from a
         * known one.
         */
        AbstractKiProjectile entity;

        /** Ring buffer of a ball's recent positions, x/y/z per point. */
        static final int TRAIL = 14;
        /**
         * Point i sits at trail[i*3 .. i*3+2]; head is the next slot to write, so the newest point
         * is at head-1.
         */
        final double[] trail = new double[TRAIL * 3];
        int head;
        /** How many trail points are filled. */
        int count;

        /**
         * Border colour unless it is white, else the main colour, with alpha bits masked off.
         */
        int tint = 0xffffff;
        /** Brighter core colour. */
        int hot = 0xffffff;
        /**
         * At least 0.2 once followed, since follow clamps the projectile size.
         */
        float size = 0.5F;
        float radius = 0.25F;
        /** Half-thickness used for the beam column. */
        float girth = 0.25F;
        boolean beam;
        boolean firing;
        /** Set once the blast has been launched; never cleared. */
        boolean flown;
        /** Current position, previous tick's position and, for a firing beam, its tip. */
        double x, y, z, ox, oy, oz, tx, ty, tz;
        /** Beam direction and length. */
        float dx, dy, dz, length;
        /** Height of the ground under the head and how close the head is to it (0..1). */
        double groundY;
        /**
         * 0 when the last downward trace found no block; stays as it was on ticks that skip the
         * trace.
         */
        float grounded;
        /**
         * Makes the launch sound play once per blast.
         */
        boolean whooshed;
        /**
         * Clock value of the last tick that saw this projectile; tick drops blasts whose value
         * differs.
         */
        long seen;
        /** Per-blast phase offset so effects don't pulse in step. */
        final float seed;

        Blast(int id) {
            this.id = id;
            // The fractional part of id * 0.754877, scaled to a phase in [0, 30) for non-negative
            // ids: id 1 gives about 22.65, id 2 gives about 15.29.
            this.seed = (id * 0.754877F % 1F) * 30F;
        }
    }

    /** Where two opposing firing beams meet. */
    private record Clash(double x, double y, double z, int tintA, int tintB, float size) {}

    /** Keyed by entity id. */
    private static final Map<Integer, Blast> BLASTS = new HashMap<>();
    /**
     * Rebuilt from scratch by every clashes call, so it only holds meetings found on the latest
     * tick.
     */
    private static final List<Clash> CLASHES = new ArrayList<>();

    /** Ring of recently ended blasts, so {@link #colourNear} can still find them for a short while. */
    private static final int ENDS = 24;
    /**
     * Parallel arrays: slot i in each describes the same ended blast, and END_TICK 0 marks a slot
     * that was never used.
     */
    private static final double[] END_X = new double[ENDS];
    private static final double[] END_Y = new double[ENDS];
    private static final double[] END_Z = new double[ENDS];
    private static final int[] END_TINT = new int[ENDS];
    private static final long[] END_TICK = new long[ENDS];
    /**
     * Next slot to overwrite, so a 25th end replaces the oldest.
     */
    private static int endCursor;

    /**
     * Counts only ticks that had both a level and a player; it is what seen, end ages, the
     * ground-trace split and the pulse phases compare against.
     */
    private static long clock;

    private VfxBlasts() {
    }

    public static void clear() {
        // Resets blasts, clashes and end slots; clock and endCursor keep their values, because a
        // zero END_TICK alone marks a slot as unused.
        BLASTS.clear();
        CLASHES.clear();
        Arrays.fill(END_TICK, 0L);
    }

    /** Squared distance from a point to a blast's head: the tip of a firing beam, else its position. */
    private static double reach(Blast b, double x, double y, double z) {
        // A firing beam's head is its tip; a beam that isn't firing, and every ball, uses the
        // stored position.
        boolean horizon = b.beam && b.firing;
        double dx = x - (horizon ? b.tx : b.x);
        double dy = y - (horizon ? b.ty : b.y);
        double dz = z - (horizon ? b.tz : b.z);
        return dx * dx + dy * dy + dz * dz;
    }

    /** The tint of the nearest live or recently ended blast within {@code within} of a point, else -1. */
    public static int colourNear(double x, double y, double z, double within) {
        // Starting at within squared admits only blasts strictly closer than within: with within
        // 3, a head 2 blocks away gives 4 < 9 and wins.
        double best = within * within;
        int tint = -1;
        for (Blast b : BLASTS.values()) {
            double d = reach(b, x, y, z);
            if (d < best) {
                best = d;
                tint = b.tint;
            }
        }
        // Blasts that ended within the last 14 ticks.
        for (int i = 0; i < ENDS; i++) {
            // An end counts while clock - END_TICK is at most 14, so an end recorded at clock 100
            // is found up to and including clock 114.
            if (END_TICK[i] == 0 || clock - END_TICK[i] > 14) {
                continue;
            }
            // End points already store the tip for firing beams, so this matches what reach
            // measures for live ones.
            double d = (END_X[i] - x) * (END_X[i] - x) + (END_Y[i] - y) * (END_Y[i] - y) + (END_Z[i] - z) * (END_Z[i] - z);
            if (d < best) {
                best = d;
                tint = END_TINT[i];
            }
        }
        return tint;
    }

    /**
     * Writes the heading (out[0..2]) and radius (out[3]) of the blast nearest a point within {@code within};
     * returns false if there is none.
     */
    static boolean aimNear(double x, double y, double z, double within, float[] out) {
        // Unlike colourNear, this measures to the stored position, never to a beam tip, and
        // ignores ended blasts.
        Blast best = null;
        double nearest = within * within;
        for (Blast b : BLASTS.values()) {
            double d = (b.x - x) * (b.x - x) + (b.y - y) * (b.y - y) + (b.z - z) * (b.z - z);
            if (d < nearest) {
                nearest = d;
                best = b;
            }
        }
        if (best == null) {
            return false;
        }
        // The heading stays zero when a ball barely moved and no owner can be found.
        double cx = 0;
        double cy = 0;
        double cz = 0;
        if (best.beam) {
            cx = best.dx;
            cy = best.dy;
            cz = best.dz;
        } else {
            // A ball heads the way it moved last tick.
            double tx = best.x - best.ox;
            double ty = best.y - best.oy;
            double tz = best.z - best.oz;
            double len = Math.sqrt(tx * tx + ty * ty + tz * tz);
            // Motion shorter than 0.05 blocks is too small to trust; otherwise it is normalised,
            // so (0.3, 0, 0.4) becomes (0.6, 0, 0.8).
            if (len > 0.05D) {
                cx = tx / len;
                cy = ty / len;
                cz = tz / len;
            } else if (best.entity != null) {
                // Not moving yet: use where its owner is looking.
                Entity shooter = best.entity.m_19749_();
                // When the direct owner reference is null, the owner UUID is looked up in the
                // client level instead.
                if (shooter == null && best.entity.getOwnerUUID() != null && Minecraft.m_91087_().f_91073_ != null) {
                    shooter = Minecraft.m_91087_().f_91073_.m_46003_(best.entity.getOwnerUUID());
                }
                if (shooter != null) {
                    Vec3 look = shooter.m_20154_();
                    cx = look.f_82479_;
                    cy = look.f_82480_;
                    cz = look.f_82481_;
                }
            }
        }
        // The caller's array must hold at least four floats.
        out[0] = (float) cx;
        out[1] = (float) cy;
        out[2] = (float) cz;
        out[3] = best.radius;
        return true;
    }

    /** How many blasts are currently followed. */
    public static int followed() {
        return BLASTS.size();
    }

    /** Once per client tick: follows every ki projectile and drops those no longer present. */
    static void tick(Minecraft mc) {
        ClientLevel level = mc.f_91073_;
        // Without a level or player nothing is followed and clock does not advance.
        if (level == null || mc.f_91074_ == null) {
            return;
        }
        clock++;
        // Visibility gates sound, particles and clashes only; tracking goes on, so the state is
        // current the moment effects are shown again.
        boolean shown = VfxOptions.blasts() && !VfxOptions.standDown();
        for (Entity entity : level.m_104735_()) {
            if (!(entity instanceof AbstractKiProjectile p)) {
                continue;
            }
            AbstractKiProjectile.KiType type = p.getKiType();
            // Shields, area attacks and explosions are not followed here.
            if (type == AbstractKiProjectile.KiType.SHIELD || type == AbstractKiProjectile.KiType.AREA
                    || type == AbstractKiProjectile.KiType.EXPLOSION) {
                continue;
            }
            // A Blast is created the first time an entity id is seen and reused on later ticks.
            Blast b = BLASTS.computeIfAbsent(p.m_19879_(), Blast::new);
            follow(mc, level, b, p, shown);
        }
        // Blasts not seen this tick are gone: remember where they ended, then drop them.
        Iterator<Blast> weed = BLASTS.values().iterator();
        while (weed.hasNext()) {
            Blast b = weed.next();
            if (b.seen != clock) {
                // Firing beams record their tip, matching the head that reach uses for live
                // blasts.
                END_X[endCursor] = b.beam && b.firing ? b.tx : b.x;
                END_Y[endCursor] = b.beam && b.firing ? b.ty : b.y;
                END_Z[endCursor] = b.beam && b.firing ? b.tz : b.z;
                END_TINT[endCursor] = b.tint;
                END_TICK[endCursor] = clock;
                endCursor = (endCursor + 1) % ENDS;
                // Runs before removal while the blast still holds its last two positions.
                farEnd(mc, level, b);
                weed.remove();
            }
        }
        // Runs after weeding, so beams that vanished this tick cannot form a clash.
        clashes(shown);
    }

    /**
     * A flown ball that vanished at least 33 blocks from the player: traces ahead along its last motion and
     * shows a far impact where it meets a block.
     */
    private static void farEnd(Minecraft mc, ClientLevel level, Blast b) {
        if (b.beam || !b.flown || mc.f_91074_ == null) {
            return;
        }
        // 1089 is 33 squared, so only balls at least 33 blocks from the player get a far impact.
        if (mc.f_91074_.m_20275_(b.x, b.y, b.z) < 1089.0D) {
            return;
        }
        double mx = b.x - b.ox;
        double my = b.y - b.oy;
        double mz = b.z - b.oz;
        double len = Math.sqrt(mx * mx + my * my + mz * mz);
        if (len < 0.05D) {
            return;
        }
        // The end point is ox + m * (1 + k), which is the last position plus ex along the motion:
        // len 0.5 and radius 0.25 give ex 1.75 and k 3.5, so the trace runs from ox to 1.75 blocks
        // past b.x.
        double ex = len * 2.0D + b.radius + 0.5D;
        double k = ex / len;
        Vec3 from = new Vec3(b.ox, b.oy, b.oz);
        // Block collision shapes only, with fluids ignored.
        BlockHitResult hit = level.m_45547_(new ClipContext(from,
                from.m_82520_(mx * (1.0D + k), my * (1.0D + k), mz * (1.0D + k)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mc.f_91074_));
        if (hit.m_6662_() != HitResult.Type.BLOCK) {
            return;
        }
        Vec3 at = hit.m_82450_();
        VfxImpacts.far(at.f_82479_, at.f_82480_, at.f_82481_, b.size * 1.5F, b.tint);
    }

    private static void follow(Minecraft mc, ClientLevel level, Blast b, AbstractKiProjectile p, boolean shown) {
        // Read before entity is set, since that assignment is what marks the blast as known.
        boolean fresh = b.entity == null;
        b.entity = p;
        b.seen = clock;
        int main = p.getColor() & 0xffffff;
        int border = p.getColorBorder() & 0xffffff;
        // Border 0xffffff with main 0x3366ff gives 0x3366ff; any other border wins outright.
        b.tint = border != 0xffffff ? border : (main != 0xffffff ? main : 0xffffff);
        b.hot = VfxAuras.mix(main, 0xffffff, 0.65F);
        b.size = Math.max(0.2F, p.getSize());
        boolean laser = p instanceof KiLaserEntity;
        b.beam = laser || p instanceof KiWaveEntity;
        b.firing = p.isFiring();
        // Radius and girth depend on the kind: for size 1, a laser gets 0.16 and 0.09, a wave 1.5
        // and 1.2, a disk 0.9, and other balls 0.5, or 2.0 when the render type is 7.
        if (laser) {
            b.radius = b.size * 0.16F;
            b.girth = b.size * 0.09F;
        } else if (b.beam) {
            b.radius = b.size * 1.5F;
            b.girth = b.size * 1.2F;
        } else if (p instanceof KiDiskEntity) {
            b.radius = b.size * 0.90F;
            b.girth = b.radius;
        } else {
            b.radius = b.size * (p.getKiRenderType() == 7 ? 2.0F : 0.5F);
            b.girth = b.radius;
        }
        // On first sight the old position equals the new one, so there is no false jump in
        // interpolation or step; after that it is last tick's position.
        b.ox = fresh ? p.m_20185_() : b.x;
        b.oy = fresh ? p.m_20186_() + (b.beam ? 0.0D : p.m_20206_() * 0.5D) : b.y;
        b.oz = fresh ? p.m_20189_() : b.z;
        b.x = p.m_20185_();
        // Balls are centred on their middle, beams start at their origin.
        b.y = p.m_20186_() + (b.beam ? 0.0D : p.m_20206_() * 0.5D);
        b.z = p.m_20189_();
        if (b.beam) {
            float yaw;
            float pitch;
            // Lasers take their fixed yaw and pitch, waves the entity rotation; either way the
            // direction below is a unit vector.
            if (p instanceof KiLaserEntity fired) {
                yaw = fired.getFixedYaw();
                pitch = fired.getFixedPitch();
                b.length = fired.getBeamLength();
            } else {
                yaw = p.m_146908_();
                pitch = p.m_146909_();
                b.length = ((KiWaveEntity) p).getBeamLength();
            }
            Vec3 look = Vec3.m_82498_(pitch, yaw);
            b.dx = (float) look.f_82479_;
            b.dy = (float) look.f_82480_;
            b.dz = (float) look.f_82481_;
            // A beam that isn't firing gets length 0, so its tip equals its origin; a firing one
            // is at least 0.1 long.
            b.length = b.firing ? Math.max(0.1F, b.length) : 0.0F;
            b.tx = b.x + b.dx * b.length;
            b.ty = b.y + b.dy * b.length;
            b.tz = b.z + b.dz * b.length;
        } else {
            // Writes the current point at head, advances head with wraparound, and lets count grow
            // to TRAIL at most.
            b.trail[b.head * 3] = b.x;
            b.trail[b.head * 3 + 1] = b.y;
            b.trail[b.head * 3 + 2] = b.z;
            b.head = (b.head + 1) % Blast.TRAIL;
            b.count = Math.min(Blast.TRAIL, b.count + 1);
        }
        // For a beam that isn't firing the tip equals the origin, since its length is 0.
        double px = b.beam ? b.tx : b.x;
        double py = b.beam ? b.ty : b.y;
        double pz = b.beam ? b.tz : b.z;
        // Every other tick, trace down from the head to find the ground beneath it.
        double floor = Double.NaN;
        // (clock + id) % 2 puts about half the blasts on each tick; on skipped ticks groundY and
        // grounded keep their last values.
        if ((clock + b.id) % 2L == 0L) {
            Vec3 from = new Vec3(px, py, pz);
            // grounded = 1 - height / reach: with radius 0.25, reach is 5.5, and a head 2.75
            // blocks above the floor gives 0.5.
            double reach = 5.0D + b.radius * 2.0D;
            BlockHitResult hit = level.m_45547_(new ClipContext(from,
                    from.m_82520_(0.0D, -reach, 0.0D), ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, p));
            if (hit.m_6662_() == HitResult.Type.BLOCK) {
                b.groundY = floor = hit.m_82450_().f_82480_;
                // Stronger the closer the head is to the ground.
                b.grounded = (float) Math.max(0.0D, 1.0D - (py - floor) / reach);
            } else {
                b.grounded = 0.0F;
            }
        }
        // Distance moved since last tick; 0 on the first tick a blast is seen.
        double step = Math.sqrt((b.x - b.ox) * (b.x - b.ox) + (b.y - b.oy) * (b.y - b.oy) + (b.z - b.oz) * (b.z - b.oz));
        // A beam counts as launched while firing, a ball once it moves over 0.35 blocks in one
        // tick.
        boolean off = b.beam ? b.firing : step > 0.35D;
        // Sticky, and set even while effects are hidden, because farEnd relies on it.
        b.flown |= off;
        if (!shown) {
            return;
        }
        if (off && !b.whooshed) {
            b.whooshed = true;
            // Volume is 0.3 + 0.4 * radius capped at 1, and ball pitch drops as radius grows:
            // radius 0.5 gives volume 0.5 and pitch 1.1, while beams always use 0.8.
            VfxSound.play(VfxSound.BLAST_WHOOSH, b.x, b.y, b.z, Math.min(1.0F, 0.3F + b.radius * 0.4F),
                    b.beam ? 0.8F : 1.25F - Math.min(0.5F, b.radius * 0.3F));
        }
        // Particles only within 48 blocks and while the particle budget has room.
        float near = VfxDraw.distanceSq(px, py, pz) < 48.0D * 48.0D ? Math.min(1.0F, VfxParticles.room() * 2.0F) : 0.0F;
        if (near <= 0.0F) {
            return;
        }
        // A ball moving over 0.2 blocks a tick sheds one particle with chance 0.75 * near,
        // scattered around half its radius, using the hot colour one time in three.
        if (!b.beam && step > 0.2D && RANDOM.nextFloat() < 0.75F * near) {
            VfxParticles.add(3, b.x + RANDOM.nextGaussian() * b.radius * 0.5D,
                    b.y + RANDOM.nextGaussian() * b.radius * 0.5D,
                    b.z + RANDOM.nextGaussian() * b.radius * 0.5D,
                    (float) RANDOM.nextGaussian() * 0.012F, 0.01F + RANDOM.nextFloat() * 0.02F,
                    (float) RANDOM.nextGaussian() * 0.012F, 12 + RANDOM.nextInt(10),
                    0.05F + b.radius * 0.10F, 0.010F, RANDOM.nextInt(3) == 0 ? b.hot : b.tint, 0.85F, 0.0F, 0.94F);
        } else if (b.beam && b.firing) {
            // Either two sparks, with chance near, or none.
            int sparks = RANDOM.nextFloat() < near ? 2 : 0;
            for (int i = sparks; i > 0; i--) {
                // Sparks fly back along the beam from its tip.
                float back = 0.12F + RANDOM.nextFloat() * 0.25F;
                VfxParticles.add(2, b.tx, b.ty, b.tz,
                        -b.dx * back + (float) RANDOM.nextGaussian() * 0.16F,
                        -b.dy * back + (float) RANDOM.nextGaussian() * 0.16F,
                        -b.dz * back + (float) RANDOM.nextGaussian() * 0.16F, 6 + RANDOM.nextInt(6),
                        0.03F + Math.min(0.05F, b.radius * 0.02F), 0.015F,
                        RANDOM.nextBoolean() ? b.hot : b.tint, 0.9F, 0.006F, 0.93F);
            }
        }
    }

    /** Finds pairs of firing beams pointed roughly against each other whose tips meet, and sparks there. */
    private static void clashes(boolean shown) {
        // Cleared even when hidden, so the renders never draw stale clashes.
        CLASHES.clear();
        if (!shown) {
            return;
        }
        if (BLASTS.size() < 2) {
            return;
        }
        for (Blast a : BLASTS.values()) {
            if (!a.beam || !a.firing) {
                continue;
            }
            for (Blast b : BLASTS.values()) {
                // Requiring b.id > a.id tests each pair once and never pairs a beam with itself.
                if (b.id <= a.id || !b.beam || !b.firing) {
                    continue;
                }
                // Only beams facing each other.
                if (a.dx * b.dx + a.dy * b.dy + a.dz * b.dz > -0.50F) {
                    continue;
                }
                double gap = Math.sqrt((a.tx - b.tx) * (a.tx - b.tx) + (a.ty - b.ty) * (a.ty - b.ty) + (a.tz - b.tz) * (a.tz - b.tz));
                float size = Math.max(a.radius, b.radius);
                // The allowed gap grows with the larger radius: radii 0.3 and 1.5 allow 2.5 + 2.25
                // = 4.75 blocks between tips.
                if (gap > 2.5D + size * 1.5D) {
                    continue;
                }
                double x = (a.tx + b.tx) * 0.5D;
                double y = (a.ty + b.ty) * 0.5D;
                double z = (a.tz + b.tz) * 0.5D;
                CLASHES.add(new Clash(x, y, z, a.tint, b.tint, size));
                float room = Math.min(1.0F, VfxParticles.room() * 2.0F);
                // Math.round(4 * room) gives between 0 and 4 sparks.
                for (int i = Math.round(4.0F * room); i > 0; i--) {
                    float speed = 0.25F + RANDOM.nextFloat() * 0.45F;
                    VfxParticles.add(2, x, y, z, (float) RANDOM.nextGaussian() * speed,
                            (float) RANDOM.nextGaussian() * speed, (float) RANDOM.nextGaussian() * speed,
                            7 + RANDOM.nextInt(8), 0.04F + Math.min(0.06F, size * 0.02F),
                            0.015F, RANDOM.nextInt(3) == 0 ? 0xffffff : (RANDOM.nextBoolean() ? a.tint : b.tint),
                            0.95F, 0.012F, 0.94F);
                }
            }
        }
    }

    private static void rgb(ShaderInstance shader, String name, int rgb) {
        // Unpacks 0xRRGGBB into a vec3 of 0..1, so 0xff8000 becomes (1, about 0.502, 0).
        shader.m_173356_(name).m_5889_((rgb >> 16 & 0xff) / 255.0F, (rgb >> 8 & 0xff) / 255.0F, (rgb & 0xff) / 255.0F);
    }

    /** Light cast on the ground under blast heads, at most ten, within 64 blocks. */
    static void renderGround() {
        // Only the blasts option is checked here, not standDown as in tick.
        if (BLASTS.isEmpty() || !VfxOptions.blasts()) {
            return;
        }
        float partial = VfxDraw.partial();
        ShaderInstance shader = VfxShaders.ground;
        int given = 0;
        for (Blast b : BLASTS.values()) {
            // At most ten lights are drawn, taken in the map's iteration order.
            if (b.grounded < 0.08F || given >= 10) {
                continue;
            }
            boolean head = b.beam && b.firing;
            // A beam that isn't firing has no head to light the ground.
            if (b.beam && !b.firing) {
                continue;
            }
            // A firing beam lights under its tip; a ball interpolates x and z between last and
            // current tick, while y comes from the traced ground.
            double x = head ? b.tx : b.ox + (b.x - b.ox) * partial;
            double z = head ? b.tz : b.oz + (b.z - b.oz) * partial;
            if (VfxDraw.distanceSq(x, b.groundY, z) > 64.0D * 64.0D) {
                continue;
            }
            given++;
            rgb(shader, "Color", b.tint);
            rgb(shader, "Core", b.hot);
            // The glow swings between 0.35 and 0.75 of grounded as the sine runs from -1 to 1.
            shader.m_173356_("Glow").m_5985_(b.grounded * (0.55F + 0.20F * (float) Math.sin(clock * 0.9 + b.seed)));
            // All other ground-shader features are switched off for blast light, with only a fixed
            // cover of 0.35.
            shader.m_173356_("Ring").m_7971_(0.0F, 0.0F);
            shader.m_173356_("Pulse").m_5985_(0.0F);
            shader.m_173356_("Crack").m_5985_(0.0F);
            shader.m_173356_("Swirl").m_5985_(0.0F);
            shader.m_173356_("Scorch").m_5985_(0.0F);
            shader.m_173356_("Cover").m_5985_(0.35F);
            shader.m_173356_("Seed").m_5985_(b.seed);
            // The light disc sits 0.03 above the hit point and spans 1.8 + 3.4 * radius, for
            // example 3.5 at radius 0.5.
            VfxDraw.ground(shader, x, b.groundY + 0.03D, z, 1.8F + b.radius * 3.4F, CinemaShaders.Blend.PREMULTIPLIED);
        }
    }

    /** Ball trails, then glows for blasts and clashes. */
    static void render() {
        if (BLASTS.isEmpty() || !VfxOptions.blasts()) {
            return;
        }
        float partial = VfxDraw.partial();
        float time = clock + partial;
        ShaderInstance shader = VfxShaders.light;

        VfxDraw.batch();
        for (Blast b : BLASTS.values()) {
            // Beams have no trail, and a ball needs two points to form a segment.
            if (b.beam || b.count < 2) {
                continue;
            }
            // The trail starts from the ball's interpolated position rather than a stored point.
            double ax = b.ox + (b.x - b.ox) * partial;
            double ay = b.oy + (b.y - b.oy) * partial;
            double az = b.oz + (b.z - b.oz) * partial;
            float width = b.radius * 0.85F;
            int links = b.count - 1;
            for (int i = 0; i < links; i++) {
                // head-1 holds this tick's point, already covered by the interpolated start, so
                // the walk begins at head-2; the double modulo keeps the index non-negative, so
                // head 0 and i 0 give slot 12, offset 36.
                int at = ((b.head - 2 - i) % Blast.TRAIL + Blast.TRAIL) % Blast.TRAIL * 3;
                double bx = b.trail[at];
                double by = b.trail[at + 1];
                double bz = b.trail[at + 2];
                // Narrows towards the tail.
                float t0 = (float) i / links;
                float t1 = (float) (i + 1) / links;
                VfxDraw.strip(ax, ay, az, bx, by, bz, width * (1.0F - 0.60F * t0), width * (1.0F - 0.60F * t1),
                        t0, t1, b.tint, 0.85F, 0.85F);
                ax = bx;
                ay = by;
                az = bz;
            }
        }
        // Trail pass uniforms, set before its flush.
        shader.m_173356_("Mode").m_5985_(1.0F);
        shader.m_173356_("Hot").m_5889_(1.0F, 1.0F, 1.0F);
        shader.m_173356_("Seed").m_5985_(0.0F);
        VfxDraw.flush(shader, CinemaShaders.Blend.ADD);

        VfxDraw.batch();
        for (Blast b : BLASTS.values()) {
            // Pulses between 0.8 and 1.0, out of step between blasts through the seed.
            float pulse = 0.9F + 0.1F * (float) Math.sin(time * 1.3 + b.seed);
            if (b.beam) {
                // A waiting beam glows at its origin; a firing one glows larger and brighter at
                // its tip.
                if (!b.firing) {
                    VfxDraw.glow(b.x, b.y, b.z, b.radius * 2.0F * pulse, b.tint, 0.55F);
                } else {
                    VfxDraw.glow(b.tx, b.ty, b.tz, b.radius * 2.6F * pulse, b.tint, 0.80F);
                }
            } else {
                double x = b.ox + (b.x - b.ox) * partial;
                double y = b.oy + (b.y - b.oy) * partial;
                double z = b.oz + (b.z - b.oz) * partial;
                VfxDraw.glow(x, y, z, b.radius * 3.4F * pulse, b.tint, 0.70F);
            }
        }
        for (Clash c : CLASHES) {
            // Ranges between 0.45 and 1.15 from the two sines.
            float boil = 0.80F + 0.20F * (float) Math.sin(time * 2.9) + 0.15F * (float) Math.sin(time * 7.1);
            VfxDraw.glow(c.x(), c.y(), c.z(), (2.6F + c.size() * 2.4F) * boil,
                    VfxAuras.mix(c.tintA(), c.tintB(), 0.5F), 1.0F);
        }

        shader.m_173356_("Mode").m_5985_(0.0F);
        shader.m_173356_("Hot").m_5889_(0.0F, 0.0F, 0.0F);
        shader.m_173356_("Seed").m_5985_(time * 0.37F);
        VfxDraw.flush(shader, CinemaShaders.Blend.ADD);
        // Puts Hot back to white after this pass set it to black.
        shader.m_173356_("Hot").m_5889_(1.0F, 1.0F, 1.0F);
    }

    /** In first person, fades effects that are within five blocks of the camera. */
    private static float gentle(boolean firstPerson, double x, double y, double z) {
        if (!firstPerson) {
            // Outside first person nothing is faded.
            return 1;
        }
        double distance = Math.sqrt(VfxDraw.distanceSq(x, y, z));
        // Rises from 0.3 at the camera to 1 at five blocks: 2.5 blocks gives 0.65.
        return (float) Math.min(1.0D, 0.30D + 0.70D * distance / 5.0D);
    }

    /** Cores, muzzle flares, clash flashes and beam columns drawn over the scene. */
    static void renderOver(Minecraft mc) {
        if (BLASTS.isEmpty() || !VfxOptions.blasts()) {
            return;
        }
        float partial = VfxDraw.partial();
        float time = clock + partial;
        boolean firstPerson = mc.f_91066_.m_92176_().m_90612_();
        ShaderInstance shader = VfxShaders.light;

        VfxDraw.batch();
        for (Blast b : BLASTS.values()) {
            float pulse = 0.92F + 0.08F * (float) Math.sin(time * 1.7 + b.seed);
            if (b.beam) {
                double x = b.firing ? b.tx : b.x;
                double y = b.firing ? b.ty : b.y;
                double z = b.firing ? b.tz : b.z;
                // Beam cores sit at the tip while firing, else at the origin.
                VfxDraw.glow(x, y, z, b.radius * 1.5F * pulse, b.tint, (b.firing ? 0.9F : 0.6F) * gentle(firstPerson, x, y, z));
                continue;
            }
            double x = b.ox + (b.x - b.ox) * partial;
            double y = b.oy + (b.y - b.oy) * partial;
            double z = b.oz + (b.z - b.oz) * partial;
            VfxDraw.glow(x, y, z, b.radius * 1.5F * pulse, b.tint, 0.85F * gentle(firstPerson, x, y, z));
        }
        for (Clash c : CLASHES) {
            float boil = 0.80F + 0.20F * (float) Math.sin(time * 2.9) + 0.15F * (float) Math.sin(time * 7.1);
            // (2 - boil) swells the white core as the outer clash glow shrinks: boil 0.45 gives a
            // factor of 1.55.
            VfxDraw.glow(c.x(), c.y(), c.z(), (1.2F + c.size() * 1.2F) * (2.0F - boil), 0xffffff, 0.90F);
        }
        shader.m_173356_("Mode").m_5985_(0.0F);
        shader.m_173356_("Hot").m_5889_(1.0F, 1.0F, 1.0F);
        shader.m_173356_("Seed").m_5985_(time * 0.37F);
        VfxDraw.flush(shader, CinemaShaders.Blend.ADD);

        // Flares at the muzzle of firing beams and at clashes.
        VfxDraw.batch();
        for (Blast b : BLASTS.values()) {
            if (b.beam && b.firing) {
                // Muzzle flares sit at the beam origin, faded near the camera in first person.
                VfxDraw.glow(b.x, b.y, b.z, b.radius * 3.0F, b.tint, 0.95F * gentle(firstPerson, b.x, b.y, b.z));
            }
        }
        for (Clash c : CLASHES) {
            VfxDraw.glow(c.x(), c.y(), c.z(), 4.0F + c.size() * 3.4F, VfxAuras.mix(c.tintA(), c.tintB(), 0.5F), 1.0F);
        }
        // Flare pass uniforms, with the seed following time.
        shader.m_173356_("Mode").m_5985_(3.0F);
        shader.m_173356_("Seed").m_5985_(time);
        VfxDraw.flush(shader, CinemaShaders.Blend.ADD);

        for (Blast b : BLASTS.values()) {
            // Only firing beams long enough to draw a column.
            if (!b.beam || !b.firing || b.length < 0.5F) {
                continue;
            }
            // Each beam gets its own batch and flush, because Length, Seed and Hot differ per
            // beam.
            float half = b.girth * 1.25F;
            float strength = 0.75F * gentle(firstPerson, b.x, b.y, b.z);
            VfxDraw.batch();
            VfxDraw.strip(b.x, b.y, b.z, b.tx, b.ty, b.tz, half, half, 0.0F, 1.0F, b.tint, strength, 0.75F);
            shader.m_173356_("Mode").m_5985_(5.0F);
            // Column length over half-width, with the half-width floored at 0.05: length 20 and
            // half 0.5 give 40.
            shader.m_173356_("Length").m_5985_(b.length / Math.max(0.05F, half));
            shader.m_173356_("Seed").m_5985_(b.seed);
            rgb(shader, "Hot", b.hot);
            VfxDraw.flush(shader, CinemaShaders.Blend.ADD);
        }
        // Restores Hot to white after the per-beam core colours.
        shader.m_173356_("Hot").m_5889_(1.0F, 1.0F, 1.0F);
    }

}
