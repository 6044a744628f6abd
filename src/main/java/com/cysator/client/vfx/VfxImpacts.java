/*
 * Keeps a short-lived, capped list of client-side impact records (explosions, hits, blows, blocks
 * and muzzle flashes) and draws them each frame. The public entry points check the options and
 * that a level is loaded, create a record through make and spawn particles and sounds at once;
 * each one turns any RuntimeException into a false return. tick ages every record by one and drops
 * it once its lifetime ends, while renderGround and render read age plus the partial tick and draw
 * fire volumes, scorch, glows, cards and rings. The static vectors CENTRE, UP, EAST and the AIM
 * array are scratch storage shared by these calls, so they assume everything runs on one thread.
 */
package com.cysator.client.vfx;

import com.cysator.client.cinema.CinemaShaders;
import com.cysator.client.space.SpaceNoise;
import com.dragonminez.common.init.MainParticles;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.joml.Vector3f;

/**
 * Explosions, hits, blows, struck blocks and muzzle flashes: fire volumes and flame columns,
 * ground scorch, debris, dust, smoke, sparks, glows and rings.
 */
@OnlyIn(Dist.CLIENT)
public final class VfxImpacts {

    private VfxImpacts() {}

    /**
     * One shared generator drives every random offset, speed, lifetime and seed in this class.
     */
    private static final Random RANDOM = new Random();

    /**
     * Kind codes stored in Impact.kind; render, tick and the lookups branch on them.
     */
    private static final int EXPLOSION = 0;
    private static final int HIT = 1;
    private static final int BLOW = 2;
    private static final int BLOCK = 3;
    private static final int MUZZLE = 4;

    /**
     * Scratch vectors filled by VfxDraw.toView and dirToView in render and reused for each impact,
     * so their values only hold within one loop pass.
     */
    private static final Vector3f CENTRE = new Vector3f();
    private static final Vector3f UP = new Vector3f();
    private static final Vector3f EAST = new Vector3f();

    /**
     * One live effect; age grows by one per tick and is compared against life, except ground
     * explosions, which tick keeps until SCORCH_TICKS.
     */
    private static final class Impact {
        int kind;
        double x, y, z;
        int tint;
        /**
         * A pale version of tint, 78% of the way to white, used for cores and some sparks.
         */
        int hot;
        float size;
        float age;
        float life;
        /**
         * Random value in [0, 50) passed to shaders as "Seed" so that two blasts do not look
         * alike.
         */
        float seed;
        boolean ground;
        double groundY;
        /**
         * Lighting factor from 0.3 in darkness to 0.85 in full light, set once in explode and sent
         * to shaders as "Cover".
         */
        float cover;
        /**
         * Unit-ish direction copied from AIM once a nearby shot is found; aimed guards against
         * aiming twice.
         */
        float aimX, aimY, aimZ;
        boolean aimed;
    }

    /**
     * Insertion-ordered, so index 0 is always the oldest record; make drops it first when MAX is
     * reached.
     */
    private static final List<Impact> IMPACTS = new ArrayList<>();
    private static final int MAX = 40;

    /**
     * taken counts records made by the counted entry points; muzzle and snap add through make and
     * then subtract one to stay out of it.
     */
    private static int taken;
    private static int muzzles;

    public static void clear() {
        IMPACTS.clear();
    }

    public static int taken() {
        return taken;
    }

    /**
     * Shared gate: impacts enabled, not told to stand down, and the ClientLevel field non-null,
     * which explode relies on when it reads light and ray-casts.
     */
    private static boolean ours() {
        return VfxOptions.impacts() && !VfxOptions.standDown()
                && Minecraft.m_91087_().f_91073_ != null;
    }

    /**
     * Builds and registers a record; when 40 are live the oldest is removed first, so a burst of
     * new effects can end older ones early.
     */
    private static Impact make(int kind, double x, double y, double z, int tint, float size, float life) {
        Impact impact = new Impact();
        impact.kind = kind;
        impact.x = x;
        impact.y = y;
        impact.z = z;
        impact.tint = tint;
        impact.hot = VfxAuras.mix(tint, 0xFFFFFF, 0.78F);
        impact.size = size;
        impact.life = life;
        impact.seed = RANDOM.nextFloat() * 50.0F;
        if (IMPACTS.size() >= MAX) {
            IMPACTS.remove(0);
        }
        IMPACTS.add(impact);
        // Counted here for every kind; callers that must not count undo it right after.
        taken++;
        return impact;
    }

    /**
     * Routes a particle the client level is about to add to the entry point that replaces it; true
     * means it was taken here and the level adds nothing. DragonMineZ' ki particles carry their size
     * or colour in the velocity arguments, as the server sends them.
     */
    public static boolean particle(ParticleOptions options, double x, double y, double z, double vx, double vy, double vz) {
        ParticleType<?> type = options.m_6012_();
        if (type == MainParticles.KI_EXPLOSION.get()) return explosion(x, y, z, (float) vy);
        if (type == MainParticles.KI_SPLASH_WAVE.get()) return hit(x, y, z, (int) vy, (float) vz);
        if (type == MainParticles.PUNCH_PARTICLE.get()) return blow(x, y, z, (float) vx, (float) vy, (float) vz);
        if (type == MainParticles.GUARD_BLOCK.get()) return block(x, y, z, (float) vx, (float) vy, (float) vz);
        if (type == MainParticles.KI_SPLASH.get()) return muzzle(x, y, z, (float) vx, (float) vy, (float) vz);
        if (type == MainParticles.DUST.get()) return dust(x, y, z, vx, vy, vz);
        if (type == MainParticles.ROCK.get()) return rock(x, y, z, vx, vy, vz);
        if (type == MainParticles.AURA.get() || type == MainParticles.DIVINE.get()) {
            return VfxAuras.auraSprite(x, y, z, vx, vy, vz, type == MainParticles.DIVINE.get());
        }
        if (type == ParticleTypes.f_123812_ || type == ParticleTypes.f_123813_) return vanilla(x, y, z, type == ParticleTypes.f_123812_);
        return false;
    }

