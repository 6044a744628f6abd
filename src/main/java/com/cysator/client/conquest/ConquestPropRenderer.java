/*
 * Draws each conquest prop entity as hand-built geometry on one shared render type, with colour
 * coming from the vertices. The override m_7392_ reads the entity's tick time, hurt state, health
 * fraction, colour and kind. It then turns and optionally shakes the pose, and hands a Pen to one
 * of three static builders: pylon, seed bed or cage. Pen holds the vertex consumer, the pose
 * matrices, and the colour and light last set by ink. It turns boxes, frustums and crystals into
 * quads whose normals come from their corners. A health bar follows in its own pose push, and
 * Registration links the constructor to the prop entity type on the client.
 */
package com.cysator.client.conquest;

import com.cysator.conquest.ConquestEntities;
import com.cysator.conquest.ConquestPropEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Renders {@link ConquestPropEntity} as bespoke geometry rather than a mob model.
 *
 * <p>Every prop here is built from quads on the plain white texture and tinted
 * by a vertex colour. Everything shown is a box, a square frustum or an
 * octahedral crystal; the motion below is computed from the entity's tick
 * count and nothing else.
 */
@OnlyIn(Dist.CLIENT)
public final class ConquestPropRenderer extends EntityRenderer<ConquestPropEntity> {

    /**
     * Only the centre of this texture is sampled, because every vertex uses UV (0.5, 0.5), so the
     * final colour comes from the vertex colour that ink sets.
     */
    private static final ResourceLocation WHITE =
            ResourceLocation.fromNamespaceAndPath("minecraft", "textures/misc/white.png");

    /**
     * Built once from WHITE and shared by the prop body and the health bar, so both draw through
     * the same buffer from the buffer source.
     */
    private static final RenderType SHAPES = RenderType.m_110458_(WHITE);