    /** A blast of the given size where it landed: fire, dust, smoke, sparks and sound. */
    public static boolean explosion(double x, double y, double z, float size) {
        try {
            // Passing -1 makes explode look the colour up from nearby blasts, with the orange
            // fallback when none is found.
            return ours() && explode(x, y, z, size, -1);
        } catch (RuntimeException failed) {
            return false;
        }
    }

    /** A struck target: a flash in its own colour and a spray of sparks. */
    public static boolean hit(double x, double y, double z, int rgb, float size) {
        try {
            return ours() && strike(x, y, z, rgb, size);
        } catch (RuntimeException failed) {
            return false;
        }
    }

    /** A landed blow: a short flash and a few sparks. */
    public static boolean blow(double x, double y, double z, float r, float g, float b) {
        try {
            if (!ours()) {
                return false;
            }
            // Blows use a fixed size of 1 and a 7-tick life; the same packed colour tints flash
            // and sparks.
            make(BLOW, x, y, z, pack(r, g, b), 1.0F, 7.0F);
            sparks(x, y, z, pack(r, g, b), 4, 0.22F);
            return true;
        } catch (RuntimeException failed) {
            return false;
        }
    }

    /** A blocked attack: a pale flash and sparks. */
    public static boolean block(double x, double y, double z, float r, float g, float b) {
        try {
            if (!ours()) {
                return false;
            }
            // Halfway between the given colour and a pale blue, so blocked attacks read lighter
            // than blows; sparks use a fixed near-white.
            int tint = VfxAuras.mix(pack(r, g, b), 0xBFE4FF, 0.5F);
            make(BLOCK, x, y, z, tint, 1.0F, 8.0F);
            sparks(x, y, z, 0xDDF0FF, 5, 0.2F);
            return true;
        } catch (RuntimeException failed) {
            return false;
        }
    }

    /**
     * A vanilla explosion: swallowed if one of ours went off nearby just now, otherwise replaced
     * by our own burst when a known blast colour is near. Great explosions get a larger burst.
     */
    public static boolean vanilla(double x, double y, double z, boolean great) {
        try {
            if (!ours()) {
                return false;
            }
            for (Impact other : IMPACTS) {
                // Swallow radius grows with the earlier blast: size 2 gives 2 * 1.5 + 4.5 = 7.5
                // blocks, compared squared against 56.25 to avoid a square root.
                double reach = other.size * 1.5 + 4.5;
                if (other.kind == EXPLOSION && other.age < 14.0F
                        && ((other.x - x) * (other.x - x) + (other.y - y) * (other.y - y) + (other.z - z) * (other.z - z)) < reach * reach) {
                    return true;
                }
            }
            int tint = VfxBlasts.colourNear(x, y, z, 5.0);
            // With no known blast colour within 5 blocks this returns false and the vanilla effect
            // is left alone. Size works out to 2.4 * 1.8 = 4.32 for great explosions and 1.2 * 1.8
            // = 2.16 otherwise.
            return tint >= 0 && explode(x, y, z, (great ? 2.4F : 1.2F) * 1.8F, tint);
        } catch (RuntimeException failed) {
            return false;
        }
    }

    /**
     * A muzzle flash: a glow and rings aimed along a nearby shot. It does not count towards
     * {@link #taken()}; beyond 96 blocks it is accepted but not drawn.
     */
    public static boolean muzzle(double x, double y, double z, float r, float g, float b) {
        try {
            // Gated on the blasts option rather than impacts, so flashes still show when impact
            // effects are off.
            if (!VfxOptions.blasts() || VfxOptions.standDown() || Minecraft.m_91087_().f_91073_ == null) {
                return false;
            }
            if (VfxDraw.distanceSq(x, y, z) > 96 * 96) {
                return true;
            }
            int tint = pack(r, g, b);
            Impact impact = make(MUZZLE, x, y, z, tint, 1.0F, 10.0F);
            // Undo make's count; muzzle flashes are tallied in muzzles instead.
            taken--;
            muzzles++;
            // A shot not yet known here is retried by tick during the flash's first three ticks.
            aim(impact);
            return true;
        } catch (RuntimeException failed) {
            return false;
        }
    }

    /**
     * Scratch output filled by VfxBlasts.aimNear: the first three entries are read as the aim
     * direction and the fourth scales the flash size.
     */
    private static final float[] AIM = new float[4];

    /** Points the muzzle along a nearby shot and throws sparks that way. */
    private static void aim(Impact impact) {
        if (impact.aimed || !VfxBlasts.aimNear(impact.x, impact.y, impact.z, 3.5, AIM)) {
            return;
        }
        // Size maps the fourth value into [0.7, 2.0]: 0.5 gives 0.6 + 0.7 = 1.3, while 0 gives
        // 0.6, raised to 0.7.
        impact.size = Math.max(0.7F, Math.min(2.0F, 0.6F + AIM[3] * 1.4F));
        // A direction with squared length under 0.5 is too weak to aim by; the flash keeps its new
        // size but stays unaimed, so tick may try again.
        if (AIM[0] * AIM[0] + AIM[1] * AIM[1] + AIM[2] * AIM[2] < 0.5F) {
            return;
        }
        impact.aimed = true;
        impact.aimX = AIM[0];
        impact.aimY = AIM[1];
        impact.aimZ = AIM[2];
        if (VfxDraw.distanceSq(impact.x, impact.y, impact.z) < 40 * 40) {
            // Sparks scale with free particle room: at a room value of 0.25 this gives round(6 *
            // 0.5) = 3, and 0.5 or more gives the full 6.
            int many = Math.round(6 * Math.min(1.0F, VfxParticles.room() * 2.0F));
            for (int i = many; i > 0; i--) {
                float speed = 0.18F + RANDOM.nextFloat() * 0.3F;
                int made = VfxParticles.add(2,
                        impact.x, impact.y, impact.z,
                        AIM[0] * speed + (float) RANDOM.nextGaussian() * 0.07F,
                        AIM[1] * speed + (float) RANDOM.nextGaussian() * 0.07F,
                        AIM[2] * speed + (float) RANDOM.nextGaussian() * 0.07F,
                        6 + RANDOM.nextInt(5), 0.03F, 0.012F,
                        RANDOM.nextBoolean() ? impact.hot : impact.tint,
                        0.90F, 0.004F, 0.9F);
                // Bends each spark's path using the handle VfxParticles.add returned.
                VfxParticles.curve(made, 0.0F, 1.6F);
            }
        }
    }

    /** How many muzzle flashes have been made. */
    public static int muzzles() {
        return muzzles;
    }

    /** True if an earlier blast is still smouldering close enough to reach this point. */
    public static boolean burnsAt(double x, double y, double z) {
        if (IMPACTS.isEmpty() || !ours()) {
            return false;
        }
        // Walks from newest to oldest, so recent blasts, the likeliest match, are checked first.
        for (int i = IMPACTS.size() - 1; i >= 0; i--) {
            Impact other = IMPACTS.get(i);
            // Reach is size * 1.5 + 3, smaller than vanilla's swallow radius, and only blasts
            // under 60 ticks old count.
            double reach = other.size * 1.5 + 3.0;
            if (other.kind == EXPLOSION && other.age < 60.0F && ((other.x - x) * (other.x - x) + (other.y - y) * (other.y - y)
                    + (other.z - z) * (other.z - z)) < reach * reach) {
                return true;
            }
        }
        return false;
    }

    /** True while an aura throws its own dust; ground dust and rock chips then stand down. */
    private static boolean auraDust;

    /**
     * Set from outside; while true, dust and rock return false without spawning anything.
     */
    public static void auraDust(boolean thrown) {
        auraDust = thrown;
    }

    /** The ground's dust colour at a point, lit by the light there and darkened by the given amount. */
    private static int groundTone(ClientLevel level, double x, double y, double z, float darker) {
        BlockPos at = BlockPos.m_274561_(x, y + 0.5, z);
        // Light level is the larger of sky light, scaled by the level's m_104805_ factor, and
        // block light capped at 0.8, both first divided by 15.
        float ambient = Math.max(level.m_45517_(LightLayer.SKY, at) / 15.0F * level.m_104805_(1.0F),
                level.m_45517_(LightLayer.BLOCK, at) / 15.0F * 0.8F);
        // Colour is sampled from the block 0.4 below the point, then mixed toward black by darker
        // (0 keeps it, 1 gives black).
        return VfxAuras.mix(VfxAuras.dustOf(level, BlockPos.m_274561_(x, y - 0.4, z), ambient), 0, darker);
    }

    /** Dust kicked up at a point, tinted by the ground beneath it. */
    public static boolean dust(double x, double y, double z, double vx, double vy, double vz) {
        try {
            ClientLevel level = Minecraft.m_91087_().f_91073_;
            if (auraDust || !ours() || level == null) {
                return false;
            }
            // Beyond 56 blocks nothing spawns, yet the call still reports success.
            if (VfxDraw.distanceSq(x, y, z) < 56 * 56) {
                VfxParticles.add(0, x, y + 0.05, z,
                        (float) vx * 2.0F + (float) RANDOM.nextGaussian() * 0.02F,
                        0.008F + RANDOM.nextFloat() * 0.02F,
                        (float) vz * 2.0F + (float) RANDOM.nextGaussian() * 0.02F,
                        20 + RANDOM.nextInt(14), 0.12F + RANDOM.nextFloat() * 0.06F,
                        0.36F + RANDOM.nextFloat() * 0.22F,
                        groundTone(level, x, y, z, 0.0F), 0.36F, -0.0006F, 0.9F);
            }
            // True means handled, so callers treat a skipped far-away puff as shown.
            return true;
        } catch (RuntimeException failed) {
            return false;
        }
    }

    /** Rock chips and sometimes a puff of dust where the ground was struck. */
    public static boolean rock(double x, double y, double z, double vx, double vy, double vz) {
        try {
            ClientLevel level = Minecraft.m_91087_().f_91073_;
            if (auraDust || !ours() || level == null) {
                return false;
            }
            if (VfxDraw.distanceSq(x, y, z) < 56 * 56) {
                int tone = groundTone(level, x, y, z, 0.3F);
                int chip = VfxParticles.add(1, x, y + 0.05, z,
                        (float) vx * 3.0F + (float) RANDOM.nextGaussian() * 0.05F,
                        0.14F + RANDOM.nextFloat() * 0.2F,
                        (float) vz * 3.0F + (float) RANDOM.nextGaussian() * 0.05F,
                        30 + RANDOM.nextInt(24), 0.05F + RANDOM.nextFloat() * 0.06F, 0.045F,
                        tone, 1.0F, 0.04F, 0.985F);
                // Keeps the chip from falling below the height it was thrown from.
                VfxParticles.floor(chip, y);
                // A dust puff follows about one strike in three.
                if (RANDOM.nextInt(3) == 0) {
                    VfxParticles.add(0, x, y + 0.08, z,
                            (float) RANDOM.nextGaussian() * 0.03F,
                            0.012F + RANDOM.nextFloat() * 0.025F,
                            (float) RANDOM.nextGaussian() * 0.03F,
                            22 + RANDOM.nextInt(14), 0.15F, 0.45F + RANDOM.nextFloat() * 0.25F,
                            VfxAuras.mix(tone, 0xB8AE9C, 0.25F), 0.34F, -0.0006F, 0.9F);
                }
            }
            return true;
        } catch (RuntimeException failed) {
            return false;
        }
    }