    public ConquestPropRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.f_114477_ = 0.7F;
    }

    @Override
    public ResourceLocation m_5478_(ConquestPropEntity entity) {
        return WHITE;
    }

    /** A vertex consumer with the pose, overlay and current colour bound. */
    private static final class Pen {

        private final VertexConsumer out;
        private final Matrix4f at;
        private final Matrix3f normal;
        private final int overlay;
        /**
         * light and r, g, b start at zero and change only through ink, so ink must run before the
         * first shape. Later shapes reuse the last values until ink is called again.
         */
        private int light;
        private float r;
        private float g;
        private float b;

        Pen(VertexConsumer out, PoseStack.Pose pose, int overlay) {
            this.out = out;
            // The Pen keeps the matrices the pose gives at construction, so both callers build it
            // only after all their rotations and translations.
            this.at = pose.m_252922_();
            this.normal = pose.m_252943_();
            this.overlay = overlay;
        }

        Pen ink(int colour, float shade, int light) {
            // Each 8-bit channel is scaled to 0..1, multiplied by shade and capped at 1. For
            // example, channel 0xFF with shade 1.25 gives 1.25, clamped to 1.0, while 0x80 with
            // shade 1.5 gives about 0.75. A shade above 1 therefore brightens dark colours but
            // saturates bright ones. Returns this so a shape call can be chained.
            this.r = Math.min(1.0F, ((colour >> 16) & 0xFF) / 255.0F * shade);
            this.g = Math.min(1.0F, ((colour >> 8) & 0xFF) / 255.0F * shade);
            this.b = Math.min(1.0F, (colour & 0xFF) / 255.0F * shade);
            this.light = light;
            return this;
        }

        private void vertex(float x, float y, float z, float nx, float ny, float nz) {
            // Every vertex gets full alpha, the fixed texture-centre UV, the Pen's overlay and
            // light, and the face normal passed through the normal matrix.
            this.out.m_252986_(this.at, x, y, z)
                    .m_85950_(this.r, this.g, this.b, 1.0F)
                    .m_7421_(0.5F, 0.5F)
                    .m_86008_(this.overlay)
                    .m_85969_(this.light)
                    .m_252939_(this.normal, nx, ny, nz)
                    .m_5752_();
        }

        /**
         * One planar quad, in order.
         *
         * <p>The normal is derived from the positions: the cross product of the
         * first and last edges. If the first edge is degenerate the diagonal to
         * the third corner is used instead, and a zero-area face falls back to
         * straight up so it can never produce a NaN.
         */
        private void quad(float x0, float y0, float z0, float x1, float y1, float z1,
                          float x2, float y2, float z2, float x3, float y3, float z3) {
            // a is the first edge (v0 to v1) and b the last (v0 to v3). The normal is their cross
            // product, so reversing the corner order flips it.
            float ax = x1 - x0;
            float ay = y1 - y0;
            float az = z1 - z0;
            float bx = x3 - x0;
            float by = y3 - y0;
            float bz = z3 - z0;
            // crystal passes its apex twice, which makes the first edge zero length. The diagonal
            // from v0 to v2 then stands in, so the triangle still gets a real normal.
            if (ax * ax + ay * ay + az * az < 1e-8F) {
                ax = x2 - x0;
                ay = y2 - y0;
                az = z2 - z0;
            }
            float nx = ay * bz - az * by;
            float ny = az * bx - ax * bz;
            float nz = ax * by - ay * bx;
            float length = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
            // Only a face with no area reaches this branch, such as a spire cap when capFoot is 0.
            if (length < 1e-6F) {
                nx = 0.0F;
                ny = 1.0F;
                nz = 0.0F;
            } else {
                nx /= length;
                ny /= length;
                nz /= length;
            }
            // All four corners share one normal, so each face is lit flat.
            vertex(x0, y0, z0, nx, ny, nz);
            vertex(x1, y1, z1, nx, ny, nz);
            vertex(x2, y2, z2, nx, ny, nz);
            vertex(x3, y3, z3, nx, ny, nz);
        }

        /**
         * A closed square frustum centred on (x, z): a base of half-width
         * {@code foot} at {@code y0} and a cap of half-width {@code capFoot} at
         * {@code y1}, with four sloped sides between them.
         */
        void spire(float x, float z, float y0, float foot, float y1, float capFoot) {
            float f = foot;
            float c = capFoot;
            // Four sloped sides come first, then the cap at y1 and the base at y0, for six quads
            // in all. Equal foot and capFoot give a square column. A thin y0..y1 span with nearly
            // equal widths gives the flat rings used as glowing bands.
            quad(x - f, y0, z - f, x - c, y1, z - c, x + c, y1, z - c, x + f, y0, z - f);
            quad(x + f, y0, z + f, x + c, y1, z + c, x - c, y1, z + c, x - f, y0, z + f);
            quad(x - f, y0, z + f, x - c, y1, z + c, x - c, y1, z - c, x - f, y0, z - f);
            quad(x + f, y0, z - f, x + c, y1, z - c, x + c, y1, z + c, x + f, y0, z + f);
            quad(x - c, y1, z - c, x - c, y1, z + c, x + c, y1, z + c, x + c, y1, z - c);
            quad(x - f, y0, z + f, x - f, y0, z - f, x + f, y0, z - f, x + f, y0, z + f);
        }

        void box(float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {
            // Six faces: two facing along z, two along x, then the top and bottom. The min and max
            // arguments are used directly as corners, with no reordering.
            quad(minX, minY, minZ, minX, maxY, minZ, maxX, maxY, minZ, maxX, minY, minZ);
            quad(maxX, minY, maxZ, maxX, maxY, maxZ, minX, maxY, maxZ, minX, minY, maxZ);
            quad(minX, minY, maxZ, minX, maxY, maxZ, minX, maxY, minZ, minX, minY, minZ);
            quad(maxX, minY, minZ, maxX, maxY, minZ, maxX, maxY, maxZ, maxX, minY, maxZ);
            quad(minX, maxY, minZ, minX, maxY, maxZ, maxX, maxY, maxZ, maxX, maxY, minZ);
            quad(minX, minY, maxZ, minX, minY, minZ, maxX, minY, minZ, maxX, minY, maxZ);
        }

        /**
         * An octahedral crystal: four points around the centre, turned by
         * {@code spin}, with a pyramid above and one below.
         */
        void crystal(float x, float y, float z, float width, float height, float spin) {
            // The four equator points sit a quarter turn apart on a circle of radius width,
            // starting at angle spin.
            float[] mx = new float[4];
            float[] mz = new float[4];
            for (int i = 0; i < 4; i++) {
                double angle = spin + Math.PI / 2.0 * i;
                mx[i] = x + (float) Math.cos(angle) * width;
                mz[i] = z + (float) Math.sin(angle) * width;
            }
            for (int i = 0; i < 4; i++) {
                // Wraps 3 back to 0 so the last face closes the ring.
                int next = (i + 1) & 3;
                // Each face is a triangle sent as a quad with its apex repeated. The upper and
                // lower faces list the equator points in opposite order, which keeps their winding
                // matched to an apex on the other side.
                quad(x, y + height, z, x, y + height, z, mx[next], y, mz[next], mx[i], y, mz[i]);
                quad(x, y - height, z, x, y - height, z, mx[i], y, mz[i], mx[next], y, mz[next]);
            }
        }
    }

    @Override
    public void m_7392_(ConquestPropEntity entity, float yaw, float partialTick, PoseStack pose,
                        MultiBufferSource buffers, int light) {
        // Tick count plus partial tick gives a time that advances smoothly between ticks; every
        // animation below is a function of it alone.
        float time = entity.f_19797_ + partialTick;
        // The second overlay input is true while either f_20916_ or f_20919_ is positive.
        int overlay = OverlayTexture.m_118093_(
                OverlayTexture.m_118088_(0.0F),
                OverlayTexture.m_118096_(entity.f_20916_ > 0 || entity.f_20919_ > 0));
        // Health is m_21223_ over m_21233_, with the divisor at least 1 and the result clamped to
        // 0..1. For example, 30 over 40 gives 0.75, and a maximum of 0 divides by 1 instead.
        float health = Math.max(0.0F, Math.min(1.0F,
                entity.m_21223_() / Math.max(1.0F, entity.m_21233_())));
        // Drops the top byte so colour holds only the RGB that ink and mix read.
        int colour = entity.colour() & 0xFFFFFF;
        // This push, and the pop after the shape, keep the yaw turn and shake off the health bar,
        // which sets up its own transform.
        pose.m_85836_();
        pose.m_252781_(Axis.f_252436_.m_252977_(180.0F - yaw));
        if (entity.f_20916_ > 0) {
            // The shake shrinks as f_20916_ counts down: at 10 with partialTick 0 the amplitude is
            // 0.05, and at 5 it is 0.025. Different sine rates on x and z keep the offset off a
            // straight line.
            float shudder = (entity.f_20916_ - partialTick) / 10.0F * 0.05F;
            pose.m_85837_(Math.sin(time * 2.9) * shudder, 0.0, Math.cos(time * 3.7) * shudder);
        }
        // Created after the rotation and shake, so its matrices include both.
        Pen pen = new Pen(buffers.m_6299_(SHAPES), pose.m_85850_(), overlay);
        // Kind 1 selects the seed bed and kind 2 the cage; every other value falls back to the
        // pylon.
        switch (entity.kind()) {
            case 1 -> seedBed(pen, colour, time, health, light);
            case 2 -> cage(pen, colour, time, light);
            default -> pylon(pen, colour, time, health, light);
        }
        pose.m_85849_();
        // Skipped at full health, with the 0.999 bound absorbing rounding, and whenever m_6084_
        // returns false.
        if (health < 0.999F && entity.m_6084_()) {
            healthBar(entity, pose, buffers, colour, health);
        }
        // The superclass call comes last, after this class's pose changes have been popped.
        super.m_7392_(entity, yaw, partialTick, pose, buffers, light);
    }

    /**
     * The pylon: a plinth, a tapered shaft with glowing bands, and a floating
     * crystal crown circled by five shards.
     */
    private static void pylon(Pen pen, int colour, float time, float health, int light) {
        int stone = 0x262A33;
        int trim = 0x464C5A;
        // bright is passed as the light value for glowing parts, in place of the light the caller
        // supplied.
        int bright = 0xF000F0;
        /* The plinth, each step given its own shade. */
        pen.ink(stone, 1.00F, light).box(-0.62F, 0.00F, -0.62F, 0.62F, 0.22F, 0.62F);
        pen.ink(trim, 1.00F, light).box(-0.50F, 0.22F, -0.50F, 0.50F, 0.36F, 0.50F);
        // The plinth's third tier runs from 0.36 to 0.50, and the shaft starts at 0.50, so the
        // stacked pieces meet without gaps.
        pen.ink(stone, 0.90F, light).spire(0.0F, 0.0F, 0.36F, 0.42F, 0.50F, 0.36F);

        /* The shaft, tapering from a half-width of 0.34 down to 0.17 at its top. */
        pen.ink(stone, 1.15F, light).spire(0.0F, 0.0F, 0.50F, 0.34F, 2.86F, 0.17F);

        /* Four ribs around the foot of the shaft. */
        pen.ink(trim, 0.90F, light);
        // The ribs reuse the ink set just above. Each is 0.12 wide and reaches from 0.30 to 0.58
        // out along one axis.
        pen.box(-0.06F, 0.36F, -0.58F, 0.06F, 1.05F, -0.30F);
        pen.box(-0.06F, 0.36F, 0.30F, 0.06F, 1.05F, 0.58F);
        pen.box(-0.58F, 0.36F, -0.06F, -0.30F, 1.05F, 0.06F);
        pen.box(0.30F, 0.36F, -0.06F, 0.58F, 1.05F, 0.06F);

        /* Two glowing bands in the faction's colour, breathing out of phase. */
        float warmA = 0.75F + 0.25F * (float) Math.sin(time * 0.16F);
        // Both factors swing between 0.5 and 1.0 at the same rate, 2.1 radians apart. Times 1.10,
        // the shade runs from 0.55 to 1.10, and ink caps any channel that passes 1.
        float warmB = 0.75F + 0.25F * (float) Math.sin(time * 0.16F + 2.1F);
        // Band widths exceed the shaft's half-width at those heights: about 0.295 at 1.12 and
        // 0.232 at 2.00 by linear taper. The thin rings therefore stand proud of the shaft instead
        // of hiding inside it.
        pen.ink(colour, 1.10F * warmA, bright).spire(0.0F, 0.0F, 1.12F, 0.32F, 1.20F, 0.315F);
        pen.ink(colour, 1.10F * warmB, bright).spire(0.0F, 0.0F, 2.00F, 0.255F, 2.08F, 0.25F);

        /* A capstone on the shaft, and four antennae off it. */
        pen.ink(trim, 1.00F, light).box(-0.26F, 2.86F, -0.26F, 0.26F, 2.96F, 0.26F);
        // Four thin antennae stand at the capstone's corners, each running from 2.96 to 3.34 in
        // one shared stone shade.
        pen.ink(stone, 1.10F, light);
        pen.spire(-0.22F, -0.22F, 2.96F, 0.05F, 3.34F, 0.02F);
        pen.spire(0.22F, -0.22F, 2.96F, 0.05F, 3.34F, 0.02F);
        pen.spire(-0.22F, 0.22F, 2.96F, 0.05F, 3.34F, 0.02F);
        pen.spire(0.22F, 0.22F, 2.96F, 0.05F, 3.34F, 0.02F);

        /*
         * The crown: two counter-turning crystals plus a ring of shards. A badly
         * damaged pylon flickers.
         */
        float flicker = health < 0.35F
                ? 0.55F + 0.45F * (float) Math.abs(Math.sin(time * 1.90F) * Math.sin(time * 0.73F))
                : 1.0F;
        // The crown hovers at 3.36, bobbing by 0.05, just above the antenna tips at 3.34.
        float crown = 3.36F + 0.05F * (float) Math.sin(time * 0.11F);
        // Below 35% health, flicker is 0.55 plus 0.45 times the absolute product of two sines at
        // unrelated rates, so it stays irregular within 0.55..1.0; otherwise it is 1. The outer
        // crystal is the colour moved 35% toward white. The inner one is pure white and turns the
        // other way, faster.
        pen.ink(mix(colour, 0xFFFFFF, 0.35F), 1.25F * flicker, bright)
                .crystal(0.0F, crown, 0.0F, 0.20F, 0.33F, time * 0.07F);
        pen.ink(0xFFFFFF, flicker, bright)
                .crystal(0.0F, crown, 0.0F, 0.09F, 0.15F, -time * 0.13F);
        int shards = 5;
        for (int i = 0; i < shards; i++) {
            // Five shards 72 degrees apart orbit together at radius 0.78. Each bobs around 1.58
            // with its own phase of i * 1.3 and is spun to match its orbit angle.
            double angle = time * 0.05 + 2.0 * Math.PI * i / shards;
            float radius = 0.78F;
            float sx = (float) Math.cos(angle) * radius;
            float sz = (float) Math.sin(angle) * radius;
            float sy = 1.58F + 0.12F * (float) Math.sin(time * 0.09F + i * 1.3F);
            pen.ink(colour, 1.20F, bright).crystal(sx, sy, sz, 0.055F, 0.085F, (float) angle);
        }
    }

    /** A seed bed: a squat mound with a pulsing sac and pods swaying on stalks. */
    private static void seedBed(Pen pen, int colour, float time, float health, int light) {
        int soil = 0x3A2A1D;
        int bright = 0xF000F0;
        /* A stepped mound: a wide base, a second tier and a plateau under the sac. */
        pen.ink(soil, 0.90F, light).spire(0.0F, 0.0F, 0.0F, 1.08F, 0.26F, 0.92F);
        // Each tier starts where the one below ends (0.26, then 0.46), and the plateau tops out at
        // 0.54, just above the sac's base at 0.50.
        pen.ink(soil, 1.15F, light).spire(0.0F, 0.0F, 0.26F, 0.84F, 0.46F, 0.60F);
        pen.ink(0x2A1E14, 1.00F, light).spire(0.0F, 0.0F, 0.46F, 0.50F, 0.54F, 0.36F);

        /* Lumps on the mound's flanks. */
        pen.ink(soil, 1.30F, light);
        pen.box(-0.98F, 0.20F, 0.50F, -0.72F, 0.40F, 0.76F);
        pen.box(0.66F, 0.20F, -0.86F, 0.94F, 0.38F, -0.60F);
        pen.box(0.52F, 0.22F, 0.62F, 0.74F, 0.42F, 0.84F);

        /* The sac pulses, and quivers harder as health drops. */
        int flesh = mix(colour, 0x24400F, 0.55F);
        // swell breathes by ±0.07. At health 1 the second term vanishes; at health 0 it adds a
        // faster ±0.05 quiver, and health 0.5 gives ±0.025.
        float swell = 1.0F + 0.07F * (float) Math.sin(time * 0.12F)
                + (1.0F - health) * 0.05F * (float) Math.sin(time * 0.9F);
        // The sac is two frustums meeting at 0.92, where both have half-width 0.34 * swell, so it
        // is widest at the join.
        pen.ink(flesh, 1.00F, light).spire(0.0F, 0.0F, 0.50F, 0.20F * swell, 0.92F, 0.34F * swell);
        pen.ink(flesh, 1.20F, light).spire(0.0F, 0.0F, 0.92F, 0.34F * swell, 1.30F, 0.12F * swell);
        // The glowing band spans 0.90 to 0.95 with half-widths of 0.345 and 0.335 times swell. The
        // sac there is about 0.333 and 0.323 times swell, so the band rings it.
        pen.ink(colour, 1.15F, bright).spire(0.0F, 0.0F, 0.90F, 0.345F * swell, 0.95F, 0.335F * swell);

        int protrusions = 5;
        pen.ink(mix(colour, 0xFFFFFF, 0.4F), 1.20F, bright);
        // A small crystal sits at 1.38, above the sac's tip at 1.30.
        pen.crystal(0.0F, 1.38F, 0.0F, 0.07F, 0.12F, time * 0.05F);
        for (int i = 0; i < protrusions; i++) {
            // Stalk angles are fixed, starting at 0.6 radians and spaced 72 degrees apart, so only
            // the bob animates. The radius alternates 0.58 and 0.68 by i % 2, and the root height
            // cycles 0.34, 0.38, 0.42 by i % 3.
            double angle = 0.6 + 2.0 * Math.PI * i / protrusions;
            float radius = 0.58F + 0.10F * (i % 2);
            float px = (float) Math.cos(angle) * radius;
            float pz = (float) Math.sin(angle) * radius;
            // bob ranges from 0.88 to 1.12 and scales both stalk widths and pod brightness.
            float bob = 1.0F + 0.12F * (float) Math.sin(time * 0.15F + i * 1.9F);
            float root = 0.34F + 0.04F * (i % 3);
            /* Each stalk swells from its root, then narrows to the tip. */
            pen.ink(flesh, 0.95F + 0.10F * (i % 2), light)
                    .spire(px, pz, root, 0.09F * bob, root + 0.24F, 0.16F * bob);
            // Each stalk is widest where its halves meet, at root + 0.24, with half-width 0.16 *
            // bob.
            pen.ink(flesh, 1.20F, light)
                    .spire(px, pz, root + 0.24F, 0.16F * bob, root + 0.46F, 0.05F * bob);
            // Pod shade is 1.10 * (0.7 + 0.3 * bob), roughly 1.06 to 1.14. The pod sits just above
            // the stalk tip at root + 0.46.
            pen.ink(colour, 1.10F * (0.7F + 0.3F * bob), bright)
                    .crystal(px, root + 0.50F, pz, 0.04F, 0.06F, (float) angle);
        }

        /* Thin tendrils rising from the mound. */
        pen.ink(mix(colour, 0x24400F, 0.3F), 1.10F, light);
        // spire takes x then z, so these tendrils stand at fixed points on the mound, tapering
        // from 0.03 to 0.012.
        pen.spire(-0.30F, 0.72F, 0.30F, 0.03F, 0.62F, 0.012F);
        pen.spire(0.78F, 0.10F, 0.26F, 0.03F, 0.56F, 0.012F);
        pen.spire(-0.70F, -0.38F, 0.28F, 0.03F, 0.60F, 0.012F);
    }

    /** A barred cage with a glowing lock and crystals floating inside. */
    private static void cage(Pen pen, int colour, float time, int light) {
        int frame = 0x2B2E36;
        int bars = 0x474D5A;
        int bright = 0xF000F0;
        /* Floor, roof and a small cap on the roof. */
        pen.ink(frame, 1.00F, light).box(-0.86F, 0.0F, -0.86F, 0.86F, 0.16F, 0.86F);
        // The floor spans 0..0.16 and the roof 2.44..2.60; the posts and bars fill exactly the
        // span between them.
        pen.ink(frame, 1.15F, light).box(-0.86F, 2.44F, -0.86F, 0.86F, 2.60F, 0.86F);
        pen.ink(bars, 1.00F, light).spire(0.0F, 0.0F, 2.60F, 0.34F, 2.70F, 0.20F);

        /* Posts that run the whole height, and bars on all four faces. */
        pen.ink(frame, 1.25F, light);
        // The loops place a post 0.12 across at each corner, (±0.80, ±0.80).
        float post = 0.80F;
        for (int sx = -1; sx <= 1; sx += 2) {
            for (int sz = -1; sz <= 1; sz += 2) {
                pen.box(sx * post - 0.06F, 0.16F, sz * post - 0.06F,
                        sx * post + 0.06F, 2.44F, sz * post + 0.06F);
            }
        }
        pen.ink(bars, 1.00F, light);
        for (int i = -2; i <= 2; i++) {
            // Five bars per face at offsets from -0.54 to 0.54 in steps of 0.27, centred on the
            // face planes at ±0.80 and 0.06 thick each way.
            float offset = i * 0.27F;
            pen.box(offset - 0.03F, 0.16F, -0.83F, offset + 0.03F, 2.44F, -0.77F);
            pen.box(offset - 0.03F, 0.16F, 0.77F, offset + 0.03F, 2.44F, 0.83F);
            pen.box(-0.83F, 0.16F, offset - 0.03F, -0.77F, 2.44F, offset + 0.03F);
            pen.box(0.77F, 0.16F, offset - 0.03F, 0.83F, 2.44F, offset + 0.03F);
        }
        pen.ink(frame, 1.40F, light);
        // A belt at 1.20..1.30 wraps all four faces and reaches out to 0.85, past the bars' 0.83,
        // so it crosses over them.
        pen.box(-0.84F, 1.20F, -0.85F, 0.84F, 1.30F, -0.75F);
        pen.box(-0.84F, 1.20F, 0.75F, 0.84F, 1.30F, 0.85F);
        pen.box(-0.85F, 1.20F, -0.84F, -0.75F, 1.30F, 0.84F);
        pen.box(0.75F, 1.20F, -0.84F, 0.85F, 1.30F, 0.84F);

        /* The lock, pulsing in the faction's colour. */
        float pulse = 0.70F + 0.30F * (float) Math.sin(time * 0.14F);
        // The lock sits on the +z face. The plate runs out to 0.93, the coloured panel to 0.95 and
        // the crystal sits at 0.965, each further out so none is buried in another. pulse runs
        // from 0.40 to 1.00.
        pen.ink(frame, 1.50F, light).box(-0.19F, 1.02F, 0.84F, 0.19F, 1.48F, 0.93F);
        pen.ink(colour, 1.15F * pulse, bright).box(-0.11F, 1.10F, 0.93F, 0.11F, 1.40F, 0.95F);
        pen.ink(0xFFFFFF, pulse, bright).crystal(0.0F, 1.25F, 0.965F, 0.045F, 0.07F, 0.785F);

        /* Crystals bobbing and turning inside the cage. */
        pen.ink(mix(colour, 0xFFFFFF, 0.5F), 1.10F, bright)
                .crystal(0.0F, 1.00F + 0.08F * (float) Math.sin(time * 0.08F), 0.0F,
                        0.16F, 0.26F, time * 0.04F);
        // The three crystals bob at different rates and phases and turn at different speeds, some
        // in opposite directions, so they never move in step.
        pen.ink(colour, 0.90F, bright)
                .crystal(-0.30F, 0.72F + 0.06F * (float) Math.sin(time * 0.10F + 2.0F),
                        0.22F, 0.09F, 0.15F, -time * 0.05F);
        pen.ink(colour, 0.90F, bright)
                .crystal(0.28F, 0.80F + 0.06F * (float) Math.sin(time * 0.09F + 4.0F),
                        -0.20F, 0.09F, 0.15F, time * 0.06F);
    }

    /** A camera-facing health bar above a damaged prop, filled in its faction's colour. */
    private void healthBar(ConquestPropEntity entity, PoseStack pose, MultiBufferSource buffers,
                           int colour, float health) {
        pose.m_85836_();
        // The bar sits 0.28 above the height given by m_20206_.
        pose.m_85837_(0.0, entity.m_20206_() + 0.28, 0.0);
        pose.m_252781_(this.f_114476_.m_253208_());
        // The bar uses f_118083_ as its overlay, not the overlay built for the body.
        Pen pen = new Pen(buffers.m_6299_(SHAPES), pose.m_85850_(), OverlayTexture.f_118083_);
        int full = 0xF000F0;
        float width = 0.62F;
        pen.ink(0x05070C, 1.0F, full).box(-width - 0.02F, -0.02F, 0.004F,
                width + 0.02F, 0.10F, 0.008F);
        // The slabs are stacked along z: a frame 0.02 larger all round at 0.004..0.008, the track
        // at 0..0.004 and the fill at -0.004..0, so no two share a depth.
        pen.ink(0x1B1F2A, 1.0F, full).box(-width, 0.0F, 0.000F, width, 0.08F, 0.004F);
        // The fill runs from width - fill to the fixed end at +width. For example, width 0.62 and
        // health 0.5 give fill 0.62, covering 0 to 0.62, and health 0 gives a zero-width box.
        float fill = width * 2.0F * health;
        pen.ink(mix(colour, 0xFFFFFF, 0.2F), 1.10F, full).box(width - fill, 0.0F, -0.004F,
                width, 0.08F, 0.000F);
        pose.m_85849_();
    }

    /**
     * Blends linearly per channel, a + (b - a) * t, truncated toward zero; black to white at 0.5
     * gives 127 per channel. There is no clamping, so t must stay within 0..1 to keep each channel
     * in a byte, and bits above the low 24 are dropped.
     */
    private static int mix(int a, int b, float t) {
        int r = (int) (((a >> 16) & 0xFF) + (((b >> 16) & 0xFF) - ((a >> 16) & 0xFF)) * t);
        int g = (int) (((a >> 8) & 0xFF) + (((b >> 8) & 0xFF) - ((a >> 8) & 0xFF)) * t);
        int blue = (int) ((a & 0xFF) + ((b & 0xFF) - (a & 0xFF)) * t);
        return (r << 16) | (g << 8) | blue;
    }

    /** Client-side renderer registration. */
    @Mod.EventBusSubscriber(modid = "cysator", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Registration {

        /**
         * Holds only the static handler and is never instantiated.
         */
        private Registration() {
        }

        @SubscribeEvent
        public static void registerConquestRenderers(EntityRenderersEvent.RegisterRenderers event) {
            // When ConquestEntities.prop() returns null, no renderer is registered for the prop.
            if (ConquestEntities.prop() != null) {
                event.registerEntityRenderer(ConquestEntities.prop(), ConquestPropRenderer::new);
            }
        }
    }
}