    /** A block-style flash at a point that does not count towards {@link #taken()}. */
    static void snap(double x, double y, double z, int tint) {
        // The colour is masked to 24 bits and the record is made directly, with no option check
        // here; the decrement keeps it out of taken.
        make(BLOCK, x, y, z, tint & 0xFFFFFF, 1.0F, 8.0F);
        taken--;
    }

    /** A blast reported from elsewhere, shown when impacts are enabled. */
    static void far(double x, double y, double z, float radius, int tint) {
        if (ours()) {
            // The 24-bit mask keeps the colour non-negative, so explode uses it as given instead
            // of looking one up; radius * 1.8 matches the scale vanilla applies.
            explode(x, y, z, radius * 1.8F, tint & 0xFFFFFF);
        }
    }

    /**
     * Spawns a blast unless one just went off at almost the same spot: fire, ground scorch,
     * debris, dust, smoke, sparks and sound. A negative colour is looked up from nearby blasts.
     */
    static boolean explode(double x, double y, double z, float size, int colour) {
        float radius = VfxMath.explosionRadius(size);
        for (Impact other : IMPACTS) {
            // Manhattan distance keeps the duplicate test cheap: with radius 3 a blast younger
            // than 3 ticks within 1.2 + 1.2 = 2.4 blocks absorbs this one, and the call still
            // returns true.
            if (other.kind == EXPLOSION && other.age < 3.0F
                    && Math.abs(other.x - x) + Math.abs(other.y - y) + Math.abs(other.z - z) < 1.2 + radius * 0.4) {
                return true;
            }
        }
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // A negative colour means look it up within 6 + 2 * radius blocks; if that also fails, the
        // fixed orange below is used.
        int tint = colour >= 0 ? colour : VfxBlasts.colourNear(x, y, z, 6.0 + radius * 2.0);
        if (tint < 0) {
            tint = 0xFFB24A;
        }
        // Life grows with radius and is capped: radius 3 burns 22 + 9 = 31 ticks, while radius 9
        // or more burns the maximum 48.
        Impact impact = make(EXPLOSION, x, y, z, tint, radius, 22.0F + Math.min(26.0F, radius * 3.0F));
        Vec3 from = new Vec3(x, y + 0.3, z);
        Entity asker = Minecraft.m_91087_().f_91074_;
        if (asker != null) {
            // Casts straight down from 0.3 above the blast for 1.6 + 0.7 * radius blocks, ignoring
            // fluids; the cast needs an entity, so with none the blast counts as airborne.
            BlockHitResult hit = level.m_45547_(new ClipContext(from, from.m_82520_(0.0, -(1.6 + radius * 0.7), 0.0),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, asker));
            impact.ground = hit.m_6662_() == HitResult.Type.BLOCK;
            // When grounded, groundY is the hit point's height; scorch, chips, flame column and
            // fire volume are anchored to it.
            impact.groundY = impact.ground ? hit.m_82450_().f_82480_ : y;
        } else {
            impact.groundY = y;
        }
        BlockPos at = BlockPos.m_274561_(x, y + 0.5, z);
        float ambient = Math.max(level.m_45517_(LightLayer.SKY, at) / 15.0F * level.m_104805_(1.0F),
                level.m_45517_(LightLayer.BLOCK, at) / 15.0F * 0.8F);
        // Full light gives 0.3 + 0.55 = 0.85 and darkness gives 0.3.
        impact.cover = 0.3F + 0.55F * ambient;
        // Blasts beyond 64 blocks spawn no particles at all, but the record, scorch and sound
        // still apply; close ones scale with free particle room, reaching full at a room value of
        // 0.5.
        float near = VfxDraw.distanceSq(x, y, z) < 64.0 * 64.0 ? Math.min(1.0F, VfxParticles.room() * 2.0F) : 0.0F;
        // Quality 0, 1 and other values scale every particle count by 0.45, 0.75 and 1.0.
        float quality = VfxOptions.quality() == 0 ? 0.45F : VfxOptions.quality() == 1 ? 0.75F : 1.0F;
        float many = near * quality;
        // Particles start just above the ground hit, or at the blast height when airborne.
        double base = impact.ground ? impact.groundY + 0.1 : y;

        if (impact.ground) {
            // Ground colour is darkened more in poor light: 0.3 in full light up to 0.7 in
            // darkness.
            int stone = VfxAuras.mix(VfxAuras.dustOf(level, BlockPos.m_274561_(x, impact.groundY - 0.3, z), 1.0F), 0x000000, 0.3F + 0.4F * (1.0F - ambient));
            // With radius 3 and many at 1 this throws round(8 + 18) = 26 chips; at quality 0 it is
            // round(26 * 0.45) = 12.
            for (int i = Math.round((8.0F + radius * 6.0F) * many); i > 0; i--) {
                double a = RANDOM.nextDouble() * Math.PI * 2.0;
                float out = (0.08F + RANDOM.nextFloat() * 0.22F) * (0.7F + radius * 0.18F);
                int chip = VfxParticles.add(1,
                        x + Math.cos(a) * radius * 0.4, base + RANDOM.nextDouble() * 0.4, z + Math.sin(a) * radius * 0.4,
                        (float) Math.cos(a) * out, 0.18F + RANDOM.nextFloat() * (0.22F + radius * 0.05F), (float) Math.sin(a) * out,
                        36 + RANDOM.nextInt(30), 0.05F + RANDOM.nextFloat() * (0.06F + radius * 0.012F), 0.045F,
                        stone, 1.0F, 0.04F, 0.985F);
                // Chips settle just above the scorch surface.
                VfxParticles.floor(chip, impact.groundY + 0.04);
            }
            // Dust spreading outwards along the ground, in the colour of the ground.
            for (int i = Math.round((10.0F + radius * 5.0F) * many); i > 0; i--) {
                double a = RANDOM.nextDouble() * Math.PI * 2.0;
                float out = (0.2F + RANDOM.nextFloat() * 0.25F) * (0.7F + radius * 0.15F);
                VfxParticles.add(0,
                        x + Math.cos(a) * radius * 0.5, base + 0.05, z + Math.sin(a) * radius * 0.5,
                        (float) Math.cos(a) * out, 0.01F + RANDOM.nextFloat() * 0.03F, (float) Math.sin(a) * out,
                        22 + RANDOM.nextInt(18), 0.2F + radius * 0.06F, 0.6F + radius * 0.22F,
                        VfxAuras.mix(stone, 0xB8AE9C, 0.35F), 0.4F, -0.001F, 0.89F);
            }
        }

        // Dark, slow smoke rising around the blast centre.
        for (int i = Math.round((5.0F + radius * 3.0F) * many); i > 0; i--) {
            double a = RANDOM.nextDouble() * Math.PI * 2.0;
            double r = RANDOM.nextDouble() * radius * 0.7;
            VfxParticles.add(0,
                    x + Math.cos(a) * r, base + RANDOM.nextDouble() * radius * 0.7, z + Math.sin(a) * r,
                    (float) Math.cos(a) * 0.02F, 0.02F + RANDOM.nextFloat() * 0.04F, (float) Math.sin(a) * 0.02F,
                    60 + RANDOM.nextInt(60), 0.4F + radius * 0.2F, 1.1F + radius * 0.55F,
                    VfxAuras.mix(0x2B2724, tint, 0.08F), 0.42F, -0.0012F, 0.95F);
        }
        // Sparks flung up and out from the centre.
        for (int i = Math.round((12.0F + radius * 5.0F) * many); i > 0; i--) {
            // Speed grows with radius; the vertical part uses the absolute Gaussian so sparks only
            // start upward or level.
            float speed = (0.30F + RANDOM.nextFloat() * 0.5F) * (0.7F + radius * 0.12F);
            VfxParticles.add(2,
                    x, base + 0.2, z,
                    (float) RANDOM.nextGaussian() * speed * 0.6F, Math.abs((float) RANDOM.nextGaussian()) * speed * 0.7F, (float) RANDOM.nextGaussian() * speed * 0.6F,
                    9 + RANDOM.nextInt(10), 0.04F + radius * 0.008F, 0.020F,
                    RANDOM.nextInt(3) == 0 ? impact.hot : tint, 0.95F, 0.025F, 0.95F);
        }

        // Heard within 96 blocks; bigger blasts get a heavier sound.
        float far = (float) Math.sqrt(VfxDraw.distanceSq(x, y, z));
        // The tier switches at radius 1.6 and 4.5; volume is 0.5 + 0.14 * radius capped at 1.6, so
        // radius 1 gives 0.64 and radius 8 gives the cap.
        if (far < 96.0F) {
            VfxSound.play(radius < 1.6F ? VfxSound.IMPACT_SMALL
                    : radius < 4.5F ? VfxSound.IMPACT_MEDIUM : VfxSound.IMPACT_LARGE,
                    x, y, z, Math.min(1.6F, 0.5F + radius * 0.14F), 0.9F + RANDOM.nextFloat() * 0.2F);
        }
        return true;
    }

    private static boolean strike(double x, double y, double z, int rgb, float size) {
        // Size is clamped to [0.4, 5], so an oversized hit of 10 still gets radius 5 and round(5 +
        // 15) = 20 sparks before room scaling.
        float radius = Math.max(0.4F, Math.min(5.0F, size));
        make(HIT, x, y, z, rgb & 0xFFFFFF, radius, 9.0F);
        sparks(x, y, z, rgb & 0xFFFFFF, Math.round(5.0F + radius * 3.0F), 0.3F);
        if (VfxDraw.distanceSq(x, y, z) < 48 * 48) {
            VfxSound.play(VfxSound.IMPACT_SMALL, x, y, z, 0.45F, 1.2F + RANDOM.nextFloat() * 0.25F);
        }
        return true;
    }

    private static int pack(float r, float g, float b) {
        // Each channel is scaled and clamped to 0..255: 0.5 rounds to 128 and 1.2 clamps to 255.
        int red = Math.max(0, Math.min(255, Math.round(r * 255.0F)));
        int green = Math.max(0, Math.min(255, Math.round(g * 255.0F)));
        int blue = Math.max(0, Math.min(255, Math.round(b * 255.0F)));
        return (red << 16) | (green << 8) | blue;
    }

    private static void sparks(double x, double y, double z, int tint, int count, float speed) {
        // No sparks past 40 blocks, while the glow from make is still kept.
        if (VfxDraw.distanceSq(x, y, z) > 40.0 * 40.0) {
            return;
        }
        // Same room scaling as the muzzle sparks: count is multiplied by min(1, 2 * room) and
        // rounded, so it can reach zero.
        int many = Math.round(count * Math.min(1.0F, VfxParticles.room() * 2.0F));
        for (int i = many; i > 0; i--) {
            VfxParticles.add(2,
                    x, y, z,
                    (float) RANDOM.nextGaussian() * speed, (float) RANDOM.nextGaussian() * speed * 0.8F + 0.04F, (float) RANDOM.nextGaussian() * speed,
                    5 + RANDOM.nextInt(6), 0.03F, 0.015F,
                    RANDOM.nextBoolean() ? 0xFFFFFF : tint, 0.95F, 0.020F, 0.93F);
        }
    }

    static void tick() {
        Iterator<Impact> it = IMPACTS.iterator();
        while (it.hasNext()) {
            Impact impact = it.next();
            // Age is counted in ticks; the render methods add the partial tick on top for smooth
            // motion.
            impact.age++;
            // Gives a muzzle flash whose shot was not yet known a few more ticks to find it.
            if (impact.kind == MUZZLE && !impact.aimed && impact.age <= 3.0F) {
                aim(impact);
            }
            // A ground blast keeps smouldering on the floor longer than it burns in the air.
            float ends = impact.kind == EXPLOSION && impact.ground ? SCORCH_TICKS : impact.life;
            // Removed through the iterator so the list can shrink while it is walked.
            if (impact.age > ends) {
                it.remove();
            }
        }
    }

    private static void rgb(ShaderInstance shader, String name, int rgb) {
        // Unpacks a 0xRRGGBB int into three 0..1 floats for a vec3 uniform.
        shader.m_173356_(name).m_5889_(((rgb >> 16) & 0xFF) / 255.0F, ((rgb >> 8) & 0xFF) / 255.0F, (rgb & 0xFF) / 255.0F);
    }

    /** How long a ground blast's scorch stays, in ticks. */
    private static final float SCORCH_TICKS = 440.0F;

    /** Scorch marks and ground light under each blast that hit the ground. */
    static void renderGround() {
        if (IMPACTS.isEmpty()) {
            return;
        }
        float partial = VfxDraw.partial();
        ShaderInstance shader = VfxShaders.ground;
        for (Impact impact : IMPACTS) {
            if (impact.kind != EXPLOSION || !impact.ground
                    || VfxDraw.distanceSq(impact.x, impact.groundY, impact.z) > 80.0 * 80.0) {
                continue;
            }
            float age = impact.age + partial;
            // The ring expands over the first 15 ticks; ring runs from 1 down to 0 over that time.
            float t = Math.min(1.0F, age / 15.0F);
            float ring = 1.0F - t;
            // Ground light fades linearly over the blast's burn life, while the scorch outlasts it
            // until SCORCH_TICKS.
            float lamp = 1.0F - Math.min(1.0F, age / impact.life);

            rgb(shader, "Color", impact.tint);
            rgb(shader, "Core", impact.hot);
            shader.m_173356_("Pulse").m_5985_(0.0F);
            shader.m_173356_("Swirl").m_5985_(0.0F);
            // Ground draws use 60% of the blast's cover factor.
            shader.m_173356_("Cover").m_5985_(impact.cover * 0.6F);
            shader.m_173356_("Seed").m_5985_(impact.seed);

            // Scorch fades in over 8 ticks and out over the last 160 of 440, so it is full from
            // age 8 to 280.
            float scorch = Math.min(1.0F, age / 8.0F) * Math.min(1.0F, (SCORCH_TICKS - age) / 160.0F);
            if (scorch > 0.004F) {
                // Embers stay full until age 60 and are gone by 180; squared and floored at 0.02,
                // they drive "Fine".
                float embers = 1.0F - Math.max(0.0F, Math.min(1.0F, (age - 60.0F) / 120.0F));
                shader.m_173356_("Glow").m_5985_(0.0F);
                shader.m_173356_("Ring").m_7971_(0.0F, 0.0F);
                shader.m_173356_("Crack").m_5985_(0.0F);
                shader.m_173356_("Scorch").m_5985_(scorch);
                shader.m_173356_("Fine").m_5985_(Math.max(0.02F, embers * embers));
                // The scorch is drawn 0.03 above ground and the light 0.035, so the light layer
                // sits over the scorch.
                VfxDraw.ground(shader, impact.x, impact.groundY + 0.03, impact.z,
                        scorchRadius(impact.size) / 0.8F, CinemaShaders.Blend.PREMULTIPLIED);
            }

            if (lamp > 0.0F) {
                // A blast of size 2 lights a ground patch of half-width 2 * 2.1 + 1.2 = 5.4.
                float half = impact.size * 2.1F + 1.2F;
                float near = VfxMath.lightNear((float) Math.sqrt(VfxDraw.distanceSq(impact.x, impact.groundY, impact.z)), half * 0.45F);
                shader.m_173356_("Glow").m_5985_(lamp * lamp * 0.8F * near);
                // The first value moves the ring out from 0.05 to 0.95 while the second fades its
                // strength as ring squared.
                shader.m_173356_("Ring").m_7971_(0.05F + 0.9F * (1.0F - ring * ring), ring * ring * 1.6F * near);
                shader.m_173356_("Crack").m_5985_(lamp * 0.5F * near);
                shader.m_173356_("Scorch").m_5985_(0.0F);
                shader.m_173356_("Fine").m_5985_(1.0F);
                VfxDraw.ground(shader, impact.x, impact.groundY + 0.035, impact.z, half, CinemaShaders.Blend.PREMULTIPLIED);
            }
        }
        // Resets "Fine" on the shared ground shader so its next user does not inherit the last
        // impact's value.
        shader.m_173356_("Fine").m_5985_(0.0F);
    }

    public static float scorchRadius(float size) {
        // Scorch radius is about 1.43 times the blast size; renderGround divides it by 0.8 to get
        // the drawn half-width.
        return size * 1.3F * 1.1F;
    }

    /** Muzzle rings drawn across each flash's aim; called once per pass with that pass's strength. */
    private static void rings(float partial, float strength) {
        VfxDraw.batch();
        for (Impact impact : IMPACTS) {
            float age = impact.age + partial;
            if (impact.kind != MUZZLE || age >= impact.life) {
                continue;
            }
            float t = age / impact.life;
            // Ease-out: the ring grows fast at first, reaching 0.75 of full width halfway through
            // the life.
            float wave = 1.0F - (1.0F - t) * (1.0F - t);
            // Light strength falls with camera distance through VfxMath.lightNear, then takes the
            // pass's strength.
            float near = VfxMath.lightNear((float) Math.sqrt(VfxDraw.distanceSq(impact.x, impact.y, impact.z)), impact.size * 1.4F) * strength;
            VfxDraw.across(impact.x, impact.y, impact.z, impact.aimX, impact.aimY, impact.aimZ,
                    impact.size * (0.35F + 1.15F * wave), impact.tint, (1.0F - t) * (1.0F - t) * near);
            // A second, paler ring that starts late, a little further along the aim.
            float late = Math.max(0.0F, t - 0.22F) / 0.78F;
            if (late > 0.0F) {
                float lateWave = 1.0F - (1.0F - late) * (1.0F - late);
                VfxDraw.across(impact.x + impact.aimX * 0.35 * impact.size, impact.y + impact.aimY * 0.35 * impact.size,
                        impact.z + impact.aimZ * 0.35 * impact.size,
                        impact.aimX, impact.aimY, impact.aimZ, impact.size * (0.2F + 0.75F * lateWave),
                        VfxAuras.mix(impact.tint, 0xFFFFFF, 0.3F), (1.0F - late) * (1.0F - late) * 0.7F * near);
            }
        }
    }

    static void render() {
        if (IMPACTS.isEmpty()) {
            return;
        }
        float partial = VfxDraw.partial();
        int quality = VfxOptions.quality();

        // One fire volume per blast that is still burning and within range.
        for (Impact impact : IMPACTS) {
            if (impact.kind != EXPLOSION) {
                continue;
            }
            float age = impact.age + partial;
            // Ground blasts are kept past life for their scorch, so age is checked here as well;
            // nothing is drawn past 128 blocks.
            if (age >= impact.life || VfxDraw.distanceSq(impact.x, impact.y, impact.z) > 128.0 * 128.0) {
                continue;
            }
            float t = age / impact.life;
            // Ease-out cubic: at t = 0.5 grow is 0.875, so the fire radius is size * (0.55 +
            // 0.656), about 1.21 times size.
            float grow = 1.0F - (1.0F - t) * (1.0F - t) * (1.0F - t);
            float radius = impact.size * (0.55F + 0.75F * grow);
            double cy = impact.ground ? impact.groundY : impact.y;

            ShaderInstance shader = VfxShaders.burst;
            shader.m_173350_("Sampler0", SpaceNoise.texture());
            // CENTRE and UP are in view space here, and the flame column below reuses both from
            // this same impact.
            VfxDraw.toView(impact.x, cy, impact.z, CENTRE);
            VfxDraw.dirToView(0.0F, 1.0F, 0.0F, UP);
            shader.m_173356_("Centre").m_5889_(CENTRE.x, CENTRE.y, CENTRE.z);
            shader.m_173356_("Up").m_5889_(UP.x, UP.y, UP.z);
            shader.m_173356_("Radius").m_5985_(radius);
            shader.m_173356_("Reach").m_5985_(2.2F);
            shader.m_173356_("Age").m_5985_(t);
            rgb(shader, "Color", impact.tint);
            rgb(shader, "Core", impact.hot);
            shader.m_173356_("Ground").m_5985_(impact.ground ? 1.0F : 0.0F);
            shader.m_173356_("Cover").m_5985_(impact.cover);
            shader.m_173356_("Seed").m_5985_(impact.seed);
            VfxDraw.volume("fire", shader, CENTRE, radius * 2.2F, CinemaShaders.Blend.PREMULTIPLIED);

            // Large ground blasts also raise a flame column while young, except at the lowest quality.
            if (impact.size >= 4.5F && impact.ground && t < 0.7F && quality != 0) {
                ShaderInstance flame = VfxShaders.flame;
                float r = impact.size * 0.4F;
                float h = impact.size * (1.8F + 2.0F * grow);
                float fade = 1.0F - t / 0.7F;
                flame.m_173350_("Sampler0", SpaceNoise.texture());
                VfxDraw.dirToView(1.0F, 0.0F, 0.0F, EAST);
                flame.m_173356_("Centre").m_5889_(CENTRE.x, CENTRE.y, CENTRE.z);
                flame.m_173356_("Up").m_5889_(UP.x, UP.y, UP.z);
                flame.m_173356_("East").m_5889_(EAST.x, EAST.y, EAST.z);
                flame.m_173356_("Lean").m_5889_(0.0F, 0.0F, 0.0F);
                flame.m_173356_("Size").m_7971_(r, h);
                flame.m_173356_("Body").m_7971_(0.0F, 0.0F);
                rgb(flame, "Color", impact.tint);
                rgb(flame, "Inner", impact.tint);
                rgb(flame, "Core", impact.hot);
                // Dimmed while the camera is close to or inside the column.
                float away = CENTRE.length() / Math.max(0.5F, r * 1.75F);
                // Away of 1 or less keeps only 15% of the power, rising to full at 2.6.
                float held = 0.15F + 0.85F * Math.max(0.0F, Math.min(1.0F, (away - 1.0F) / 1.6F));
                flame.m_173356_("Power").m_5985_(fade * fade * 1.4F * held);
                flame.m_173356_("Wild").m_5985_(1.0F);
                flame.m_173356_("Hollow").m_5985_(0.3F);
                flame.m_173356_("Cover").m_5985_(impact.cover);
                flame.m_173356_("Seed").m_5985_(impact.seed);
                // Quality 0 never reaches here, so only quality 1 uses the cheaper 14 steps.
                flame.m_173356_("Steps").m_5985_(quality == 1 ? 14.0F : 20.0F);
                // Moves CENTRE up by half the column's height so the column's bounding volume is
                // centred on its middle; this must follow the burst draw, which used the base.
                CENTRE.add(UP.x * 0.5F * h, UP.y * 0.5F * h, UP.z * 0.5F * h);
                VfxDraw.volume("column", flame, CENTRE, (0.56F * h + 0.45F * r) * 1.02F, CinemaShaders.Blend.PREMULTIPLIED);
            }
        }

        // Glows for hits, blows, blocks and muzzle flashes, all through the light shader.
        ShaderInstance shader = VfxShaders.light;
        boolean muzzling = false;

        // All glows are batched and sent in one flush with the light shader in mode 0.
        VfxDraw.batch();
        for (Impact impact : IMPACTS) {
            float age = impact.age + partial;
            // Burnt-out records are skipped; ground blasts lingering for scorch fail this test.
            if (impact.kind == EXPLOSION || age >= impact.life) {
                continue;
            }
            float t = age / impact.life;
            if (impact.kind == MUZZLE) {
                muzzling = true;
                VfxDraw.glow(impact.x, impact.y, impact.z, impact.size * (0.55F + 0.5F * t),
                        impact.tint, (1.0F - t) * (1.0F - t) * (1.0F - t) * 0.85F);
                continue;
            }
            // Hit glows scale with the hit radius; blows and blocks use a fixed size from 0.45 to
            // 0.95.
            float half = impact.kind == HIT ? impact.size * (0.8F + 1.2F * t) : 0.45F + 0.5F * t;
            VfxDraw.glow(impact.x, impact.y, impact.z, half, impact.tint, (1.0F - t) * (1.0F - t) * (impact.kind == HIT ? 0.9F : 0.7F));
        }
        // Uniforms are set after batching and just before flush, because the same light shader is
        // reused with other modes below.
        shader.m_173356_("Mode").m_5985_(0.0F);
        shader.m_173356_("Hot").m_5889_(1.0F, 1.0F, 1.0F);
        shader.m_173356_("Seed").m_5985_(0.0F);
        VfxDraw.flush(shader, CinemaShaders.Blend.ADD);

        // Muzzle rings: a softer alpha-blended pass, then an additive one.
        if (muzzling) {
            // Both passes rebuild the batch through rings, which calls VfxDraw.batch itself.
            for (int pass = 0; pass < 2; pass++) {
                rings(partial, pass == 0 ? 0.5F : 0.8F);
                shader.m_173356_("Mode").m_5985_(7.0F);
                shader.m_173356_("Front").m_5985_(0.8F);
                shader.m_173356_("Width").m_5985_(0.055F);
                shader.m_173356_("Seed").m_5985_(5.0F);
                VfxDraw.flush(shader, pass == 0 ? CinemaShaders.Blend.ALPHA : CinemaShaders.Blend.ADD);
            }
        }

        // Hit, blow and block cards in mode 4; with grow ease-out, a blow card grows from 0.3 to
        // 1.3.
        VfxDraw.batch();
        for (Impact impact : IMPACTS) {
            if (impact.kind == EXPLOSION || impact.kind == MUZZLE) {
                continue;
            }
            float age = impact.age + partial;
            if (age >= impact.life) {
                continue;
            }
            float t = age / impact.life;
            float grow = 1.0F - (1.0F - t) * (1.0F - t);
            float half = impact.kind == HIT ? impact.size * (0.5F + 1.7F * grow)
                    : impact.kind == BLOW ? 0.3F + 1.0F * grow : 0.35F + 0.9F * grow;
            VfxDraw.card(impact.x, impact.y, impact.z, half, 0.0F, 0.0F, impact.tint, (1.0F - t) * (1.0F - t));
        }
        shader.m_173356_("Mode").m_5985_(4.0F);
        shader.m_173356_("Front").m_5985_(0.8F);
        shader.m_173356_("Width").m_5985_(0.07F);
        VfxDraw.flush(shader, CinemaShaders.Blend.ADD);

        // An extra card for blows, in a paler tint and its own shader mode.
        VfxDraw.batch();
        for (Impact impact : IMPACTS) {
            if (impact.kind != BLOW) {
                continue;
            }
            float age = impact.age + partial;
            if (age >= impact.life) {
                continue;
            }
            float t = age / impact.life;
            // Grows linearly from 0.5 to 2.0 while fading linearly, unlike the squared fades
            // above.
            VfxDraw.card(impact.x, impact.y, impact.z, 0.5F + 1.5F * t, 0.0F, 0.0F,
                    VfxAuras.mix(impact.tint, 0xFFFFFF, 0.6F), (1.0F - t) * 0.9F);
        }
        shader.m_173356_("Mode").m_5985_(6.0F);
        shader.m_173356_("Front").m_5985_(0.85F);
        shader.m_173356_("Seed").m_5985_(3.0F);
        VfxDraw.flush(shader, CinemaShaders.Blend.ADD);
    }
}
